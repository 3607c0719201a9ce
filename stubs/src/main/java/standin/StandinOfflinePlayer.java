// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player as Bukkit.getOfflinePlayer gives it while the player is not online (not a Player then). */
final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinPlayer player;

    StandinOfflinePlayer(StandinPlayer player) {
        this.player = player;
    }

    @Override
    public boolean isOnline() {
        return player.isOnline();
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public Player getPlayer() {
        return player.getPlayer();
    }
}
