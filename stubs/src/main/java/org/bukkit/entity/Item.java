// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {

    ItemStack getItemStack();
}
