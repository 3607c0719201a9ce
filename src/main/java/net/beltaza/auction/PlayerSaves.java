package net.beltaza.auction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.auction.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/// Batched player.dat writes: a player marked several times in quick succession is saved once.
final class PlayerSaves {
    /// Time without another mark before the file is written.
    private static final long QUIET_TICKS = 40L;

    /**
     * The file is saved at the latest this long after the first mark of an
     * unbroken series, however many marks follow.
     */
    private static final long MAX_WAIT_MILLIS = 10_000L;

    private final Plugin plugin;

    /**
     * One series of marks per player. It is removed when its save runs, so the next mark starts a
     * new series with a fresh firstMillis.
     */
    private static final class Pending {
        /// when the current series of marks started
        final long firstMillis;
        /// what lets a delayed save tell it has been overtaken by a newer one
        int generation;

        Pending(long firstMillis) { this.firstMillis = firstMillis; }
    }

    private final Map<UUID, Pending> pending = new HashMap<>();

    PlayerSaves(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Schedules a save of the player's file once no further mark came for
     * QUIET_TICKS, or MAX_WAIT_MILLIS after the series started.
     */
    void mark(Player player) {
        var id = player.getUniqueId();
        int generation;
        synchronized (pending) {
            // computeIfAbsent keeps the start time of a running series; each mark only raises the
            // generation.
            generation = ++pending.computeIfAbsent(id, key -> new Pending(System.currentTimeMillis())).generation;
        }
        // the save itself runs on the entity's scheduler
        Scheduler.later(plugin,
                () -> Scheduler.atEntity(plugin, player, () -> due(player, generation)),
                QUIET_TICKS);
    }

    private void due(Player player, int generation) {
        synchronized (pending) {
            var entry = pending.get(player.getUniqueId());
            if (entry == null) return;
            // Every mark schedules its own check. Only the newest one saves once things are quiet,
            // older ones only after MAX_WAIT_MILLIS. Example: with a mark every 20 ticks no check
            // sees its own generation, so the first check run 10,000 ms after the series began
            // saves.
            boolean quiet = entry.generation == generation;
            boolean late = System.currentTimeMillis() - entry.firstMillis >= MAX_WAIT_MILLIS;
            if (!quiet && !late) return;
            pending.remove(player.getUniqueId());
        }
        // Runs outside the lock; an offline player is not saved.
        if (player.isOnline()) player.saveData();
    }

    /// drops the player's pending save
    void forget(Player player) {
        synchronized (pending) {
            // Checks still scheduled for this player then find no entry and do nothing.
            pending.remove(player.getUniqueId());
        }
    }

    /// saves every player with a pending save right away
    void flushAll() {
        List<UUID> open;
        synchronized (pending) {
            open = List.copyOf(pending.keySet());
            // Copied and cleared under the lock, saved outside it. A failing player is logged and
            // the rest are still saved.
            pending.clear();
        }
        for (var id : open) {
            var player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) continue;
            try {
                player.saveData();
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Could not save " + player.getName()
                    + " on disable - the server saves them on shutdown: " + failure);
            }
        }
    }
}
