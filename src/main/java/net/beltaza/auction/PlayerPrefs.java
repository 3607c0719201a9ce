package net.beltaza.auction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.auction.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Saves the per-player fast-sell choice in the data store, and in network
 * mode shares it with the other servers.
 */
final class PlayerPrefs {
    /**
     * Key of this store's records; one record per player id.
     */
    private static final String NS = "auction-player-prefs";
    private static final String F_FASTSELL = "fastsell";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /**
     * Cached choices. A player missing here never chose, or their stored value could not be read.
     */
    private final Map<UUID, Boolean> fastSell = new HashMap<>();
    /**
     * Players whose choice changed since the last save. Only these are written unless a write
     * failed.
     */
    private final Set<UUID> geaendert = new LinkedHashSet<>();
    private volatile boolean writeFailed;

    private final NetworkSync net;

    /// single-server mode
    PlayerPrefs(Plugin plugin, Storage storage, Executor writer) {
        this(plugin, storage, writer, null);
    }

    /// network mode - a choice made here reaches the other servers at our
    /// next sync and theirs to ours.
    PlayerPrefs(Plugin plugin, Storage storage, Executor writer, NetworkSync net) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
        this.net = net;
    }

    /**
     * Pulls one player's fast-sell choice from the shared database (network
     * mode). A choice made here within the last minute wins over the database.
     */
    void netReload(UUID id) throws SQLException {
        // The database read runs before taking the lock, so a slow request does not block
        // fastSell() or setFastSell().
        var row = net.record(NS, id.toString());
        var wert = row.get(F_FASTSELL);
        synchronized (this) {
            var gesetzt = lokalGesetzt.get(id);
            // A choice set here less than 60,000 ms ago may not have reached the database yet, so
            // the older stored value must not overwrite it.
            if (gesetzt != null && System.currentTimeMillis() - gesetzt < 60_000) return;
            if ("true".equalsIgnoreCase(wert)) fastSell.put(id, true);
            else if ("false".equalsIgnoreCase(wert)) fastSell.put(id, false);
            else if (wert == null) fastSell.remove(id);
            // a value that says neither true nor false (hand-edit in the
            // database) leaves the local choice untouched
        }
    }
    private final Map<UUID, Long> lokalGesetzt = new HashMap<>();

    /// null means the player never chose; the caller falls back to the config
    synchronized Boolean fastSell(UUID player) {
        return fastSell.get(player);
    }

    synchronized void setFastSell(UUID player, boolean value) {
        fastSell.put(player, value);
        geaendert.add(player);
        // Only network mode records the time; netReload reads it.
        if (net != null) lokalGesetzt.put(player, System.currentTimeMillis());
    }

    synchronized void load() {
        fastSell.clear();
        geaendert.clear();
        int broken = 0;
        for (var entry : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException skip) {
                broken++;
                continue;
            }
            // A row without this field is skipped without counting as broken.
            var raw = entry.getValue().get(F_FASTSELL);
            if ("true".equalsIgnoreCase(raw)) {
                fastSell.put(id, true);
            } else if ("false".equalsIgnoreCase(raw)) {
                fastSell.put(id, false);
            } else if (raw != null) {
                broken++;
            }
        }
        if (broken > 0) {
            plugin.getLogger().warning(broken + " fast-sell choices could not be read - those "
                + "players get listings.confirm-before-listing until they choose again.");
        }
    }

    void save(boolean flush) {
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        synchronized (this) {
            boolean caught = writeFailed;
            if (!caught && geaendert.isEmpty()) return;
            // after a failed write the file may be missing players whose
            // later values are cached too - a full write repairs that
            for (UUID id : caught ? fastSell.keySet() : geaendert) {
                Boolean value = fastSell.get(id);
                if (value == null) continue;
                rows.put(id.toString(), Map.of(F_FASTSELL, String.valueOf(value)));
            }
            // Cleared before the write finishes. If the write fails, writeFailed makes the next
            // save write every cached player instead.
            geaendert.clear();
            Runnable write = () -> schreibe(rows, caught);
            if (flush) {
                // flush writes on the calling thread while the lock is still held.
                write.run();
                return;
            }
            try {
                writer.execute(write);
            } catch (RejectedExecutionException shuttingDown) {
                // the next save writes everything
                writeFailed = true;
            }
        }
    }

    private void schreibe(Map<String, Map<String, String>> rows, boolean full) {
        try {
            rows.forEach((id, zeilen) -> storage.write(NS, id, zeilen));
            storage.flush();
            // Reset only after a full write went through, so saves stay full ones until one
            // succeeds; a smaller write does not hold the players of the one that failed.
            if (full) writeFailed = false;
            // tells the other servers which players' choices changed
            if (net != null) rows.keySet().forEach(id -> net.markChanged("P:" + id));
        } catch (RuntimeException failed) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                "Could not save fast-sell choices - will retry on the next save", failed);
        }
    }
}
