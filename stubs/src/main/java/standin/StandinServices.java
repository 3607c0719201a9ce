// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/** Registered services; a lookup gives the provider of the highest priority (the first of equals). */
final class StandinServices implements ServicesManager {

    private record Entry(Class<?> service, RegisteredServiceProvider<?> registration) {}

    private final List<Entry> entries = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Bukkit's services manager calls a ServiceRegisterEvent here; this stub fires no event.
        entries.add(new Entry(service, new RegisteredServiceProvider<>(service, provider, priority, plugin)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (Entry entry : entries) {
            if (entry.service() == service
                    && (best == null || entry.registration().getPriority().compareTo(best.getPriority()) > 0)) {
                best = entry.registration();
            }
        }
        return (RegisteredServiceProvider<T>) best;
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        // Likewise no ServiceUnregisterEvent is fired here, unlike Bukkit.
        entries.removeIf(entry -> entry.registration().getPlugin() == plugin);
    }
}
