// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    void setTitle(String title);
}
