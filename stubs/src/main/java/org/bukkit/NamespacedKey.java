// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

/**
 * No toString is defined here, so Object's is used; Bukkit's NamespacedKey returns namespace:key.
 */
public final class NamespacedKey {

    private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
            throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
        }
        if (key == null || !VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key == null ? null : key.toLowerCase(Locale.ROOT));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamespacedKey other
                && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }
}
