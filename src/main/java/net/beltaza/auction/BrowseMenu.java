/*
 * Shows auction listings from the plugin's store as a paged inventory menu, optionally narrowed to
 * one seller, a filter and a search text. result() builds the sorted, filtered list and caches the
 * costly contents scan. draw() fills the layout's filler slots with decorated copies of the
 * listings and records each slot's auction id in drawn. onClick maps slots back through drawn to
 * the shulker preview, the two-click admin removal or the buy confirmation, and sends other slots
 * to config actions. open() starts a timer that keeps calling refresh() until the menu is closed
 * or the viewer leaves it.
 */
package net.beltaza.auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.platform.Scheduler;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Main menu: scrollable, paged. The listing page is discovered from the layout. */
public final class BrowseMenu extends Menu {

    private final AuctionPlugin plugin;
    private final MenuConfig config;
    /**
     * Slots holding the layout's filler symbol; their count is the page size.
     */
    private final List<Integer> listingSlots;

    /** Sort & filter are per menu instance – a fresh menu always starts from
     *  the plugin's default sort. */
    private SortMode sort = SortMode.NEWEST;
    private FilterMode filter = FilterMode.ALL;
    /**
     * Zero-based; titles and placeholders show page + 1.
     */
    private int page;

    /** Parsed once from the search text. */
    private final Search search;

    /** "All auctions by this player" view; null = the regular browse view. */
    private final UUID seller;

    /**
     * Never null: a null name becomes an empty string for the "seller" placeholder.
     */
    private final String sellerName;

    /** Which auction id sits in which slot this render; refilled by draw(). */
    private final Map<Integer, Long> drawn = new HashMap<>();

    /** Cache key for the expensive contents scan – invalidated when the store
     *  hands out a different view or the filter changes, so an auto-refresh
     *  with unchanged data reuses the previous scan. */
    private List<Listing> builtFrom;
    private FilterMode builtFilter;
    private Search.Result built;
    /**
     * Non-null while the auto-refresh timer runs; open() checks it so reopening does not start a
     * second timer.
     */
    private Scheduler.Task ticker;

    /** Admin removal needs a second shift-left-click on the same listing
     *  within BESTAETIGUNG_MILLIS. */
    private static final long BESTAETIGUNG_MILLIS = 5000;
    /**
     * Auction id waiting for the confirming click, 0 when none is armed; bestaetigtBis is the
     * deadline in epoch millis.
     */
    private long bestaetigtesInserat;
    private long bestaetigtBis;

    /**
     * With no seller binding, this is the regular browse view.
     */
    public BrowseMenu(Player viewer, AuctionPlugin plugin, String search) {
        this(viewer, plugin, search, null, null);
    }

    public BrowseMenu(Player viewer, AuctionPlugin plugin, String search, UUID seller, String sellerName) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.browseMenuConfig();
        this.listingSlots = config.layout().slotsOf(config.fillerSymbol());
        this.search = Search.parse(search);
        this.seller = seller;
        this.sellerName = sellerName == null ? "" : sellerName;
        // Replaces the NEWEST initializer, so the field's initial value only holds before this
        // line.
        this.sort = plugin.defaultSort();
    }

    @Override
    protected String title() {
        // pageCount() goes through result(), so building the title can trigger the contents scan;
        // max_page is at least 1, so an empty result shows page 1 of 1.
        return Text.apply(config.title(), Map.of(
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(Math.max(1, pageCount())),
                "search", search.text == null ? "" : search.text,
                "seller", sellerName));
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    /** Filtered + sorted view. */
    private List<Listing> current() {
        return result().listings();
    }

    /** Sort + seller binding + filter + search. Item searches also probe the
     *  contents and record what matched a listing so the line can be drawn in
     *  the lore. The contents probe is expensive, so the result is cached per
     *  store view and filter via builtFrom/builtFilter. */
    private Search.Result result() {
        List<Listing> view = plugin.store().view(sort);
        // Fast path with no search, no filter and no seller: the store view is used as-is with an
        // empty match map, and the cache is left untouched.
        if (search.text == null && filter == FilterMode.ALL && seller == null) {
            return new Search.Result(view, Map.of());
        }
        // The view is compared by identity, so a reused result needs the store to return the same
        // list instance; search and seller are final and need no key.
        if (built != null && builtFrom == view && builtFilter == filter) {
            return built;
        }
        // The predicate combines the seller binding with the filter; search.apply also fills the
        // per-listing content matches.
        built = search.apply(view,
                l -> (seller == null || seller.equals(l.seller())) && filter.matches(l.item()), plugin);
        builtFrom = view;
        builtFilter = filter;
        return built;
    }

    private int pageCount() {
        // The minimum of 1 avoids a division by zero when the layout has no filler slots.
        int perPage = Math.max(1, listingSlots.size());
        // For example, 45 listings over 21 slots gives ceil(2.14) = 3 pages, while 0 listings
        // gives 0, which blocks "next".
        return (int) Math.ceil(current().size() / (double) perPage);
    }

    /** Opens + starts the periodic auto-refresh. */
    @Override
    public void open() {
        super.open();
        long every = plugin.browseRefreshTicks();
        // A non-positive interval turns auto-refresh off.
        if (every > 0 && ticker == null) {
            // The timer re-schedules onto the viewer's own thread before touching
            // the viewer; the re-check catches a close/reopen race.
            ticker = Scheduler.timer(plugin, () -> Scheduler.atEntity(plugin, viewer, () -> {
                // The viewer may have logged out or switched to another menu since the timer
                // fired; either way the timer cancels itself instead of redrawing.
                if (!viewer.isOnline()
                        || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                    stopTicker();
                    return;
                }
                refresh();
            }), every, every);
        }
    }

    @Override
    protected void onClose(InventoryCloseEvent event) {
        // Closing the inventory ends the auto-refresh.
        stopTicker();
    }

    /**
     * Safe to call twice, because the field is cleared after cancelling.
     */
    private void stopTicker() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
    }

    @Override
    protected void draw() {
        Search.Result result = result();
        List<Listing> listings = result.listings();
        int perPage = Math.max(1, listingSlots.size());
        int pages = Math.max(1, (int) Math.ceil(listings.size() / (double) perPage));
        // Clamps the page when the list has shrunk: on page index 2 with only 2 pages left, page
        // becomes 1.
        if (page >= pages) {
            page = pages - 1;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page + 1));
        placeholders.put("max_page", String.valueOf(pages));
        placeholders.put("sort", plugin.sortName(sort));
        placeholders.put("filter", plugin.filterName(filter));
        placeholders.put("count", String.valueOf(listings.size()));
        placeholders.put("search", search.text == null ? "" : search.text);
        placeholders.put("seller", sellerName);
        // The viewer's own listing count and limit, for a "mine/max" display.
        placeholders.put("mine", String.valueOf(plugin.store().countOf(viewer.getUniqueId())));
        placeholders.put("max", String.valueOf(plugin.maxListings(viewer)));
        // one placeholder line per sort and filter mode, formatted against the active one
        for (SortMode s : SortMode.values()) {
            // Adds keys such as "sort_" + id, each rendered by sortLine, which is given both the
            // mode and the active sort.
            placeholders.put("sort_" + s.id(),
                    Text.apply(plugin.sortLine(s, sort), Map.of("sort", plugin.sortName(s))));
        }
        for (FilterMode f : FilterMode.values()) {
            placeholders.put("filter_" + f.id(),
                    Text.apply(plugin.filterLine(f, filter), Map.of("filter", plugin.filterName(f))));
        }

        // Layout and paging are drawn first, and the listing slots below overwrite whatever the
        // layout put there.
        config.render(getInventory(), placeholders, config.fillerSymbol());
        config.paging(getInventory(), page, pages);

        // Cleared on each draw so a slot emptied this time no longer maps to an old id and its
        // clicks fall through to the action lookup.
        drawn.clear();
        // Index of the first listing on this page; page 1 with 21 slots covers indexes 21 to 41.
        int first = page * perPage;
        long now = System.currentTimeMillis();
        for (int i = 0; i < listingSlots.size(); i++) {
            int slot = listingSlots.get(i);
            int index = first + i;
            if (index >= listings.size()) {
                getInventory().setItem(slot, null);
                continue;
            }
            Listing listing = listings.get(index);
            // inside is null unless the search matched this listing's contents.
            getInventory().setItem(slot, decorate(listing, now, result.inside().get(listing.id())));
            drawn.put(slot, listing.id());
        }
    }

    /** Price, seller, search match and shulker hint are appended to the item's
     *  lore. "inside" is non-null only when a search matched the contents. */
    private ItemStack decorate(Listing listing, long now, Contents.Found inside) {
        // A clone, so the lore added here never touches the stored listing item.
        ItemStack display = listing.item().clone();
        ItemMeta meta = display.getItemMeta();
        // Items without meta are shown without any added lore.
        if (meta == null) {
            return display;
        }
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        if (inside != null) {
            Map<String, String> matched = Map.of(
                    "amount", EconomyHook.formatExact(inside.amount()),
                    "item", inside.name() != null ? inside.name() : search.text);
            for (String line : plugin.containsLore()) {
                lore.add(Text.item(Text.apply(line, matched)));
            }
        }
        Map<String, String> placeholders = Map.of(
                "price", plugin.money(listing.price()),
                "seller", listing.sellerName(),
                "remaining", remaining(listing.remaining(now)));
        for (String line : plugin.listingLore()) {
            lore.add(Text.item(Text.apply(line, placeholders)));
        }
        if (ShulkerMenu.isShulker(display)) {
            Map<String, String> shulkerPlaceholders = Map.of(
                    "count", String.valueOf(listing.contents(plugin).stacks));
            for (String line : plugin.shulkerLore()) {
                lore.add(Text.item(Text.apply(line, shulkerPlaceholders)));
            }
        }
        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    /**
     * Formats whole minutes only: 90,061,000 ms is 1501 min, giving "1d 1h"; 3,700,000 ms is 61
     * min, giving "1h 1m"; anything under a minute, including negative values, shows "1m".
     */
    static String remaining(long millis) {
        long minutes = millis / 60000;
        if (minutes >= 1440) {
            return (minutes / 1440) + "d " + (minutes % 1440 / 60) + "h";
        }
        if (minutes >= 60) {
            return (minutes / 60) + "h " + (minutes % 60) + "m";
        }
        return Math.max(1, minutes) + "m";
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) {
            return;
        }
        int slot = event.getSlot();

        // Listing in this slot? Right = shulker viewer for the listed shulker,
        // otherwise buy confirmation.
        Long auctionId = drawn.get(slot);
        // Order matters: a right-click on a shulker previews it before any admin or buy handling,
        // and admin removal is checked before the own-listing rule, so admins can remove their own
        // listings.
        if (auctionId != null) {
            Listing listing = plugin.store().byId(auctionId);
            // The listing vanished after the last draw, so the menu is redrawn instead.
            if (listing == null) {
                refresh();
                return;
            }
            if (event.isRightClick() && ShulkerMenu.isShulker(listing.item())) {
                openShulker(listing);
                return;
            }
            // admin removal: shift-left-click needs the confirmation click
            if (event.isShiftClick() && event.isLeftClick()
                    && viewer.hasPermission("skauction.admin.remove")) {
                long now = System.currentTimeMillis();
                // A second click on the same id before the deadline removes the listing. Arming at
                // t=0 and clicking again at 4000 ms removes it, while a click at 6000 ms arms it
                // again.
                if (bestaetigtesInserat == auctionId && now < bestaetigtBis) {
                    // Disarmed before removing, so a further click cannot trigger a second
                    // removal.
                    bestaetigtesInserat = 0;
                    Listing removed = plugin.adminEntfernen(auctionId);
                    // Someone else removed it between the two clicks.
                    if (removed == null) {
                        refresh(); // already gone
                        return;
                    }
                    plugin.getLogger().info("op-removal: " + viewer.getName()
                            + " removed listing " + auctionId + " by " + removed.sellerName()
                            + " (" + plugin.itemName(removed.item()) + ")");
                    plugin.send(viewer, "admin-removed", Map.of(
                            "item", plugin.itemName(removed.item()),
                            "player", removed.sellerName()));
                    refresh();
                    return;
                }
                bestaetigtesInserat = auctionId;
                bestaetigtBis = now + BESTAETIGUNG_MILLIS;
                plugin.send(viewer, "admin-remove-confirm", Map.of(
                        "item", plugin.itemName(listing.item()),
                        "player", listing.sellerName()));
                return;
            }
            // Sellers cannot buy their own listings.
            if (listing.seller().equals(viewer.getUniqueId())) {
                plugin.send(viewer, "own-listing", Map.of());
                return;
            }
            // this::open returns to this same instance, keeping its page, sort and filter.
            new ConfirmMenu(viewer, plugin, auctionId, this::open).open();
            return;
        }

        // Slots without a listing fall through to the actions the config assigns.
        String action = config.actionAt(slot);
        if (action == null) {
            return;
        }
        switch (action) {
            case "next" -> {
                if (page + 1 < pageCount()) {
                    page++;
                    refresh();
                }
            }
            case "previous" -> {
                if (page > 0) {
                    page--;
                    refresh();
                }
            }
            case "sort" -> {
                // A new sort or filter restarts at the first page.
                sort = sort.next();
                page = 0;
                refresh();
            }
            case "filter" -> {
                filter = filter.next();
                page = 0;
                refresh();
            }
            case "refresh" -> refresh();
            case "history" -> new HistoryMenu(viewer, plugin, null).open();
            case "mine" -> new MineMenu(viewer, plugin).open();
            case "search" -> {
                // Fallback that closes the menu and sends a chat hint. It is used when
                // searchBySign returns false and is also handed to searchBySign.
                Runnable noSign = () -> {
                    viewer.closeInventory();
                    plugin.send(viewer, "search-hint", Map.of());
                };
                if (!plugin.searchBySign(viewer, "search-sign", value -> {
                    // null means the sign input gave no value, so this menu reopens. Otherwise a
                    // new BrowseMenu starts with no seller binding, the default sort and filter
                    // ALL.
                    if (value == null) {
                        open();
                    } else {
                        new BrowseMenu(viewer, plugin, value).open();
                    }
                }, noSign)) {
                    noSign.run();
                }
            }
            default -> {
                // unknown actions are ignored
            }
        }
    }

    private void openShulker(Listing listing) {
        Map<String, String> placeholders = Map.of(
                "item", plugin.itemName(listing.item()),
                "price", plugin.money(listing.price()),
                "seller", listing.sellerName());
        // The preview gets its own clone of the item, and its back action reopens this menu.
        new ShulkerMenu(viewer, plugin, listing.item().clone(), placeholders, this::open).open();
    }
}
