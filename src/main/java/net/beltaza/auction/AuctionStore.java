package net.beltaza.auction;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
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

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Owns every listing and mediates between memory and the Storage backend.
 */
public final class AuctionStore {

    /** "auction" holds one record per listing. */
    private static final String NS = "auction";
    private static final String NS_META = "auction-meta";
    private static final String META_KEY = "state";
    private static final String NEXT_ID = "next-id";

    private static final String F_ITEM = "item";
    private static final String F_SELLER = "seller";
    private static final String F_SELLER_NAME = "seller-name";
    private static final String F_PRICE = "price";
    private static final String F_LISTED = "listed-at";
    private static final String F_EXPIRES = "expires-at";

    private final Plugin plugin;
    private final Storage storage;
    /** Runs the asynchronous writes to the {@link Storage}. */
    private final Executor writer;

    /** Canonical in-memory set. Derived views are built from it, never the other way round. */
    private final Map<Long, Listing> byId = new HashMap<>();
    /**
     * Holds the number of listings per seller in byId. Every change to byId keeps it in step.
     */
    private final Map<UUID, Integer> countBySeller = new HashMap<>();

    /** Records that would not deserialise. Kept as raw fields and written back unchanged on a full save. */
    private final Map<String, Map<String, String>> unlesbar = new LinkedHashMap<>();

    /**
     * One cached sorted list per mode, built on demand.
     */
    private final Map<SortMode, List<Listing>> sorted = new EnumMap<>(SortMode.class);

    /** Records that changed or left since the last save. A small save touches only these. */
    private final Set<Long> geaendert = new LinkedHashSet<>();
    private final Set<String> entfernt = new LinkedHashSet<>();

    /**
     * Used for ids in local mode only. In network mode ids come from the shared database.
     */
    private long nextId = 1L;
    private volatile boolean writeFailed;

    /** Id namespace for listings in the shared database. */
    static final String ID_KIND = "listing";

    /**
     * Non-null in network mode: listings then live in the shared database and this store
     * writes no file of its own.
     */
    private final NetworkSync netSync;

    /**
     * Ids recently taken off the market, with the time they left, so a late changelog entry
     * does not bring them back. Only the newest 20000 are remembered.
     */
    private final Map<Long, Long> gone = new LinkedHashMap<Long, Long>(64, 0.75F, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Long> eldest) {
            // Eviction follows insertion order (access order is off), so the oldest entry goes
            // first. Re-putting an id that is already present updates its time but does not move
            // it to the back.
            return size() > 20000;
        }
    };

    /** Default backend: no network. */
    public AuctionStore(Plugin plugin, Storage storage, Executor writer) {
        this(plugin, storage, writer, null);
    }

    public AuctionStore(Plugin plugin, Storage storage, Executor writer, NetworkSync netSync) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
        this.netSync = netSync;
    }

    /** True when this store runs against the shared database. */
    boolean network() {
        return netSync != null;
    }

    /** @return every listing sorted for the given mode. Cached: cheap to call per page render. */
    public synchronized List<Listing> view(SortMode sortMode) {
        List<Listing> cached = sorted.get(sortMode);
        if (cached != null) return cached;
        List<Listing> built = new ArrayList<>(byId.values());
        built.sort(sortMode.comparator());
        // The cached list is immutable, so callers cannot change it. Any change to the set clears
        // the cache through invalidate.
        List<Listing> frozen = List.copyOf(built);
        sorted.put(sortMode, frozen);
        return frozen;
    }

    public synchronized Listing byId(long id) {
        return byId.get(id);
    }

    public synchronized int countOf(UUID seller) {
        return countBySeller.getOrDefault(seller, 0);
    }

    public synchronized List<Listing> listingsOf(UUID seller) {
        List<Listing> out = new ArrayList<>();
        for (Listing l : byId.values()) {
            if (l.seller().equals(seller)) out.add(l);
        }
        out.sort(SortMode.NEWEST.comparator());
        return out;
    }

    public synchronized Collection<Listing> all() {
        // Returns a snapshot, safe to iterate after the lock is released.
        return List.copyOf(byId.values());
    }

    public synchronized int size() {
        return byId.size();
    }

    public synchronized int unreadable() {
        return unlesbar.size();
    }

    /**
     * Creates a new listing. In network mode it is written to the shared database at once,
     * otherwise it is marked dirty for the next save.
     */
    public Listing add(UUID seller, String sellerName, ItemStack stack, double price, long durationMs) {
        String blob = ItemCodec.encode(stack);
        long now = System.currentTimeMillis();

        if (netSync != null) {
            // The id comes from the shared database so every server hands out distinct ids.
            long id = netSync.takeId(ID_KIND);
            Listing listing = new Listing(id, seller, sellerName, stack, blob, price, now, now + durationMs);
            try {
                netSync.insert(NS, String.valueOf(id), felder(listing), "L:" + id);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not store listing #" + id
                        + " in the shared database: " + e.getMessage(), e);
            }
            // Taken only after the database write, so the lock is never held during that I/O. A
            // failed insert leaves memory unchanged.
            synchronized (this) {
                // Counted once, also when a changelog batch has already put the listing in.
                if (byId.put(id, listing) == null) countBySeller.merge(seller, 1, Integer::sum);
                invalidate();
            }
            return listing;
        }

        synchronized (this) {
            // Incremented under the lock, so ids stay unique in local mode.
            Listing listing = new Listing(nextId++, seller, sellerName, stack, blob, price, now, now + durationMs);
            byId.put(listing.id(), listing);
            countBySeller.merge(seller, 1, Integer::sum);
            geaendert.add(listing.id());
            invalidate();
            return listing;
        }
    }

    /**
     * Puts a listing back under its original id.
     */
    public void restore(Listing listing) {
        if (netSync != null) {
            try {
                netSync.insert(NS, String.valueOf(listing.id()), felder(listing), "L:" + listing.id());
            } catch (SQLException e) {
                // Nothing else can be done here; log everything needed to return the item by hand.
                plugin.getLogger().severe("Could not put listing #" + listing.id()
                        + " back into the shared database (" + e.getMessage() + "). Seller "
                        + listing.sellerName() + " (" + listing.seller() + ") must get this item"
                        + " back by hand: " + listing.encoded());
                return;
            }
            synchronized (this) {
                // Cleared so a later changelog entry for this id is not treated as stale by
                // netApply.
                gone.remove(listing.id());
                // Guards the seller count: when a changelog entry has already put the listing
                // back, it is not counted twice.
                if (byId.putIfAbsent(listing.id(), listing) == null) {
                    countBySeller.merge(listing.seller(), 1, Integer::sum);
                    invalidate();
                }
            }
            return;
        }

        synchronized (this) {
            if (byId.putIfAbsent(listing.id(), listing) == null) {
                // A local restore cancels any pending delete of the key and schedules a write
                // instead.
                entfernt.remove(String.valueOf(listing.id()));
                geaendert.add(listing.id());
                countBySeller.merge(listing.seller(), 1, Integer::sum);
                invalidate();
            }
        }
    }

    /**
     * Removes a listing.
     *
     * <p>In network mode the record is deleted from the shared database without keeping the
     * item anywhere; {@link #removeToReturns} keeps it for the seller instead.
     */
    public Listing remove(long id) {
        // In network mode this returns null when another server took the listing first.
        if (netSync != null) return claim(id, null);
        return removeLocal(id);
    }

    /**
     * Takes a listing off the market in network mode and parks its item for the seller in
     * the same transaction.
     */
    Listing removeToReturns(long id) {
        if (netSync == null) {
            throw new IllegalStateException("removeToReturns is for network mode only");
        }
        Listing listing;
        synchronized (this) {
            listing = byId.get(id);
        }
        // Returns null at once when the listing is not known locally.
        if (listing == null) return null;
        return claim(id, c -> {
            // Runs only after this server's delete hit the row, so the item is parked once.
            ReturnStore.park(netSync, c, listing.seller(), listing.encoded(), false);
            return null;
        });
    }

    /**
     * Deletes a listing from the shared database in one transaction and runs {@code work}
     * in that same transaction.
     *
     * @return the listing when this server won the race, or {@code null} when another
     *         server had already taken it or the database failed
     */
    private Listing claim(long id, NetworkSync.Work<Void> work) {
        Listing listing;
        synchronized (this) {
            listing = byId.get(id);
        }
        if (listing == null) return null;
        String key = String.valueOf(id);

        Boolean won;
        try {
            won = netSync.tx(c -> {
                // Only the server whose delete hits the item row gets 1. Every other server
                // returns false here, before any other step runs, so the work runs at most once
                // per listing.
                if (netSync.deleteRow(c, NS, key, F_ITEM) != 1) return false;
                netSync.deleteRecord(c, NS, key);
                if (work != null) work.run(c);
                netSync.pointer(c, "L:" + key);
                return true;
            });
        } catch (SQLException e) {
            // On a database error the listing stays in memory and null is returned.
            netSync.warn("could not claim listing #" + id + ": " + e.getMessage());
            return null;
        }

        // Runs whether or not this server won. A lost race still means the record is gone from the
        // database. After a database error the method has already returned, and the listing stays
        // in memory.
        synchronized (this) {
            removeLocal(id);
            // Remember that it is gone so a late changelog entry does not bring it back.
            gone.put(id, System.currentTimeMillis());
        }
        // Unboxes the transaction result.
        return won ? listing : null;
    }

    private synchronized Listing removeLocal(long id) {
        Listing listing = byId.remove(id);
        if (listing == null) return null;
        geaendert.remove(id);
        // Storage keys are strings, so the pending delete is kept by its string key.
        entfernt.add(String.valueOf(id));
        // Drops the entry at zero, so the map holds only sellers with at least one listing.
        // countOf still returns 0 for them.
        countBySeller.computeIfPresent(listing.seller(), (s, n) -> n <= 1 ? null : n - 1);
        invalidate();
        return listing;
    }

    /**
     * Removes every expired listing in one batch.
     *
     * <p>In network mode expiry goes through the shared database like everything else, and
     * only the listings this server won are returned.
     */
    public List<Listing> takeExpired() {
        long now = System.currentTimeMillis();
        List<Listing> expired = new ArrayList<>();
        synchronized (this) {
            for (Listing l : byId.values()) {
                if (l.expired(now)) expired.add(l);
            }
            if (netSync == null) {
                // In local mode the expired listings are removed under the same lock that found
                // them.
                for (Listing l : expired) removeLocal(l.id());
                return expired;
            }
        }
        List<Listing> won = new ArrayList<>();
        for (Listing l : expired) {
            // Each listing is claimed in its own transaction, outside the lock. A listing another
            // server took in the meantime is left out of the result.
            if (removeToReturns(l.id()) != null) won.add(l);
        }
        return won;
    }

    /**
     * This field layout matches what lies and load read back.
     */
    private static Map<String, String> felder(Listing l) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(F_ITEM, l.encoded());
        fields.put(F_SELLER, l.seller().toString());
        fields.put(F_SELLER_NAME, l.sellerName());
        fields.put(F_PRICE, String.valueOf(l.price()));
        fields.put(F_LISTED, String.valueOf(l.listedAt()));
        fields.put(F_EXPIRES, String.valueOf(l.expiresAt()));
        return fields;
    }

    /** Builds a listing from raw fields, or {@code null} when the seller or the item is unreadable. */
    private static Listing lies(long id, Map<String, String> fields) {
        UUID seller;
        try {
            seller = UUID.fromString(fields.getOrDefault(F_SELLER, ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        String encoded = fields.get(F_ITEM);
        ItemStack stack = ItemCodec.decode(encoded);
        if (stack == null) return null;
        // Missing fields default to seller name "?", price 0 and times 0.
        return new Listing(id, seller, fields.getOrDefault(F_SELLER_NAME, "?"), stack, encoded,
                zahl(fields.get(F_PRICE), 0D), zahl(fields.get(F_LISTED), 0L), zahl(fields.get(F_EXPIRES), 0L));
    }

    /** Applies a batch of changed records from the shared database to the in-memory set. */
    void netApply(Collection<String> ids) throws SQLException {
        // The records are read without holding the store lock.
        long since = System.currentTimeMillis();
        Map<String, Map<String, String>> rows = netSync.records(NS, ids);
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            long id;
            try {
                id = Long.parseLong(row.getKey());
            } catch (NumberFormatException e) {
                continue;
            }
            // Noted for every changed id, whether the record still exists or not.
            netSync.noteId(ID_KIND, id);
            if (row.getValue().isEmpty()) {
                synchronized (this) {
                    removeLocal(id);
                    // Stamped with the batch start, not the current time, so a later batch with a
                    // later start can re-add the id.
                    gone.put(id, since);
                }
                continue;
            }
            synchronized (this) {
                Long at = gone.get(id);
                // Skips ids already present, and ids taken off after this read began. Example: the
                // read starts at 1000 and a claim records 1005, so the row is older than the
                // removal and is dropped. A removal recorded at 990 is older than the read, so the
                // row may bring the listing back.
                if (byId.containsKey(id) || at != null && at > since) continue;
            }
            Listing l = lies(id, row.getValue());
            // In network mode an undecodable record is skipped. It is not kept among the
            // unreadable records.
            if (l == null) continue;
            synchronized (this) {
                // Re-checked: the listing may have been added or taken while it was decoded.
                Long at = gone.get(id);
                if (byId.containsKey(id) || at != null && at > since) continue;
                gone.remove(id);
                byId.put(id, l);
                countBySeller.merge(l.seller(), 1, Integer::sum);
                invalidate();
            }
        }
    }

    private void invalidate() {
        sorted.clear();
    }

    /** Loads every listing from the storage backend, moving the old auctions.yml in first. */
    public synchronized void load() {
        // A reload starts from empty state: no dirty sets, no cache, counter back to 1.
        byId.clear();
        countBySeller.clear();
        sorted.clear();
        unlesbar.clear();
        geaendert.clear();
        entfernt.clear();
        nextId = 1L;

        // Runs first, so the rows migrated from the old file are read by the loop below.
        uebernehmeAlteDatei();

        Map<String, String> meta = storage.read(NS_META, META_KEY);
        long storedNext = zahl(meta.get(NEXT_ID), 1L);

        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            Map<String, String> fields = entry.getValue();
            long id = 0;
            UUID seller;
            try {
                id = Long.parseLong(entry.getKey());
                seller = UUID.fromString(fields.getOrDefault(F_SELLER, ""));
            } catch (IllegalArgumentException e) {
                // A copy is kept, so later writes to the storage's map cannot change the saved
                // fields. An unreadable record keeps its id too, so no new listing writes over it.
                unlesbar.put(entry.getKey(), new LinkedHashMap<>(fields));
                nextId = Math.max(nextId, id + 1);
                continue;
            }

            String encoded = fields.get(F_ITEM);
            ItemStack stack = ItemCodec.decode(encoded);
            if (stack == null) {
                unlesbar.put(entry.getKey(), new LinkedHashMap<>(fields));
                nextId = Math.max(nextId, id + 1);
                continue;
            }

            Listing listing = new Listing(id, seller,
                    fields.getOrDefault(F_SELLER_NAME, "?"),
                    stack, encoded,
                    zahl(fields.get(F_PRICE), 0D),
                    zahl(fields.get(F_LISTED), 0L),
                    zahl(fields.get(F_EXPIRES), 0L));

            byId.put(id, listing);
            countBySeller.merge(seller, 1, Integer::sum);
            // Keeps new ids above every loaded one. Example: ids 3 and 7 give nextId 8.
            nextId = Math.max(nextId, id + 1);
            if (netSync != null) netSync.noteId(ID_KIND, id);
        }

        // The stored counter keeps ids of listings that are gone from being handed out again.
        nextId = Math.max(nextId, storedNext);
        // Tells the shared counter about the highest id handed out so far.
        if (netSync != null) netSync.noteId(ID_KIND, nextId - 1);

        plugin.getLogger().info("Loaded " + byId.size() + " auctions"
                + (unlesbar.isEmpty() ? "" : " (" + unlesbar.size() + " unreadable - kept untouched, not deleted)") + ".");
        if (!unlesbar.isEmpty()) {
            plugin.getLogger().warning("Those entries stay in the data store and are never deleted."
                    + " Most likely cause: data written by SKAuction 1.x on Paper and now read on a server"
                    + " without the Paper item format. Going back to Paper brings them back.");
        }
    }

    private static long zahl(String text, long fallback) {
        // Missing, empty or unparsable text gives the fallback. Whitespace is trimmed before
        // parsing, so " 12 " reads as 12.
        if (text == null || text.isEmpty()) return fallback;
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double zahl(String text, double fallback) {
        if (text == null || text.isEmpty()) return fallback;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Persists dirty (or, after a failed write, all) listings. No-op in network mode: every
     * change is a database write already.
     *
     * @param blocking write on the calling thread, else on the writer executor
     */
    public void save(boolean forceAll, boolean blocking) {
        if (netSync != null) return;
        List<Map.Entry<String, Map<String, String>>> writes;
        List<String> deletes;
        Map<String, String> meta;

        synchronized (this) {
            // The dirty sets were cleared before the failed write, so only a full save can write
            // those listings again.
            if (writeFailed) forceAll = true;
            if (!forceAll && geaendert.isEmpty() && entfernt.isEmpty()) return;

            writes = new ArrayList<>();
            Collection<Long> candidates = forceAll ? byId.keySet() : geaendert;
            for (long id : candidates) {
                Listing listing = byId.get(id);
                if (listing == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put(F_ITEM, listing.encoded());
                fields.put(F_SELLER, listing.seller().toString());
                fields.put(F_SELLER_NAME, listing.sellerName());
                fields.put(F_PRICE, String.valueOf(listing.price()));
                fields.put(F_LISTED, String.valueOf(listing.listedAt()));
                fields.put(F_EXPIRES, String.valueOf(listing.expiresAt()));
                writes.add(Map.entry(String.valueOf(listing.id()), fields));
            }
            if (forceAll) {
                // Unreadable records never enter the dirty sets, so they are written back
                // unchanged only on a full save.
                for (Map.Entry<String, Map<String, String>> entry : unlesbar.entrySet()) {
                    writes.add(Map.entry(entry.getKey(), new LinkedHashMap<>(entry.getValue())));
                }
            }

            // The snapshots are taken and the dirty sets cleared under the lock. The writer works
            // on copies, and changes made meanwhile go to the next save.
            deletes = new ArrayList<>(entfernt);
            meta = new LinkedHashMap<>();
            meta.put(NEXT_ID, String.valueOf(nextId));

            entfernt.clear();
            geaendert.clear();

            boolean voll = forceAll;
            Runnable write = () -> schreibe(writes, deletes, meta, voll);

            if (blocking) {
                // A blocking write runs while this store's lock is still held.
                write.run();
                return;
            }
            try {
                writer.execute(write);
            } catch (RejectedExecutionException e) {
                // Marks the failure so the next save becomes a full one, and keeps the deletes.
                writeFailed = true;
                behalte(deletes);
            }
        }
    }

    private void schreibe(List<Map.Entry<String, Map<String, String>>> writes,
                          List<String> deletes, Map<String, String> meta, boolean voll) {
        try {
            // Deletes go first, then writes, then the counter. The flush comes last.
            deletes.forEach(key -> storage.delete(NS, key));
            writes.forEach(entry -> storage.write(NS, entry.getKey(), entry.getValue()));
            storage.write(NS_META, META_KEY, meta);
            storage.flush();
            // Cleared only after a full write's flush succeeded: a smaller write holds only its own
            // listings, not those of an earlier write that failed.
            if (voll) writeFailed = false;
        } catch (RuntimeException e) {
            // Set on the writer thread. The field is volatile so the next save sees the value.
            writeFailed = true;
            behalte(deletes);
            plugin.getLogger().log(Level.SEVERE, "Could not save auctions - will retry on the next save", e);
        }
    }

    /** Keeps the deletes of a write that failed for the next save, but not of listings that are back. */
    private synchronized void behalte(List<String> deletes) {
        for (String key : deletes) if (!byId.containsKey(Long.valueOf(key))) entfernt.add(key);
    }

    /**
     * Moves auctions.yml into the data store on its first appearance.
     *
     * <p>The old file is only renamed after everything has been flushed. If the rename fails, it
     * gets a name with the time instead, so the next start does not bring back listings that have
     * left since.
     */
    private void uebernehmeAlteDatei() {
        File kandidat = new File(plugin.getDataFolder(), "data/auctions.yml");
        if (!kandidat.exists()) return;
        YamlConfiguration config = YamlConfiguration.loadConfiguration(kandidat);

        int zaehler = 0;
        ConfigurationSection listings = config.getConfigurationSection("listings");
        if (listings != null) {
            for (String id : listings.getKeys(false)) {
                ConfigurationSection section = listings.getConfigurationSection(id);
                if (section == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put(F_ITEM, section.getString("item", ""));
                fields.put(F_SELLER, section.getString("seller", ""));
                fields.put(F_SELLER_NAME, section.getString("seller-name", "?"));
                // Missing numbers read as 0 here, like missing fields in a normal load.
                fields.put(F_PRICE, String.valueOf(section.getDouble("price")));
                fields.put(F_LISTED, String.valueOf(section.getLong("listed-at")));
                fields.put(F_EXPIRES, String.valueOf(section.getLong("expires-at")));
                storage.write(NS, id, fields);
                zaehler++;
            }
        }
        Map<String, String> meta = new LinkedHashMap<>();
        // The stored counter is never below 1.
        meta.put(NEXT_ID, String.valueOf(Math.max(1L, config.getLong("next-id", 1L))));
        storage.write(NS_META, META_KEY, meta);
        storage.flush();

        // Only when both renames fail does the next start write the same keys again.
        if (!kandidat.renameTo(new File(kandidat.getParentFile(), "auctions.yml.migrated"))
                && !kandidat.renameTo(new File(kandidat.getParentFile(), "auctions.yml.migrated-" + System.currentTimeMillis()))) {
            plugin.getLogger().warning("auctions.yml konnte nicht umbenannt werden -"
                    + " der Umzug liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved " + zaehler + " auctions out of the old auctions.yml.");
    }
}
