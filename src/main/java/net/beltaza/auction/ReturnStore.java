package net.beltaza.auction;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.auction.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Parks items until their owner is back on the server to receive them.
 *
 * Losing this store loses items, not numbers - unreadable rows are never
 * deleted.
 */
public final class ReturnStore {
    private static final String NS = "auction-returns";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /// decoded items per player
    private final Map<UUID, List<ItemStack>> byPlayer = new HashMap<>();
    /// the encoded rows of byPlayer, written back as they are
    private final Map<UUID, List<String>> kodiert = new HashMap<>();
    /// rows that could not be decoded, written back verbatim so a save never destroys them
    private final Map<UUID, List<String>> unlesbar = new LinkedHashMap<>();
    /**
     * Players whose rows changed since the last save; single-server mode only.
     */
    private final Set<UUID> geaendert = new LinkedHashSet<>();
    /// players whose entry is deleted on the next save
    private final Set<String> geloeschte = new LinkedHashSet<>();
    /**
     * Set by a failed or rejected write; the next save then rewrites every player.
     */
    private volatile boolean writeFailed;

    private final NetworkSync net;
    /// key prefix of items parked by an automatic purchase
    static final String VON_AUTOKAUF = "a";
    /// key prefix of every other parked item
    static final String VON_ABLAUF = "x";

    /// items handed out by takeNet, and how many of them were not parked by an automatic purchase
    record Taken(List<ItemStack> items, int other) {}

    /** Single-server store - items live in a memory cache and in the data store. */
    public ReturnStore(Plugin plugin, Storage storage, Executor writer) {
        this(plugin, storage, writer, null);
    }

    /** Network store - items live in the shared database, the cache only counts them. */
    public ReturnStore(Plugin plugin, Storage storage, Executor writer, NetworkSync net) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
        this.net = net;
    }

    /// network mode answers has/count from a local count, it never loads the items
    boolean network() {
        return net != null;
    }

    public void add(UUID player, ItemStack item, String encoded) {
        add(player, item, encoded, false);
    }

    /**
     * @param fromAutoBuy the item was parked by an automatic purchase; its key
     *     gets the VON_AUTOKAUF prefix in network mode.
     */
    public void add(UUID player, ItemStack item, String encoded, boolean fromAutoBuy) {
        if (net != null) {
            try {
                // The local count is raised only after the transaction returned, so a failed park
                // is not counted until netRetry succeeds.
                net.tx((Connection db) -> { park(net, db, player, encoded, fromAutoBuy); return null; });
                noteParked(player);
            } catch (SQLException storageFailure) {
                // kept for netRetry
                synchronized (this) { netPending.add(new Object[] { player, encoded, fromAutoBuy }); }
                plugin.getLogger().warning("Could not park an item for " + player
                    + " in the shared database (" + storageFailure.getMessage()
                    + ") - retrying with every sync.");
            }
            return;
        }
        synchronized (this) {
            byPlayer.computeIfAbsent(player, k -> new ArrayList<>()).add(item);
            kodiert.computeIfAbsent(player, k -> new ArrayList<>()).add(encoded);
            geaendert.add(player);
        }
    }

    /// writes the row and the player's pointer within the caller's transaction
    static void park(NetworkSync sync, Connection db, UUID player, String encoded, boolean fromAutoBuy) throws SQLException {
        // The key prefix is what lets takeNet tell items from an automatic purchase apart.
        sync.insertRow(db, NS, player.toString(),
            sync.uniqueKey(fromAutoBuy ? VON_AUTOKAUF : VON_ABLAUF), encoded);
        sync.pointer(db, "R:" + player);
    }

    /// counts the parked item locally, so has() and count() need no database request
    synchronized void noteParked(UUID player) {
        netCount.merge(player, 1, Integer::sum);
    }

    public synchronized boolean has(UUID player) {
        // In network mode the answer comes from netCount and can lag behind parks made on other
        // servers until the player is recounted.
        if (net != null) return netCount.getOrDefault(player, 0) > 0;
        var items = byPlayer.get(player);
        return items != null && !items.isEmpty();
    }

    public synchronized int count(UUID player) {
        if (net != null) return netCount.getOrDefault(player, 0);
        var items = byPlayer.get(player);
        return items == null ? 0 : items.size();
    }

    /// takes the player's decodable items from the shared database - an item is handed out only if this server deleted its row
    Taken takeNet(UUID player) {
        Map<String, String> rows;
        try {
            // On a read failure nothing is handed out and the local count stays as it was.
            rows = net.record(NS, player.toString());
        } catch (SQLException failure) {
            net.warn("could not read parked items of " + player + ": " + failure.getMessage());
            return new Taken(List.of(), 0);
        }
        var keys = new ArrayList<>(rows.keySet());
        keys.sort(String::compareTo); // delivery order
        var items = new ArrayList<ItemStack>();
        var kept = 0;
        var other = 0;
        for (var key : keys) {
            var item = ItemCodec.decode(rows.get(key));
            if (item == null) {
                kept++; // not deliverable right now, but deleting it would destroy what the codec cannot read at the moment
                continue;
            }
            int deleted;
            try {
                // The delete decides ownership: only a row this call removed is handed out, so an
                // item taken by two servers at once goes out from one of them.
                deleted = net.deleteRow(NS, player.toString(), key);
            } catch (SQLException failure) {
                net.warn("could not take a parked item of " + player + ": " + failure.getMessage());
                kept++;
                continue;
            }
            // another server took the row between our read and the delete -
            // it hands the item out, not us
            if (deleted != 1) continue;
            items.add(item);
            if (!key.startsWith(VON_AUTOKAUF)) other++;
        }
        synchronized (this) {
            // The count becomes the rows this call left behind; rows another server took are no
            // longer counted.
            if (kept > 0) netCount.put(player, kept); else netCount.remove(player);
        }
        // tells the other servers to recount this player
        if (!items.isEmpty()) net.async(() -> net.markChanged("R:" + player));
        return new Taken(items, other);
    }

    /// reloads the count of the player's parked items from the shared database
    void netRecount(UUID player) throws SQLException {
        // Counts every row, decodable or not.
        var count = net.record(NS, player.toString()).size();
        synchronized (this) {
            if (count > 0) netCount.put(player, count); else netCount.remove(player);
        }
    }

    /// parks the items whose database write failed once more
    void netRetry() {
        List<Object[]> pending;
        synchronized (this) {
            if (netPending.isEmpty()) return;
            pending = new ArrayList<>(netPending);
            netPending.clear();
        }
        // The item is null because the network path of add only uses the encoded form. A park that
        // fails again goes back into netPending.
        for (var entry : pending)
            add((UUID) entry[0], null, (String) entry[1], (boolean) entry[2]);
    }

    /// logs every item that never reached the shared database and forgets it
    synchronized void netReportPending() {
        // Logs the encoded form so the item can be restored by hand; afterwards this store no
        // longer holds it.
        for (var entry : netPending)
            plugin.getLogger().severe("A parked item for " + entry[0]
                + " never reached the shared database. Give it back by hand: " + entry[1]);
        netPending.clear();
    }
    /// number of parked items per player in network mode
    private final Map<UUID, Integer> netCount = new HashMap<>();
    /// parks whose database write failed: player, encoded item, fromAutoBuy
    private final List<Object[]> netPending = new ArrayList<>();

    /**
     * Hands the items over and forgets them in the same step - only call this
     * when the caller is certain to hand them out.
     */
    public List<ItemStack> take(UUID player) {
        // Network mode deletes the rows before returning, so the items are gone from the database
        // even if the caller drops them.
        if (net != null) return takeNet(player).items;
        synchronized (this) {
            return takeLocal(player);
        }
    }

    /// caller holds the lock
    private List<ItemStack> takeLocal(UUID player) {
        var items = byPlayer.remove(player);
        kodiert.remove(player);
        geaendert.remove(player);
        // Nothing is marked for deletion when the player had no readable items.
        if (items == null || items.isEmpty()) return List.of();
        // the player's entry is deleted on the next save - or, while unreadable rows are left,
        // rewritten with just those, so they are never deleted
        if (unlesbar.containsKey(player)) geaendert.add(player); else geloeschte.add(player.toString());
        return items;
    }

    public synchronized void load() {
        byPlayer.clear();
        kodiert.clear();
        unlesbar.clear();
        geaendert.clear();
        geloeschte.clear();
        netCount.clear();

        // The old file is moved first, so its rows are part of the readAll below.
        uebernehmeAlteDatei();

        int roh = 0;
        for (var entry : storage.readAll(NS).entrySet()) {
            UUID player;
            try {
                player = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException intruder) {
                // not a player id - counted and left in the store untouched
                roh++;
                continue;
            }
            if (net != null) {
                // network mode only counts the rows
                netCount.put(player, entry.getValue().size());
                continue;
            }

            var items = new ArrayList<ItemStack>();
            var encodiert = new ArrayList<String>();
            var leseFehler = new ArrayList<String>();
            // rows in key order
            var keys = new ArrayList<>(entry.getValue().keySet());
            keys.sort(String::compareTo);
            for (var key : keys) {
                var raw = entry.getValue().get(key);
                var item = ItemCodec.decode(raw);
                if (item == null) {
                    leseFehler.add(raw);
                    roh++;
                    continue;
                }
                items.add(item);
                encodiert.add(raw);
            }
            // an all-unreadable player has no live cache entry, so they sit
            // only in unlesbar and take() can never return for them.
            if (!items.isEmpty()) {
                byPlayer.put(player, items);
                kodiert.put(player, encodiert);
            }
            if (!leseFehler.isEmpty()) unlesbar.put(player, leseFehler);
        }

        // roh sums keys that are not player ids and rows the codec could not decode.
        if (roh > 0) {
            plugin.getLogger().warning(roh + " parked items could not be read. "
                + "They stay in the data store unchanged and are never deleted.");
        }
    }

    /**
     * @param complete rewrite every player that still has items instead of
     *     only the ones that changed since the last save.
     * @param sync write on the calling thread instead of the writer.
     */
    public void save(boolean complete, boolean sync) {
        if (net != null) return; // every add/take already wrote its own row
        synchronized (this) {
            if (writeFailed) complete = true; // after a failed write something may be missing - writing everything repairs that
            if (!complete && geaendert.isEmpty() && geloeschte.isEmpty()) return;

            // collected for the worker thread - re-reading the live map from
            // there would race with every concurrent mutation
            var loeschen = new ArrayList<>(geloeschte);
            geloeschte.clear();
            var zuSchreiben = new LinkedHashSet<>(complete ? kodiert.keySet() : geaendert);
            // a player with only unreadable items has no entry in kodiert,
            // so a complete save adds them explicitly
            if (complete) zuSchreiben.addAll(unlesbar.keySet());
            var speichern = new LinkedHashMap<String, Map<String, String>>();
            for (var player : zuSchreiben) {
                var zeilen = new LinkedHashMap<String, String>();
                // Keys are renumbered from zero on every write, readable rows first. Example: two
                // readable rows and one unreadable give 0000, 0001 and then 0002 for the
                // unreadable one.
                int nr = 0;
                // running number in delivery order
                for (var encoded : kodiert.getOrDefault(player, List.of())) {
                    zeilen.put(String.format("%04d", nr++), encoded);
                }
                // unreadable rows pass straight back through
                for (var encoded : unlesbar.getOrDefault(player, List.of())) {
                    zeilen.put(String.format("%04d", nr++), encoded);
                }
                // A player left with no rows is deleted instead of being written empty.
                if (zeilen.isEmpty()) {
                    loeschen.add(player.toString());
                    continue;
                }
                speichern.put(player.toString(), zeilen);
            }
            // Cleared before the write runs; a failure sets writeFailed so the next save is a
            // complete one.
            geaendert.clear();

            var alles = complete;
            Runnable write = () -> schreibe(speichern, loeschen, alles);
            if (sync) {
                // sync writes on the calling thread while the lock is still held.
                write.run();
                return;
            }
            try {
                writer.execute(write);
            } catch (RejectedExecutionException shuttingDown) {
                // Nothing of this snapshot was written; the next save rewrites everything and
                // deletes what this one would have.
                writeFailed = true;
                behalte(loeschen);
            }
        }
    }

    /**
     * Writes a snapshot that was collected while the cache lock was held - the caller passes the exact maps and lists to use instead of re-reading live state from a worker thread.
     */
    private void schreibe(Map<String, Map<String, String>> speichern, List<String> loeschen, boolean alles) {
        try {
            // Deletes run before writes, so a player whose items were taken and who then got new
            // ones ends up with the new rows.
            loeschen.forEach(player -> storage.delete(NS, player));
            speichern.forEach((player, zeilen) -> storage.write(NS, player, zeilen));
            storage.flush();
            // only a complete write also covers what an earlier failed write held
            if (alles) writeFailed = false;
        } catch (RuntimeException failed) {
            writeFailed = true;
            behalte(loeschen);
            plugin.getLogger().log(Level.SEVERE,
                "Could not save parked items - will retry on the next save", failed);
        }
    }

    /// keeps the deletes of a write that failed for the next save - not of players who have rows again
    private synchronized void behalte(List<String> loeschen) {
        for (var player : loeschen) if (!kodiert.containsKey(UUID.fromString(player))) geloeschte.add(player);
    }

    /**
     * Moves the items of the old data/returns.yml into the data store and
     * renames the file afterwards.
     */
    private void uebernehmeAlteDatei() {
        var alt = new File(plugin.getDataFolder(), "data/returns.yml");
        if (!alt.exists()) return;

        var config = YamlConfiguration.loadConfiguration(alt);
        int uebernommen = 0;
        for (var player : config.getKeys(false)) {
            try {
                // Keys that are not player ids stay behind only in the renamed file.
                UUID.fromString(player);
            } catch (IllegalArgumentException intruder) {
                continue;
            }
            var liste = config.getStringList(player);
            if (liste.isEmpty()) continue;

            var zeilen = new LinkedHashMap<String, String>();
            int nr = 0;
            // Same numbering as save: 0000, 0001 and so on in list order.
            for (var encoded : liste) zeilen.put(String.format("%04d", nr++), encoded);
            storage.write(NS, player, zeilen);
            uebernommen++;
        }
        // An exception from flush skips the rename, so the file is renamed only after its rows
        // were stored.
        storage.flush();

        // If the rename fails the file gets a name with the time instead, so the next start does not
        // park the items again; only if that fails too does the move run again.
        if (!alt.renameTo(new File(alt.getParentFile(), "returns.yml.migrated"))
                && !alt.renameTo(new File(alt.getParentFile(), "returns.yml.migrated-" + System.currentTimeMillis()))) {
            plugin.getLogger().warning("returns.yml konnte nicht umbenannt werden - der Umzug "
                + "liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved parked items of " + uebernommen + " players out of the old returns.yml.");
    }
}
