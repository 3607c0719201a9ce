package net.beltaza.auction.lib.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every record in ONE table of {@code (ns, k, feld, wert)} rows, one row per field, unique on
 * {@code (ns, k, feld)}. MySQL/MariaDB or SQLite through JDBC. Writes go to the database at once.
 */
public final class SqlStorage implements Storage {

    private final String url;
    private final String user;
    private final String password;
    /** Checked by the caller ([A-Za-z0-9_]{1,64}), so it may be joined into the statements. */
    private final String table;
    private final boolean mysql;
    private Connection conn;
    private long lastUse;

    /**
     * Opens the database and creates the table when it is missing.
     *
     * @throws IllegalStateException when the database cannot be opened
     */
    public SqlStorage(String url, String user, String password, String table) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        this.mysql = url.startsWith("jdbc:mysql");
        try (Statement st = connection().createStatement()) {
            if (mysql) {
                // Binary collation: keys come back exactly as written. The key lengths keep the
                // primary key within InnoDB's 767 bytes (190 characters of 4 bytes).
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "ns VARCHAR(40) NOT NULL, k VARCHAR(75) NOT NULL, feld VARCHAR(75) NOT NULL,"
                        + " wert MEDIUMTEXT, PRIMARY KEY (ns, k, feld))"
                        + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin");
            } else {
                st.execute("CREATE TABLE IF NOT EXISTS " + table + " ("
                        + "ns TEXT NOT NULL, k TEXT NOT NULL, feld TEXT NOT NULL, wert TEXT,"
                        + " PRIMARY KEY (ns, k, feld))");
            }
        } catch (SQLException e) {
            close();
            throw new IllegalStateException("Could not open the database table " + table + ": "
                    + e.getMessage(), e);
        }
    }

    private Connection connection() throws SQLException {
        // isValid also finds a connection the MySQL server dropped after wait_timeout; the probe
        // costs a round trip, so it only runs after 30 s of disuse, as in NetworkSync.
        long now = System.currentTimeMillis();
        if (conn == null || conn.isClosed() || (now - lastUse > 30_000L && !conn.isValid(2))) {
            close();
            conn = user != null && !user.isEmpty()
                    ? DriverManager.getConnection(url, user, password)
                    : DriverManager.getConnection(url);
            if (mysql) {
                // No gap locks: two servers writing new keys at once would deadlock on them.
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            } else {
                // The network sync may hold a second connection to the same file.
                try (Statement st = conn.createStatement()) {
                    st.execute("PRAGMA busy_timeout = 5000");
                }
            }
        }
        lastUse = now;
        return conn;
    }

    /** Drops the connection after an error, so the next call opens a fresh one. */
    private IllegalStateException failed(String what, SQLException e) {
        close();
        return new IllegalStateException(what + " failed in table " + table + ": " + e.getMessage(), e);
    }

    @Override
    public synchronized Map<String, String> read(String ns, String key) {
        Map<String, String> fields = new LinkedHashMap<>();
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT feld, wert FROM " + table + " WHERE ns=? AND k=? ORDER BY feld")) {
            st.setString(1, ns);
            st.setString(2, key);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) fields.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            throw failed("Reading " + ns + "/" + key, e);
        }
        return fields;
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String ns) {
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        try (PreparedStatement st = connection().prepareStatement(
                "SELECT k, feld, wert FROM " + table + " WHERE ns=? ORDER BY k, feld")) {
            st.setString(1, ns);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    all.computeIfAbsent(rs.getString(1), k -> new LinkedHashMap<>())
                            .put(rs.getString(2), rs.getString(3));
                }
            }
        } catch (SQLException e) {
            throw failed("Reading " + ns, e);
        }
        return all;
    }

    @Override
    public synchronized void write(String ns, String key, Map<String, String> fields) {
        try {
            Connection c = connection();
            c.setAutoCommit(false);
            try {
                // The record's old rows go and the new ones come in one transaction.
                try (PreparedStatement st = c.prepareStatement(
                        "DELETE FROM " + table + " WHERE ns=? AND k=?")) {
                    st.setString(1, ns);
                    st.setString(2, key);
                    st.executeUpdate();
                }
                if (!fields.isEmpty()) {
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
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw failed("Writing " + ns + "/" + key, e);
        }
    }

    @Override
    public synchronized void delete(String ns, String key) {
        try (PreparedStatement st = connection().prepareStatement(
                "DELETE FROM " + table + " WHERE ns=? AND k=?")) {
            st.setString(1, ns);
            st.setString(2, key);
            st.executeUpdate();
        } catch (SQLException e) {
            throw failed("Deleting " + ns + "/" + key, e);
        }
    }

    /** Nothing to do: every write is committed at once. */
    @Override
    public void flush() {
    }

    @Override
    public synchronized void close() {
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignore) {
                // dropped either way
            }
        }
        conn = null;
    }
}
