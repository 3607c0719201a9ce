package net.beltaza.auction.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Work for every online player. */
public final class Players {

    private Players() {}

    /**
     * Hands every online player to {@code action}: on Folia on the player's own
     * thread, otherwise directly on the calling thread.
     */
    public static void each(Plugin plugin, Consumer<Player> action) {
        // A copy, so a join or quit during the loop does not change the list being walked.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        for (Player player : online) {
            if (Scheduler.folia()) {
                Scheduler.atEntity(plugin, player, () -> action.accept(player));
            } else {
                action.accept(player);
            }
        }
    }
}
