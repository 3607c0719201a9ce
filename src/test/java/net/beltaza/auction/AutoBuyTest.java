/*
 * Drives the auto-buy feature end to end through the Stand test server, using the text commands it
 * accepts (join, give, money, cmd, click, chat, wait, quit), then checks messages, balances,
 * inventories, the listing store and the wish list. The ON settings turn auto-buy on with "stop"
 * as the cancel word and a 10 percent listing fee, so a 100.00 sale pays the seller 90.00. Some
 * tests start a second Stand on the same folder to check that parked items and notes survive a
 * restart. One test swaps in a refusing economy to check the refund path.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J11 auto-buy wishes, J12 auto-buy purchases and the rules they rest on. */
class AutoBuyTest {

    private static final String ON = "autobuy:\n  enabled: true\n  cancel-word: stop\n"
            + "  prompt-timeout-seconds: 5\n  check-interval-seconds: 10\n"
            + "listings:\n  confirm-before-listing: false\n  fee-percent: 10\n";

    @TempDir
    Path dir;

    /**
     * Matches the whole message, so the "[Auction] " prefix and the exact wording both have to
     * agree.
     */
    private static boolean told(Stand s, String who, String text) {
        return s.messages(who).contains("[Auction] " + text);
    }

    /**
     * Counts by prefix, so a message that repeats with different amounts still counts each time it
     * was sent.
     */
    private static long times(Stand s, String who, String start) {
        return s.messages(who).stream().filter(m -> m.startsWith("[Auction] " + start)).count();
    }

    /**
     * Sums stack amounts of one material over the whole inventory contents. Empty slots are null
     * and add nothing, so two stacks of 3 and 2 give 5.
     */
    private static int count(Stand s, String who, Material type) {
        int n = 0;
        for (ItemStack item : s.server.player(who).getInventory().getContents()) {
            n += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return n;
    }

    private static double money(Stand s, String who) {
        return s.plugin().economy().balance(s.server.player(who));
    }

    private static UUID id(Stand s, String who) {
        return s.server.player(who).getUniqueId();
    }

    /**
     * Returns the player's first wish, or null when none is left. A completed or deleted wish is
     * gone from the list, so null means it is finished.
     */
    private static AutoBuyWish wish(Stand s, String who) {
        List<AutoBuyWish> wishes = s.plugin().autoBuy().wishes().of(id(s, who));
        return wishes.isEmpty() ? null : wishes.get(0);
    }

    /**
     * bob wants up to 10 diamonds at 50.00 each and starts with 1000.00.
     */
    @Test
    void commandWishBuysNewListingsAndCompletesWhileTheBuyerIsAway() throws Exception {
        Stand.settings(dir, ON);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "money bob 1000", "give bob DIAMOND 1",
                    "cmd bob ah autobuy add 50 10");
            assertTrue(told(s, "bob", "Auto-buy: up to 10x diamond at 50.00 each."));
            // The owner's own listing is never bought by his wish.
            s.run("cmd bob ah sell 10", "wait 2");
            // bob's own listing is still up, so only one listing is in the store.
            assertEquals(1, s.plugin().store().size());

            s.run("give alice DIAMOND 5", "cmd alice ah sell 100", "wait 2");
            // alice's 5 for 100.00 is 20.00 each, under 50.00, so it was bought at once. bob's own
            // listing is the one left, bob pays 1000 - 100 = 900, and alice gets 100 minus the 10
            // percent fee.
            assertEquals(1, s.plugin().store().size());
            assertEquals(900, money(s, "bob"), 1e-9);
            assertEquals(90, money(s, "alice"), 1e-9);
            assertEquals(5, count(s, "bob", Material.DIAMOND));
            // bob was online, so the diamonds went straight into his inventory and nothing was
            // parked in the returns.
            assertEquals(0, s.plugin().returns().count(id(s, "bob")));
            assertTrue(told(s, "bob", "Auto-buy bought 5x diamond from alice for 100.00."));
            assertTrue(told(s, "alice", "bob bought your diamond for 100.00 - you got 90.00."));
            assertEquals(5, wish(s, "bob").bought());
            assertEquals(1, s.plugin().transactions().of(id(s, "bob")).size());

            // 5 left at most 50 each: 251 is too much, 250 is bought while bob is away.
            s.run("give alice DIAMOND 5", "cmd alice ah sell 251", "wait 2");
            // 251.00 for 5 is 50.20 each, above the 50.00 cap, so that listing stays and the store
            // holds two.
            assertEquals(2, s.plugin().store().size());
            s.run("quit bob", "give alice DIAMOND 5", "cmd alice ah sell 250", "wait 2");
            // 250.00 for 5 is exactly 50.00 each, so it is bought and the 251.00 listing takes its
            // place in the count. bob goes to 900 - 250 = 650, and because he is offline the 5
            // diamonds are parked once in the returns.
            assertEquals(2, s.plugin().store().size());
            assertEquals(650, money(s, "bob"), 1e-9);
            assertEquals(1, s.plugin().returns().count(id(s, "bob")));
            // 5 + 5 reaches the amount of 10, so the wish is complete and removed.
            assertNull(wish(s, "bob"));
        }
        // Parked goods and notes outlast a restart.
        try (Stand s = Stand.start(dir)) {
            s.run("join bob");
            // The parked diamonds are handed over on joining after the restart, so the returns
            // outlasted it.
            assertEquals(5, count(s, "bob", Material.DIAMOND));
            s.run("wait 41");
            // Only what auto-buy parked was waiting: the notes tell of it, no returns notice.
            assertEquals(List.of("[Auction] While you were away, auto-buy bought 5x diamond from alice for 250.00.",
                    "[Auction] Your auto-buy wish for diamond is complete (10)."), s.messages("bob"));
            // Notes are shown once.
            s.run("quit bob", "join bob", "wait 41");
            // No new message appears after the second join, so each note was sent only once.
            assertEquals(2, s.messages("bob").size());
        }
    }

    /**
     * bob wants 2 diamonds at most 25.00 each. The 2-for-30.00 listing is 15.00 a piece and the
     * single is 20.00, so the pair is tried first even though it costs more in all.
     */
    @Test
    void sweepBuysTheCheapestPerPieceFirstOnceMoneyArrives() throws Exception {
        Stand.settings(dir, ON);
        try (Stand s = Stand.start(dir)) {
            // 20 each for one, 15 each for two: the pair is cheaper per piece, the single in all.
            s.run("join alice", "join bob", "give alice DIAMOND 1", "cmd alice ah sell 20",
                    "give alice DIAMOND 2", "cmd alice ah sell 30", "wait 2", "quit alice",
                    "give bob DIAMOND 1", "cmd bob ah autobuy add 25 2", "wait 2");
            // bob has no money yet, so the pair cannot be bought. Only the pair is named, so the
            // single was not tried in its place.
            assertEquals(List.of("[Auction] Auto-buy cannot afford 2x diamond for 30.00."),
                    s.messages("bob").stream().filter(m -> m.contains("cannot afford")).toList());
            s.run("wait 200");
            // Repeated sweeps while bob is still short do not repeat the "cannot afford" message.
            assertEquals(1, times(s, "bob", "Auto-buy cannot afford"));

            s.run("money bob 100", "wait 150");
            // Money alone does not trigger a purchase; the store is unchanged until the next
            // periodic sweep has run.
            assertEquals(2, s.plugin().store().size());
            s.run("wait 50");
            assertEquals(1, s.plugin().store().size());
            // The pair was bought and the 20.00 single is left. bob pays 30.00 of 100.00 and now
            // holds 1 + 2 diamonds, which completes the wish of 2.
            assertEquals(20, s.plugin().store().all().iterator().next().price(), 1e-9);
            assertEquals(70, money(s, "bob"), 1e-9);
            assertEquals(3, count(s, "bob", Material.DIAMOND));
            assertNull(wish(s, "bob"));

            s.run("join alice", "wait 41");
            // alice was offline when the sale happened, so she gets it as a note on joining: 30.00
            // less 10 percent is 27.00.
            assertTrue(told(s, "alice", "While you were away, bob bought your 2x diamond for 30.00 - you got 27.00."));
            assertEquals(27, money(s, "alice"), 1e-9);
        }
    }

    @Test
    void createChecksEveryInputAndTheWishLimit() throws Exception {
        // No settings are written at first, so auto-buy is off. The settings are then written with
        // a price cap of 1000 and BEDROCK blacklisted, and "ah reload" from the console applies
        // them.
        try (Stand s = Stand.start(dir)) {
            s.run("join bob", "give bob DIAMOND 3", "cmd bob ah autobuy add 5");
            assertTrue(told(s, "bob", "Auto-buy is off on this server."));
            Stand.settings(dir, ON + "  max-price: 1000\n  blacklist: [BEDROCK]\n");
            s.run("console ah reload");

            // Each row pairs an input after "ah autobuy" with its refusal. Both ends of each range
            // are tried: 0 and 1000.01 for the price, 0, 2.5 and 2305 for the amount.
            String[][] refused = {
                {"add abc", "The price per piece must be above 0 and at most 1,000.00."},
                {"add 0", "The price per piece must be above 0 and at most 1,000.00."},
                {"add 1000.01", "The price per piece must be above 0 and at most 1,000.00."},
                {"add 5 0", "The amount must be a whole number from 1 to 2304."},
                {"add 5 2.5", "The amount must be a whole number from 1 to 2304."},
                {"add 5 2305", "The amount must be a whole number from 1 to 2304."},
                {"add", "Usage: /ah autobuy or /ah autobuy add <max price each> [amount] with the item in your hand."},
            };
            for (String[] input : refused) {
                s.run("cmd bob ah autobuy " + input[0]);
                assertEquals("[Auction] " + input[1], s.last("bob"), input[0]);
            }
            s.run("give bob BEDROCK", "cmd bob ah autobuy add 5");
            assertEquals("[Auction] bedrock cannot be traded here.", s.last("bob"));
            s.server.player("bob").getInventory().setItemInMainHand(null);
            s.run("cmd bob ah autobuy add 5");
            assertEquals("[Auction] Hold the item you want to buy in your main hand.", s.last("bob"));
            s.run("perm bob skauction.autobuy false", "give bob DIAMOND 3", "cmd bob ah autobuy add 5");
            assertEquals("[Auction] You are not allowed to do that.", s.last("bob"));
            // After every refusal above, not one wish was stored.
            assertEquals(0, s.plugin().autoBuy().wishes().size());

            // Without an amount the held stack's amount counts; three wishes are the limit.
            s.run("perm bob skauction.autobuy true", "cmd bob ah autobuy add 1000");
            // With no amount given, the 3 diamonds in hand set the amount. A price of exactly 1000
            // is accepted, so the cap is inclusive.
            assertEquals("[Auction] Auto-buy: up to 3x diamond at 1,000.00 each.", s.last("bob"));
            s.run("cmd bob ah autobuy add 5 2304", "cmd bob ah autobuy add 5 1", "cmd bob ah autobuy add 5 1");
            // The 2304 wish and the first 1 wish make three, so the fourth add is refused.
            assertEquals("[Auction] You already have 3 auto-buy wishes, your limit.", s.last("bob"));
            // The skauction.autobuy.4 permission raises bob's limit to four, so the same add now
            // succeeds.
            s.run("perm bob skauction.autobuy.4 true", "cmd bob ah autobuy add 5 1");
            assertEquals(4, s.plugin().autoBuy().wishes().countOf(id(s, "bob")));
        }
    }

    /**
     * Slot 49 of the wishes menu asks in chat. The prompt names the held stack's amount, 3, as the
     * default.
     */
    @Test
    void menuAddButtonAsksInChatForPriceAndAmount() throws Exception {
        Stand.settings(dir, ON);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "money bob 1000", "give bob DIAMOND 3",
                    "cmd bob ah autobuy", "click bob 49", "wait 2");
            assertTrue(told(s, "bob", "Type the most you pay per diamond, and how many if not 3: "
                    + "<price> [amount]. (stop stops)"));
            // The cancel word matches whatever its letter case, so "StOp" stops the question.
            s.run("chat bob StOp", "wait 2");
            assertTrue(told(s, "bob", "Stopped - nothing changed."));
            assertTrue(s.run("look bob").contains("menu \"Auto-buy wishes\""));
            assertNull(wish(s, "bob"));

            // The answer "20 7" is read as the price per piece and then the amount.
            s.run("click bob 49", "wait 2", "chat bob 20 7", "wait 2");
            AutoBuyWish wish = wish(s, "bob");
            assertEquals(20, wish.maxEach(), 1e-9);
            assertEquals(7, wish.amount());
            assertEquals(Material.DIAMOND, wish.template().getType());
            assertTrue(s.run("look bob").contains("menu \"Auto-buy wish\""));
            // The answer never reaches the chat.
            assertFalse(s.messages("alice").stream().anyMatch(m -> m.contains("20 7")));

            // Unanswered, the question times out; the next line is chat again.
            s.run("cmd bob ah autobuy", "click bob 49", "wait 105");
            // The question times out after the prompt-timeout-seconds set in ON.
            assertEquals("[Auction] Stopped - nothing changed.", s.last("bob"));
            s.run("chat bob 30 2");
            assertTrue(s.messages("alice").contains("<bob> 30 2"));
            // A player who leaves is no longer asked.
            s.run("cmd bob ah autobuy", "click bob 49", "wait 2", "quit bob", "join bob", "chat bob 40 3", "wait 2");
            assertTrue(s.messages("alice").contains("<bob> 40 3"));
            assertEquals(1, s.plugin().autoBuy().wishes().size());
        }
    }

    /**
     * The wish edit menu uses slot 10 for price, 12 for amount, 14 for mode, 16 for on and off, 18
     * to go back and 26 to delete. Slot 0 of the list opens the first wish.
     */
    @Test
    void editMenuChangesPriceAmountModeAndSwitchAndDeletesOnSecondClick() throws Exception {
        Stand.settings(dir, ON);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "money bob 1000", "give bob DIAMOND 1",
                    "cmd bob ah autobuy add 20 7", "cmd bob ah autobuy", "click bob 0");
            AutoBuyWish wish = wish(s, "bob");

            // An answer that is not a valid price leaves the price at 20.
            s.run("click bob 10", "wait 2", "chat bob cancel", "wait 2");
            assertEquals(20, wish.maxEach(), 1e-9);
            s.run("click bob 10", "wait 2", "chat bob 0", "wait 2");
            // ON sets no max-price, so this cap comes from the plugin's own default.
            assertEquals("[Auction] The price per piece must be above 0 and at most 1,000,000,000.00.", s.last("bob"));
            s.run("click bob 10", "wait 2", "chat bob 35", "wait 2");
            assertEquals(35, wish.maxEach(), 1e-9);
            s.run("click bob 12", "wait 2", "chat bob 9", "wait 2");
            assertEquals(9, wish.amount());
            // A question left to time out keeps the amount, and the button shows the current
            // value.
            s.run("click bob 12", "wait 105");
            assertEquals(9, wish.amount());
            assertTrue(s.run("look bob").contains("12: CHEST x1 \"Amount: 9\""));

            // A renamed diamond is not this exact item; switched to any diamond, it is bought.
            s.run("give alice DIAMOND 1 name=Shiny", "cmd alice ah sell 10", "wait 2");
            assertEquals(1, s.plugin().store().size());
            // Switching to TYPE mode matches any diamond, so the renamed listing that exact-item
            // matching passed over is bought at once.
            s.run("click bob 14", "wait 2");
            assertEquals(AutoBuyWish.Mode.TYPE, wish.mode());
            assertEquals(0, s.plugin().store().size());
            assertEquals(1, wish.bought());

            s.run("click bob 16");
            assertFalse(wish.enabled());
            assertEquals("[Auction] Auto-buy for diamond is off.", s.last("bob"));
            // Back in the list, a right click switches the wish on again.
            s.run("click bob 18", "click bob 0 right");
            assertTrue(wish.enabled());
            assertEquals("[Auction] Auto-buy for diamond is on.", s.last("bob"));

            // The first click on slot 26 only arms the delete, so the wish survives it.
            s.run("click bob 0", "click bob 26");
            assertEquals(1, s.plugin().autoBuy().wishes().size());
            s.run("click bob 26");
            assertEquals(0, s.plugin().autoBuy().wishes().size());
            assertEquals("[Auction] The wish for diamond is deleted.", s.last("bob"));
            assertTrue(s.run("look bob").contains("menu \"Auto-buy wishes\""));
            // Slot 46 of the wishes menu leads to the player's own listings.
            s.run("click bob 46");
            assertTrue(s.run("look bob").contains("menu \"Your listings\""));
        }
    }

    @Test
    void refusedSellerPayoutRefundsTheBuyerAndKeepsTheListing() throws Exception {
        Stand.settings(dir, ON);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "money bob 1000", "give bob DIAMOND 1",
                    "cmd bob ah autobuy add 50 10");
            UUID alice = id(s, "alice");
            // The proxy forwards every call to the registered economy, except a deposit to alice,
            // which is answered with a failure.
            Economy base = Bukkit.getServicesManager().load(Economy.class);
            Economy refusing = (Economy) Proxy.newProxyInstance(Economy.class.getClassLoader(),
                    new Class<?>[] {Economy.class}, (proxy, method, args) -> {
                        if (method.getName().equals("depositPlayer")
                                && ((OfflinePlayer) args[0]).getUniqueId().equals(alice)) {
                            return new EconomyResponse(0, 0, EconomyResponse.ResponseType.FAILURE, "frozen");
                        }
                        try {
                            return method.invoke(base, args);
                        } catch (InvocationTargetException e) {
                            // The cause is rethrown so that a caller sees the economy's own
                            // exception, not the reflection wrapper.
                            throw e.getCause();
                        }
                    });
            // Registered at Highest priority so that it wins the lookup. hook() then makes the
            // plugin fetch the economy again and pick up the proxy.
            Bukkit.getServicesManager().register(Economy.class, refusing, s.server.plugin("Vault"),
                    ServicePriority.Highest);
            s.plugin().economy().hook();

            s.run("give alice DIAMOND 5", "cmd alice ah sell 100", "wait 2");
            // The payout to alice failed, so bob's 1000.00 is back, the listing stays, bob holds
            // only his own diamond, and the wish counts nothing bought.
            assertEquals(1, s.plugin().store().size());
            assertEquals(1000, money(s, "bob"), 1e-9);
            assertEquals(0, money(s, "alice"), 1e-9);
            assertEquals(1, count(s, "bob", Material.DIAMOND));
            assertEquals(0, wish(s, "bob").bought());
            assertTrue(s.server.log().stream().anyMatch(l -> l.contains("the buyer got the money back")));
        }
    }
}
