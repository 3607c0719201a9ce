package net.beltaza.auction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The viewer's own trades, newest first, paged over the filler slots of the layout. */
public final class HistoryMenu extends Menu {

    private final AuctionPlugin plugin;
    private final MenuConfig config;
    private final List<Integer> entrySlots;
    /** Lowercased text the trades must contain, null for all of them. */
    private final String text;
    private int page;

    public HistoryMenu(Player viewer, AuctionPlugin plugin, String text) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.historyMenuConfig();
        this.entrySlots = config.layout().slotsOf(config.fillerSymbol());
        this.text = text == null || text.isBlank() ? null : text.trim().toLowerCase(Locale.ROOT);
    }

    /** The trades to show: all of the viewer's, or those whose item, seller or buyer holds the text. */
    private List<Transaction> entries() {
        List<Transaction> all = plugin.transactions().of(viewer.getUniqueId());
        if (text == null) {
            return all;
        }
        List<Transaction> hits = new ArrayList<>();
        for (Transaction t : all) {
            if (contains(plugin.itemName(t.item())) || contains(t.seller()) || contains(t.buyer())) {
                hits.add(t);
            }
        }
        return hits;
    }

    private boolean contains(String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    private int pageCount(int size) {
        // At least one page, also for an empty history.
        return Math.max(1, (int) Math.ceil(size / (double) Math.max(1, entrySlots.size())));
    }

    private Map<String, String> placeholders(List<Transaction> entries) {
        return Map.of(
                "page", String.valueOf(page + 1),
                "max_page", String.valueOf(pageCount(entries.size())),
                "count", String.valueOf(entries.size()),
                "search", text == null ? "" : text);
    }

    @Override protected String title() { return Text.apply(config.title(), placeholders(entries())); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        List<Transaction> entries = entries();
        int pages = pageCount(entries.size());
        if (page >= pages) page = pages - 1;

        config.render(getInventory(), placeholders(entries), config.fillerSymbol());
        config.paging(getInventory(), page, pages);

        SimpleDateFormat date = new SimpleDateFormat(plugin.dateFormatPattern());
        int first = page * Math.max(1, entrySlots.size());
        for (int i = 0; i < entrySlots.size(); i++) {
            int index = first + i;
            getInventory().setItem(entrySlots.get(i),
                    index < entries.size() ? shown(entries.get(index), date) : null);
        }
    }

    /** The traded item with the history lore below its own. */
    private ItemStack shown(Transaction t, SimpleDateFormat date) {
        ItemStack shown = t.item().clone();
        ItemMeta meta = shown.getItemMeta();
        if (meta == null) return shown;
        List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        Map<String, String> ph = Map.of(
                "item", plugin.itemName(t.item()),
                "price", plugin.money(t.price()),
                "seller", t.seller(),
                "buyer", t.buyer(),
                "date", date.format(new Date(t.soldAt())));
        for (String line : plugin.historyLore()) lore.add(Text.item(Text.apply(line, ph)));
        meta.setLore(lore);
        shown.setItemMeta(meta);
        return shown;
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "back" -> new BrowseMenu(viewer, plugin, null).open();
            case "next" -> {
                if (page + 1 < pageCount(entries().size())) { page++; refresh(); }
            }
            case "previous" -> {
                if (page > 0) { page--; refresh(); }
            }
            default -> {}
        }
    }
}
