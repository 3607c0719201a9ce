package net.beltaza.auction.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Hands clicks and closes to the plug-in's menus. While one of them is the top
 * inventory, every click and drag is cancelled - in the menu and in the viewer's
 * own inventory, shift-clicks and number keys too - so nothing goes in or out.
 */
public final class MenuListener implements Listener {

    private final Plugin plugin;

    public MenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** The open menu of this plug-in, or null. */
    private Menu menuOf(InventoryHolder holder) {
        return holder instanceof Menu menu && menu.isOwnedBy(plugin) ? menu : null;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory().getHolder());
        if (menu == null) {
            return;
        }
        // Cancelled before the menu acts, so even a menu that throws lets nothing out.
        event.setCancelled(true);
        menu.onClick(event);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        if (menuOf(event.getView().getTopInventory().getHolder()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Menu menu = menuOf(event.getView().getTopInventory().getHolder());
        if (menu != null) {
            menu.onClose(event);
        }
    }
}
