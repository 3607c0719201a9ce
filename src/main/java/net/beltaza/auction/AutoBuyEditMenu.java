/*
 * Edit screen for one auto-buy wish, kept only by its id, so every draw, click and chat answer
 * looks the wish up again and sends the viewer back to the list once it is gone or no longer
 * theirs. Clicks are mapped to config actions that change the wish through the store's setters.
 * Only when a setter reports true is the store saved and the change passed to auto.changed. Price
 * and amount are asked in chat after the inventory is closed, and each answer ends by opening a
 * fresh menu. Deleting needs two clicks within CONFIRM_MILLIS.
 */
package net.beltaza.auction;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Bearbeitungs-GUI eines einzelnen Autokauf-Wunsches. Alle Änderungen werden sofort gespeichert. */
public final class AutoBuyEditMenu extends Menu {

    /** Fenster, in dem ein zweiter Klick auf "Löschen" den Wunsch wirklich entfernt. */
    private static final long CONFIRM_MILLIS = 5_000;

    private final AuctionPlugin plugin;
    private final AutoBuy auto;
    private final MenuConfig config;
    /**
     * Only the id is kept, not the wish object, so a deletion or owner change made elsewhere is
     * noticed on the next lookup.
     */
    private final long wishId;

    /**
     * Zero means disarmed. A first delete click at t=1000 arms it until 6000. A second click at
     * 4000 deletes, while a click at 7000 only re-arms.
     */
    private long deleteArmedUntil;

    public AutoBuyEditMenu(Player viewer, AuctionPlugin plugin, long wishId) {
        super(viewer);
        this.plugin = plugin;
        this.auto = plugin.autoBuy();
        this.config = plugin.autoBuyEditMenuConfig();
        this.wishId = wishId;
    }

    @Override protected String title() { return config.title(); }
    @Override protected int rows() { return config.rows(); }

    /** Der eigene Wunsch oder null, wenn er im Hintergrund verschwunden ist. */
    private AutoBuyWish wish() {
        AutoBuyWish wish = auto.wishes().byId(wishId);
        // A wish that belongs to another player is treated exactly like a deleted one.
        return wish != null && wish.owner().equals(viewer.getUniqueId()) ? wish : null;
    }

    @Override
    protected void draw() {
        AutoBuyWish wish = wish();
        if (wish == null) return; // gelöscht – onClick schickt in die Liste zurück
        // The returned values are copied into a new map so max_amount can be added without writing
        // into the map values() returned.
        Map<String, String> placeholders = new HashMap<>(auto.values(wish));
        placeholders.put("max_amount", String.valueOf(auto.maxAmount()));
        config.render(getInventory(), placeholders);
        // Runs after render so every slot with the "display" action ends up showing the wish's own
        // item.
        for (int slot : config.slotsOfAction("display")) {
            getInventory().setItem(slot, auto.display(wish));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;

        if (!auto.enabled()) {
            plugin.send(viewer, "autobuy-disabled", Map.of());
            spaeter(viewer::closeInventory);
            return;
        }
        AutoBuyWish wish = wish();
        if (wish == null) {
            plugin.send(viewer, "autobuy-gone", Map.of());
            new AutoBuyMenu(viewer, plugin).open();
            return;
        }

        // Slots without a configured action do nothing.
        String action = config.actionAt(event.getSlot());
        if (action == null) return;
        switch (action) {
            case "price" -> askPrice(wish);
            case "amount" -> askAmount(wish);
            case "mode" -> {
                // The menu is refreshed even when setMode reports no change, so the view matches
                // the store.
                if (auto.wishes().setMode(wish, wish.mode().next())) {
                    auto.wishes().save(false, false);
                    auto.changed(wish);
                }
                refresh();
            }
            case "toggle" -> {
                boolean enabled = !wish.enabled();
                if (auto.wishes().setEnabled(wish, enabled)) {
                    auto.wishes().save(false, false);
                    plugin.send(viewer, enabled ? "autobuy-switched-on" : "autobuy-switched-off", auto.values(wish));
                    // Only switching a wish on is passed to auto.changed, and switching it off is
                    // not.
                    if (enabled) auto.changed(wish);
                }
                refresh();
            }
            case "delete" -> {
                long now = System.currentTimeMillis();
                if (now < deleteArmedUntil) {
                    deleteArmedUntil = 0;
                    // The list opens afterwards whether or not remove succeeded.
                    if (auto.wishes().remove(wish.id())) {
                        auto.wishes().save(false, false);
                        plugin.send(viewer, "autobuy-deleted", auto.values(wish));
                    }
                    new AutoBuyMenu(viewer, plugin).open();
                } else {
                    deleteArmedUntil = now + CONFIRM_MILLIS;
                    plugin.send(viewer, "autobuy-delete-confirm", auto.values(wish));
                }
            }
            case "back" -> new AutoBuyMenu(viewer, plugin).open();
        }
    }

    /** Frage nach neuem Stückpreis per Chat. */
    private void askPrice(AutoBuyWish wish) {
        // The inventory is closed before the chat prompt is sent.
        spaeter(viewer::closeInventory);
        Map<String, String> placeholders = new HashMap<>(auto.values(wish));
        placeholders.put("cancel", plugin.cancelWord());
        plugin.send(viewer, "autobuy-prompt-price", placeholders);
        plugin.chatPrompt().ask(viewer, answer -> {
            // A null answer is handled as a cancelled prompt.
            if (answer == null) {
                plugin.send(viewer, "autobuy-prompt-cancelled", Map.of());
            } else {
                double price = EconomyHook.parseAmount(answer);
                // validPrice decides. On rejection the message shows plugin.maxPrice() formatted
                // through plugin.money.
                if (!auto.validPrice(price)) {
                    plugin.send(viewer, "autobuy-bad-price", Map.of("max", plugin.money(plugin.maxPrice())));
                } else if (auto.wishes().setMaxEach(wish, price)) {
                    auto.wishes().save(false, false);
                    auto.changed(wish);
                }
            }
            // Reached on cancel, on bad input and on success alike, so the player always gets a
            // menu back.
            reopen();
        });
    }

    /** Frage nach neuer Menge per Chat. */
    private void askAmount(AutoBuyWish wish) {
        spaeter(viewer::closeInventory);
        Map<String, String> placeholders = new HashMap<>(auto.values(wish));
        placeholders.put("cancel", plugin.cancelWord());
        placeholders.put("max_amount", String.valueOf(auto.maxAmount()));
        plugin.send(viewer, "autobuy-prompt-amount", placeholders);
        plugin.chatPrompt().ask(viewer, answer -> {
            if (answer == null) {
                plugin.send(viewer, "autobuy-prompt-cancelled", Map.of());
            } else {
                Integer amount = parseCount(answer);
                // With maxAmount 64, "100" is rejected, and so is "2.5", because parseCount
                // returns null for it.
                if (amount == null || amount < 1 || amount > auto.maxAmount()) {
                    plugin.send(viewer, "autobuy-bad-amount", Map.of("max", String.valueOf(auto.maxAmount())));
                } else if (auto.wishes().setAmount(wish, amount)) {
                    auto.wishes().save(false, false);
                    auto.changed(wish);
                }
            }
            reopen();
        });
    }

    /** Zurück in die Detail-Ansicht – oder in die Liste, falls der Wunsch gelöscht wurde. */
    private void reopen() {
        // A new instance starts with delete disarmed. It also re-checks the wish, which may have
        // been removed while the chat answer was pending.
        if (wish() != null) new AutoBuyEditMenu(viewer, plugin, wishId).open();
        else new AutoBuyMenu(viewer, plugin).open();
    }

    /** Ganze Zahl ab 1 bis {@code Integer.MAX_VALUE}, keine Brüche; sonst null. */
    static Integer parseCount(String raw) {
        // "12" gives 12, while "0" and "3.5" give null. Values above Integer.MAX_VALUE are
        // rejected before the cast, so it cannot overflow, and a NaN fails the floor comparison
        // and also gives null.
        double value = EconomyHook.parseAmount(raw);
        if (value < 1 || value != Math.floor(value) || value > Integer.MAX_VALUE) return null;
        return (int) value;
    }
}
