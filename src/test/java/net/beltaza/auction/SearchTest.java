/*
 * Drives /ah search and /ah view through the Stand harness and reads the browse menu back with
 * listed. sell gives and lists items one by one with small pauses, so newest-first order is fixed;
 * the tests then check which listings a search shows and in what order, with the stack and shulker
 * switches, the chat and sign search inputs, and one seller's view.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.beltaza.auction.lib.text.Text;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J5 search (command, words, switches, the search button) and J6 one seller's listings. */
class SearchTest {

    @TempDir
    Path dir;

    /** The listings the open browse menu shows (slots 0-44), each as material and its contains line. */
    private static List<String> listed(Stand s, String who) {
        // Stops at the first empty slot; the Contains line is stripped of colour codes, and trim
        // drops the space left when there is none.
        List<String> out = new ArrayList<>();
        Inventory top = s.server.player(who).getOpenInventory().getTopInventory();
        for (int slot = 0; slot < 45 && top.getItem(slot) != null; slot++) {
            ItemStack item = top.getItem(slot);
            String contains = item.getItemMeta().getLore().stream().map(Text::strip)
                    .filter(line -> line.startsWith("Contains")).findFirst().orElse("");
            out.add((item.getType().name() + " " + contains).trim());
        }
        return out;
    }

    /** Lists each "MATERIAL [options] price" for the player, one after the other. */
    private static void sell(Stand s, String who, String... sales) throws InterruptedException {
        for (String sale : sales) {
            // Splits at the last space: "GOLD_INGOT 64 name=Blue Diamond 60" gives "GOLD_INGOT 64
            // name=Blue Diamond" to give and " 60" to sell, its leading space kept.
            int price = sale.lastIndexOf(' ');
            s.run("give " + who + " " + sale.substring(0, price), "cmd " + who + " ah sell" + sale.substring(price));
            Thread.sleep(3); // distinct listing times, so newest first is a fixed order
        }
    }

    @Test
    void searchMatchesNamesAndContentsWithSwitches() throws Exception {
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob");
            sell(s, "alice", "DIAMOND 5 10", "RED_SHULKER_BOX contents=DIAMOND:64 20",
                    "BUNDLE contents=DIAMOND:3 30", "BLUE_SHULKER_BOX contents=DIAMOND:10,BREAD:5 40",
                    "COBBLESTONE 64 50", "GOLD_INGOT 64 name=Blue Diamond 60");

            s.run("cmd bob ah search Diamond");
            // Matches by name or type (the gold named Blue Diamond, the plain diamond) come before
            // matches inside containers, each newest first.
            assertEquals(List.of("GOLD_INGOT", "DIAMOND", "BLUE_SHULKER_BOX Contains 10x Diamond",
                    "BUNDLE Contains 3x Diamond", "RED_SHULKER_BOX Contains 64x Diamond"), listed(s, "bob"));
            s.run("cmd bob ah search diamond stack");
            // stack keeps only full stacks: the 64 named gold ingots and the box holding 64
            // diamonds, but not the 5 loose diamonds.
            assertEquals(List.of("GOLD_INGOT", "RED_SHULKER_BOX Contains 64x Diamond"), listed(s, "bob"));
            // shulker: contents of shulker boxes only, the most of the item first.
            s.run("cmd bob ah search diamond shulker");
            assertEquals(List.of("RED_SHULKER_BOX Contains 64x Diamond", "BLUE_SHULKER_BOX Contains 10x Diamond"),
                    listed(s, "bob"));
            // Without the search word, the words after /ah still search, switches included.
            s.run("cmd bob ah diamond shulker stack");
            assertEquals(List.of("RED_SHULKER_BOX Contains 64x Diamond"), listed(s, "bob"));
            s.run("cmd bob ah bread");
            assertEquals(List.of("BLUE_SHULKER_BOX Contains 5x Bread"), listed(s, "bob"));
            s.run("cmd bob ah cobblestone stack");
            assertEquals(List.of("COBBLESTONE"), listed(s, "bob"));
            // Words in the middle of the phrase stay part of it.
            s.run("cmd bob ah search stack diamond");
            // Here "stack" is read as part of the phrase, and no listing matches "stack diamond".
            assertEquals(List.of(), listed(s, "bob"));

            s.run("cmd bob ah search");
            assertEquals("[Auction] Usage: /ah search <words> [stack] [shulker]", s.last("bob"));
            // The search button with search.input: chat closes the menu and sends the hint.
            s.run("cmd bob ah", "click bob 48");
            assertTrue(s.run("look bob").contains("no menu open"));
            assertTrue(s.last("bob").startsWith("[Auction] Search with /ah search <words>"), s.last("bob"));
        }
    }

    @Test
    void searchButtonAsksOnASign() throws Exception {
        Stand.settings(dir, "search:\n  input: sign\nlistings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob");
            sell(s, "alice", "DIAMOND 10", "BREAD 5");
            // Slot 50 changes the sort to oldest first, then slot 48 asks for the search; the sign
            // opens a tick later.
            s.run("cmd bob ah", "click bob 50", "click bob 48");
            String opened = s.run("wait 1");
            assertTrue(opened.contains("bob sees a sign:  | ^^^^^^^^^^^^^^^ | Type your search | on the first line"),
                    opened);
            // Answering "bread" restores the real block, AIR here, and opens the results.
            String answered = s.run("sign bob bread", "wait 2");
            assertTrue(answered.contains("bob sees AIR"), answered);   // the real block is shown again
            assertEquals(List.of("BREAD"), listed(s, "bob"));
            // An empty sign reopens the menu as it was (here sorted oldest first).
            s.run("cmd bob ah", "click bob 50", "click bob 48", "wait 1", "sign bob ", "wait 2");
            assertEquals(List.of("DIAMOND", "BREAD"), listed(s, "bob"));
            // Unanswered, the sign gives up after 60 seconds and the menu comes back.
            s.run("click bob 48", "wait 1", "wait 1190");
            assertTrue(s.run("look bob").contains("no menu open"));
            assertTrue(s.run("wait 20").contains("bob sees AIR"));
            assertEquals(List.of("DIAMOND", "BREAD"), listed(s, "bob"));
        }
    }

    @Test
    void viewShowsOneSellersListings() throws Exception {
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "join carl");
            // Listed in the order alice, carl, alice, so alice's newest, the bread, comes first in
            // her view.
            sell(s, "alice", "DIAMOND 10");
            sell(s, "carl", "STONE 10");
            sell(s, "alice", "BREAD 10");
            s.run("cmd bob ah view alice");
            assertEquals(List.of("BREAD", "DIAMOND"), listed(s, "bob"));
            // A player name after /ah opens that seller's view even in different case.
            s.run("cmd bob ah CARL");
            assertEquals(List.of("STONE"), listed(s, "bob"));
            // Slot 49 names the seller whose listings are shown.
            assertTrue(s.server.player("bob").getOpenInventory().getTopInventory().getItem(49).getItemMeta()
                    .getLore().stream().anyMatch(line -> Text.strip(line).equals("Seller: carl")));
            s.run("cmd bob ah view dave");
            assertEquals("[Auction] dave has nothing for sale.", s.last("bob"));
            s.run("cmd bob ah view");
            assertEquals("[Auction] Usage: /ah view <player>", s.last("bob"));
        }
    }
}
