// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A section of a configuration; paths use '.' between the keys of nested sections. */
public interface ConfigurationSection {

    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    String getCurrentPath();

    String getName();

    Object get(String path);

    Object get(String path, Object def);

    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    boolean isString(String path);

    int getInt(String path);

    int getInt(String path, int def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    double getDouble(String path, double def);

    long getLong(String path);

    long getLong(String path, long def);

    boolean isList(String path);

    List<String> getStringList(String path);

    ConfigurationSection getConfigurationSection(String path);

    boolean isConfigurationSection(String path);

    List<String> getComments(String path);

    void setComments(String path, List<String> comments);
}
