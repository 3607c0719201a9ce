/*
 * Drives a simulated server through Stand with text commands to check buying a listing. Opening a
 * listing from the browse menu leads to a confirmation menu, and confirming moves money, the item
 * and a history entry. Each test writes settings into its temporary folder before Stand.start, and
 * try-with-resources closes the Stand. Failed purchases are checked to move nothing. Refusing
 * takes over the economy service mid-test so that the seller's deposit fails, which exercises the
 * refund path.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: buying from the browse menu through the confirmation menu. */
class BuyTest {

    /**
     * JUnit gives each test method its own temporary folder, so settings and data saved by one
     * test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Listings go up at once without a confirmation menu, and a 10 percent fee is kept back from
     * the seller: a 100.00 sale pays the seller 90.00, as the first test checks.
     */
    private static final String FASTSELL = "listings:\n  confirm-before-listing: false\n  fee-percent: 10\n";

    /**
     * Transactions and the economy are keyed by UUID, so names used in the commands are turned
     * into the simulated player's id.
     */
    private static UUID id(Stand s, String player) {
        return s.server.player(player).getUniqueId();
    }

    @Test
    void buyerPaysSellerGetsPriceLessFeeItemAndHistoryMove() throws Exception {
        Stand.settings(dir, FASTSELL);
        try (Stand s = Stand.start(dir)) {
            // With FASTSELL there is no confirm step, so alice's five diamonds become the only
            // listing and sit in slot 0 of bob's browse menu.
            s.run("join alice", "join bob", "money bob 1000", "give alice DIAMOND 5", "cmd alice ah sell 100");
            s.run("cmd bob ah", "click bob 0");
            assertTrue(s.run("look bob").contains("menu \"Buy this item?\""));
            // Slot 14 of the confirmation menu cancels and slot 10 confirms, as the clicks around
            // here show.
            s.run("click bob 14");
            assertTrue(s.run("look bob").contains("menu \"Auction house (1/1)\""), "cancel goes back");
            // Reopening slot 0 and confirming with slot 10 completes the sale: bob goes from 1000
            // to 900, and alice gets 100 less the 10 fee, so 90.
            s.run("click bob 0", "click bob 10");
            assertTrue(s.run("money bob").contains("bob has 900.00"));
            assertTrue(s.run("money alice").contains("alice has 90.00"));
            assertTrue(s.run("inv bob").contains(": DIAMOND x5"));
            assertEquals("[Auction] You bought diamond from alice for 100.00.", s.last("bob"));
            assertEquals("[Auction] bob bought your diamond for 100.00 - you got 90.00.", s.last("alice"));
            // The one trade is recorded under both the buyer's and the seller's UUID, and both
            // records name the same seller, buyer and price.
            for (String player : new String[] {"alice", "bob"}) {
                Transaction trade = s.plugin().transactions().of(id(s, player)).get(0);
                assertEquals(100.0, trade.price());
                assertEquals("alice", trade.seller());
                assertEquals("bob", trade.buyer());
            }
            // A sold listing leaves the store.
            assertEquals(0, s.plugin().store().size());

            // An offline seller is paid too; what does not fit the buyer's inventory drops at the feet.
            s.run("give alice EMERALD 3", "cmd alice ah sell 200", "quit alice");
            // Every empty slot is filled with dirt so the bought emeralds cannot fit and have to
            // be dropped.
            Inventory inventory = s.server.player("bob").getInventory();
            while (inventory.firstEmpty() >= 0) {
                inventory.addItem(new ItemStack(Material.DIRT, 64));
            }
            s.run("cmd bob ah", "click bob 0");
            String out = s.run("click bob 10");
            assertTrue(out.contains("* dropped EMERALD x3"), out);
            // Alice is offline yet still paid 200 less the 20 fee: 90 + 180 = 270. Bob pays 900 -
            // 200 = 700.
            assertTrue(s.run("money alice").contains("alice has 270.00"));
            assertTrue(s.run("money bob").contains("bob has 700.00"));
            // Both of alice's sales are now in her history.
            assertEquals(2, s.plugin().transactions().of(id(s, "alice")).size());
        }
    }

    @Test
    void ownListingAndTooLittleMoneyMoveNothing() throws Exception {
        Stand.settings(dir, FASTSELL);
        try (Stand s = Stand.start(dir)) {
            // Bob gets 99.99, one cent short of the 100 price, so that the purchase reaches the
            // cannot-afford check.
            s.run("join alice", "join bob", "money bob 99.99", "give alice DIAMOND 5", "cmd alice ah sell 100");
            // Clicking one's own listing in browse is refused, and the browse menu stays open.
            s.run("cmd alice ah", "click alice 0");
            assertEquals("[Auction] That is your own listing - take it back in /ah mine.", s.last("alice"));
            assertTrue(s.run("look alice").contains("menu \"Auction house (1/1)\""));

            s.run("cmd bob ah", "click bob 0", "click bob 10");
            assertEquals("[Auction] You cannot afford that - it costs 100.00.", s.last("bob"));
            assertTrue(s.run("money bob").contains("bob has 99.99"));
            assertTrue(s.run("money alice").contains("alice has 0.00"));
            // Nothing moved: the listing is still stored, bob holds no diamond and neither side
            // has a trade recorded.
            assertEquals(1, s.plugin().store().size());
            assertFalse(s.run("inv bob").contains("DIAMOND"));
            assertTrue(s.plugin().transactions().of(id(s, "bob")).isEmpty());
        }
    }

    /** A seller who cannot be paid: the buyer gets the money back, the listing stays. */
    @Test
    void refusedSellerPayoutRefundsTheBuyerAndRestoresTheListing() throws Exception {
        Stand.settings(dir, FASTSELL);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "give alice DIAMOND 5", "cmd alice ah sell 100");
            // Only alice's account refuses deposits, and bob starts at 500 in this economy. It is
            // registered at Highest priority before hook() is run again.
            Refusing economy = new Refusing(id(s, "alice"));
            economy.money.put(id(s, "bob"), 500.0);
            Bukkit.getServicesManager().register(Economy.class, economy, s.plugin(), ServicePriority.Highest);
            s.plugin().economy().hook();
            // The id of the only listing is kept so that the same listing can be found in the
            // store after the failed sale.
            long listing = s.plugin().store().all().iterator().next().id();

            s.run("cmd bob ah", "click bob 0", "click bob 10");
            assertEquals("[Auction] The seller could not be paid (account frozen) - you got your money back.",
                    s.last("bob"));
            // Bob's 500 is whole again: the price was withdrawn for the purchase and given back
            // after alice's deposit failed.
            assertEquals(500.0, economy.money.get(id(s, "bob")));
            assertNotNull(s.plugin().store().byId(listing));
            assertFalse(s.run("inv bob").contains("DIAMOND"));
            assertTrue(s.plugin().transactions().of(id(s, "bob")).isEmpty());
        }
    }

    /** An economy that refuses every payment into one account. */
    private static final class Refusing implements Economy {
        /**
         * Balances by UUID. A player with no entry reads as 0.0 through getBalance.
         */
        final Map<UUID, Double> money = new HashMap<>();
        private final UUID frozen;

        Refusing(UUID frozen) {
            this.frozen = frozen;
        }

        @Override public boolean isEnabled() { return true; }
        @Override public String getName() { return "refusing"; }
        @Override public String format(double amount) { return String.valueOf(amount); }
        @Override public double getBalance(OfflinePlayer player) { return money.getOrDefault(player.getUniqueId(), 0.0); }
        @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
            // A withdrawal always succeeds: the amount is subtracted and the response carries the
            // new balance.
            money.put(player.getUniqueId(), getBalance(player) - amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            // Only the frozen account is refused. Its reason text, "account frozen", appears in
            // the buyer's message.
            if (player.getUniqueId().equals(frozen)) {
                return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "account frozen");
            }
            money.put(player.getUniqueId(), getBalance(player) + amount);
            return new EconomyResponse(amount, getBalance(player), ResponseType.SUCCESS, null);
        }
    }
}
