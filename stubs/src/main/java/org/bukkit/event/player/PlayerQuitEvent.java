// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
    }
}
