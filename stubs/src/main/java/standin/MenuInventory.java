// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import org.bukkit.inventory.InventoryHolder;

import standin.item.BasicInventory;

/** An inventory made by Bukkit.createInventory, with the title its view shows. */
final class MenuInventory extends BasicInventory {

    final String title;

    MenuInventory(InventoryHolder holder, int size, String title) {
        super(holder, size);
        this.title = title;
    }
}
