// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** Sets the server once; the stand-in passes null when it stops, so a new one can start. */
    public static void setServer(Server server) {
        // Real Bukkit throws on any call once a server is set, null included; this stub throws
        // only when a non-null server would replace another.
        if (server != null && Bukkit.server != null) {
            throw new UnsupportedOperationException("Cannot redefine singleton Server");
        }
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server.getOfflinePlayer(id);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
