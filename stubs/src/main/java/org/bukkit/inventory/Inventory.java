// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;

    ItemStack[] getContents();

    InventoryHolder getHolder();

    void clear();

    int firstEmpty();

    boolean isEmpty();
}
