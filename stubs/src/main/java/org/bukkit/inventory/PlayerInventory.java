// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();
}
