package net.beltaza.auction;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import net.beltaza.auction.lib.storage.SqlStorage;
import net.beltaza.auction.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The MySQL (or, in tests, SQLite) link between several servers of a network.
 *
 * <p>All shared data lives in one table of {@code (ns, k, feld, wert)} rows. Writes also add a
 * change marker naming the changed record; every server polls these markers and reloads the
 * records they point to. Ids are reserved by inserting a row per id.
 */
final class NetworkSync {
    /** How far behind the watermark change markers are read again, to tolerate clock differences. */
    static final long SKEW_MILLIS = 5 * 60_000L;
    /** How long change markers are kept before they are purged. */
    private static final long KEEP_CHANGES_MILLIS = 24L * 3600_000L;
    /** How many ids each server keeps reserved in memory. */
    private static final int POOL = 3;

    private final Logger log;
    private final String url;
    private final String user;
    private final String password;
    private final String table;
    private final boolean mysql;
    /** Namespace of the change markers. */
    private final String nsChanges;
    /** Namespace prefix of the id spaces. */
    private final String nsIdPrefix;
    /** Marks the change keys written by this server. */
    private final String token = Long.toString((System.nanoTime()
            ^ Double.doubleToLongBits(Math.random())) & 0xFFFFFFL, 36);
    /**
     * Appended to change keys so that two keys made by this server in the same millisecond still
     * differ.
     */
    private final AtomicLong seq = new AtomicLong();

    private Connection conn;
    private long lastUse;
    /** Once shut down, no connection is opened any more. */
    private boolean beendet;

    /** Per id kind: the highest known id and the reserved free ids. */
    private final Map<String, IdPool> pools = new ConcurrentHashMap<>();
    /** Time up to which changes have been processed. */
    private long watermark;
    /** Change keys already processed within the skew window. */
    private final TreeSet<String> processed = new TreeSet<>();
    /** When the change markers were last deleted, in milliseconds. */
    private long lastPurge;

    private volatile long lastWarning;
    /** The single worker thread for the sync task and background writes. */
    private final ScheduledExecutorService thread;
    private volatile ScheduledFuture<?> syncTask;

    private static final class IdPool {
        final AtomicLong highest = new AtomicLong();
        final ConcurrentLinkedQueue<Long> free = new ConcurrentLinkedQueue<>();
    }

    private NetworkSync(Logger log, String url, String user, String password, String table,
                        String namespace, String threadName) {
        this.log = log;
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        this.mysql = url.startsWith("jdbc:mysql");
        this.nsChanges = namespace + "-changes";
        this.nsIdPrefix = namespace + "-ids-";
        // One thread runs the sync task and background writes in submission order. It is a daemon,
        // so it does not keep the JVM alive.
        this.thread = Executors.newSingleThreadScheduledExecutor(run -> {
            Thread t = new Thread(run, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Creates the network link from the storage section, or returns {@code null} when the server
     * runs stand-alone. SQLite is only used when the system property {@code override} is set,
     * which is meant for testing.
     */
    static NetworkSync create(Logger log, File folder, ConfigurationSection section, Storage storage,
                              String override, String namespace, String threadName) {
        // No network link unless a storage section exists and the storage is SQL-backed.
        if (section == null || !(storage instanceof SqlStorage)) return null;
        String type = section.getString("type", "yaml").trim().toLowerCase(Locale.ROOT);
        String table = section.getString("mysql.table", "sk_data");
        // The table name is concatenated into every statement because it cannot be bound as a
        // parameter. Only 1 to 64 letters, digits and underscores are accepted.
        if (!table.matches("[A-Za-z0-9_]{1,64}")) {
            log.warning("storage.mysql.table '" + table + "' is not a plain table name - this server will NOT share its data with other servers.");
            return null;
        }
        if (type.equals("mysql")) {
            String url = "jdbc:mysql://" + section.getString("mysql.host", "localhost")
                    + ":" + section.getInt("mysql.port", 3306)
                    + "/" + section.getString("mysql.database", "minecraft")
                    + "?useSSL=false&allowPublicKeyRetrieval=true"
                    + "&characterEncoding=utf8&connectTimeout=5000&socketTimeout=15000";
            return new NetworkSync(log, url, section.getString("mysql.user", "root"),
                    section.getString("mysql.password", ""), table, namespace, threadName);
        }
        // SQLite only when explicitly enabled through the system property.
        if (type.equals("sqlite") && System.getProperty(override) != null) {
            File dbFile = new File(new File(folder, "data"), "data.db");
            log.warning("Network mode on SQLite (" + override + ") - for testing only.");
            return new NetworkSync(log, "jdbc:sqlite:" + dbFile.getAbsolutePath(), null, null, table, namespace, threadName);
        }
        // Any other type, including the default "yaml", runs stand-alone.
        return null;
    }

    /** Runs the given sync task every {@code seconds} seconds on the worker thread. */
    void start(Runnable pull, long seconds) {
        // The exception is logged instead of escaping, because a periodic task that throws is
        // never run again by the executor.
        syncTask = thread.scheduleWithFixedDelay(() -> {
            try {
                pull.run();
            } catch (RuntimeException | LinkageError e) {
                warn("sync failed: " + e);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    void stopSync() {
        ScheduledFuture<?> task = syncTask;
        // false lets a pull that is already running finish.
        if (task != null) task.cancel(false);
    }

    /** Moves a task from the caller's thread onto the single worker thread. */
    void async(Runnable work) {
        try {
            thread.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    warn("background write failed: " + e);
                }
            });
        } catch (RejectedExecutionException e) {
            // After shutdown() the worker takes no more tasks - better to write now than never.
            work.run();
        }
    }

    /** Shuts the sync down in an orderly manner and closes the connection. */
    void shutdown() {
        // Order matters here. No new pulls are started, queued writes get up to 10 s to drain, and
        // only then is the flag set that makes connection() refuse.
        stopSync();
        thread.shutdown();
        try {
            if (!thread.awaitTermination(10, TimeUnit.SECONDS)) {
                log.warning("Network: pending writes did not finish within 10 s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            beendet = true;
            broken();
        }
    }

    /** Logs at most one warning per minute. */
    void warn(String message) {
        long now = System.currentTimeMillis();
        if (now - lastWarning > 60_000L) {
            lastWarning = now;
            log.warning("Network: " + message);
        }
    }

    // ---- The connection ----

    /** The shared connection; reopened when it is closed or, after 30 s unused, no longer valid. */
    private Connection connection() throws SQLException {
        if (beendet) throw new SQLException("the network layer is shut down");
        long now = System.currentTimeMillis();
        // The validity probe costs a round trip, so it only runs after 30 s of disuse. A
        // connection used more recently is assumed alive until a statement fails.
        if (conn == null || conn.isClosed()
                || (now - lastUse > 30_000L && !conn.isValid(2))) {
            // Closes the old connection, if any, before it is replaced.
            broken();
            conn = user != null && !user.isEmpty()
                    ? DriverManager.getConnection(url, user, password)
                    : DriverManager.getConnection(url);
            conn.setAutoCommit(true);
            if (!mysql) {
                // Wait up to 5 s for another writer's lock instead of failing at once.
                try (Statement st = conn.createStatement()) {
                    st.execute("PRAGMA busy_timeout = 5000");
                }
            }
        }
        lastUse = now;
        return conn;
    }

    private void broken() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignore) {
                // is dropped either way
            }
        }
        conn = null;
    }

    /** Closes the connection. */
    synchronized void close() {
        broken();
    }

    /** Runs the work in one transaction, retrying up to 5 times while the database is locked. */
    synchronized <T> T tx(Work<T> work) throws SQLException {
        // Synchronized on this object, like every other user of the shared connection, so
        // transactions never interleave with other statements.
        SQLException last = null;
        for (int tries = 0; tries < 5; tries++) {
            Connection c = connection();
            // Autocommit is off only for this transaction and is restored in finally, because the
            // single statements elsewhere use the same connection in autocommit mode.
            c.setAutoCommit(false);
            boolean ok = false;
            try {
                T result = work.run(c);
                c.commit();
                ok = true;
                return result;
            } catch (SQLException e) {
                last = e;
                if (!locked(e)) {
                    // Not a lock conflict: drop the connection if it died, then give up.
                    try {
                        if (!c.isValid(1)) broken();
                    } catch (SQLException probe) {
                        broken();
                    }
                    throw e;
                }
            } finally {
                // Anything short of a commit is rolled back, so a retry starts from a clean state.
                if (!ok) {
                    try {
                        c.rollback();
                    } catch (SQLException ignore) {
                        // the original error is the one that matters
                    }
                }
                try {
                    // If autocommit cannot be restored, the connection is dropped rather than left
                    // in transaction mode.
                    c.setAutoCommit(true);
                } catch (SQLException e) {
                    broken();
                }
            }
            try {
                // Back-off over the five tries is 15, 40, 65, 90 and 115 ms. After the fifth lock
                // failure the last lock error is thrown.
                Thread.sleep(15L + tries * 25L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt ends the retries early; the last lock error is then thrown.
                break;
            }
        }
        throw last;
    }

    /** Whether the error is a lock conflict worth another try. */
    private static boolean locked(SQLException e) {
        // String.valueOf turns a null message into "null", so contains() cannot throw. Only these
        // lock messages are retried; any other error is thrown at once.
        String message = String.valueOf(e.getMessage());
        return message.contains("SQLITE_BUSY") || message.contains("database is locked");
    }

    // ---- Data read and write ----

    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** All the fields of a record - an unknown record gives an empty map. */
    Map<String, String> read(Connection c, String ns, String key) throws SQLException {
        // An unknown key gives an empty map, never null, and the row order is kept.
        Map<String, String> data = new LinkedHashMap<>();
        try (PreparedStatement st = c.prepareStatement(
                "SELECT feld, wert FROM " + table + " WHERE ns=? AND k=?")) {
            st.setString(1, ns);
            st.setString(2, key);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) data.put(rs.getString(1), rs.getString(2));
            }
        }
        return data;
    }

    /** Inserts a single field row. */
    void insertRow(Connection c, String ns, String key, String feld, String wert) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO " + table + " (ns,k,feld,wert) VALUES (?,?,?,?)")) {
            st.setString(1, ns);
            st.setString(2, key);
            st.setString(3, feld);
            st.setString(4, wert);
            st.executeUpdate();
        }
    }

    /** Inserts all fields of a new record in one batch. */
    void insertRecord(Connection c, String ns, String key, Map<String, String> fields) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "INSERT INTO " + table + " (ns,k,feld,wert) VALUES (?,?,?,?)")) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                st.setString(1, ns);
                st.setString(2, key);
                st.setString(3, e.getKey());
                st.setString(4, e.getValue());
                st.addBatch();
            }
            st.executeBatch();
        }
    }

    /** Deletes one field of a record. */
    int deleteRow(Connection c, String ns, String key, String feld) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "DELETE FROM " + table + " WHERE ns=? AND k=? AND feld=?")) {
            st.setString(1, ns);
            st.setString(2, key);
            st.setString(3, feld);
            return st.executeUpdate();
        }
    }

    /** Deletes all fields of a record. */
    int deleteRecord(Connection c, String ns, String key) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "DELETE FROM " + table + " WHERE ns=? AND k=?")) {
            st.setString(1, ns);
            st.setString(2, key);
            return st.executeUpdate();
        }
    }

    /** Overwrites one field. */
    int updateRow(Connection c, String ns, String key, String feld, String wert) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE " + table + " SET wert=? WHERE ns=? AND k=? AND feld=?")) {
            st.setString(1, wert);
            st.setString(2, ns);
            st.setString(3, key);
            st.setString(4, feld);
            return st.executeUpdate();
        }
    }

    /** Overwrites only if the value is still exactly as it was when it was read. */
    int casRow(Connection c, String ns, String key, String feld, String old, String wert) throws SQLException {
        // Matching on the old value makes this a compare-and-set. A result of 0 rows means the
        // field changed since it was read.
        try (PreparedStatement st = c.prepareStatement(
                "UPDATE " + table + " SET wert=? WHERE ns=? AND k=? AND feld=? AND wert=?")) {
            st.setString(1, wert);
            st.setString(2, ns);
            st.setString(3, key);
            st.setString(4, feld);
            st.setString(5, old);
            return st.executeUpdate();
        }
    }

    /** Writes a change marker pointing to {@code ref}. */
    void pointer(Connection c, String ref) throws SQLException {
        // The marker's key carries the time and the server token, and its single field "ref" names
        // the changed record.
        insertRow(c, nsChanges, uniqueKey(""), "ref", ref);
    }

    /** A key unique across servers that sorts by creation time. */
    String uniqueKey(String prefix) {
        // Millis are zero-padded to 13 digits so that keys compare as strings in time order; e.g.
        // 42 ms gives "0000000000042-" + token + "-" + counter.
        return prefix + String.format(Locale.ROOT, "%013d-%s-%d", System.currentTimeMillis(), token, seq.incrementAndGet());
    }

    // ---- Record access ----

    synchronized Map<String, String> record(String ns, String key) throws SQLException {
        try {
            return read(connection(), ns, key);
        } catch (SQLException e) {
            broken();
            throw e;
        }
    }

    synchronized Map<String, Map<String, String>> records(String ns, Collection<String> keys) throws SQLException {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        try {
            Connection c = connection();
            // All keys are read over one connection. Any failure drops the connection and discards
            // the partial result.
            for (String key : keys) out.put(key, read(c, ns, key));
        } catch (SQLException e) {
            broken();
            throw e;
        }
        return out;
    }

    synchronized int deleteRow(String ns, String key, String feld) throws SQLException {
        try {
            return deleteRow(connection(), ns, key, feld);
        } catch (SQLException e) {
            broken();
            throw e;
        }
    }

    /** Stores a new record and writes a change marker for it in the same transaction. */
    void insert(String ns, String key, Map<String, String> fields, String ref) throws SQLException {
        // Record and marker commit together, so other servers see either both or neither.
        tx(c -> {
            insertRecord(c, ns, key, fields);
            pointer(c, ref);
            return null;
        });
    }

    /** Writes a change marker on its own; a failure is only logged. */
    void markChanged(String ref) {
        // If this fails, other servers do not reload ref until a later marker names it.
        try {
            tx(c -> {
                pointer(c, ref);
                return null;
            });
        } catch (SQLException e) {
            warn("could not tell the other servers about " + ref + ": " + e.getMessage());
        }
    }

    // ---- Calling up changes ----

    /** A change marker: its key and the reference of the changed record. */
    record Change(String key, String ref) {
    }

    /** Sets the time from which changes are read. */
    void startWatermark(long start) {
        this.watermark = start;
    }

    /**
     * Reads the change markers from {@link #SKEW_MILLIS} before the watermark on, skipping those
     * already processed.
     *
     * @return the new changes; pass them to {@link #confirm(List, long)} once handled
     */
    List<Change> changes(long now) throws SQLException {
        // Reading from 5 minutes before the watermark also catches markers stamped by servers
        // whose clocks run behind. For example, a watermark of 600000 reads the keys above
        // "0000000300000".
        String low = String.format(Locale.ROOT, "%013d", Math.max(0, watermark - SKEW_MILLIS));
        List<Change> fresh = new ArrayList<>();
        synchronized (this) {
            try {
                Connection c = connection();
                try (PreparedStatement st = c.prepareStatement(
                        "SELECT k, wert FROM " + table + " WHERE ns=? AND k>? ORDER BY k")) {
                    st.setString(1, nsChanges);
                    st.setString(2, low);
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            String key = rs.getString(1);
                            // Keys in the overlap window that were already handled are skipped.
                            // processed only grows in confirm(), so markers whose handling failed
                            // come back on the next poll.
                            if (!processed.contains(key)) fresh.add(new Change(key, rs.getString(2)));
                        }
                    }
                }
                // Purge day-old markers at most once an hour.
                if (now - lastPurge > 3600_000L) {
                    lastPurge = now;
                    // The purge shares this connection. Its errors are only warned about, so the
                    // poll still returns its changes.
                    purge(c, now);
                }
            } catch (SQLException e) {
                broken();
                throw e;
            }
        }
        return fresh;
    }

    /** Records the processed changes - and moves the watermark. */
    void confirm(List<Change> done, long watermark) {
        for (Change change : done) processed.add(change.key());
        // The watermark never moves backwards.
        this.watermark = Math.max(this.watermark, watermark);
        String low = String.format(Locale.ROOT, "%013d", Math.max(0, this.watermark - SKEW_MILLIS));
        // Keys at or below the new lower bound can no longer be returned, because changes() reads
        // only k > low, so they are dropped. The set is sorted, so the loop stops at the first
        // newer key.
        for (var it = processed.iterator(); it.hasNext() && it.next().compareTo(low) <= 0; ) {
            it.remove();
        }
    }

    private void purge(Connection c, long now) {
        try (PreparedStatement st = c.prepareStatement(
                "DELETE FROM " + table + " WHERE ns=? AND k<?")) {
            st.setString(1, nsChanges);
            // Markers older than 24 h are deleted. A server whose watermark lags further behind
            // than that never sees them.
            st.setString(2, String.format(Locale.ROOT, "%013d", Math.max(0, now - KEEP_CHANGES_MILLIS)));
            st.executeUpdate();
        } catch (SQLException e) {
            warn("could not clean up old change markers: " + e.getMessage());
        }
    }

    /** Groups references of the form {@code "x:key"} by their kind letter. */
    static Map<Character, Set<String>> byKind(List<Change> changes) {
        Map<Character, Set<String>> out = new HashMap<>();
        for (Change change : changes) {
            String ref = change.ref();
            // Malformed refs are skipped. For example, "l:42" files "42" under 'l', and duplicates
            // within one batch collapse.
            if (ref == null || ref.length() < 3 || ref.charAt(1) != ':') continue;
            out.computeIfAbsent(ref.charAt(0), k -> new LinkedHashSet<>()).add(ref.substring(2));
        }
        return out;
    }

    // ---- IDs ----

    /** Raises the highest known id of a kind. */
    void noteId(String kind, long id) {
        // Only ever raises the value, so a lower id arriving late cannot pull it back.
        pool(kind).highest.accumulateAndGet(id, Math::max);
    }

    private IdPool pool(String kind) {
        return pools.computeIfAbsent(kind, k -> new IdPool());
    }

    /** Loads the highest id of a kind already claimed in the database. */
    synchronized void loadHighest(String kind) throws SQLException {
        long highest = 0;
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT k FROM " + table + " WHERE ns=?")) {
            st.setString(1, nsIdPrefix + kind);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    try {
                        // Keys that are not numbers are skipped, and the result can only raise the
                        // known highest id.
                        highest = Math.max(highest, Long.parseLong(rs.getString(1)));
                    } catch (NumberFormatException ignored) {
                        // non-numeric entry - not part of this space.
                    }
                }
            }
        } catch (SQLException e) {
            broken();
            throw e;
        }
        noteId(kind, highest);
    }

    /**
     * Takes a reserved id, or claims one directly when none is reserved.
     *
     * @throws IllegalStateException if no id could be claimed in the database
     */
    long takeId(String kind) {
        // A reserved id is used if one is ready; otherwise the caller waits for a database claim.
        Long id = pool(kind).free.poll();
        if (id == null) {
            try {
                id = claim(kind);
            } catch (SQLException e) {
                throw new IllegalStateException("No " + kind + " id could be claimed in the database: "
                        + e.getMessage(), e);
            }
        }
        // The spare ids are refilled in the background so the caller does not wait for it.
        async(this::refill);
        return id;
    }

    /** Tops up every pool to {@link #POOL} reserved ids. */
    void refill() {
        for (String kind : pools.keySet()) {
            IdPool pool = pool(kind);
            try {
                // One failed claim stops the refill of that kind, but the other kinds are still
                // topped up.
                while (pool.free.size() < POOL) {
                    pool.free.add(claim(kind));
                }
            } catch (SQLException | RuntimeException e) {
                warn("could not reserve " + kind + " ids: " + e.getMessage());
            }
        }
    }

    private synchronized long claim(String kind) throws SQLException {
        // Candidates start just above the highest id this server knows of.
        long candidate = pool(kind).highest.get() + 1;
        String ns = nsIdPrefix + kind;
        // Inserting the row reserves the id; if the row already exists, the next id is tried.
        for (int tries = 0; tries < 1000; tries++) {
            try {
                insertRow(connection(), ns, String.valueOf(candidate), "at", String.valueOf(System.currentTimeMillis()));
                noteId(kind, candidate);
                return candidate;
            } catch (SQLException e) {
                // A failed insert whose row exists means the id was already taken, so the next
                // candidate is tried. Any other failure drops the connection and is thrown.
                if (exists(ns, String.valueOf(candidate))) {
                    noteId(kind, candidate);
                    candidate++;
                    continue;
                }
                broken();
                throw e;
            }
        }
        throw new SQLException("1000 " + kind + " ids in a row were taken - is the table shared with something else?");
    }

    private boolean exists(String ns, String key) throws SQLException {
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT 1 FROM " + table + " WHERE ns=? AND k=?")) {
            st.setString(1, ns);
            st.setString(2, key);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next();
            }
        }
    }
}
