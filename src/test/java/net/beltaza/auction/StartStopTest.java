/*
 * Drives the plug-in through Stand to check its start and its stop. A clean start writes its
 * config, language and menu files, logs the enabled line and answers "ah help". A Skript ah.sk
 * script only adds a warning, and a start that throws leaves the plug-in disabled with an error
 * line. A stop closes open menus and saves what the stores held only in memory, which a second
 * start in the same directory reads back.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J1 start and J23 stop. */
class StartStopTest {

    /**
     * JUnit makes a new empty directory for each test, so every first start finds no plug-in data.
     */
    @TempDir
    Path dir;

    /**
     * log() is a list of lines and List.contains needs an exact match, so any change to this
     * line's wording or version fails these tests.
     */
    private static final String ENABLED = "[INFO] [SKAuction] SKAuction v1.0.0 enabled.";

    @Test
    void startWritesTheFilesRegistersAhAndLogsTheStartupLine() {
        try (Stand s = Stand.start(dir)) {
            assertTrue(s.plugin().isEnabled());
            assertTrue(Files.isRegularFile(s.data().resolve("config.yml")));
            assertTrue(Files.isRegularFile(s.data().resolve("lang/EN/settings.yml")));
            // The menu name is passed as the failure message, so a failed check names the missing
            // file.
            for (String menu : List.of("browse", "mine", "confirm", "confirm-listing", "history", "shulker",
                    "autobuy", "autobuy-edit")) {
                assertTrue(Files.isRegularFile(s.data().resolve("lang/EN/menu-" + menu + ".yml")), menu);
            }
            assertTrue(s.server.log().contains(ENABLED), String.join("\n", s.server.log()));
            // Without plugins/Skript/scripts/ah.sk no script warning is logged.
            assertFalse(String.join("\n", s.server.log()).contains("ah.sk"));
            // A player must join before the console can run a command as them; the help line is
            // checked as the last message alice got.
            s.run("join alice", "cmd alice ah help");
            assertTrue(s.last("alice").contains("/ah sell <price> - sell the item in your hand"), s.last("alice"));
        }
    }

    @Test
    void aSkriptAuctionScriptDrawsTheWarningAndTheStartGoesOn() throws Exception {
        Path script = dir.resolve("plugins/Skript/scripts/ah.sk");
        Files.createDirectories(script.getParent());
        // A one-line script at that path is enough here to draw the warning.
        Files.writeString(script, "command /ah:\n");
        try (Stand s = Stand.start(dir)) {
            List<String> log = s.server.log();
            // Only the first line of the warning is checked, as an exact log line.
            assertTrue(log.contains("[WARN] [SKAuction] plugins/Skript/scripts/ah.sk exists. If that script is a second"),
                    String.join("\n", log));
            assertTrue(s.plugin().isEnabled());
            assertTrue(log.contains(ENABLED));
        }
    }

    @Test
    void aStartThatThrowsDisablesThePlugin() throws Exception {
        // The storage type is sqlite, yet this mysql table name, holding a semicolon and a second
        // statement, still makes the start fail, as the assertions below show.
        Stand.settings(dir, "storage:\n  type: sqlite\n  mysql:\n    table: \"sk_data; DROP TABLE x\"\n");
        try (Stand s = Stand.start(dir)) {
            List<String> log = s.server.log();
            assertFalse(s.plugin().isEnabled());
            assertTrue(log.contains("[ERROR] [SKAuction] Startup failed - check plugins/SKAuction/settings.yml"),
                    String.join("\n", log));
            assertFalse(log.contains(ENABLED));
        }
    }

    /** J23: open menus close, and what only lived in memory is saved into the storage, which is closed. */
    @Test
    void stopClosesMenusAndSavesEveryStore() throws Exception {
        // With sqlite the second start reads from data/data.db what the stop of the first one
        // wrote.
        Stand.settings(dir, "storage:\n  type: sqlite\n");
        UUID alice;
        try (Stand s = Stand.start(dir)) {
            // Bob opens the browse menu so that the stop has a menu to close.
            s.run("join alice", "join bob", "cmd bob ah");
            alice = s.server.player("alice").getUniqueId();
            UUID bob = s.server.player("bob").getUniqueId();
            AuctionPlugin p = s.plugin();
            // Straight into the stores, so only the saves of stop can write them.
            ItemStack diamond = new ItemStack(Material.DIAMOND, 2);
            // 3_600_000 is one hour in milliseconds.
            p.store().add(alice, "alice", diamond, 40, 3_600_000L);
            p.returns().add(alice, new ItemStack(Material.EMERALD), ItemCodec.encode(new ItemStack(Material.EMERALD)));
            p.transactions().record(bob, alice, new Transaction(diamond, 40, "alice", "bob", 1L),
                    ItemCodec.encode(diamond));
            String out = s.run("stop");
            // "(1/1)" is page one of one; this line is what the console prints when the stop
            // closes bob's menu.
            assertTrue(out.contains("* bob closes \"Auction house (1/1)\""), out);
        }
        // A second server on the same directory sees only what the first one's stop saved.
        try (Stand s = Stand.start(dir)) {
            AuctionPlugin p = s.plugin();
            // get(0) throws if the listing was not saved, so this also checks that it exists.
            assertEquals(40.0, p.store().listingsOf(alice).get(0).price());
            assertEquals(1, p.returns().count(alice));
            assertEquals("bob", p.transactions().of(alice).get(0).buyer());
        }
    }
}
