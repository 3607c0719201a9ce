// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {

    Location getLocation();

    BlockData getBlockData();

    Material getType();
}
