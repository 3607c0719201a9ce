package net.beltaza.auction.lib.storage;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Opens the storage that the {@code storage} settings name. */
public final class StorageFactory {

    private StorageFactory() {}

    /**
     * {@code type}: yaml (default, files under data/), sqlite (data/data.db) or mysql
     * ({@code mysql.host}, {@code port}, {@code database}, {@code user}, {@code password}); both
     * SQL types use the table {@code mysql.table} (default sk_data).
     *
     * @throws IllegalStateException when the storage cannot be opened
     * @throws IllegalArgumentException when the table name is not a plain name
     */
    public static Storage baue(Plugin plugin, ConfigurationSection storage) {
        String type = storage == null ? "yaml" : storage.getString("type", "yaml");
        type = type == null ? "yaml" : type.trim().toLowerCase(Locale.ROOT);
        File data = new File(plugin.getDataFolder(), "data");
        switch (type) {
            case "yaml":
                return new YamlStorage(data);
            case "sqlite":
                data.mkdirs();
                return new SqlStorage("jdbc:sqlite:" + new File(data, "data.db").getAbsolutePath(),
                        null, null, tabelle(storage));
            case "mysql":
                String url = "jdbc:mysql://" + storage.getString("mysql.host", "localhost")
                        + ":" + storage.getInt("mysql.port", 3306)
                        + "/" + storage.getString("mysql.database", "minecraft")
                        + "?useSSL=false&allowPublicKeyRetrieval=true"
                        + "&characterEncoding=utf8&connectTimeout=5000&socketTimeout=15000";
                return new SqlStorage(url, storage.getString("mysql.user", "root"),
                        storage.getString("mysql.password", ""), tabelle(storage));
            default:
                plugin.getLogger().warning("storage.type '" + type + "' is unknown (yaml, sqlite, mysql)"
                        + " - using yaml.");
                return new YamlStorage(data);
        }
    }

    /** The table name is joined into every statement, so only a plain name is accepted. */
    private static String tabelle(ConfigurationSection storage) {
        String table = storage.getString("mysql.table", "sk_data");
        if (table == null || !table.matches("[A-Za-z0-9_]{1,64}")) {
            throw new IllegalArgumentException("storage.mysql.table '" + table
                    + "' is not a plain table name (1 to 64 letters, digits or _).");
        }
        return table;
    }
}
