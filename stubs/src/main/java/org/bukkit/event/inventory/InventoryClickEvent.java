// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final ClickType click;
    private final int whichSlot;
    private final int rawSlot;

    /** The stand-in's constructor (Bukkit's also takes a slot type and an action). */
    public InventoryClickEvent(InventoryView view, int rawSlot, int slot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.whichSlot = slot;
        this.click = click;
    }

    /** The slot number within the clicked inventory. */
    public int getSlot() {
        return whichSlot;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The top inventory for raw slots below its size, the bottom one above it, null outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) {
            return null;
        }
        Inventory top = getView().getTopInventory();
        return rawSlot < top.getSize() ? top : getView().getBottomInventory();
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isLeftClick() {
        return click.isLeftClick();
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(whichSlot);
    }
}
