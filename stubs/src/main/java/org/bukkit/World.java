// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Item dropItemNaturally(Location location, ItemStack item);

    Block getBlockAt(int x, int y, int z);
}
