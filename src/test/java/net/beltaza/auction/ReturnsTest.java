/*
 * Checks that expired listings go back to their sellers through the sweep and that pending returns
 * are handed out. The first test lists on one server run, rewrites every expiry in auction.yml to
 * a past time while the server is down, and restarts to watch the sweep deliver to an online
 * seller and leave a waiting return for an offline one. The second test adds a return directly and
 * shows that an /ah command delivers it.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J13: expired listings go back to their sellers; pending returns are handed out. */
class ReturnsTest {

    @TempDir
    Path dir;

    @Test
    void theMinuteSweepReturnsExpiredListingsToOnlineAndOfflineSellers() throws Exception {
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");
        // Declared outside the first try so bob's id carries over to the second server run.
        UUID bob;
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "give alice DIAMOND 5", "cmd alice ah sell 100",
                    "join bob", "give bob EMERALD 3", "cmd bob ah sell 50");
            bob = s.server.player("bob").getUniqueId();
        }
        // Both listings ran out while the server was down.
        Path file = dir.resolve("plugins/SKAuction/data/auction.yml");
        // Every expires-at becomes '1', a time long past, so both listings are due at the next
        // sweep.
        Files.writeString(file, Files.readString(file).replaceAll("expires-at: '\\d+'", "expires-at: '1'"));

        try (Stand s = Stand.start(dir)) {
            // A minute is 1200 ticks: at 1199 the first sweep has not run, and two more ticks pass
            // it.
            s.run("join alice", "wait 1199");
            assertEquals(2, s.plugin().store().size(), "the sweep runs once a minute");
            s.run("wait 2");
            assertEquals(0, s.plugin().store().size());
            assertTrue(s.messages("alice").contains("[Auction] Your listing of diamond expired and was handed back."),
                    s.messages("alice").toString());
            assertTrue(s.run("inv alice").contains(": DIAMOND x5"));

            // Bob is away, so his emeralds wait as one return and reach him on join with the
            // message.
            assertEquals(1, s.plugin().returns().count(bob));
            s.run("join bob");
            assertTrue(s.run("inv bob").contains(": EMERALD x3"));
            assertEquals("[Auction] Items that were waiting for you are in your inventory (or at your feet when it was full).",
                    s.last("bob"));
            assertEquals(0, s.plugin().returns().count(bob));
        }
    }

    /** Returns that wait for a player who is online are handed out by any /ah command. */
    @Test
    void everyAhCommandHandsOutPendingReturns() {
        // No settings file is written, so the defaults apply.
        try (Stand s = Stand.start(dir)) {
            s.run("join carol");
            UUID carol = s.server.player("carol").getUniqueId();
            ItemStack gold = new ItemStack(Material.GOLD_INGOT, 7);
            s.plugin().returns().add(carol, gold, ItemCodec.encode(gold));
            s.run("cmd carol ah help");
            assertTrue(s.run("inv carol").contains(": GOLD_INGOT x7"));
            assertEquals(0, s.plugin().returns().count(carol));
            assertTrue(s.messages("carol").contains(
                    "[Auction] Items that were waiting for you are in your inventory (or at your feet when it was full)."));
        }
    }
}
