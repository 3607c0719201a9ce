/*
 * Paged list of the viewer's auto-buy wishes, drawn into the layout's filler-symbol slots. The
 * drawn map records which wish id each slot shows, so a click finds its wish. A left click on a
 * wish opens AutoBuyEditMenu, a right click toggles it, and other slots dispatch config actions
 * such as paging, refresh and back. add() takes the main-hand item as the template, reads price
 * and an optional amount from one chat line, and hands them to auto.create.
 */
package net.beltaza.auction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Liste der eigenen Autokauf-Wünsche. */
public final class AutoBuyMenu extends Menu {

    private final AuctionPlugin plugin;
    private final AutoBuy auto;
    private final MenuConfig config;
    /**
     * Filler-symbol slots from the layout. Their count is the page size.
     */
    private final List<Integer> wishSlots;
    /** Aktuell belegte Wunsch-Slots und die ID des dort liegenden Wunsches. */
    private final Map<Integer, Long> drawn = new HashMap<>();
    /**
     * Zero-based, and clamped to the last existing page on every draw.
     */
    private int page;

    public AutoBuyMenu(Player viewer, AuctionPlugin plugin) {
        super(viewer);
        this.plugin = plugin;
        this.auto = plugin.autoBuy();
        this.config = plugin.autoBuyMenuConfig();
        this.wishSlots = config.layout().slotsOf(config.fillerSymbol());
    }

    @Override protected String title() { return config.title(); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        List<AutoBuyWish> wishes = auto.wishes().of(viewer.getUniqueId());
        // Math.max(1) keeps the page arithmetic from dividing by zero when the layout has no
        // filler slots.
        int perPage = Math.max(1, wishSlots.size());
        // With 10 wishes and 7 slots there are ceil(10/7) = 2 pages. With no wishes there is still
        // 1 page.
        int pages = Math.max(1, (int) Math.ceil(wishes.size() / (double) perPage));
        // If wishes were removed, for example page 1 with only 7 wishes left, the view falls back
        // to page 0.
        if (page >= pages) page = pages - 1;

        config.render(getInventory(), Map.of(
                "count", String.valueOf(wishes.size()),
                "max", String.valueOf(auto.maxWishes(viewer)),
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(pages)), config.fillerSymbol());
        config.paging(getInventory(), page, pages);

        // Cleared so that a slot left empty on this page no longer maps to a wish from an earlier
        // draw.
        drawn.clear();
        // Page 1 with 7 slots shows wish indices 7 to 13.
        int start = page * perPage;
        for (int index = 0; index < wishSlots.size(); index++) {
            int slot = wishSlots.get(index);
            int wishIndex = start + index;
            if (wishIndex >= wishes.size()) {
                getInventory().setItem(slot, null); // auf dieser Seite keine Wünsche mehr
                continue;
            }
            AutoBuyWish wish = wishes.get(wishIndex);
            getInventory().setItem(slot, auto.display(wish));
            drawn.put(slot, wish.id());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;

        if (!auto.enabled()) {
            plugin.send(viewer, "autobuy-disabled", Map.of());
            spaeter(viewer::closeInventory);
            return;
        }

        // Klick auf einen Wunsch
        Long wishId = drawn.get(event.getSlot());
        // Wish slots are checked before configured actions, so a wish item takes priority over any
        // action in that slot.
        if (wishId != null) {
            AutoBuyWish wish = auto.wishes().byId(wishId);
            // The wish may have been deleted or changed owner since the draw, so the view is
            // redrawn instead of acting on it.
            if (wish == null || !wish.owner().equals(viewer.getUniqueId())) {
                refresh();
                return;
            }
            if (event.isRightClick()) {
                // Schnellschalter an/aus
                boolean enabled = !wish.enabled();
                if (auto.wishes().setEnabled(wish, enabled)) {
                    auto.wishes().save(false, false);
                    plugin.send(viewer, enabled ? "autobuy-switched-on" : "autobuy-switched-off", auto.values(wish));
                    if (enabled) auto.changed(wish);
                }
                refresh();
            } else {
                // Every click other than a right click opens the edit menu.
                new AutoBuyEditMenu(viewer, plugin, wishId).open();
            }
            return;
        }

        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "add" -> add();
            case "refresh" -> refresh();
            case "back" -> new MineMenu(viewer, plugin).open();
            case "next" -> {
                // Counts again through countOf instead of using drawn data. On page 0 with 7 slots
                // and 8 wishes, 7 < 8, so the page advances.
                if ((page + 1) * Math.max(1, wishSlots.size()) < auto.wishes().countOf(viewer.getUniqueId())) { page++; refresh(); }
            }
            case "previous" -> {
                if (page > 0) { page--; refresh(); }
            }
        }
    }

    /** Hauptablauf: Gegenstand in der Hand → Preis (→ Menge) per Chat erfragen → Wunsch anlegen. */
    private void add() {
        ItemStack held = viewer.getInventory().getItemInMainHand();
        if (held == null || held.getType().isAir()) {
            plugin.send(viewer, "autobuy-nothing-in-hand", Map.of());
            return;
        }
        int limit = auto.maxWishes(viewer);
        // The limit is checked before prompting, so no chat prompt is opened when the player is
        // already at the maximum.
        if (auto.wishes().countOf(viewer.getUniqueId()) >= limit) {
            plugin.send(viewer, "autobuy-too-many", Map.of("max", String.valueOf(limit)));
            return;
        }
        // The template is a clone, so later changes to the stack in hand do not alter it.
        ItemStack template = held.clone();
        spaeter(viewer::closeInventory);
        plugin.send(viewer, "autobuy-prompt-add", Map.of(
                "item", plugin.itemName(template),
                "amount", String.valueOf(template.getAmount()),
                "cancel", plugin.cancelWord()));
        plugin.chatPrompt().ask(viewer, answer -> {
            if (answer == null) {
                plugin.send(viewer, "autobuy-prompt-cancelled", Map.of());
                new AutoBuyMenu(viewer, plugin).open();
                return;
            }
            // For "150 16" the price is 150 and the amount 16. For "150" the amount stays null,
            // and tokens after the second are ignored.
            String[] parts = answer.trim().split("\\s+");
            double price = EconomyHook.parseAmount(parts[0]);
            Integer amount = null;
            if (parts.length > 1) {
                amount = AutoBuyEditMenu.parseCount(parts[1]);
                // An unreadable amount returns the player to the list without creating anything.
                if (amount == null) {
                    plugin.send(viewer, "autobuy-bad-amount", Map.of("max", String.valueOf(auto.maxAmount())));
                    new AutoBuyMenu(viewer, plugin).open();
                    return;
                }
            }
            // A null result from create sends the viewer back to the list instead of an edit menu.
            AutoBuyWish wish = auto.create(viewer, template, price, amount);
            if (wish != null) new AutoBuyEditMenu(viewer, plugin, wish.id()).open();
            else new AutoBuyMenu(viewer, plugin).open();
        });
    }
}
