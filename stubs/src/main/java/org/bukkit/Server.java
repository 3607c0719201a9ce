// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    GlobalRegionScheduler getGlobalRegionScheduler();

    boolean isPrimaryThread();

    Logger getLogger();
}
