// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    File getDataFolder();

    PluginDescriptionFile getDescription();

    InputStream getResource(String filename);

    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    boolean isEnabled();

    void onDisable();

    void onLoad();

    void onEnable();

    Logger getLogger();

    String getName();
}
