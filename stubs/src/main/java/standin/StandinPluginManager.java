// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/** The loaded plug-ins and the registered event handlers. Events run synchronously, by priority. */
public final class StandinPluginManager implements PluginManager {

    private record Handler(Listener listener, Plugin plugin, Method method, Class<?> type,
            EventPriority priority, boolean ignoreCancelled) {}

    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void add(Plugin plugin) {
        plugins.add(plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            // Matches the name exactly as given, whereas Bukkit first turns spaces in the asked
            // name into underscores.
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        synchronized (handlers) {
            for (Method method : methods) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                    plugin.getLogger().severe(plugin.getDescription().getFullName()
                            + " attempted to register an invalid EventHandler method signature \"" + method
                            + "\" in " + listener.getClass());
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, parameters[0], annotation.priority(),
                        annotation.ignoreCancelled()));
            }
            // Stable: within one priority, handlers keep the order they were registered in.
            handlers.sort(Comparator.comparing(Handler::priority));
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, so any event runs on whichever thread calls. Bukkit throws
        // IllegalStateException when a synchronous event is called off the main thread, or an
        // asynchronous one on it.
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                continue;
            }
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void enablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            PluginClassLoader.setEnabled(java, true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    /** onDisable, then the plug-in's tasks, services and listeners are dropped. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            PluginClassLoader.setEnabled(java, false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        unregister(plugin);
    }

    public void unregister(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void unregister(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
