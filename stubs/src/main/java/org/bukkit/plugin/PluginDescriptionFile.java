// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
