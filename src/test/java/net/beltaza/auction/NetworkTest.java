/*
 * Exercises network mode on SQLite with two sides sharing one database file: the plug-in running
 * in the Stand harness, and a second server built here from its own SqlStorage and NetworkSync
 * opened on the plug-in's data.db. Each test calls start, which fills the db and net fields that
 * teardown closes, then writes through stores built on the other side and checks that the plug-in
 * sees the change, or changes the plug-in and calls pull to see it there. The plug-in syncs on its
 * own thread, so until polls while ticking the server; the other side only moves when pull is
 * called.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.auction.lib.storage.SqlStorage;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J20 network mode on SQLite (-Dskauction.network-test): the plug-in runs in the stand-in, and the
 * other server is a second SqlStorage, NetworkSync and stores on the same database file.
 */
class NetworkTest {

    @TempDir
    Path dir;
    /**
     * The other server's database handle, opened by start on the plug-in's file; still null if a
     * test never reached start.
     */
    private SqlStorage db;
    /**
     * The other server's sync link, built on db; shut down after each test before db is closed.
     */
    private NetworkSync net;

    @BeforeEach
    void networkTestMode() {
        // Set before each test so that Stand.start already sees it; teardown clears it so it does
        // not leak into later tests in the same JVM.
        System.setProperty(AuctionPlugin.NETWORK_TEST_PROPERTY, "true");
    }

    @AfterEach
    void otherServerDown() {
        // Closes in the reverse order start opened them; both are null-checked because a test that
        // fails early leaves them unset.
        if (net != null) net.shutdown();
        if (db != null) db.close();
        System.clearProperty(AuctionPlugin.NETWORK_TEST_PROPERTY);
    }

    /** Starts the plug-in on SQLite with the given sync interval and opens the other server's link. */
    private Stand start(int syncSeconds, String more) throws Exception {
        // The interval ends up as storage.mysql.sync-seconds: start(2, ...) makes the plug-in pull
        // every two seconds, while 300 keeps its own sync out of a short test.
        Stand.settings(dir, "storage:\n  type: sqlite\n  mysql:\n    sync-seconds: " + syncSeconds + "\n" + more);
        Stand s = Stand.start(dir);
        AuctionPlugin p = s.plugin();
        // Same SQLite file the plug-in writes, data/data.db under the harness's data folder,
        // opened with a null user and password.
        db = new SqlStorage("jdbc:sqlite:" + s.data().resolve("data/data.db").toAbsolutePath(), null, null, "sk_data");
        // Built from the plug-in's own storage section, so both sides read the same settings.
        net = NetworkSync.create(p.getLogger(), p.getDataFolder(), p.config().yaml().getConfigurationSection("storage"),
                db, AuctionPlugin.NETWORK_TEST_PROPERTY, "auction", "Other-Net");
        // The watermark is set from the wall clock before any test step writes to the shared
        // database.
        net.startWatermark(System.currentTimeMillis());
        return s;
    }

    /** One sync pass of the other server for its listings. */
    private void pull(AuctionStore other) throws Exception {
        // One timestamp serves both changes and confirm, so exactly the fetched batch is
        // confirmed; only kind 'L' is applied (an empty set when none came), yet every change in
        // the batch is confirmed.
        long now = System.currentTimeMillis();
        List<NetworkSync.Change> changes = net.changes(now);
        other.netApply(NetworkSync.byKind(changes).getOrDefault('L', Set.of()));
        net.confirm(changes, now);
    }

    /** Runs ticks while the plug-in's own sync (every 2 s, on its thread) catches up. */
    private static void until(Stand s, BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds; each round sleeps 50 ms for the plug-in's sync thread, then
        // runs one tick before checking again.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "the plug-in did not take the other server's change");
            Thread.sleep(50);
            s.server.ticks(1);
        }
    }

    private static int slotOf(String look, String item) {
        // Matches look lines such as "12: DIAMOND x3"; the \b keeps "DIAMOND x3" from matching
        // "DIAMOND x30", and only the first hit counts.
        Matcher m = Pattern.compile("(\\d+): " + item + "\\b").matcher(look);
        assertTrue(m.find(), item + " not in\n" + look);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void listingsTravelBothWaysAndABuyOrCancelRemovesThemOnBoth() throws Exception {
        // A two-second sync; with confirmation off, /ah sell lists at once.
        try (Stand s = start(2, "listings:\n  confirm-before-listing: false\n")) {
            AuctionPlugin p = s.plugin();
            // Runnable::run as the executor makes the other store's writes finish on the test
            // thread before the next line.
            AuctionStore other = new AuctionStore(p, db, Runnable::run, net);
            other.load();
            UUID carol = UUID.randomUUID();
            // Alice's gold goes in here, carol's two listings there, then alice's iron here, so
            // ids are drawn alternately by both writers on one database.
            s.run("join alice", "money alice 100", "give alice GOLD_INGOT 4", "cmd alice ah sell 30");
            Listing diamond = other.add(carol, "carol", new ItemStack(Material.DIAMOND, 3), 50, 3_600_000);
            Listing emerald = other.add(carol, "carol", new ItemStack(Material.EMERALD, 2), 20, 3_600_000);
            s.run("give alice IRON_INGOT 2", "cmd alice ah sell 40");
            UUID alice = s.server.player("alice").getUniqueId();
            List<Long> ids = new ArrayList<>(List.of(diamond.id(), emerald.id()));
            p.store().listingsOf(alice).forEach(l -> ids.add(l.id()));
            // Four distinct ids from two writers show that the two sides never hand out the same
            // id.
            assertEquals(4, new HashSet<>(ids).size(), "ids collide: " + ids);

            // Pull brings alice's two listings to the other side, and until waits for the
            // plug-in's own sync to bring carol's two.
            pull(other);
            for (Listing l : p.store().listingsOf(alice)) assertNotNull(other.byId(l.id()));
            until(s, () -> p.store().byId(diamond.id()) != null && p.store().byId(emerald.id()) != null);

            // bought here: gone there
            s.run("join bob", "money bob 500", "cmd bob ah");
            // Bob clicks the diamond's slot in the browse menu, then slot 11 in the menu that
            // follows, and ends up holding the diamonds.
            s.run("click bob " + slotOf(s.run("look bob"), "DIAMOND x3"), "click bob 11");
            assertTrue(s.run("inv bob").contains("DIAMOND x3"));
            // cancelled here: gone there
            Listing gold = p.store().listingsOf(alice).stream()
                    .filter(l -> l.item().getType() == Material.GOLD_INGOT).findFirst().get();
            s.run("cmd alice ah mine");
            // In alice's own listings, clicking the gold cancels it and hands the four ingots
            // back.
            s.run("click alice " + slotOf(s.run("look alice"), "GOLD_INGOT x4"));
            assertTrue(s.run("inv alice").contains("GOLD_INGOT x4"));
            // One pull must carry both the purchase and the cancellation to the other side.
            pull(other);
            assertNull(other.byId(diamond.id()));
            assertNull(other.byId(gold.id()));
            // cancelled there: gone here
            assertNotNull(other.remove(emerald.id()));
            until(s, () -> p.store().byId(emerald.id()) == null);
        }
    }

    @Test
    void onlyOneOfTwoClaimsWinsAndTheItemGoesOutOnce() throws Exception {
        // With a 300-second interval the plug-in does not sync during this test, so only its claim
        // against the shared database can notice the other side's removal.
        try (Stand s = start(300, "listings:\n  confirm-before-listing: false\n")) {
            AuctionPlugin p = s.plugin();
            AuctionStore other = new AuctionStore(p, db, Runnable::run, net);
            other.load();
            s.run("join alice", "money alice 100");
            for (String m : List.of("GOLD_INGOT", "IRON_INGOT", "EMERALD", "DIAMOND")) {
                s.run("give alice " + m + " 2", "cmd alice ah sell 10");
            }
            Player alice = (Player) s.server.player("alice");
            List<Listing> listed = p.store().listingsOf(alice.getUniqueId());
            assertEquals(4, listed.size());
            pull(other);

            // a buyer here loses to a buyer there: refunded, nothing handed out
            Listing diamond = listed.stream().filter(l -> l.item().getType() == Material.DIAMOND).findFirst().get();
            s.run("join bob", "money bob 500", "cmd bob ah");
            // Bob opens the diamond's menu, then the other side takes the listing before bob's
            // click on slot 11.
            s.run("click bob " + slotOf(s.run("look bob"), "DIAMOND x2"));
            assertNotNull(other.remove(diamond.id()));
            s.run("click bob 11");
            // The lost buy reports the listing gone, leaves bob's 500.00 untouched and gives him
            // no diamond.
            assertTrue(s.messages("bob").contains("[Auction] That listing is gone."), s.messages("bob").toString());
            assertTrue(s.run("money bob").contains("500.00"));
            assertFalse(s.run("inv bob").contains("DIAMOND"));

            // both servers' expiry sweeps claim the same listing at once: one wins, the seller gets it once
            ExecutorService two = Executors.newFixedThreadPool(2);
            try {
                for (Listing l : listed) {
                    if (l == diamond) continue;
                    CountDownLatch go = new CountDownLatch(1);
                    Future<Listing> here = two.submit(() -> { go.await(); return p.store().removeToReturns(l.id()); });
                    Future<Listing> there = two.submit(() -> { go.await(); return other.removeToReturns(l.id()); });
                    go.countDown();
                    assertEquals(1, (here.get() == null ? 0 : 1) + (there.get() == null ? 0 : 1), "winners of #" + l.id());
                    assertNull(p.store().byId(l.id()));
                    assertNull(other.byId(l.id()));
                }
            } finally {
                two.shutdown();
            }
            // Any /ah command hands alice her pending returns; she must then hold exactly 2 of
            // each of the three claimed materials, not 4.
            s.run("cmd alice ah help");
            for (Material m : List.of(Material.GOLD_INGOT, Material.IRON_INGOT, Material.EMERALD)) {
                int amount = 0;
                for (ItemStack item : alice.getInventory().getContents()) {
                    if (item != null && item.getType() == m) amount += item.getAmount();
                }
                assertEquals(2, amount, m.name());
            }
        }
    }

    @Test
    void returnsHistoryFastsellNotesAndWishesFromTheOtherServerReachThisOne() throws Exception {
        // Two-second sync with no extra settings; the data below is all written by the other side.
        try (Stand s = start(2, "")) {
            AuctionPlugin p = s.plugin();
            // past the join's own look at the notes, so only the sync can bring them
            s.run("join alice", "wait 41");
            Player alice = (Player) s.server.player("alice");
            UUID id = alice.getUniqueId();
            ItemStack emeralds = new ItemStack(Material.EMERALD, 7);
            // Each store is built on the other side's db and net with Runnable::run, so its write
            // is in the shared database when the call returns.
            new ReturnStore(p, db, Runnable::run, net).add(id, emeralds, ItemCodec.encode(emeralds));
            ItemStack diamond = new ItemStack(Material.DIAMOND);
            new TransactionLog(p, db, Runnable::run, 45, net).record(id, UUID.randomUUID(),
                    new Transaction(diamond, 80, "carol", "alice", System.currentTimeMillis()), ItemCodec.encode(diamond));
            PlayerPrefs prefs = new PlayerPrefs(p, db, Runnable::run, net);
            prefs.setFastSell(id, true);
            prefs.save(true);
            AutoBuyStore wishes = new AutoBuyStore(p, db, Runnable::run, net);
            wishes.addNote(id, new AutoBuyStore.Note("autobuy-sold-offline", Map.of("player", "carol",
                    "amount", "1", "item", "stone", "price", "5.00", "net", "5.00")), 0);
            AutoBuyWish wish = wishes.add(id, "alice", new ItemStack(Material.COBBLESTONE), 2, 10);

            // Waits until all five arrive here: seven emeralds in the inventory, one transaction,
            // FastSell on, the offline-sale note shown as a message, and the auto-buy wish.
            until(s, () -> s.run("inv alice").contains("EMERALD x7")
                    && p.transactions().of(id).size() == 1
                    && p.fastSell(alice)
                    && s.messages("alice").contains("[Auction] While you were away, carol bought your 1x stone for 5.00 - you got 5.00.")
                    && p.autoBuy().wishes().byId(wish.id()) != null);
            // The price of 80 recorded on the other side survives the trip.
            assertEquals(80, p.transactions().of(id).get(0).price());
        }
    }
}
