/*
 * Checks the browse menu, the reload command and that menus keep items where they are. Each test
 * drives a Stand server with text commands and reads the open inventory back through shown. The
 * first test replaces the browse layout with two listing slots per page, so four listings make two
 * pages. The paging arrows, sorting, filtering and refresh are then checked on it. Slots are
 * addressed by raw number.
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J3 browse, J15 reload and the rule that a click in a menu moves no item. */
class BrowseTest {

    @TempDir
    Path dir;

    /** The open menu's title without colours, then the material in each slot ("-" for empty). */
    private static List<String> shown(Stand s, String who, int... slots) {
        // The title comes first and has its colour codes stripped, so it can be compared with
        // plain strings like "AH 1/2".
        List<String> out = new ArrayList<>();
        out.add(Text.strip(s.server.player(who).getOpenInventory().getTitle()));
        Inventory top = s.server.player(who).getOpenInventory().getTopInventory();
        for (int slot : slots) {
            out.add(top.getItem(slot) == null ? "-" : top.getItem(slot).getType().name());
        }
        return out;
    }

    @Test
    void browsePagesSortsFiltersAndRefreshes() throws Exception {
        Stand.settings(dir, "default-sort: oldest\nlistings:\n  confirm-before-listing: false\n");
        // Listing slots 0 and 2 (the filler '.'), previous 1, next 3, refresh 5, sort 6, filter 7,
        // history 9, mine 10.
        Files.writeString(dir.resolve("plugins/SKAuction/lang/EN/menu-browse.yml"), """
                menu:
                  title: "AH %page%/%max_page%"
                  auto-refresh-seconds: 1
                  layout:
                    - ".<.>#ROF#"
                    - "HMS######"
                """);
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "join carl");
            // Oldest first the order is DIAMOND, BREAD, STONE, IRON_SWORD, with prices 30, 10, 20
            // and 40.
            for (String sale : List.of("DIAMOND 30", "BREAD 10", "STONE 20", "IRON_SWORD 40")) {
                String[] item = sale.split(" ");
                s.run("give alice " + item[0], "cmd alice ah sell " + item[1]);
                Thread.sleep(3); // distinct listing times for the newest/oldest order
            }
            s.run("cmd bob ah");
            // On page 1 the previous button in slot 1 is empty and slot 3 holds the next arrow.
            assertEquals(List.of("AH 1/2", "DIAMOND", "-", "BREAD", "ARROW"), shown(s, "bob", 0, 1, 2, 3));
            List<String> lore = s.server.player("bob").getOpenInventory().getTopInventory().getItem(0)
                    .getItemMeta().getLore();
            assertTrue(lore.stream().map(Text::strip).toList()
                    .containsAll(List.of("Price: 30.00", "Seller: alice", "Expires in: 6d 23h")), lore.toString());

            // Previous on the first page and next on the last page leave the page as it is.
            s.run("click bob 1");   // previous on the first page
            assertEquals(List.of("AH 1/2", "DIAMOND"), shown(s, "bob", 0));
            s.run("click bob 3", "click bob 3");   // next, and next again on the last page
            // On page 2 the arrow has moved to the previous slot and the next slot is empty.
            assertEquals(List.of("AH 2/2", "STONE", "ARROW", "IRON_SWORD", "-"), shown(s, "bob", 0, 1, 2, 3));
            s.run("click bob 1");
            assertEquals(List.of("AH 1/2", "DIAMOND", "BREAD"), shown(s, "bob", 0, 2));

            // Sort from the default oldest: cheapest, expensive, newest, oldest, cheapest; each
            // starts on the first page.
            List<List<String>> sorted = new ArrayList<>();
            // The sort is changed from page 2 so that the reset to page 1 is visible. Cheapest
            // gives BREAD 10 then STONE 20, and most expensive gives IRON_SWORD 40 then DIAMOND
            // 30.
            s.run("click bob 3");
            for (int i = 0; i < 5; i++) {
                s.run("click bob 6");
                sorted.add(shown(s, "bob", 0, 2));
            }
            assertEquals(List.of(List.of("AH 1/2", "BREAD", "STONE"), List.of("AH 1/2", "IRON_SWORD", "DIAMOND"),
                    List.of("AH 1/2", "IRON_SWORD", "STONE"), List.of("AH 1/2", "DIAMOND", "BREAD"),
                    List.of("AH 1/2", "BREAD", "STONE")), sorted);
            assertEquals("Sort: Cheapest first", Text.strip(s.server.player("bob").getOpenInventory()
                    .getTopInventory().getItem(6).getItemMeta().getDisplayName()));

            // Filter: blocks, food, gear, other, all.
            List<List<String>> filtered = new ArrayList<>();
            // The filter runs on the cheapest sort. Each single category fits one page, and "all"
            // brings back both pages.
            for (int i = 0; i < 5; i++) {
                s.run("click bob 7");
                filtered.add(shown(s, "bob", 0, 2));
            }
            assertEquals(List.of(List.of("AH 1/1", "STONE", "-"), List.of("AH 1/1", "BREAD", "-"),
                    List.of("AH 1/1", "IRON_SWORD", "-"), List.of("AH 1/1", "DIAMOND", "-"),
                    List.of("AH 1/2", "BREAD", "STONE")), filtered);

            // A new listing shows after refresh, and by itself after menu.auto-refresh-seconds.
            s.run("give carl EMERALD", "cmd carl ah sell 5");
            // The open menu does not change on its own when carl lists.
            assertEquals(List.of("AH 1/2", "BREAD"), shown(s, "bob", 0));
            s.run("click bob 5");
            // After a refresh, EMERALD at 5 comes first and five listings need three pages.
            assertEquals(List.of("AH 1/3", "EMERALD", "BREAD"), shown(s, "bob", 0, 2));
            s.run("give carl APPLE", "cmd carl ah sell 1", "wait 10");
            // APPLE is not in the menu after the first wait, but is after the longer total, so the
            // automatic refresh ran in between.
            assertEquals(List.of("AH 1/3", "EMERALD"), shown(s, "bob", 0));
            s.run("wait 15");
            assertEquals(List.of("AH 1/3", "APPLE", "EMERALD"), shown(s, "bob", 0, 2));

            s.run("click bob 9");
            assertEquals("Your history (1/1)", shown(s, "bob").get(0));
            s.run("cmd bob ah", "click bob 10");
            assertEquals("Your listings", shown(s, "bob").get(0));
        }
    }

    @Test
    void reloadRereadsFilesClosesMenusAndCounts() throws Exception {
        try (Stand s = Stand.start(dir)) {
            // Fast-sell lets alice list without confirming. The title and lore text in the
            // language files are then edited on disk before the reload.
            s.run("join alice", "join bob", "cmd alice ah fastsell on", "give alice DIAMOND", "cmd alice ah sell 10",
                    "cmd bob ah");
            Path menu = s.data().resolve("lang/EN/menu-browse.yml");
            Files.writeString(menu, Files.readString(menu).replace("Auction house &7(%page%/%max_page%)", "Market"));
            Path settings = s.data().resolve("lang/EN/settings.yml");
            Files.writeString(settings, Files.readString(settings).replace("&7Price: &a%price%", "&7Costs: %price%"));

            s.run("cmd bob ah reload");
            assertEquals("[Auction] You are not allowed to do that.", s.last("bob"));
            // bob lacks the permission, so the reload does not happen and his open menu keeps its
            // old title.
            assertEquals("Auction house (1/1)", shown(s, "bob").get(0));

            s.run("console ah reload");
            assertEquals("[Auction] Settings and menus reloaded. 1 listings are up.", s.last("CONSOLE"));
            // A successful reload closes bob's open menu, and the reply counts the listings that
            // are up.
            assertTrue(s.run("look bob").contains("bob has no menu open"));
            s.run("op alice", "cmd alice ah reload");
            assertEquals("[Auction] Settings and menus reloaded. 1 listings are up.", s.last("alice"));

            s.run("cmd bob ah");
            assertEquals(List.of("Market", "DIAMOND"), shown(s, "bob", 0));
            assertTrue(s.server.player("bob").getOpenInventory().getTopInventory().getItem(0).getItemMeta()
                    .getLore().stream().anyMatch(line -> Text.strip(line).equals("Costs: 10.00")));
        }
    }

    @Test
    void clicksInAMenuMoveNoItem() {
        try (Stand s = Stand.start(dir)) {
            // "click bob 0" runs with no menu open, so the stone stays on bob's cursor. The dirt
            // given next fills the now empty slot 0.
            s.run("join alice", "join bob", "cmd alice ah fastsell on", "give alice DIAMOND 5", "cmd alice ah sell 10",
                    "give bob STONE 3", "click bob 0",   // no menu open yet: the stone goes onto the cursor
                    "give bob DIRT 10", "cmd bob ah");
            // Raw slots: 0-53 the menu, 54-80 bob's storage, 81-89 his hotbar (81 = slot 0).
            for (String line : List.of("click bob 52", "click bob 1", "drag bob 1", "drag bob 62", "click bob 81",
                    "click bob 81 right", "click bob 81 shift-left")) {
                // Every click or drag is cancelled, in the menu part and in bob's own inventory
                // part alike.
                assertTrue(s.run(line).contains(": cancelled"), line);
            }
            assertEquals(List.of("Auction house (1/1)", "GRAY_STAINED_GLASS_PANE", "-"), shown(s, "bob", 52, 1));
            String inv = s.run("inv bob");
            // Neither the dirt nor the stone on the cursor moved.
            assertTrue(inv.contains(" 0: DIRT x10") && inv.contains("cursor: STONE x3"), inv);
            assertTrue(s.run("click bob 0 shift-left").contains(": cancelled"));
            // A shift-click on the listing is cancelled too, and the listing stays in the store.
            assertEquals(1, s.plugin().store().size());
        }
    }
}
