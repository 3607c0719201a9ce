// Part of the stand-in for the PlaceholderAPI plug-in (not the real one).
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

/** The built-in "PlaceholderAPI": keeps the registered expansions by identifier. */
public final class PlaceholderPlugin extends JavaPlugin {

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** False when the identifier is taken. */
    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
