/*
 * Makes five trades among three players and checks the history menu. Each player sees only trades
 * they took part in, newest first, paged by the menu layout, and a search word narrows the list.
 * The settings cap history at three entries per player and fix the date format. A one-row layout
 * with two trade slots makes a second page appear after two entries.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.beltaza.auction.lib.text.Text;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J9 history. */
class HistoryTest {

    @TempDir
    Path dir;

    /** The open menu's title and the material in slots 0, 1 and the next button's slot 3. */
    private static List<String> shown(Stand s, String who) {
        List<String> out = new ArrayList<>();
        // Colour codes are stripped so that the title compares as plain text.
        out.add(Text.strip(s.server.player(who).getOpenInventory().getTitle()));
        Inventory top = s.server.player(who).getOpenInventory().getTopInventory();
        for (int slot : new int[] {0, 1, 3}) {
            // An empty slot reads as -, and the next button shows as ARROW.
            out.add(top.getItem(slot) == null ? "-" : top.getItem(slot).getType().name());
        }
        return out;
    }

    @Test
    void historyShowsOwnTradesNewestFirstAndNarrows() throws Exception {
        // At most three trades are kept per player. The pattern quotes the word in and adds the
        // era, so every date reads "in AD" whatever the time.
        Stand.settings(dir, """
                listings:
                  confirm-before-listing: false
                history:
                  entries-per-player: 3
                  date-format: "'in' G"
                """);
        // Trades in slots 0 and 1, previous 2, next 3, back 4.
        Files.writeString(dir.resolve("plugins/SKAuction/lang/EN/menu-history.yml"),
                "menu:\n  layout:\n    - \"..<>B####\"\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "join carl", "money bob 1000", "money alice 1000");
            // bob buys four times, once from carl; alice buys once from bob.
            for (String trade : List.of("alice DIAMOND bob", "alice EMERALD bob", "carl GOLD_INGOT bob",
                    "alice APPLE bob", "bob STONE alice")) {
                // Each entry is seller, item and buyer: the seller lists at 25, and the buyer
                // opens browse, picks slot 0 and confirms with slot 10.
                String[] t = trade.split(" ");
                s.run("give " + t[0] + " " + t[1], "cmd " + t[0] + " ah sell 25",
                        "cmd " + t[2] + " ah", "click " + t[2] + " 0", "click " + t[2] + " 10");
            }

            s.run("cmd bob ah history");
            // Bob took part in five trades, but only the newest three are kept: stone (which he
            // sold), apple and gold ingot. With two per page that gives 1/2 and 2/2.
            assertEquals(List.of("Your history (1/2)", "STONE", "APPLE", "ARROW"), shown(s, "bob"));
            List<String> lore = s.server.player("bob").getOpenInventory().getTopInventory().getItem(1)
                    .getItemMeta().getLore().stream().map(Text::strip).toList();
            assertEquals(List.of("", "Item: apple", "Price: 25.00", "Seller: alice", "Buyer: bob", "Date: in AD"),
                    lore);
            s.run("click bob 3");
            assertEquals(List.of("Your history (2/2)", "GOLD_INGOT", "-", "-"), shown(s, "bob"));

            // CARL finds the trade with carl, so the search ignores case and matches names as well
            // as items.
            s.run("cmd bob ah history CARL");
            assertEquals(List.of("Your history (1/1)", "GOLD_INGOT", "-", "-"), shown(s, "bob"));
            s.run("cmd bob ah history ap");
            assertEquals(List.of("Your history (1/1)", "APPLE", "-", "-"), shown(s, "bob"));
            // Bob did trade a diamond, but that trade fell outside the three kept, so the search
            // finds nothing.
            s.run("cmd bob ah history diamond");
            assertEquals(List.of("Your history (1/1)", "-", "-", "-"), shown(s, "bob"));
            s.run("cmd alice ah history");
            // Alice's four trades are capped to the newest three: stone, apple and emerald.
            assertEquals(List.of("Your history (1/2)", "STONE", "APPLE", "ARROW"), shown(s, "alice"));
            // Slot 4 is the back button and leads to browse.
            s.run("click alice 4");
            assertEquals("Auction house (1/1)", shown(s, "alice").get(0));
        }
    }
}
