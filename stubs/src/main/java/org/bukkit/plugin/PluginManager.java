// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    void callEvent(Event event);
}
