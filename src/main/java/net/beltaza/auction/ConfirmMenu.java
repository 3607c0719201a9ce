package net.beltaza.auction;

import java.util.Map;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Explicit purchase confirmation. */
public final class ConfirmMenu extends Menu {

    private final AuctionPlugin plugin;
    private final MenuConfig config;
    private final long listingId;
    private final Runnable back;

    public ConfirmMenu(Player viewer, AuctionPlugin plugin, long listingId, Runnable back) {
        super(viewer);
        this.plugin = plugin;
        this.config = plugin.confirmMenuConfig();
        this.listingId = listingId;
        this.back = back;
    }

    @Override
    protected String title() {
        return config.title();
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        // If the listing is gone, nothing is drawn. The next click reports "listing-gone".
        Listing listing = plugin.store().byId(listingId);
        if (listing == null) {
            return;
        }
        Map<String, String> placeholders = Map.of(
                "item", plugin.itemName(listing.item()),
                "price", plugin.money(listing.price()),
                "seller", listing.sellerName(),
                "remaining", BrowseMenu.remaining(listing.remaining(System.currentTimeMillis())));
        config.render(getInventory(), placeholders, config.fillerSymbol());

        // The preview shows a clone of the listed item.
        for (int slot : config.slotsOfAction("display")) {
            getInventory().setItem(slot, listing.item().clone());
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) {
            return;
        }
        // The listing is fetched again on every click because it may have been sold or removed
        // since the menu opened.
        Listing listing = plugin.store().byId(listingId);
        if (listing == null) {
            plugin.send(viewer, "listing-gone", Map.of());
            viewer.closeInventory();
            return;
        }
        String action = config.actionAt(event.getSlot());
        if (action == null) {
            return;
        }
        switch (action) {
            case "cancel" -> back.run();
            case "confirm" -> buy(listing);
            default -> {
                // unknown actions are ignored
            }
        }
    }

    private void buy(Listing listing) {
        // Permission is checked before any money moves.
        if (!plugin.mayUse(viewer)) {
            viewer.closeInventory();
            return;
        }

        // 1) money – take the price from the buyer first; on failure nothing
        // has been taken, so the dedicated messages apply.
        if (!plugin.economy().available()) {
            plugin.send(viewer, "no-economy", Map.of());
            viewer.closeInventory();
            return;
        }
        // Only the buyer whose store.remove() returns the listing goes on. Anyone else who was
        // already debited is refunded in step 2.
        EconomyHook.Booking debit = plugin.economy().debit(viewer, listing.price());
        if (!debit.done()) {
            if (debit.refused()) {
                plugin.send(viewer, "economy-refused", Map.of("reason", debit.reason()));
            } else {
                plugin.send(viewer, "cannot-afford", Map.of("price", plugin.money(listing.price())));
            }
            viewer.closeInventory();
            return;
        }

        // 2) listing – is it still there?
        Listing bought = plugin.store().remove(listing.id());
        if (bought == null) {
            plugin.economy().deposit(viewer, listing.price()); // take the money back
            plugin.send(viewer, "listing-gone", Map.of());
            viewer.closeInventory();
            return;
        }

        // 3) credit the seller (the fee is taken off the price)
        double fee = plugin.fee(bought.price());
        double net = bought.price() - fee;
        if (net > 0) {
            // The revenue is booked explicitly and in full – including for offline sellers.
            EconomyHook.Booking sellerCredit =
                    plugin.economy().credit(Bukkit.getOfflinePlayer(bought.seller()), net);
            if (!sellerCredit.done()) {
                // No silent loss, no duplication: restore the listing exactly,
                // refund the buyer, and stop before creating history or delivering
                // the item.
                plugin.store().restore(bought);
                plugin.economy().deposit(viewer, listing.price());
                plugin.send(viewer, "seller-payment-refused", Map.of("reason",
                        sellerCredit.reason() == null ? "no economy"
                                : sellerCredit.reason()));
                viewer.closeInventory();
                return;
            }
        }

        // 4) deliver the item – a full inventory means the item drops
        Transaction record = new Transaction(bought.item().clone(), bought.price(),
                bought.sellerName(), viewer.getName(), System.currentTimeMillis());
        plugin.giveOrDrop(viewer, bought.item());
        // the listing's encoded form is recorded along with the transaction
        plugin.transactions().record(bought.seller(), viewer.getUniqueId(), record, bought.encoded());

        // persist the sale right away
        plugin.persistNow();
        plugin.playerSaves().mark(viewer);

        // 5) announcements
        Map<String, String> details = Map.of(
                "item", plugin.itemName(bought.item()),
                "price", plugin.money(bought.price()),
                "net", plugin.money(net),
                "fee", plugin.money(fee),
                "player", viewer.getName(),
                "seller", bought.sellerName());
        plugin.send(viewer, "bought", details);
        Player sellerOnline = Bukkit.getPlayer(bought.seller());
        // An offline seller gets no "sold" message. The credit was already booked through the
        // offline player.
        if (sellerOnline != null) {
            plugin.send(sellerOnline, "sold", details);
        }
        plugin.announceSaleOnDiscord(viewer.getName(), bought.sellerName(),
                bought.item(), bought.price());
        viewer.closeInventory();
    }

}
