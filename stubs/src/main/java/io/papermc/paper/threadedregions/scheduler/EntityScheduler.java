// Part of the stand-in for the Paper server API (not the real one).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {

    /** Null when the entity is already gone; retired runs instead of the task when it goes before. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}
