// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
