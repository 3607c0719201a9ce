// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.block;

/** A snapshot of a block's state; the stand-in has only the shulker box's. */
public interface BlockState {
}
