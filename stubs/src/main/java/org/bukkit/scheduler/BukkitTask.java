// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.scheduler;

public interface BukkitTask {

    int getTaskId();

    boolean isCancelled();

    void cancel();
}
