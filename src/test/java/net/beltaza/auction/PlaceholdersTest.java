/*
 * Checks each %skauction_...% placeholder through the harness's papi command against a seeded
 * market, and that menu text files resolve these placeholders unless menus.placeholderapi is
 * false. The first test seeds an unreadable listing in auction.yml before start, then builds
 * listings, a sale and a return through commands; the second writes its own config and browse
 * menu, then reloads with the switch off.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J21: %skauction_...% through PlaceholderAPI, and PlaceholderAPI in the menus. */
class PlaceholdersTest {

    @TempDir
    Path dir;

    @Test
    void everyPlaceholderAnswersThroughPapi() throws Exception {
        Stand.settings(dir, "autobuy:\n  enabled: true\nlistings:\n  confirm-before-listing: false\n"
                + "  max-per-player: 4\n");
        // A listing whose item cannot be read: kept, counted as unreadable, never priced.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8));
        Path data = dir.resolve("plugins/SKAuction/data");
        Files.createDirectories(data);
        // Listing '7' holds an item that cannot be decoded: it counts only for unreadable, and its
        // 99999 price never becomes the highest.
        Files.writeString(data.resolve("auction.yml"), "'7':\n  item: no-item\n  seller: " + alice
                + "\n  seller-name: alice\n  price: '99999.0'\n  listed-at: '1'\n  expires-at: '9999999999999'\n");
        try (Stand s = Stand.start(dir)) {
            // Bob's auto-buy wish at up to 50 buys alice's diamond at 40 while he is away, so that
            // listing is gone and bob has a return; the 1234.5 and 20.25 listings stay, and
            // alice's limit permission is 6.
            s.run("join alice", "join bob", "money bob 1000", "give bob DIAMOND 1",
                    "cmd bob ah autobuy add 50 1", "quit bob",
                    "give alice DIAMOND 1", "cmd alice ah sell 40", "wait 2",
                    "give alice DIAMOND 5", "cmd alice ah sell 1234.5", "give alice DIRT 5", "cmd alice ah sell 20.25",
                    "perm alice skauction.listings.6 true");
            String all = "%skauction_listings% %skauction_highest% %skauction_highest_raw% %skauction_lowest% "
                    + "%skauction_lowest_raw% %skauction_unreadable% %skauction_mine% %skauction_mine_value% "
                    + "%skauction_mine_value_raw% %skauction_history% %skauction_returns% %skauction_max% "
                    + "%skauction_free%";
            // listings 2, highest 1,234.50 and raw 1234.5, lowest 20.25, unreadable 1, mine 2,
            // worth 1,254.75 = 1234.5 + 20.25, history 1 sale, returns false, max 6 from the
            // permission, free 4 = 6 − 2.
            assertEquals("2 1,234.50 1234.5 20.25 20.25 1 2 1,254.75 1254.75 1 false 6 4\n",
                    s.run("papi alice " + all));
            // bob is away: his auto-buy purchase waits in his returns; max and free need him online.
            assertEquals("2 1,234.50 1234.5 20.25 20.25 1 0 0.00 0.0 1 true  \n", s.run("papi bob " + all));
        }
    }

    @Test
    void menusPassThroughPapiOnlyWhenSwitchedOn() throws Exception {
        Path plugin = dir.resolve("plugins/SKAuction");
        Files.createDirectories(plugin.resolve("lang/EN"));
        // A config.yml without the key keeps the shipped default: on.
        Files.writeString(plugin.resolve("config.yml"), "language: EN\n");
        // Placeholders in the title, in the name of item R and in its lore.
        Files.writeString(plugin.resolve("lang/EN/menu-browse.yml"), """
                menu:
                  title: "&8Market %skauction_listings% (%page%)"
                  items:
                    "R":
                      name: "&eMine: %skauction_mine%"
                      lore:
                        - "&7Free: %skauction_free%"
                """);
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "give alice DIAMOND 1", "cmd alice ah sell 10", "cmd alice ah");
            // %page% is the plug-in's own placeholder and gives 1; the listing count fills the
            // title's %skauction_listings%.
            assertTrue(s.run("look alice").contains("menu \"Market 1 (1)\""));
            assertTrue(s.run("look alice").contains("49: CLOCK x1 \"Mine: 1\" lore: Free: 9"));

            // After the reload the %skauction_...% text stays literal, while %page% is still
            // filled in.
            Files.writeString(plugin.resolve("config.yml"), "language: EN\nmenus:\n  placeholderapi: false\n");
            s.run("console ah reload", "cmd alice ah");
            String look = s.run("look alice");
            assertTrue(look.contains("menu \"Market %skauction_listings% (1)\""), look);
            assertTrue(look.contains("49: CLOCK x1 \"Mine: %skauction_mine%\" lore: Free: %skauction_free%"), look);
        }
    }
}
