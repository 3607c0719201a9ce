package net.beltaza.auction.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plans work on the right thread: on Bukkit and Paper the main thread, on
 * Folia the global region for timers and the entity's own thread for work on
 * a player.
 */
public final class Scheduler {

    /** A planned task that can be stopped. */
    public interface Task {
        void cancel();
    }

    /** Null until first asked; the class check runs once. */
    private static volatile Boolean folia;

    private Scheduler() {}

    /** Whether the server is Folia, told by its region server class. */
    public static boolean folia() {
        Boolean known = folia;
        if (known == null) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
                known = true;
            } catch (ClassNotFoundException e) {
                known = false;
            }
            folia = known;
        }
        return known;
    }

    /** Runs {@code task} after {@code delayTicks} and then every {@code periodTicks}. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (folia()) {
            // Folia wants a delay and a period of at least one tick.
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                    t -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    /** Runs {@code task} once after {@code delayTicks}. */
    public static Task later(Plugin plugin, Runnable task, long delayTicks) {
        if (folia()) {
            ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runDelayed(plugin,
                    t -> task.run(), Math.max(1, delayTicks));
            return scheduled::cancel;
        }
        BukkitTask scheduled = Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        return scheduled::cancel;
    }

    /** Runs {@code task} on the next tick on the main thread, on Folia on the global region. */
    public static void global(Plugin plugin, Runnable task) {
        if (folia()) {
            Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
            return;
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Runs {@code task} on the next tick on the entity's own thread; on Bukkit
     * that is the main thread. On Folia nothing runs once the entity is gone.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (folia()) {
            entity.getScheduler().run(plugin, t -> task.run(), null);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
