// Part of the stand-in for the PlaceholderAPI plug-in API (not the real one).
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.PlaceholderPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params%, or null to leave the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when PlaceholderAPI is not running or the identifier is taken. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderPlugin papi
                && papi.isEnabled() && papi.register(this);
    }
}
