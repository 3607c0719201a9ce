// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration;

/** The root section of a configuration. */
public interface Configuration extends ConfigurationSection {
}
