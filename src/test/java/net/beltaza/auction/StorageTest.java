/*
 * Checks that the auction stores keep what they hold across a stop and a start. A listing, a held
 * return and a trade made through console commands are read back after a restart for both yaml and
 * sqlite, and only the chosen backend's data file is written. Records the item codec cannot read
 * are counted as unreadable, left in their files and their ids are not reused. The last test
 * builds the five stores by hand over a proxy that can make every storage call throw, runs their
 * queued writes with the first batch failing, and checks that a later save still writes what that
 * batch held.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.beltaza.auction.lib.storage.Storage;
import net.beltaza.auction.lib.storage.YamlStorage;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** J17: what the stores hold survives a stop and a start; unreadable records stay as they are. */
class StorageTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void aListingAReturnAndATradeSurviveStopAndStart(String type) throws Exception {
        // With confirm-before-listing off, each "ah sell" below lists at once, as the later counts
        // rely on.
        Stand.settings(dir, "storage:\n  type: " + type + "\nlistings:\n  confirm-before-listing: false\n");
        UUID alice;
        UUID bob;
        try (Stand s = Stand.start(dir)) {
            // Carol is made op so her shift-left clicks act as an admin removal; alice quits
            // first, so what comes back to her is held for her.
            s.run("join alice", "join bob", "money bob 1000", "op carol", "join carol",
                    "give alice DIAMOND 5", "cmd alice ah sell 100",
                    "give alice EMERALD 3", "cmd alice ah sell 50",
                    "give alice GOLD_INGOT 2", "cmd alice ah sell 20", "quit alice");
            alice = s.server.player("alice").getUniqueId();
            bob = s.server.player("bob").getUniqueId();
            // Newest first: gold, emerald, diamond. Bob buys the emerald, an admin removes the gold.
            s.run("cmd bob ah", "click bob 1", "click bob 10");
            s.run("cmd carol ah", "click carol 0 shift-left", "click carol 0 shift-left");
            // Alice is offline, so the removed gold waits as her single return.
            assertEquals(1, s.plugin().returns().count(alice));
        }
        // Only the chosen backend writes a file: data.db for sqlite, auction.yml for yaml.
        assertEquals(type.equals("sqlite"), Files.exists(dir.resolve("plugins/SKAuction/data/data.db")));
        assertEquals(type.equals("yaml"), Files.exists(dir.resolve("plugins/SKAuction/data/auction.yml")));

        try (Stand s = Stand.start(dir)) {
            // Of the three listings only the diamond is left after the sale and the removal.
            Listing listing = s.plugin().store().listingsOf(alice).get(0);
            assertEquals(1, s.plugin().store().size());
            assertEquals(new ItemStack(Material.DIAMOND, 5), listing.item());
            assertEquals(100.0, listing.price());
            assertEquals("alice", listing.sellerName());
            Transaction trade = s.plugin().transactions().of(bob).get(0);
            assertEquals(new ItemStack(Material.EMERALD, 3), trade.item());
            assertEquals(50.0, trade.price());
            // The sale is logged for alice, the seller, as well as for bob.
            assertEquals(1, s.plugin().transactions().of(alice).size());
            s.run("join alice");
            // Joining hands alice the held return, so the two gold ingots are now in her
            // inventory.
            assertTrue(s.run("inv alice").contains(": GOLD_INGOT x2"));
        }
    }

    /** Records the codec cannot read are kept, written back as they were and never overwritten. */
    @Test
    void unreadableRecordsAreKeptUntouched() throws Exception {
        // The offline-mode UUID scheme of Bukkit, derived from the name, so these hand-written
        // records belong to the alice who joins later.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String diamond = ItemCodec.encode(new ItemStack(Material.DIAMOND));
        String emerald = ItemCodec.encode(new ItemStack(Material.EMERALD, 4));
        // expires-at one hour from now keeps both listings live when the server starts.
        long later = System.currentTimeMillis() + 3_600_000L;
        Path data = dir.resolve("plugins/SKAuction/data");
        Files.createDirectories(data);
        // Records '1' and '2' share every field but the item; '2' has an item string the codec
        // cannot decode.
        String listing = "  seller: " + alice + "\n  seller-name: alice\n  price: '10.0'\n  listed-at: '1'\n"
                + "  expires-at: '" + later + "'\n";
        Files.writeString(data.resolve("auction.yml"), "'1':\n  item: " + diamond + "\n" + listing
                + "'2':\n  item: not-an-item\n" + listing);
        // Two returns for alice: '0000' is an emerald stack of 4, '0001' cannot be decoded.
        Files.writeString(data.resolve("auction-returns.yml"), alice + ":\n  '0000': " + emerald
                + "\n  '0001': garbage\n");
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");

        try (Stand s = Stand.start(dir)) {
            // Only record '1' loads; record '2' is counted apart instead of dropped.
            assertEquals(1, s.plugin().store().size());
            assertEquals(1, s.plugin().store().unreadable());
            s.run("join bob", "give bob IRON_INGOT", "cmd bob ah sell 10");
            long id = s.plugin().store().listingsOf(s.server.player("bob").getUniqueId()).get(0).id();
            // Id 2 belongs to the unreadable record, so a new listing taking it would let a later
            // save overwrite that record.
            assertNotEquals(2, id, "a new listing took the id of an unreadable one");

            s.run("join alice");
            assertTrue(s.run("inv alice").contains(": EMERALD x4"));
            // The hand-out is saved on the writer thread; the unreadable row must stay in the file.
            Path returns = data.resolve("auction-returns.yml");
            // The file is polled every 10 ms for up to 5 seconds, because the write happens on
            // another thread.
            long until = System.currentTimeMillis() + 5000;
            while (Files.readString(returns).contains(emerald) && System.currentTimeMillis() < until) {
                Thread.sleep(10);
            }
            // After the wait the handed-out emerald must be gone while the unreadable entry stays.
            assertFalse(Files.readString(returns).contains(emerald));
            assertTrue(Files.readString(returns).contains("garbage"), Files.readString(returns));
        }
        // After the stop the unreadable listing is still in the file exactly as written.
        assertTrue(Files.readString(data.resolve("auction.yml")).contains("item: not-an-item"));
        try (Stand s = Stand.start(dir)) {
            // Two listings now: the diamond from the file and bob's iron; the unreadable one is
            // still counted apart.
            assertEquals(2, s.plugin().store().size());
            assertEquals(1, s.plugin().store().unreadable());
            assertTrue(Files.readString(data.resolve("auction-returns.yml")).contains("garbage"));
        }
    }

    /**
     * A write that fails loses nothing, even when a later, smaller write succeeds first: the next
     * saves still store what it held and delete what it would have deleted.
     */
    @Test
    void aFailedWriteLosesNothing() throws Exception {
        // The server only supplies the plug-in object; the stores below write to their own
        // YamlStorage under dir/store.
        try (Stand s = Stand.start(dir)) {
            // While down is true every call on the proxy throws, like a database that went away.
            AtomicBoolean down = new AtomicBoolean();
            Storage yaml = new YamlStorage(dir.resolve("store").toFile());
            // Each Storage call is forwarded to yaml, and InvocationTargetException is unwrapped
            // so callers see the storage's own exception.
            Storage storage = (Storage) Proxy.newProxyInstance(Storage.class.getClassLoader(),
                    new Class<?>[] {Storage.class}, (proxy, method, args) -> {
                        if (down.get()) throw new IllegalStateException("the database went away");
                        try {
                            return method.invoke(yaml, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
            // The stores hand their writes to this list instead of running them, so the test
            // decides when each one runs and whether the storage is up.
            List<Runnable> queue = new ArrayList<>();
            AuctionStore store = new AuctionStore(s.plugin(), storage, queue::add);
            ReturnStore returns = new ReturnStore(s.plugin(), storage, queue::add);
            TransactionLog log = new TransactionLog(s.plugin(), storage, queue::add, 10);
            PlayerPrefs prefs = new PlayerPrefs(s.plugin(), storage, queue::add);
            AutoBuyStore wishes = new AutoBuyStore(s.plugin(), storage, queue::add);
            UUID alice = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            UUID carol = UUID.randomUUID();
            ItemStack dirt = new ItemStack(Material.DIRT);
            String encoded = ItemCodec.encode(dirt);
            Listing sold = store.add(alice, "alice", dirt, 5, 60_000);
            returns.add(alice, dirt, encoded);
            AutoBuyWish done = wishes.add(alice, "alice", dirt, 5, 1);
            wishes.addNote(alice, new AutoBuyStore.Note("autobuy-sold-offline", Map.of()), 0);
            // These saves, with true as the second argument, put the starting listing, return,
            // wish and note into the files before the changes below.
            store.save(false, true);
            returns.save(false, true);
            wishes.save(false, true);

            // The first writes hold deletes and alice's and carol's changes, the second ones bob's.
            store.remove(sold.id());
            returns.take(alice);
            wishes.remove(done.id());
            wishes.takeNotes(alice);
            Listing kept = store.add(alice, "alice", dirt, 6, 60_000);
            returns.add(carol, dirt, encoded);
            log.record(alice, carol, new Transaction(dirt, 5, "carol", "alice", 1), encoded);
            prefs.setFastSell(alice, true);
            AutoBuyWish open = wishes.add(alice, "alice", dirt, 5, 2);
            Runnable saveAll = () -> {
                store.save(false, false);
                returns.save(false, false);
                log.save(false, false);
                prefs.save(false);
                wishes.save(false, false);
            };
            saveAll.run();
            store.add(bob, "bob", dirt, 7, 60_000);
            returns.add(bob, dirt, encoded);
            log.record(bob, carol, new Transaction(dirt, 5, "carol", "bob", 2), encoded);
            prefs.setFastSell(bob, true);
            wishes.add(bob, "bob", dirt, 5, 1);
            saveAll.run();
            down.set(true);
            // With the storage down, the first five queued writes fail inside the proxy; the
            // stores must absorb that failure, since an exception escaping forEach would fail the
            // test.
            queue.subList(0, 5).forEach(Runnable::run);
            down.set(false);
            queue.subList(5, 10).forEach(Runnable::run);
            // This third save must still carry what the failed writes held, not only what changed
            // after them.
            saveAll.run();
            queue.subList(10, queue.size()).forEach(Runnable::run);

            // New stores over a new YamlStorage on the same directory see only what reached the
            // files.
            Storage again = new YamlStorage(dir.resolve("store").toFile());
            AuctionStore storeAgain = new AuctionStore(s.plugin(), again, queue::add);
            ReturnStore returnsAgain = new ReturnStore(s.plugin(), again, queue::add);
            TransactionLog logAgain = new TransactionLog(s.plugin(), again, queue::add, 10);
            PlayerPrefs prefsAgain = new PlayerPrefs(s.plugin(), again, queue::add);
            AutoBuyStore wishesAgain = new AutoBuyStore(s.plugin(), again, queue::add);
            storeAgain.load();
            returnsAgain.load();
            logAgain.load();
            prefsAgain.load();
            wishesAgain.load();
            // The delete from the failed batch still reached the files: the sold listing is gone.
            assertNull(storeAgain.byId(sold.id()));
            // kept was added before the failed batch and is stored with its price of 6.
            assertEquals(6.0, storeAgain.byId(kept.id()).price());
            // The take of alice's return, also from the failed batch, was written.
            assertEquals(0, returnsAgain.count(alice));
            assertEquals(1, returnsAgain.count(carol));
            // One trade for alice: the one recorded with carol before the failure.
            assertEquals(1, logAgain.of(alice).size());
            assertEquals(Boolean.TRUE, prefsAgain.fastSell(alice));
            // The removed wish stays removed even though its first delete failed.
            assertNull(wishesAgain.byId(done.id()));
            // The wish added with 2 as its last argument comes back with amount 2.
            assertEquals(2, wishesAgain.byId(open.id()).amount());
            // The notes taken before the failure are gone from the file too.
            assertFalse(wishesAgain.hasNotes(alice));
        }
    }
}
