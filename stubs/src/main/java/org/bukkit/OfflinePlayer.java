// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {

    boolean isOnline();

    String getName();

    UUID getUniqueId();

    Player getPlayer();
}
