// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
