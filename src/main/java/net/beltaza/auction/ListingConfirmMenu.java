package net.beltaza.auction;

import java.util.Map;

import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** Asks before the held item is listed: shows it with price, fee and what the seller gets. */
public final class ListingConfirmMenu extends Menu {

    private final AuctionPlugin plugin;
    private final MenuConfig config;
    private final double price;
    /** The hand as it was when /ah sell ran. */
    private final ItemStack item;
    private final Map<String, String> values;

    public ListingConfirmMenu(Player player, AuctionPlugin plugin, double price, ItemStack item) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.listingConfirmMenuConfig();
        this.price = price;
        this.item = item;
        double fee = plugin.fee(price);
        this.values = Map.of(
                "item", plugin.itemName(item),
                "price", plugin.money(price),
                "fee", plugin.money(fee),
                "net", plugin.money(price - fee));
    }

    @Override protected String title() { return Text.apply(config.title(), values); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        config.render(getInventory(), values, config.fillerSymbol());
        for (int slot : config.slotsOfAction("display")) {
            getInventory().setItem(slot, item.clone());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "confirm" -> {
                // Lists only the very stack that was shown; listFromHand checks everything else again.
                if (item.equals(viewer.getInventory().getItemInMainHand())) {
                    plugin.listFromHand(viewer, price);
                } else {
                    plugin.send(viewer, "listing-hand-changed", Map.of());
                }
                spaeter(viewer::closeInventory);
            }
            case "cancel" -> spaeter(viewer::closeInventory);
            default -> {}
        }
    }
}
