// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private final PluginClassLoader classLoader;
    private boolean isEnabled;

    /** Only the stand-in's PluginClassLoader creates plug-ins (as in Bukkit, where its loader must be one). */
    public JavaPlugin() {
        PluginClassLoader loader = PluginClassLoader.creating();
        if (loader == null) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        this.classLoader = loader;
    }

    @Override
    public void onLoad() {}

    @Override
    public void onEnable() {}

    @Override
    public void onDisable() {}

    @Override
    public final boolean isEnabled() {
        return isEnabled;
    }

    /** As Bukkit: the flag changes first, then onEnable or onDisable runs. */
    protected final void setEnabled(boolean enabled) {
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final String getName() {
        return classLoader.description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return classLoader.description;
    }

    @Override
    public final File getDataFolder() {
        return classLoader.dataFolder;
    }

    @Override
    public final Server getServer() {
        return classLoader.server;
    }

    @Override
    public Logger getLogger() {
        return classLoader.logger;
    }

    /** A file from the plug-in's own jar or classes directory, or null. */
    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath
                        + "' cannot be found in " + getName());
            }
            outFile.getParentFile().mkdirs();
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            getLogger().severe("Could not save " + outFile.getName() + " to " + outFile + ": " + e);
        }
    }

    /** The command of this name or alias from plugin.yml, null when plugin.yml lacks it. */
    public PluginCommand getCommand(String name) {
        return classLoader.commands.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** The loaded plug-in whose main class came through the same class loader as the given class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        // Plug-ins from a jar or directory first: in tests they share the class loader with the built-ins.
        for (boolean builtIn : new boolean[] {false, true}) {
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                if (plugin instanceof JavaPlugin java && java.classLoader.builtIn() == builtIn
                        && plugin.getClass().getClassLoader() == clazz.getClassLoader()) {
                    return java;
                }
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a loaded plug-in");
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
