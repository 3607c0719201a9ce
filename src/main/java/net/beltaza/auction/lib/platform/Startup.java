package net.beltaza.auction.lib.platform;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The line that tells the server log the plugin is up. */
public final class Startup {

    private Startup() {}

    /** Logs the startup line: plugin name and version, enabled. */
    public static void melde(Plugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info(description.getName() + " v" + description.getVersion() + " enabled.");
    }
}
