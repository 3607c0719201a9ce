// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {

    boolean hasItems();

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);

    void addItem(ItemStack item);
}
