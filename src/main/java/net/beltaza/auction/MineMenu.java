/*
 * Lists the viewer's own listings page by page in the filler slots of a configured layout, adding
 * lore for price, remaining time and shulker contents. draw() rebuilds the inventory and records
 * which listing id sits in each slot. onClick() uses that record either to open a shulker preview
 * on right-click or to take the listing back. Any other slot dispatches its configured layout
 * action. The page field is shared by both methods and is clamped on every draw.
 */
package net.beltaza.auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The seller's own listings. Right-click a shulker to inspect it before picking it up. */
public final class MineMenu extends Menu {
    private final AuctionPlugin plugin;
    private final MenuConfig config;
    /** Slots that show a listing - the filler spots of the layout. */
    private final List<Integer> listingSlots;

    /**
     * Maps an inventory slot to the id of the listing drawn there, so a click resolves to an id
     * rather than to a list position that may have shifted since the draw.
     */
    private final Map<Integer, Long> drawn = new HashMap<>();
    /**
     * Zero-based page index.
     */
    private int page;

    public MineMenu(Player viewer, AuctionPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.mineMenuConfig();
        this.listingSlots = config.layout().slotsOf(config.fillerSymbol());
    }

    @Override protected String title() { return config.title(); }
    @Override protected int rows() { return config.rows(); }

    private int pageCount() {
        // At least 1 so a layout without filler slots causes no division by zero.
        int per = Math.max(1, listingSlots.size());
        // For example, 10 listings with 4 slots per page give ceil(2.5) = 3 pages; zero listings
        // still count as 1 page.
        return Math.max(1, (int) Math.ceil((double) plugin.store().listingsOf(viewer.getUniqueId()).size() / per));
    }

    @Override
    protected void draw() {
        List<Listing> mine = plugin.store().listingsOf(viewer.getUniqueId());
        int per = Math.max(1, listingSlots.size());
        int pages = Math.max(1, (int) Math.ceil((double) mine.size() / per));
        // Clamps the page after listings vanished: on page index 2 with 4 slots per page, dropping
        // to 4 listings gives 1 page, so page becomes 0.
        if (page >= pages) page = pages - 1;

        config.render(getInventory(), Map.of(
                "count", String.valueOf(mine.size()),
                "max", String.valueOf(plugin.maxListings(viewer)),
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(pages),
                "fastsell", plugin.fastSellStatus(viewer)), config.fillerSymbol());
        config.paging(getInventory(), page, pages);

        // Cleared before refilling so that slots emptied on this page no longer resolve to stale
        // ids.
        drawn.clear();
        long now = System.currentTimeMillis();
        // First listing index of this page: page 1 with 4 slots starts at index 4.
        int base = page * per;
        for (int i = 0; i < listingSlots.size(); i++) {
            int slot = listingSlots.get(i);
            int index = base + i;
            if (index >= mine.size()) {
                // Emptied so items left over from a previous, fuller page do not remain visible.
                getInventory().setItem(slot, null);
                continue;
            }
            Listing listing = mine.get(index);
            // Works on a clone so the added lore does not reach the stored listing's item.
            ItemStack shown = listing.item().clone();
            ItemMeta meta = shown.getItemMeta();
            if (meta != null) {
                List<String> lore = meta.hasLore() && meta.getLore() != null
                        ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
                Map<String, String> ph = Map.of(
                        "price", plugin.money(listing.price()),
                        "remaining", BrowseMenu.remaining(listing.remaining(now)));
                for (String line : plugin.mineLore()) lore.add(Text.item(Text.apply(line, ph)));
                // Shulker boxes additionally show how many stacks they hold.
                if (ShulkerMenu.isShulker(shown)) {
                    Map<String, String> sph = Map.of("count", String.valueOf(ShulkerMenu.contents(shown).size()));
                    for (String line : plugin.shulkerLore()) lore.add(Text.item(Text.apply(line, sph)));
                }
                meta.setLore(lore);
                shown.setItemMeta(meta);
            }
            getInventory().setItem(slot, shown);
            drawn.put(slot, listing.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;

        // Only slots filled by the last draw yield an id here.
        Long id = drawn.get(event.getSlot());
        if (id != null) {
            Listing listing = plugin.store().byId(id);
            // The preview opens only on a right-click on a shulker that still exists; a left-click
            // or a non-shulker falls through to taking the listing back.
            if (listing != null && event.isRightClick() && ShulkerMenu.isShulker(listing.item())) {
                openShulker(listing);
                return;
            }
            // The listing may already be gone, e.g. sold in the meantime.
            Listing removed = plugin.store().remove(id);
            if (removed == null) {
                plugin.send(viewer, "listing-gone", Map.of());
                refresh();
                return;
            }
            // The item is handed back only when this server actually removed the listing.
            plugin.giveOrDrop(viewer, removed.item());
            plugin.send(viewer, "cancelled", Map.of("item", plugin.itemName(removed.item())));
            // Persisted right away and the player's save marked, then the menu is redrawn from the
            // store.
            plugin.persistNow();
            plugin.playerSaves().mark(viewer);
            refresh();
            return;
        }

        // A null action means the slot carries none, so the click is ignored.
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "back" -> new BrowseMenu(viewer, plugin, null).open();
            case "history" -> new HistoryMenu(viewer, plugin, null).open();
            case "autobuy" -> {
                if (!plugin.autoBuy().enabled()) {
                    plugin.send(viewer, "autobuy-disabled", Map.of());
                } else if (!viewer.hasPermission("skauction.autobuy")) {
                    plugin.send(viewer, "no-permission", Map.of());
                } else {
                    new AutoBuyMenu(viewer, plugin).open();
                }
            }
            case "fastsell" -> {
                if (!viewer.hasPermission("skauction.fastsell")) {
                    plugin.send(viewer, "no-permission", Map.of());
                    return;
                }
                plugin.setFastSell(viewer, !plugin.fastSell(viewer));
                refresh();
            }
            case "refresh" -> refresh();
            case "next" -> {
                // The page count is recomputed from the store, so a listing sold meanwhile cannot
                // push paging past the last page.
                if (page + 1 < pageCount()) { page++; refresh(); }
            }
            case "previous" -> {
                if (page > 0) { page--; refresh(); }
            }
            default -> {}
        }
    }

    /** Shows the contents of a listed shulker box; going back reopens this menu. */
    private void openShulker(Listing listing) {
        Map<String, String> ph = Map.of(
                "item", plugin.itemName(listing.item()),
                "price", plugin.money(listing.price()),
                "seller", listing.sellerName());
        // The preview gets a clone of the item and reopens this same instance on back, so the
        // current page is kept.
        new ShulkerMenu(viewer, plugin, listing.item().clone(), ph, this::open).open();
    }
}
