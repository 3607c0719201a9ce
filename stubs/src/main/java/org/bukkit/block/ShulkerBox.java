// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public interface ShulkerBox extends BlockState, InventoryHolder {

    @Override
    Inventory getInventory();
}
