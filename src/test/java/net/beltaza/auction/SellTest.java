/*
 * Checks /ah sell: the order in which its checks answer, the missing-economy case, the
 * confirmation menu and FastSell. The first test trips each check in turn under tight limits and
 * asserts the message and that nothing is listed; the last compares the hand and the store before
 * and after confirming, cancelling and listing at once.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J2: /ah sell. */
class SellTest {

    @TempDir
    Path dir;

    private static ItemStack hand(Stand s, String player) {
        return s.server.player(player).getInventory().getItemInMainHand();
    }

    /** Each check answers its own message, in the code's order, and lists nothing. */
    @Test
    void checksAnswerInTheirOrder() throws Exception {
        // Limit 1, permission tiers up to 3, price at most 1000 and bedrock banned, so each check
        // can be tripped.
        Stand.settings(dir, "listings:\n  max-per-player: 1\n  permission-ceiling: 3\n  max-price: 1000\n"
                + "  blacklist: [bedrock]\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            // Permission is checked before the price, so even "abc" gets the permission message.
            s.run("join alice", "perm alice skauction.use false", "give alice DIAMOND 5", "cmd alice ah sell abc");
            assertEquals("[Auction] You are not allowed to do that.", s.last("alice"));
            s.run("perm alice skauction.use true");
            // Prices come before the hand; unreadable and non-finite text is too low.
            for (String price : new String[] {"abc", "0.5", "NaN", "1e999"}) {
                s.run("cmd alice ah sell " + price);
                assertEquals("[Auction] The price must be at least 1.00.", s.last("alice"), price);
            }
            s.run("cmd alice ah sell 1000.01");
            assertEquals("[Auction] The price must be at most 1,000.00.", s.last("alice"));
            s.server.player("alice").getInventory().setItemInMainHand(null);
            s.run("cmd alice ah sell 10");
            assertEquals("[Auction] Hold the item you want to sell in your main hand.", s.last("alice"));
            // The banned item stays in the hand and the store stays empty.
            s.run("give alice BEDROCK", "cmd alice ah sell 10");
            assertEquals("[Auction] bedrock cannot be traded here.", s.last("alice"));
            assertEquals(Material.BEDROCK, hand(s, "alice").getType());
            assertEquals(0, s.plugin().store().size());

            s.run("give alice DIAMOND 5", "cmd alice ah sell 10");
            assertEquals(1, s.plugin().store().size());
            // At the limit: the price still comes first, then the limit before the hand.
            s.run("give alice EMERALD", "cmd alice ah sell abc");
            assertEquals("[Auction] The price must be at least 1.00.", s.last("alice"));
            s.server.player("alice").getInventory().setItemInMainHand(null);
            s.run("cmd alice ah sell 10");
            assertEquals("[Auction] You already have 1 listings up, your limit.", s.last("alice"));
            // A tier above the ceiling counts for nothing; one within it raises the limit.
            s.run("perm alice skauction.listings.4", "give alice EMERALD", "cmd alice ah sell 10");
            assertEquals("[Auction] You already have 1 listings up, your limit.", s.last("alice"));
            s.run("perm alice skauction.listings.2", "cmd alice ah sell 10");
            // The listed message is second to last, as another message follows it.
            assertEquals("[Auction] Listed emerald for 10.00.", s.messages("alice").get(s.messages("alice").size() - 2));
            s.run("give alice IRON_INGOT", "cmd alice ah sell 10");
            assertEquals("[Auction] You already have 2 listings up, your limit.", s.last("alice"));
            assertEquals(2, s.plugin().store().size());
        }
    }

    @Test
    void withoutAnEconomyNothingIsListed() {
        // Without an economy this message comes before the price check, and the hand keeps its 5
        // diamonds.
        try (Stand s = Stand.start(dir, "--no-vault")) {
            s.run("join alice", "give alice DIAMOND 5", "cmd alice ah sell abc");
            assertEquals("[Auction] The auction house needs an economy (Vault), and none is available.", s.last("alice"));
            assertEquals(5, hand(s, "alice").getAmount());
            assertEquals(0, s.plugin().store().size());
        }
    }

    /**
     * The confirmation menu lists only the stack it showed; the listed message and the broadcast
     * (not to a muted player) follow; with FastSell the item is listed at once.
     */
    @Test
    void confirmationMenuAndFastSell() {
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "join carol", "perm carol skauction.mute");
            // With the default confirmation on, sell only opens the menu; the store is empty until
            // slot 10 is clicked.
            s.run("give alice DIAMOND 5", "cmd alice ah sell 100");
            assertTrue(s.run("look alice").contains("menu \"List diamond?\""));
            assertEquals(0, s.plugin().store().size());
            // The listing lands a tick after the click: the hand is empty and the broadcast
            // reaches bob but not the muted carol.
            s.run("click alice 10", "wait 1");
            assertTrue(s.run("look alice").contains("alice has no menu open"));
            assertTrue(hand(s, "alice").getType().isAir());
            Listing listing = s.plugin().store().all().iterator().next();
            assertEquals(new ItemStack(Material.DIAMOND, 5), listing.item());
            assertEquals(100.0, listing.price());
            assertTrue(s.messages("alice").contains("[Auction] Listed diamond for 100.00."), s.messages("alice").toString());
            assertEquals("[Auction] alice listed diamond for 100.00 - see /ah", s.last("bob"));
            assertFalse(String.join("\n", s.messages("carol")).contains("listed"));

            // The hand changed while the menu was open: nothing is listed.
            s.run("give alice EMERALD 4", "cmd alice ah sell 30", "give alice EMERALD 2", "click alice 10", "wait 1");
            assertEquals("[Auction] You no longer hold that item - nothing was listed.", s.last("alice"));
            // Cancel lists nothing either.
            s.run("cmd alice ah sell 30", "click alice 14", "wait 1");
            assertEquals(1, s.plugin().store().size());
            assertEquals(Material.EMERALD, hand(s, "alice").getType());

            // With FastSell on no menu opens, and the emeralds are listed straight from the hand.
            s.run("cmd alice ah fastsell on", "cmd alice ah sell 30");
            assertTrue(s.run("look alice").contains("alice has no menu open"));
            assertEquals(2, s.plugin().store().size());
            assertTrue(hand(s, "alice").getType().isAir());
        }
    }
}
