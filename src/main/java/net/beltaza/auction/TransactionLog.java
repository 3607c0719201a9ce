package net.beltaza.auction;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 * Haelt die abgeschlossenen Handel je Spieler im Lager {@code auction-history}.
 *
 * <p>Geschrieben wird gepuffert und nur fuer die Spieler, deren Historie sich
 * geaendert hat. Mit Netzwerk wird jeder Eintrag direkt dort angehaengt.
 */
public final class TransactionLog {

    /** Namensraum der Historie im Lager. */
    private static final String NS = "auction-history";

    /** Praefix des Netzwerkzeigers je Spieler. */
    private static final String ZEIGER_PRAEFIX = "H:";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;
    private final int maxPerPlayer;

    /** Ein Handel samt seiner kodierten Item-Zeile. */
    private record Eintrag(Transaction transaction, String kodiert) {}

    /** Historie je Spieler, neuester Eintrag zuerst. */
    private final Map<UUID, Deque<Eintrag>> byPlayer = new HashMap<>();

    /** UUIDs, deren Historie sich seit dem letzten Speichern geaendert hat. */
    private final Set<UUID> schmutzig = new LinkedHashSet<>();

    /** Ob der letzte Speichervorgang gescheitert ist - dann wird der naechste voll
     *  geschrieben. */
    private volatile boolean writeFailed;

    /** {@code null} ohne Netzwerk, sonst liegt die Historie im Netzwerk. */
    private final NetworkSync network;

    public TransactionLog(Plugin plugin, Storage storage, Executor writer, int maxPerPlayer) {
        this(plugin, storage, writer, maxPerPlayer, null);
    }

    public TransactionLog(Plugin plugin, Storage storage, Executor writer, int maxPerPlayer,
                          NetworkSync network) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
        // Values below 1 become 1, so every history keeps at least the newest trade and push never
        // empties a deque.
        this.maxPerPlayer = Math.max(1, maxPerPlayer);
        this.network = network;
    }

    /** Traegt einen Handel in die Historie beider Spieler ein; mit Netzwerk wird er
     *  zusaetzlich asynchron dort angehaengt. */
    public synchronized void record(UUID buyer, UUID seller, Transaction transaction, String encoded) {
        Eintrag eintrag = new Eintrag(transaction, encoded);
        push(buyer, eintrag);
        // A self-trade goes into that player's history once, as in the network.
        if (!buyer.equals(seller)) push(seller, eintrag);
        if (network != null) {
            // The memory update above happens first, under the lock. The network append runs later
            // on another thread and does not hold this lock.
            network.async(() -> {
                anhaengen(buyer, eintrag);
                // A self-trade is appended only once, so the network history does not get the same
                // trade twice.
                if (!buyer.equals(seller)) anhaengen(seller, eintrag);
            });
        }
    }

    /** Haengt einen Eintrag an die Netzwerkhistorie eines Spielers an und kuerzt sie
     *  auf das Limit. */
    private void anhaengen(UUID spieler, Eintrag eintrag) {
        String id = spieler.toString();
        try {
            // Eintrag und Zeiger in einer Transaktion schreiben.
            network.tx(c -> {
                // All five rows of one entry share this key as prefix. nummern finds the entry
                // again through its ".item" row.
                String schluessel = network.uniqueKey("e");
                network.insertRow(c, NS, id, schluessel + ".item", eintrag.kodiert());
                network.insertRow(c, NS, id, schluessel + ".price", String.valueOf(eintrag.transaction().price()));
                network.insertRow(c, NS, id, schluessel + ".seller", eintrag.transaction().seller());
                network.insertRow(c, NS, id, schluessel + ".buyer", eintrag.transaction().buyer());
                network.insertRow(c, NS, id, schluessel + ".sold-at", String.valueOf(eintrag.transaction().soldAt()));
                network.pointer(c, ZEIGER_PRAEFIX + id);
                return null;
            });

            // Die aeltesten Eintraege ueber dem Limit loeschen.
            network.tx(c -> {
                // Reads the whole record again, so the count covers every entry stored for this
                // player, not just this append.
                Map<String, String> zeilen = network.read(c, NS, id);
                List<String> nummern = nummern(zeilen);
                // Example: with a limit of 50, a record of 50 entries stays untouched and one of
                // 53 loses its three oldest.
                if (nummern.size() <= maxPerPlayer) return null;

                // Oldest first, and an unreadable sold-at counts as 0 and goes first. Ties put the
                // larger number first. This is the exact reverse of the order lies builds, so the
                // entries deleted here are the ones lies would cut from the tail.
                nummern.sort((a, b) -> {
                    int d = Double.compare(zahl(zeilen.get(a + ".sold-at")), zahl(zeilen.get(b + ".sold-at")));
                    return d != 0 ? d : b.compareTo(a);
                });
                for (String alt : nummern.subList(0, nummern.size() - maxPerPlayer)) {
                    // These suffixes must match the five rows written in the first transaction, or
                    // leftover rows stay behind.
                    for (String suffix : new String[]{".item", ".price", ".seller", ".buyer", ".sold-at"}) {
                        network.deleteRow(c, NS, id, alt + suffix);
                    }
                }
                return null;
            });
        } catch (SQLException e) {
            // Failures are only logged. The entry still stands in memory, so this server shows it
            // while the network record may lack it.
            network.warn("could not add to the history of " + spieler + ": " + e.getMessage());
        }
    }

    /** Die Eintragsnummern eines gelesenen Datensatzes. */
    private static List<String> nummern(Map<String, String> zeilen) {
        // Only keys ending in ".item" count as entries. The order is the map's, so callers sort.
        List<String> r = new ArrayList<>();
        for (String schluessel : zeilen.keySet()) {
            if (schluessel.endsWith(".item")) {
                r.add(schluessel.substring(0, schluessel.length() - ".item".length()));
            }
        }
        return r;
    }

    /** Liest die Historie eines Spielers neu aus dem Netzwerk. */
    void netReload(UUID spieler) throws SQLException {
        // The network read happens outside the lock, and only the swap is synchronized. Dropped
        // items are not counted here.
        Deque<Eintrag> neu = lies(network.record(NS, spieler.toString()), true, new int[1]);
        synchronized (this) {
            // An empty result removes the player, so size() counts only players with at least one
            // entry.
            if (neu.isEmpty()) byPlayer.remove(spieler);
            else byPlayer.put(spieler, neu);
        }
    }

    /**
     * The caller must hold the lock. The newest entry goes to the front, and the oldest falls off
     * the back once the limit is passed.
     */
    private void push(UUID player, Eintrag eintrag) {
        Deque<Eintrag> deque = byPlayer.computeIfAbsent(player, id -> new ArrayDeque<>());
        deque.addFirst(eintrag);
        while (deque.size() > maxPerPlayer) deque.removeLast();
        schmutzig.add(player);
    }

    /** Die Handel des Spielers, neueste zuerst, als Kopie. */
    public synchronized List<Transaction> of(UUID player) {
        Deque<Eintrag> entries = byPlayer.get(player);
        if (entries == null) return List.of();
        // A new list, so callers cannot change the deque. The Transaction objects themselves are
        // shared.
        List<Transaction> list = new ArrayList<>(entries.size());
        for (Eintrag eintrag : entries) {
            list.add(eintrag.transaction());
        }
        return list;
    }

    public synchronized int size() {
        // Number of players with a history, not number of trades.
        return byPlayer.size();
    }

    public void load() {
        synchronized (this) {
            // Cleared under the lock but refilled player by player below, so a reader during load
            // can see a partial map.
            byPlayer.clear();
            schmutzig.clear();
        }
        // Migration writes into the store first, so the readAll below already sees the moved
        // histories.
        uebernehmeAlteDatei();
        int broken = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID player;
            try {
                player = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                broken++;
                continue;
            }
            int[] kaputt = new int[1];
            // Network records are ordered by sale time. Local records are ordered by the
            // zero-padded number that save wrote.
            Deque<Eintrag> historie = lies(entry.getValue(), network != null, kaputt);
            broken += kaputt[0];
            if (!historie.isEmpty()) {
                synchronized (this) { byPlayer.put(player, historie); }
            }
        }
        if (broken > 0) {
            plugin.getLogger().warning(broken + " history entries were unreadable and skipped.");
        }
    }

    /**
     * Baut die Historie eines Spielers aus seinen gespeicherten Zeilen. Aus dem
     * Netzwerk wird nach Verkaufszeit sortiert, neueste zuerst, sonst nach
     * Eintragsnummer. Unlesbare Items werden in {@code kaputte[0]} gezaehlt.
     */
    private Deque<Eintrag> lies(Map<String, String> zeilen, boolean fuerNetz, int[] kaputte) {
        List<String> nummern = nummern(zeilen);
        if (fuerNetz) {
            nummern.sort((a, b) -> {
                // Newest first by sold-at. Equal times fall back to ascending number, so the order
                // is the same on every read.
                int d = Double.compare(zahl(zeilen.get(b + ".sold-at")), zahl(zeilen.get(a + ".sold-at")));
                return d != 0 ? d : a.compareTo(b);
            });
        } else {
            // save numbers entries 0000, 0001, ... from the newest, so string order is newest
            // first. The padding keeps it numeric up to 9999.
            nummern.sort(String::compareTo);
        }

        Deque<Eintrag> deque = new ArrayDeque<>();
        for (String nummer : nummern) {
            String kodiert = zeilen.get(nummer + ".item");
            ItemStack item = ItemCodec.decode(kodiert);
            // A broken item drops the whole entry. Trimming to the limit comes afterwards, so
            // broken entries use no slot.
            if (item == null) { kaputte[0]++; continue; }
            deque.addLast(new Eintrag(
                    new Transaction(
                            item,
                            zahl(zeilen.get(nummer + ".price")),
                            zeilen.getOrDefault(nummer + ".seller", "?"),
                            zeilen.getOrDefault(nummer + ".buyer", "?"),
                            (long) zahl(zeilen.get(nummer + ".sold-at"))),
                    kodiert));
        }
        while (deque.size() > maxPerPlayer) deque.removeLast();
        return deque;
    }

    /** Liest eine Zahl; leere oder kaputte Felder ergeben {@code 0}. */
    private static double zahl(String s) {
        if (s == null || s.isEmpty()) return 0;
        // sold-at goes through double and is cast back. Whole numbers up to 2^53 survive exactly,
        // which covers millisecond timestamps.
        try { return Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Schreibt die geaenderten (mit {@code alles} alle) Historien ins Lager. Mit
     *  Netzwerk wird hier nichts geschrieben. */
    public void save(boolean alles, boolean synchron) {
        // With a network, every entry was already appended in record.
        if (network != null) return;
        synchronized (this) {
            // Nach einem gescheiterten Schreiben wird alles neu geschrieben.
            if (writeFailed) alles = true;
            if (!alles && schmutzig.isEmpty()) return;
            // ids may be the dirty set itself. It is only cleared after the snapshot is built.
            Set<UUID> ids = alles ? byPlayer.keySet() : schmutzig;

            // The snapshot holds only strings, so the writer thread never touches the live deques.
            Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
            for (UUID id : ids) {
                Deque<Eintrag> deque = byPlayer.get(id);
                if (deque == null || deque.isEmpty()) continue;
                Map<String, String> flach = new LinkedHashMap<>();
                int nr = 0;
                for (Eintrag e : deque) {
                    // Numbers restart at 0000 on every save. With three trades, the newest is 0000
                    // and the oldest is 0002.
                    String p = String.format("%04d", nr++);
                    flach.put(p + ".item", e.kodiert());
                    flach.put(p + ".price", String.valueOf(e.transaction().price()));
                    flach.put(p + ".seller", e.transaction().seller());
                    flach.put(p + ".buyer", e.transaction().buyer());
                    flach.put(p + ".sold-at", String.valueOf(e.transaction().soldAt()));
                }
                snapshot.put(id.toString(), flach);
            }
            // Cleared before the write is known to succeed. A failed write sets writeFailed, which
            // turns the next save into a full one.
            schmutzig.clear();
            boolean voll = alles;
            Runnable write = () -> schreibe(snapshot, voll);
            if (synchron) {
                // The synchronous path writes while still holding the lock, so no trade can be
                // recorded meanwhile.
                write.run();
            } else {
                try { writer.execute(write); }
                catch (RejectedExecutionException e) { writeFailed = true; }
            }
        }
    }

    /**
     * Runs on the writer thread or inline. Only RuntimeException is caught, and the volatile flag
     * carries the outcome to the next save.
     */
    private void schreibe(Map<String, Map<String, String>> snapshot, boolean voll) {
        try {
            snapshot.forEach((id, flach) -> storage.write(NS, id, flach));
            storage.flush();
            // Only a full write also holds the players of an earlier write that failed.
            if (voll) writeFailed = false;
        } catch (RuntimeException e) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE, "Could not save transaction history - will retry on the next save", e);
        }
    }

    /** Uebernimmt die alte {@code data/transactions.yml} ins Lager und benennt sie
     *  danach um. */
    private void uebernehmeAlteDatei() {
        File file = new File(plugin.getDataFolder(), "data/transactions.yml");
        // Runs on every load while the old file exists, so a file whose renames both failed is
        // moved again.
        if (!file.exists()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        int spieler = 0;
        for (String key : yaml.getKeys(false)) {
            // Keys that are not UUIDs are skipped here without being counted.
            try { UUID.fromString(key); } catch (IllegalArgumentException e) { continue; }
            ConfigurationSection historie = yaml.getConfigurationSection(key);
            if (historie == null) continue;

            Map<String, String> flach = new LinkedHashMap<>();
            for (String p : historie.getKeys(false)) {
                ConfigurationSection e = historie.getConfigurationSection(p);
                if (e == null) continue;
                flach.put(p + ".item", e.getString("item", ""));
                flach.put(p + ".price", String.valueOf(e.getDouble("price")));
                flach.put(p + ".seller", e.getString("seller", "?"));
                flach.put(p + ".buyer", e.getString("buyer", "?"));
                flach.put(p + ".sold-at", String.valueOf(e.getLong("sold-at")));
            }
            if (!flach.isEmpty()) {
                storage.write(NS, key, flach);
                spieler++;
            }
        }
        // Flushed before the rename, so the old file is moved aside only after its data was handed
        // to the store.
        storage.flush();
        // A file that cannot take that name gets one with the time, so the next start does not
        // write the old histories over newer ones.
        if (!file.renameTo(new File(file.getParentFile(), "transactions.yml.migrated"))
                && !file.renameTo(new File(file.getParentFile(), "transactions.yml.migrated-" + System.currentTimeMillis()))) {
            plugin.getLogger().warning("transactions.yml konnte nicht umbenannt werden - der Umzug liefe beim naechsten Start noch einmal.");
        }
        plugin.getLogger().info("Moved the history of " + spieler + " players out of the old transactions.yml.");
    }
}
