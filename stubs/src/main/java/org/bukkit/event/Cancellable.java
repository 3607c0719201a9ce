// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
