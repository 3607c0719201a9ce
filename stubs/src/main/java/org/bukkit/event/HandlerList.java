// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.StandinPluginManager;

/** The stand-in keeps all handlers in its plugin manager; these remove them there. */
public class HandlerList {

    public static void unregisterAll(Listener listener) {
        ((StandinPluginManager) Bukkit.getPluginManager()).unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        ((StandinPluginManager) Bukkit.getPluginManager()).unregister(plugin);
    }
}
