/*
 * Starts the plugin on prepared files and checks three things. Old data and settings are moved
 * into the current layout, a language with no shipped translation falls back to English files, and
 * settings files are merged with defaults while the owner's values stay. Files are written under
 * plugins/SKAuction before Stand.start because the plugin reads them at startup. A second start on
 * the same folder shows that the migration runs only once. count searches the simulated server's
 * log to check that a warning appears the expected number of times.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J18 migration of old files, J19 language fallback and config merge. */
class ConfigTest {

    @TempDir
    Path dir;

    /**
     * Builds the name-based UUID Bukkit uses for offline players, so keys in the old files match
     * the players Stand creates for the same names.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Counts the log lines that contain the text, so a warning can be checked to appear exactly
     * once or not at all.
     */
    private static long count(Stand s, String text) {
        return s.server.log().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void oldDataAndSettingsAreMovedAndTheLanguageCarriedOver() throws Exception {
        Path folder = dir.resolve("plugins/SKAuction");
        Path data = folder.resolve("data");
        Files.createDirectories(data);
        String diamond = ItemCodec.encode(new ItemStack(Material.DIAMOND, 2));
        // The old auctions file holds listing 7 with next-id 8 and an expiry an hour ahead, so the
        // listing loads as live.
        Files.writeString(data.resolve("auctions.yml"), "next-id: 8\nlistings:\n  '7':\n"
                + "    item: " + diamond + "\n    seller: " + uuid("alice") + "\n    seller-name: alice\n"
                + "    price: 25.5\n    listed-at: 1\n    expires-at: " + (System.currentTimeMillis() + 3_600_000L) + "\n");
        Files.writeString(data.resolve("returns.yml"), uuid("alice") + ":\n  - "
                + ItemCodec.encode(new ItemStack(Material.EMERALD)) + "\n");
        Files.writeString(data.resolve("transactions.yml"), uuid("bob") + ":\n  '0':\n    item: " + diamond
                + "\n    price: 12.0\n    seller: alice\n    buyer: bob\n    sold-at: 1000\n");
        // A settings.yml at the folder root, carrying language DE and a custom min-price, both of
        // which must survive the move.
        Files.writeString(folder.resolve("settings.yml"), "language: DE\nlistings:\n  min-price: 5\n");
        // Two old files cannot take the name .migrated, a folder holds it already.
        Files.createDirectories(data.resolve("auctions.yml.migrated/kept"));
        // Even where the .migrated name is taken by a folder, the old .yml file must be gone after
        // the start, as checked below.
        Files.createDirectories(data.resolve("returns.yml.migrated/kept"));

        try (Stand s = Stand.start(dir)) {
            AuctionPlugin p = s.plugin();
            assertEquals(25.5, p.store().byId(7).price());
            assertEquals(new ItemStack(Material.DIAMOND, 2), p.store().byId(7).item());
            assertEquals(1, p.returns().count(uuid("alice")));
            assertEquals(12.0, p.transactions().of(uuid("bob")).get(0).price());
            for (String old : new String[] {"auctions", "returns", "transactions"}) {
                assertFalse(Files.exists(data.resolve(old + ".yml")), old);
                assertTrue(Files.exists(data.resolve(old + ".yml.migrated")), old);
            }
            // The root settings.yml moves into lang/EN with its min-price, and its language line
            // is carried into config.yml.
            assertFalse(Files.exists(folder.resolve("settings.yml")));
            assertTrue(Files.readString(folder.resolve("lang/EN/settings.yml")).contains("min-price: 5"));
            assertTrue(Files.readString(folder.resolve("config.yml")).contains("\nlanguage: DE\n"));
            // No German files ship: English ones are written for DE, with one warning for all nine.
            assertTrue(Files.exists(folder.resolve("lang/DE/settings.yml")));
            assertTrue(Files.exists(folder.resolve("lang/DE/menu-browse.yml")));
            assertEquals(1, count(s, "No DE translation shipped with this plugin - using English."));
            s.run("join alice", "cmd alice ah help");
            assertTrue(s.last("alice").startsWith("[Auction] Auction house"));
            // A new listing does not take an id that the old file had handed out.
            s.run("cmd alice ah mine", "click alice 0");
            assertEquals(0, p.store().size());
            s.run("give alice DIAMOND", "cmd alice ah fastsell on", "cmd alice ah sell 10");
            assertEquals(8, p.store().listingsOf(uuid("alice")).get(0).id());
        }
        // Moved once: neither alice's cancelled listing nor her return handed out at her join comes back.
        try (Stand s = Stand.start(dir)) {
            // Only the FastSell listing made above remains, and alice's emerald return is not
            // handed out again, so the old files were not read a second time.
            assertEquals(1, s.plugin().store().size());
            assertEquals(0, s.plugin().returns().count(uuid("alice")));
        }
    }

    @Test
    void missingKeysAreAddedAndTheOwnersValuesKept() throws Exception {
        // The owner sets min-price and one message. Every other key is missing and must be added
        // from the defaults.
        Stand.settings(dir, "listings:\n  min-price: 7\nmessages:\n  price-too-low: \"&cNot below %min%!\"\n");
        try (Stand s = Stand.start(dir)) {
            String file = Files.readString(s.data().resolve("lang/EN/settings.yml"));
            assertTrue(file.contains("min-price: 7"), file);
            assertTrue(file.contains("Not below %min%!"), file);
            assertTrue(file.contains("max-per-player: 10"), file);
            assertTrue(file.contains("no-permission:"), file);
            // An English file needs no translation fallback, so no warning mentioning translation
            // is logged.
            assertEquals(0, count(s, "translation"));
            s.run("join alice", "give alice DIAMOND", "cmd alice ah sell 6");
            // %min% is filled with 7, formatted to two decimals.
            assertEquals("[Auction] Not below 7.00!", s.last("alice"));
        }
    }

    @Test
    void aFileWithAYamlErrorIsLeftUntouchedAndTheDefaultsUsed() throws Exception {
        // The flow sequence is never closed, so the file cannot be parsed as YAML.
        String broken = "listings:\n  min-price: 7\n  blacklist: [diamond\n";
        Stand.settings(dir, broken);
        try (Stand s = Stand.start(dir)) {
            // The broken file is left byte for byte, not rewritten by the merge.
            assertEquals(broken, Files.readString(s.data().resolve("lang/EN/settings.yml")));
            assertEquals(1, count(s, "lang/EN/settings.yml has a YAML error and was NOT loaded"));
            assertTrue(s.plugin().isEnabled());
            s.run("join alice", "give alice DIAMOND", "cmd alice ah sell 0.5");
            // The defaults apply instead: the minimum is 1.00, so 0.5 is refused and 3 is
            // accepted, opening the default confirmation menu.
            assertEquals("[Auction] The price must be at least 1.00.", s.last("alice"));
            s.run("cmd alice ah sell 3");
            assertTrue(s.run("look alice").contains("menu \"List diamond?\""));
            // Fixed and reloaded, the file is read and merged again.
            Stand.settings(dir, "listings:\n  min-price: 7\n");
            // A console reload reads the fixed file: 5 is now below 7, and the missing keys have
            // been merged into the file.
            s.run("console ah reload", "cmd alice ah sell 5");
            assertEquals("[Auction] The price must be at least 7.00.", s.last("alice"));
            assertTrue(Files.readString(s.data().resolve("lang/EN/settings.yml")).contains("max-per-player: 10"));
        }
    }
}
