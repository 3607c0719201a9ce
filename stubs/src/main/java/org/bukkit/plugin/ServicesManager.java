// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
