// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
