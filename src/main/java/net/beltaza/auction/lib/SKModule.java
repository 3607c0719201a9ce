package net.beltaza.auction.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Common base for the plugins.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Whether the command exists and belongs to this plugin.
     */
    protected final boolean owns(PluginCommand command) {
        // The null check makes a command missing from plugin.yml count as not owned.
        return command != null && equals(command.getPlugin());
    }
}
