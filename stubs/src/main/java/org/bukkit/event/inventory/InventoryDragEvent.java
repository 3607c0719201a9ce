// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Only whether it is cancelled is asked; the stand-in applies the drag itself when it is not. */
public class InventoryDragEvent extends InventoryInteractEvent {

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
    }
}
