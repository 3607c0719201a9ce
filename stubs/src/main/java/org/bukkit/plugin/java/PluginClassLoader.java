// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads one plug-in from its jar or classes directory (parent first) and creates its main class.
 * A plug-in without a file (the stand-in's built-in Vault and PlaceholderAPI) comes from the parent.
 */
public final class PluginClassLoader extends URLClassLoader {

    private static final ThreadLocal<PluginClassLoader> CREATING = new ThreadLocal<>();

    final Server server;
    final PluginDescriptionFile description;
    final File dataFolder;
    final Logger logger;
    final Map<String, PluginCommand> commands = new HashMap<>();

    public PluginClassLoader(URL[] urls, ClassLoader parent, Server server, PluginDescriptionFile description,
            File dataFolder, Logger logger) {
        super(urls, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    static PluginClassLoader creating() {
        return CREATING.get();
    }

    boolean builtIn() {
        return getURLs().length == 0;
    }

    /** Loads the main class named in plugin.yml and creates it. */
    public JavaPlugin create() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new ClassCastException("main class '" + description.getMain() + "' does not extend JavaPlugin");
        }
        CREATING.set(this);
        try {
            return (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } finally {
            CREATING.remove();
        }
    }

    /** Makes a command known to the plug-in's getCommand under this name or alias. */
    public void addCommand(String label, PluginCommand command) {
        commands.put(label, command);
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        plugin.setEnabled(enabled);
    }
}
