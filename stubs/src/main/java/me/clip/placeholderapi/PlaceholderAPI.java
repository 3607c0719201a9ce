// Part of the stand-in for the PlaceholderAPI plug-in API (not the real one).
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.PlaceholderPlugin;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]*)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_params% that a registered expansion answers; the rest stays as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || !(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderPlugin papi)) {
            return text;
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
