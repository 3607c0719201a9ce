package net.beltaza.auction.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Looks up another plugin by name.
 */
public final class SKLookup {

    private SKLookup() {}

    /** The plugin with this name, or {@code null} if none is loaded. */
    public static Plugin find(String name) {
        // Returns null when no plugin of that name is loaded, so callers must check.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
