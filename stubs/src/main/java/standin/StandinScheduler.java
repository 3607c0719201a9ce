// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The one tick loop: Bukkit's scheduler, Folia's global region scheduler and every entity scheduler
 * queue onto it. A delay of 0 or 1 runs on the next tick.
 */
final class StandinScheduler implements BukkitScheduler, GlobalRegionScheduler {

    private final StandinServer server;
    /** Guarded by this. */
    private final List<Entry> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    /** A queued task; the two kinds differ only in what cancel() returns. */
    private abstract class Entry {
        final int id;
        final Plugin plugin;
        long period;
        long due;
        volatile boolean cancelled;
        boolean running;
        boolean executed;

        Entry(Plugin plugin) {
            if (!plugin.isEnabled()) {
                // Bukkit's scheduler throws IllegalPluginAccessException with this message, but
                // this stub throws IllegalStateException, so code that catches the Bukkit type
                // will not catch this.
                throw new IllegalStateException("Plugin attempted to register task while disabled");
            }
            this.plugin = plugin;
            synchronized (StandinScheduler.this) {
                this.id = nextId++;
            }
        }

        abstract void body();
    }

    private final class BukkitEntry extends Entry implements BukkitTask {
        private final Runnable task;

        BukkitEntry(Plugin plugin, Runnable task) {
            super(plugin);
            // A null task is accepted here and fails only when it runs, where the failure is
            // logged. Bukkit's scheduler rejects a null plugin or task with
            // IllegalArgumentException when it is scheduled.
            this.task = task;
        }

        @Override
        void body() {
            task.run();
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final class FoliaEntry extends Entry implements ScheduledTask {
        private final Consumer<ScheduledTask> task;
        private final BooleanSupplier alive;
        private final Runnable retired;

        FoliaEntry(Plugin plugin, Consumer<ScheduledTask> task, BooleanSupplier alive, Runnable retired) {
            super(plugin);
            this.task = task;
            this.alive = alive;
            this.retired = retired;
        }

        @Override
        void body() {
            if (alive.getAsBoolean()) {
                task.accept(this);
                return;
            }
            cancelled = true;
            if (retired != null) {
                retired.run();
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public CancelledState cancel() {
            synchronized (StandinScheduler.this) {
                if (cancelled) {
                    return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED_ALREADY : CancelledState.CANCELLED_ALREADY;
                }
                if (executed) {
                    return CancelledState.ALREADY_EXECUTED;
                }
                cancelled = true;
                if (running) {
                    return period > 0 ? CancelledState.NEXT_RUNS_CANCELLED : CancelledState.RUNNING;
                }
                return CancelledState.CANCELLED_BY_CALLER;
            }
        }
    }

    private synchronized <T extends Entry> T queue(T entry, long delay, long period) {
        entry.due = currentTick + Math.max(1, delay);
        entry.period = period;
        tasks.add(entry);
        return entry;
    }

    /** Runs one tick: every task that is due, in the order they fall due. */
    void tick() {
        List<Entry> due;
        long now;
        synchronized (this) {
            now = ++currentTick;
            due = new ArrayList<>();
            for (Entry entry : tasks) {
                if (entry.due <= now) {
                    due.add(entry);
                }
            }
            due.sort(Comparator.comparingLong((Entry e) -> e.due).thenComparingInt(e -> e.id));
        }
        for (Entry entry : due) {
            if (entry.cancelled) {
                continue;
            }
            synchronized (this) {
                entry.running = true;
            }
            try {
                entry.body();
            } catch (Throwable t) {
                server.getLogger().log(Level.WARNING, "Task #" + entry.id + " for "
                        + entry.plugin.getDescription().getFullName() + " generated an exception", t);
            }
            synchronized (this) {
                entry.running = false;
                if (entry.period > 0 && !entry.cancelled) {
                    entry.due = now + entry.period;
                } else {
                    entry.executed = true;
                    tasks.remove(entry);
                }
            }
        }
        synchronized (this) {
            tasks.removeIf(entry -> entry.cancelled);
        }
    }

    // Bukkit

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return queue(new BukkitEntry(plugin, task), delay, 0);
    }

    /** As Bukkit: a period of 0 becomes 1, a negative one runs once. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return queue(new BukkitEntry(plugin, task), delay, period == 0 ? 1 : Math.max(0, period));
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Entry entry : tasks) {
            if (entry.plugin == plugin) {
                entry.cancelled = true;
            }
        }
        tasks.removeIf(entry -> entry.cancelled);
    }

    // Folia: as there, delays and periods must be at least 1

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return queue(new FoliaEntry(plugin, task, () -> true, null), 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        checkTicks(delayTicks);
        return queue(new FoliaEntry(plugin, task, () -> true, null), delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        checkTicks(initialDelayTicks);
        checkTicks(periodTicks);
        return queue(new FoliaEntry(plugin, task, () -> true, null), initialDelayTicks, periodTicks);
    }

    private static void checkTicks(long ticks) {
        if (ticks <= 0) {
            throw new IllegalArgumentException("Delay ticks may not be <= 0");
        }
    }

    /** The scheduler of one entity: its tasks run only while alive says so, else retired runs. */
    EntityScheduler entityScheduler(BooleanSupplier alive) {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                    long delayTicks) {
                checkTicks(delayTicks);
                if (!alive.getAsBoolean()) {
                    return null;
                }
                return queue(new FoliaEntry(plugin, task, alive, retired), delayTicks, 0);
            }
        };
    }
}
