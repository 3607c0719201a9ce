/*
 * Checks the player's own-listings menu, the read-only shulker preview reached from browse or from
 * that menu, and the FastSell choice that decides whether /ah sell opens a confirmation.
 * smallMenus writes one-row layouts before the start so that paging shows after two listings, and
 * shown and lore read the simulated player's open menu. Listings are made a few milliseconds apart
 * so that the newest-first order is fixed. The last test starts twice on one folder to show that
 * the FastSell choice is saved and counts only with the permission.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.beltaza.auction.lib.text.Text;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J7 shulker preview, J8 own listings, J10 FastSell. */
class MineTest {

    @TempDir
    Path dir;

    /** The open menu's title, then per slot the material and amount ("-" for empty). */
    private static List<String> shown(Stand s, String who, int... slots) {
        List<String> out = new ArrayList<>();
        out.add(Text.strip(s.server.player(who).getOpenInventory().getTitle()));
        Inventory top = s.server.player(who).getOpenInventory().getTopInventory();
        for (int slot : slots) {
            ItemStack item = top.getItem(slot);
            out.add(item == null ? "-" : item.getType().name() + " x" + item.getAmount());
        }
        return out;
    }

    /** Small layouts: listings in slots 0 and 1, previous 2, next 3; mine: back 4, history 5,
     *  autobuy 6, refresh 7, fastsell 8. */
    private void smallMenus() throws Exception {
        Stand.settings(dir, "autobuy:\n  enabled: true\nlistings:\n  confirm-before-listing: false\n");
        Files.writeString(dir.resolve("plugins/SKAuction/lang/EN/menu-browse.yml"),
                "menu:\n  layout:\n    - \"..<>#####\"\n");
        Files.writeString(dir.resolve("plugins/SKAuction/lang/EN/menu-mine.yml"),
                "menu:\n  layout:\n    - \"..<>BHARF\"\n");
    }

    /**
     * Returns the first lore line, colours stripped, that starts with the prefix, or an empty
     * string when no line does.
     */
    private static String lore(Stand s, String who, int slot, String start) {
        return s.server.player(who).getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()
                .stream().map(Text::strip).filter(line -> line.startsWith(start)).findFirst().orElse("");
    }

    @Test
    void shulkerPreviewShowsContentsAndGoesBackToThePage() throws Exception {
        smallMenus();
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "give alice SHULKER_BOX contents=DIAMOND:10,BREAD:5",
                    "cmd alice ah sell 50");
            // The pauses keep listing times apart, so newest first puts stone and dirt on page 1
            // and the shulker alone on page 2.
            Thread.sleep(3);
            s.run("give alice DIRT", "cmd alice ah sell 5");
            Thread.sleep(3);
            s.run("give alice STONE", "cmd alice ah sell 5");

            s.run("cmd bob ah", "click bob 3");
            assertEquals(List.of("Auction house (2/2)", "SHULKER_BOX x1"), shown(s, "bob", 0));
            // The shulker holds two stacks: ten diamonds and five bread.
            assertEquals("Holds 2 stacks - right-click to look inside", lore(s, "bob", 0, "Holds"));
            // A right-click on a shulker listing opens the preview instead of buying it.
            s.run("click bob 0 right");
            assertEquals(List.of("Inside shulker box", "DIAMOND x10", "BREAD x5", "-"), shown(s, "bob", 0, 1, 2));
            // Clicks inside the preview are cancelled and take nothing, so bob's inventory stays
            // empty.
            assertTrue(s.run("click bob 0").contains(": cancelled"));
            assertTrue(s.run("inv bob").contains("empty"));
            // Slot 31 is the preview's back button, and it returns to the same page, 2/2.
            s.run("click bob 31");
            assertEquals(List.of("Auction house (2/2)", "SHULKER_BOX x1"), shown(s, "bob", 0));

            // In the own listings a right-click on a shulker only looks; it cancels nothing.
            s.run("cmd alice ah mine", "click alice 3", "click alice 0 right");
            assertEquals(List.of("Inside shulker box", "DIAMOND x10"), shown(s, "alice", 0));
            s.run("click alice 31");
            assertEquals(List.of("Your listings", "SHULKER_BOX x1", "-"), shown(s, "alice", 0, 1));
            // The refresh button in slot 7 shows the current page in its lore.
            assertEquals("Page 2 of 2", lore(s, "alice", 7, "Page"));
            // Previewing from either menu left all three listings in place.
            assertEquals(3, s.plugin().store().size());
        }
    }

    @Test
    void mineListsOwnListingsCancelsAndHasButtons() throws Exception {
        smallMenus();
        try (Stand s = Stand.start(dir)) {
            // Bob's emerald listing must not show up among alice's own listings.
            s.run("join alice", "join bob", "give bob EMERALD", "cmd bob ah sell 5");
            for (String item : List.of("DIRT 3", "STONE 2", "DIAMOND 5")) {
                s.run("give alice " + item, "cmd alice ah sell 7");
                Thread.sleep(3);
            }
            s.run("cmd alice ah mine");
            assertEquals(List.of("Your listings", "DIAMOND x5", "STONE x2", "-"), shown(s, "alice", 0, 1, 2));
            assertEquals("Price: 7.00", lore(s, "alice", 0, "Price"));
            assertEquals("Expires in: 6d 23h", lore(s, "alice", 0, "Expires"));
            // Slot 2 is previous and slot 3 is next. Previous on page 1 does nothing, next reaches
            // page 2 with the dirt, and on the last page the next button still shows as an arrow.
            s.run("click alice 2", "click alice 3", "click alice 3");
            assertEquals(List.of("Your listings", "DIRT x3", "-", "ARROW x1", "-"), shown(s, "alice", 0, 1, 2, 3));
            s.run("click alice 2");

            // A left-click on one's own listing cancels it and gives the item back.
            s.run("click alice 0");
            assertEquals("[Auction] Listing cancelled - diamond is back with you.", s.last("alice"));
            assertTrue(s.run("inv alice").contains("DIAMOND x5"));
            // Two listings now fit on one page, so slot 3 no longer holds a next button.
            assertEquals(List.of("Your listings", "STONE x2", "DIRT x3", "-"), shown(s, "alice", 0, 1, 3));
            // A right-click cancels too, because this listing is not a shulker.
            s.run("click alice 1 right");   // any other click on a listing that is no shulker cancels it too
            assertEquals(List.of("Your listings", "STONE x2", "-"), shown(s, "alice", 0, 1));
            assertEquals(2, s.plugin().store().size());

            s.run("click alice 8");   // the default here is no confirmation, so FastSell was on
            assertEquals("[Auction] FastSell off: /ah sell asks you to confirm first.", s.last("alice"));
            assertEquals("FastSell: OFF", Text.strip(s.server.player("alice").getOpenInventory().getTopInventory()
                    .getItem(8).getItemMeta().getDisplayName()));
            // Slots 6, 5 and 4 open auto-buy, history and browse. /ah mine is opened again between
            // clicks because each button leaves the menu.
            s.run("click alice 6");
            assertEquals("Auto-buy wishes", shown(s, "alice").get(0));
            s.run("cmd alice ah mine", "click alice 5");
            assertEquals("Your history (1/1)", shown(s, "alice").get(0));
            s.run("cmd alice ah mine", "click alice 4");
            assertEquals("Auction house (1/1)", shown(s, "alice").get(0));
        }
    }

    @Test
    void fastSellDecidesWhetherSellConfirmsAndIsKept() throws Exception {
        // No settings are written, so confirm-before-listing keeps its default and sell opens a
        // confirmation menu.
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "give alice DIAMOND 2", "cmd alice ah sell 10");
            assertEquals("List diamond?", shown(s, "alice").get(0));
            s.run("click alice 14", "wait 1");   // cancel
            // Cancelling the confirmation leaves nothing listed.
            assertEquals(0, s.plugin().store().size());

            // Without an argument, fastsell switches the current choice.
            s.run("cmd alice ah fastsell");
            assertEquals("[Auction] FastSell on: /ah sell lists your item at once.", s.last("alice"));
            s.run("cmd alice ah sell 10");
            assertEquals(1, s.plugin().store().size());
            s.run("give alice DIAMOND", "cmd alice ah fastsell");
            assertEquals("[Auction] FastSell off: /ah sell asks you to confirm first.", s.last("alice"));
            s.run("cmd alice ah sell 10");
            assertEquals("List diamond?", shown(s, "alice").get(0));
            // Any argument other than on or off only prints the usage line.
            s.run("cmd alice ah fastsell maybe");
            assertEquals("[Auction] Usage: /ah fastsell [on|off]", s.last("alice"));
            s.run("cmd alice ah fastsell on", "cmd alice ah fastsell off");
            assertEquals("[Auction] FastSell off: /ah sell asks you to confirm first.", s.last("alice"));
            s.run("cmd alice ah fastsell on");
            assertEquals("[Auction] FastSell on: /ah sell lists your item at once.", s.last("alice"));
        }
        // A second start on the same folder keeps both the listing and the saved choice: sell
        // lists at once, so there are now two listings.
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "give alice EMERALD", "cmd alice ah sell 10");
            assertEquals(2, s.plugin().store().size());
            // Without skauction.fastsell the saved choice counts for nothing.
            s.run("perm alice skauction.fastsell false", "give alice EMERALD", "cmd alice ah sell 10");
            assertEquals("List emerald?", shown(s, "alice").get(0));
            s.run("cmd alice ah fastsell on");
            assertEquals("[Auction] You are not allowed to do that.", s.last("alice"));
        }
    }
}
