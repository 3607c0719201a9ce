/*
 * Serves auction statistics to PlaceholderAPI under the `skauction` identifier, for example
 * `%skauction_listings%`. `onRequest` answers global keys first, then keys that need a known
 * player. `max` and `free` also need that player to be online. Prices come both formatted and as
 * raw numbers (`_raw`).
 */
package net.beltaza.auction;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.auction.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * %skauction_*% fuer Scoreboards, Tablisten oder andere Plugins.
 * Preise kommen unformatiert zusaetzlich, damit man mit ihnen rechnen kann.
 */
final class AuctionPlaceholders extends PlaceholderExpansion {

    private final AuctionPlugin plugin;

    private AuctionPlaceholders(AuctionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Static entry point for registration. It returns what PlaceholderAPI's `register` reports, so
     * the caller can see whether the expansion was accepted.
     */
    static boolean register(AuctionPlugin plugin) {
        return new AuctionPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skauction";
    }

    @Override
    public String getAuthor() {
        return "Maple Forge";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        String key = params.toLowerCase(java.util.Locale.ROOT);
        // Globale Werte gehen auch ohne bekannten Spieler.
        switch (key) {
            // These keys need no player, so they also resolve when the player is `null`.
            case "listings": return String.valueOf(plugin.store().size());
            case "highest": return EconomyHook.format(preis(true));
            case "highest_raw": return String.valueOf(preis(true));
            case "lowest": return EconomyHook.format(preis(false));
            case "lowest_raw": return String.valueOf(preis(false));
            case "unreadable": return String.valueOf(plugin.store().unreadable());
        }
        // Player-specific keys resolve to an empty string when no player is given.
        if (player == null) {
            return "";
        }
        switch (key) {
            case "mine": return String.valueOf(plugin.store().countOf(player.getUniqueId()));
            case "mine_value": return EconomyHook.format(eigenerWert(player));
            case "mine_value_raw": return String.valueOf(eigenerWert(player));
            case "history": return String.valueOf(plugin.transactions().of(player.getUniqueId()).size());
            case "returns": return plugin.returns().has(player.getUniqueId()) ? "true" : "false";
            default:
                // `max` and `free` need an online `Player`, because `maxListings` takes one.
                // Offline players get an empty string.
                if (!(player instanceof Player online)) {
                    return "";
                }
                return switch (key) {
                    case "max" -> String.valueOf(plugin.maxListings(online));
                    // Clamped at zero. Example: with a limit of 5 and 7 active listings, this
                    // gives 0 rather than -2.
                    case "free" -> String.valueOf(Math.max(0,
                            plugin.maxListings(online) - plugin.store().countOf(online.getUniqueId())));
                    default -> "";
                };
        }
    }

    private double preis(boolean teuerste) {
        List<Listing> sicht = plugin.store().view(teuerste ? SortMode.EXPENSIVE : SortMode.CHEAPEST);
        // Takes the first entry of the sorted view. With no listings it gives 0, so `highest` and
        // `lowest` then show a formatted zero.
        return sicht.isEmpty() ? 0 : sicht.get(0).price();
    }

    private double eigenerWert(OfflinePlayer player) {
        double summe = 0;
        // Adds up the prices of all the player's current listings. Example: listings at 10 and 2.5
        // give 12.5. A player with none gets 0.
        for (Listing listing : plugin.store().listingsOf(player.getUniqueId())) {
            summe += listing.price();
        }
        return summe;
    }
}
