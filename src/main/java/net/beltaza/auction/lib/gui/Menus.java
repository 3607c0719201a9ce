package net.beltaza.auction.lib.gui;

import java.util.function.Predicate;

import net.beltaza.auction.lib.platform.Players;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Helpers over every open menu. */
public final class Menus {

    private Menus() {
    }

    /** Closes the inventory of every online player whose top inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        // On Folia each player is closed on the player's own thread.
        Players.each(plugin, player -> {
            if (which.test(player.getOpenInventory().getTopInventory().getHolder())) {
                player.closeInventory();
            }
        });
    }
}
