// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: its values in order, nested sections as MemorySection. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines above each key of this section; null stands for a blank line. */
    private final Map<String, List<String>> comments = new HashMap<>();
    private final String path;
    private final String fullPath;

    /** The root section; only a Configuration is one. */
    protected MemorySection() {
        if (!(this instanceof Configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.path = "";
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.path = path;
        this.fullPath = parent.fullPath.isEmpty() ? path : parent.fullPath + "." + path;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys("", deep, keys);
        return keys;
    }

    private void collectKeys(String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                child.collectKeys(prefix + entry.getKey() + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return path;
    }

    /**
     * The section that holds the last key of the path, or null when a section on the way is
     * missing; with create, missing sections are made (a plain value on the way is replaced).
     */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (child instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection(section, key);
                section.map.put(key, next);
                section = next;
            } else {
                return null;
            }
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    /** Sets the value, making the sections on the way; null removes the key and its comments. */
    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = holder(path, value != null);
        if (section == null) return;
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** A new empty section at the path, in place of whatever was there. */
    public MemorySection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = lastKey(path);
        MemorySection created = new MemorySection(section, key);
        section.map.put(key, created);
        return created;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's strings and the text of its numbers, booleans and characters; empty when missing. */
    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (!(get(path) instanceof List<?> list)) return result;
        for (Object item : list) {
            if (item instanceof String || item instanceof Number || item instanceof Boolean
                    || item instanceof Character) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null : section.comments.get(lastKey(path));
        return lines == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    /** Comment lines for an existing key; null or an empty list removes them. */
    @Override
    public void setComments(String path, List<String> comments) {
        MemorySection section = holder(path, false);
        String key = lastKey(path);
        if (section == null || !section.map.containsKey(key)) return;
        if (comments == null || comments.isEmpty()) {
            section.comments.remove(key);
        } else {
            section.comments.put(key, new ArrayList<>(comments));
        }
    }
}
