package net.beltaza.auction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.platform.Scheduler;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The auto-buyer: turns {@link AutoBuyWish wishes} into purchases.
 *
 * <p>It works from both directions. New listings are offered to the wishes
 * ({@link #listed}), and the timer walks through the wishes and checks what is
 * already for sale ({@link #sweep}).
 *
 * <p>Every buy runs inside the wish lock:
 * <ol>
 *   <li>re-read the wish (the Java object in hand may be old),</li>
 *   <li>check the buyer's balance,</li>
 *   <li>take the listing out of the shop,</li>
 *   <li>charge the buyer,</li>
 *   <li>then credit the seller, deliver the goods and record the sale.</li>
 * </ol>
 *
 * <p>When the economy refuses midway, the listing or the wish rests for
 * 10 minutes.
 */
final class AutoBuy {

    /** The result of a purchase attempt. */
    enum Result {
        /** Bought, paid, delivered. */
        BOUGHT,
        /** The listing was bought in the meantime or was removed. */
        GONE,
        /** The wish does not match (any more). */
        NO_MATCH,
        /** Not enough money; the owner is warned. */
        POOR,
        /** The economy refused, or the listing or wish is resting. */
        REFUSED
    }

    private final AuctionPlugin plugin;
    private final AutoBuyStore wishes;

    /**
     * Read by scheduler and timer tasks while configure() may be writing it, hence volatile.
     */
    private volatile boolean enabled;
    /** How many wishes a player may hold without an extra permission. */
    private volatile int maxPerPlayer = 3;
    /** The highest value the permission {@code skauction.autobuy.<n>} may raise this to. */
    private volatile int ceiling = 50;
    /** The largest purchase amount that a single wish may keep. */
    private volatile int maxAmount = 2304;
    private volatile long intervalTicks = 1200L;
    /** Lore lines appended to the wish item. */
    private volatile List<String> lore = List.of();
    private volatile Map<String, String> modeNames = Map.of();
    private volatile Map<String, String> statusNames = Map.of();

    private Scheduler.Task sweepTask;

    /** The wishes whose owner has already been told about a lack of money. */
    private final Set<Long> warnedPoor = ConcurrentHashMap.newKeySet();
    /** Listings and wishes resting after a refusal: key -> end time in {@link System#currentTimeMillis()}. */
    private final Map<String, Long> ruhe = new ConcurrentHashMap<>();
    /**
     * Ten minutes, or 600,000 ms.
     */
    private static final long RUHE_MILLIS = 10 * 60 * 1000L;

    AutoBuy(AuctionPlugin plugin, AutoBuyStore wishes) {
        this.plugin = plugin;
        this.wishes = wishes;
    }

    AutoBuyStore wishes() {
        return wishes;
    }

    /** (Re)reads all limits and restarts the timer. */
    void configure(ConfigurationSection config) {
        enabled = config.getBoolean("autobuy.enabled", false);
        maxPerPlayer = Math.max(1, config.getInt("autobuy.max-per-player", 3));
        // The ceiling is never below the base limit, so maxWishes() falls back to the base limit
        // instead of returning a smaller number.
        ceiling = Math.max(maxPerPlayer, config.getInt("autobuy.permission-ceiling", 50));
        maxAmount = Math.max(1, config.getInt("autobuy.max-amount", 2304));
        // Converts seconds to ticks at 20 per second, with a floor of 10 seconds. For example, 60
        // seconds gives 1200 ticks and 5 seconds is raised to 200 ticks.
        intervalTicks = Math.max(10, config.getInt("autobuy.check-interval-seconds", 60)) * 20L;
        lore = List.copyOf(config.getStringList("autobuy-lore"));
        modeNames = Map.of(
                "exact", config.getString("autobuy.mode-names.exact", "Exactly this item"),
                "type", config.getString("autobuy.mode-names.type", "Any item of this type"));
        statusNames = Map.of(
                "on", config.getString("autobuy.status-names.on", "&#71F521ON"),
                "off", config.getString("autobuy.status-names.off", "&#FF2121OFF"));
        restartTimer();
    }

    /**
     * Synchronized together with stop() so that two reloads cannot both start a timer and leave
     * one running.
     */
    private synchronized void restartTimer() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
        if (enabled) {
            // First sweep after ten seconds.
            sweepTask = Scheduler.timer(plugin, this::sweep, 200L, intervalTicks);
        }
    }

    synchronized void stop() {
        if (sweepTask != null) {
            sweepTask.cancel();
            sweepTask = null;
        }
    }

    boolean enabled() {
        return enabled;
    }

    int maxAmount() {
        return maxAmount;
    }

    /** How many wishes this player may hold: {@code max-per-player} or the permission range. */
    int maxWishes(Player player) {
        // Counts down so that the highest granted permission wins. With the defaults (ceiling 50,
        // base 3) this checks permissions 50 down to 4.
        for (int n = ceiling; n > maxPerPlayer; n--) {
            if (player.hasPermission("skauction.autobuy." + n)) {
                return n;
            }
        }
        return maxPerPlayer;
    }

    // ----- two directions: a new listing, or a new wish ------------------------

    /** A new listing has come onto the market - offer it to all willing to buy. */
    void listed(Listing listing) {
        if (!enabled) {
            return;
        }
        // Only the id goes into the task, so offer() reads the listing again when it runs. By then
        // it may have been bought or removed.
        long listingId = listing.id();
        Scheduler.global(plugin, () -> offer(listingId));
    }

    /** A wish was created or changed: check whether the market already has something for it. */
    void changed(AutoBuyWish wish) {
        // The warning mark is cleared even when the feature is off, so the next real attempt can
        // warn again.
        warnedPoor.remove(wish.id()); // changed - warn again
        if (!enabled) {
            return;
        }
        long wishId = wish.id();
        Scheduler.global(plugin, () -> serve(wishId));
    }

    /** Offers one listing to the active wishes until it is bought or gone. */
    private void offer(long listingId) {
        if (!enabled || !plugin.economy().available()) {
            return;
        }
        // The listing may already have sold between listing and this task running.
        Listing listing = plugin.store().byId(listingId);
        if (listing == null) {
            return;
        }
        for (AutoBuyWish wish : wishes.active()) {
            if (!wish.matches(listing)) {
                continue;
            }
            Result result = buy(wish, listing);
            // POOR, REFUSED and NO_MATCH move on to the next wish. Only a listing that has left
            // the shop ends the loop.
            if (result == Result.BOUGHT || result == Result.GONE) {
                return; // the listing is no longer available
            }
        }
    }

    /** One wish meets everything for sale - the cheapest listings first. */
    private void serve(long wishId) {
        if (!enabled || !plugin.economy().available()) {
            return;
        }
        AutoBuyWish wish = wishes.byId(wishId);
        if (wish == null || !wish.enabled() || wish.remaining() <= 0) {
            return;
        }
        // The list is copied first because sort() changes the list it is given.
        List<Listing> listings = new ArrayList<>(plugin.store().all());
        listings.sort(CHEAPEST_EACH);
        serveFrom(wish, listings);
    }

    /**
     * The timer check: walks through all active wishes and matches each against
     * the listings of its material.
     */
    void sweep() {
        if (!enabled || !plugin.economy().available()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only the sweep removes expired rests. ruht() also compares the time, so an expired entry
        // that has not been removed yet blocks nothing.
        ruhe.values().removeIf(until -> until <= now);
        List<AutoBuyWish> due = wishes.active();
        if (due.isEmpty()) {
            return;
        }
        // Group and sort the listings once, not per wish.
        Map<Material, List<Listing>> byMaterial = new EnumMap<>(Material.class);
        for (Listing listing : plugin.store().all()) {
            byMaterial.computeIfAbsent(listing.item().getType(), m -> new ArrayList<>()).add(listing);
        }
        byMaterial.values().forEach(candidates -> candidates.sort(CHEAPEST_EACH));

        for (AutoBuyWish wish : due) {
            // A wish only sees listings of its template's material. Finer matching is left to
            // matches().
            List<Listing> candidates = byMaterial.get(wish.template().getType());
            if (candidates != null) {
                serveFrom(wish, candidates);
            }
        }
    }

    /**
     * Lets the wish buy from an already sorted candidate list (cheapest per piece first).
     * Stops once the wish is disabled or fulfilled.
     */
    private void serveFrom(AutoBuyWish wish, List<Listing> candidates) {
        for (Listing listing : candidates) {
            // This check runs before every listing, so the loop stops as soon as the wish is
            // switched off or reports nothing left to buy.
            if (!wish.enabled() || wish.remaining() <= 0) {
                return;
            }
            if (!wish.matches(listing)) {
                continue;
            }
            buy(wish, listing);
        }
    }

    /** Cheapest per piece first, then old before young. */
    private static final Comparator<Listing> CHEAPEST_EACH = Comparator
            .comparingDouble((Listing l) -> l.price() / Math.max(1, l.item().getAmount()))
            .thenComparingLong(Listing::listedAt);

    // ----- the purchase ---------------------------------------------------------

    /** Makes one purchase for this {@code wish} from this {@code listing}. */
    Result buy(AutoBuyWish wish, Listing listing) {
        if (wishes.network()) {
            return buyNet(wish, listing);
        }
        // Both variants lock the store object, so purchases run one at a time. A listing cannot be
        // removed and charged by two wishes at once.
        synchronized (wishes) {
            // Re-read: the wish may have been changed or removed in the meantime.
            AutoBuyWish current = wishes.byId(wish.id());
            // The enabled flag is checked again inside the lock, because the feature may have been
            // switched off after the task was queued.
            if (!enabled || current == null || !current.matches(listing)) {
                return Result.NO_MATCH;
            }
            EconomyHook economy = plugin.economy();
            if (!economy.available()) {
                return Result.REFUSED;
            }
            // The rest key pairs a wish with a listing. "L" keys rest a listing for all wishes.
            String wishKey = "W" + current.id() + ":" + listing.id();
            if (ruht("L" + listing.id()) || ruht(wishKey)) {
                return Result.REFUSED;
            }

            OfflinePlayer buyer = Bukkit.getOfflinePlayer(current.owner());
            // Written as a negated ">=" so that a NaN balance or price counts as too poor instead
            // of passing the check.
            if (!(economy.balance(buyer) >= listing.price())) {
                warnPoor(current, listing);
                return Result.POOR;
            }

            // Take the listing out of the shop before any money moves.
            Listing taken = plugin.store().remove(listing.id());
            if (taken == null) {
                return Result.GONE;
            }
            // The removed listing is checked again because it may differ from the one the caller
            // matched, for example in price. If it no longer fits, it goes straight back into the
            // shop.
            if (!current.matches(taken)) {
                plugin.store().restore(taken);
                return Result.NO_MATCH;
            }

            EconomyHook.Booking booking = economy.debit(buyer, taken.price());
            if (!booking.done()) {
                plugin.store().restore(taken);
                // A lack of money does not trigger a rest. Only other refusals do, so the wish
                // tries again as soon as the owner has enough.
                if (booking.outcome() == EconomyHook.Outcome.NOT_ENOUGH) {
                    warnPoor(current, taken);
                    return Result.POOR;
                }
                // Only this wish and listing pair rests. Other wishes can still try the listing,
                // and the same wish can still try other listings.
                ruhe.put(wishKey, System.currentTimeMillis() + RUHE_MILLIS);
                return Result.REFUSED;
            }

            // If the seller cannot be paid, the buyer is refunded and the listing goes back up.
            double tax = plugin.fee(taken.price());
            double net = taken.price() - tax;
            // If the fee takes the whole price, no seller credit is attempted and the sale still
            // completes.
            if (net > 0) {
                EconomyHook.Booking payout = economy.credit(
                        Bukkit.getOfflinePlayer(taken.seller()), net);
                if (!payout.done()) {
                    // The buyer was debited the full price, so the full price is refunded, not the
                    // net amount.
                    EconomyHook.Booking refund = economy.credit(buyer, taken.price());
                    plugin.store().restore(taken);
                    // A refused payout blocks the whole listing for every wish, not just this
                    // pair, so no other wish pays into the same failing payout for 10 minutes.
                    ruhe.put("L" + taken.id(), System.currentTimeMillis() + RUHE_MILLIS);
                    if (!refund.done()) {
                        plugin.getLogger().severe("Auto-buy: the economy refused to pay the seller of listing "
                                + taken.id() + " AND refused to refund " + current.ownerName()
                                + " (" + current.owner() + ") " + taken.price()
                                + ". Refund that amount by hand.");
                    } else {
                        plugin.getLogger().warning("Auto-buy: the economy refused to pay " + taken.sellerName()
                                + " for listing " + taken.id() + " - the buyer got the money back, the "
                                + "listing stays up. Reason: " + payout.reason());
                    }
                    return Result.REFUSED;
                }
            }

            int amount = taken.item().getAmount();
            // The transaction gets its own copy of the item, separate from the stack that is
            // delivered.
            ItemStack item = taken.item().clone();
            // An offline player's name can be null. The name stored on the wish is used instead.
            String buyerName = buyer.getName() != null ? buyer.getName() : current.ownerName();
            Transaction sale = new Transaction(item, taken.price(), taken.sellerName(), buyerName,
                    System.currentTimeMillis());

            // The goods go into the buyer's returns, not straight into the inventory. They reach
            // the buyer through deliverReturns() or later.
            plugin.returns().add(current.owner(), taken.item(), taken.encoded());
            plugin.transactions().record(taken.seller(), current.owner(), sale, taken.encoded());
            boolean wishDone = wishes.recordPurchase(current, amount);
            // A successful purchase allows the next lack of money to be reported again.
            warnedPoor.remove(current.id());

            Map<String, String> values = new HashMap<>();
            values.put("item", plugin.itemName(item));
            values.put("amount", String.valueOf(amount));
            values.put("price", plugin.money(taken.price()));
            values.put("net", plugin.money(net));
            values.put("fee", plugin.money(tax));
            values.put("player", buyerName);
            values.put("seller", taken.sellerName());
            values.put("wanted", String.valueOf(current.amount()));

            tellBuyer(current, values, wishDone);
            tellSeller(taken, values);
            // The shop removal and the sale are written at once, and the wish store follows, so
            // the purchase is saved before anyone is told about it.
            plugin.persistNow();
            wishes.save(false, false);
            plugin.announceSaleOnDiscord(buyerName, taken.sellerName(), item, taken.price());
            plugin.getLogger().info("Auto-buy: " + buyerName + " bought " + amount + "x "
                    + item.getType() + " from " + taken.sellerName() + " for "
                    + taken.price() + " (listing " + taken.id() + ", wish " + current.id() + ").");
            return Result.BOUGHT;
        }
    }

    /**
     * The network variant of {@link #buy}: the wish amount is reserved in the store
     * before the buyer is charged and released again if the purchase fails.
     */
    private Result buyNet(AutoBuyWish wish, Listing listing) {
        synchronized (wishes) {
            AutoBuyWish current = wishes.byId(wish.id());
            if (!enabled || current == null || !current.matches(listing)) {
                return Result.NO_MATCH;
            }
            EconomyHook economy = plugin.economy();
            if (!economy.available()) {
                return Result.REFUSED;
            }
            String wishKey = "W" + current.id() + ":" + listing.id();
            if (ruht("L" + listing.id()) || ruht(wishKey)) {
                return Result.REFUSED;
            }

            OfflinePlayer buyer = Bukkit.getOfflinePlayer(current.owner());
            if (!(economy.balance(buyer) >= listing.price())) {
                warnPoor(current, listing);
                return Result.POOR;
            }

            // Take the listing out of the shop before any money moves.
            Listing taken = plugin.store().remove(listing.id());
            if (taken == null) {
                return Result.GONE;
            }
            int amount = taken.item().getAmount();
            // Reserve the amount on the wish; if that fails, the listing goes back for the next wish.
            if (!current.matches(taken) || !wishes.reserve(current, amount)) {
                plugin.store().restore(taken);
                return Result.NO_MATCH;
            }

            EconomyHook.Booking booking = economy.debit(buyer, taken.price());
            if (!booking.done()) {
                wishes.unreserve(current, amount);
                plugin.store().restore(taken);
                if (booking.outcome() == EconomyHook.Outcome.NOT_ENOUGH) {
                    warnPoor(current, taken);
                    return Result.POOR;
                }
                ruhe.put(wishKey, System.currentTimeMillis() + RUHE_MILLIS);
                return Result.REFUSED;
            }

            double tax = plugin.fee(taken.price());
            double net = taken.price() - tax;
            if (net > 0) {
                EconomyHook.Booking payout = economy.credit(
                        Bukkit.getOfflinePlayer(taken.seller()), net);
                if (!payout.done()) {
                    EconomyHook.Booking refund = economy.credit(buyer, taken.price());
                    wishes.unreserve(current, amount);
                    plugin.store().restore(taken);
                    ruhe.put("L" + taken.id(), System.currentTimeMillis() + RUHE_MILLIS);
                    if (!refund.done()) {
                        plugin.getLogger().severe("Auto-buy: the economy refused to pay the seller of listing "
                                + taken.id() + " AND refused to refund " + current.ownerName()
                                + " (" + current.owner() + ") " + taken.price()
                                + ". Refund that amount by hand.");
                    } else {
                        plugin.getLogger().warning("Auto-buy: the economy refused to pay " + taken.sellerName()
                                + " for listing " + taken.id() + " - the buyer got the money back, the "
                                + "listing stays up. Reason: " + payout.reason());
                    }
                    return Result.REFUSED;
                }
            }

            ItemStack item = taken.item().clone();
            String buyerName = buyer.getName() != null ? buyer.getName() : current.ownerName();
            Transaction sale = new Transaction(item, taken.price(), taken.sellerName(), buyerName,
                    System.currentTimeMillis());

            plugin.returns().add(current.owner(), taken.item(), taken.encoded(), true);
            plugin.transactions().record(taken.seller(), current.owner(), sale, taken.encoded());
            // The amount was already counted by reserve(), so this only marks the wish as
            // finished. It does not add the purchase a second time.
            boolean wishDone = wishes.completeIfDone(current);
            warnedPoor.remove(current.id());

            Map<String, String> values = new HashMap<>();
            values.put("item", plugin.itemName(item));
            values.put("amount", String.valueOf(amount));
            values.put("price", plugin.money(taken.price()));
            values.put("net", plugin.money(net));
            values.put("fee", plugin.money(tax));
            values.put("player", buyerName);
            values.put("seller", taken.sellerName());
            values.put("wanted", String.valueOf(current.amount()));
            tellBuyer(current, values, wishDone);
            tellSeller(taken, values);
            plugin.announceSaleOnDiscord(buyerName, taken.sellerName(), item, taken.price());
            plugin.getLogger().info("Auto-buy: " + buyerName + " bought " + amount + "x "
                    + item.getType() + " from " + taken.sellerName() + " for "
                    + taken.price() + " (listing " + taken.id() + ", wish " + current.id() + ").");
            return Result.BOUGHT;
        }
    }

    private boolean ruht(String key) {
        Long until = ruhe.get(key);
        return until != null && until > System.currentTimeMillis();
    }

    /** The buyer's message: sent directly if he is in the game, otherwise stored as a note. */
    private void tellBuyer(AutoBuyWish wish, Map<String, String> values, boolean done) {
        Player online = Bukkit.getPlayer(wish.owner());
        if (online != null && online.isOnline()) {
            Scheduler.atEntity(plugin, online, () -> {
                // The player can leave between scheduling and running. The message then becomes a
                // stored note and is saved here, because buy() has already saved by this point.
                if (!online.isOnline()) { // left in the meantime: store as a note
                    wishes.addNote(wish.owner(), new AutoBuyStore.Note("autobuy-bought-offline",
                            Map.copyOf(values)), 1);
                    if (done) {
                        wishes.addNote(wish.owner(), new AutoBuyStore.Note("autobuy-complete",
                                Map.copyOf(values)), 0);
                    }
                    wishes.save(false, false);
                    return;
                }
                plugin.send(online, "autobuy-bought", values);
                if (done) {
                    plugin.send(online, "autobuy-complete", values);
                }
                plugin.deliverReturns(online, false);
                plugin.playerSaves().mark(online);
            });
            return;
        }
        // In the offline path, buy() saves the store right after this returns.
        wishes.addNote(wish.owner(), new AutoBuyStore.Note("autobuy-bought-offline", Map.copyOf(values)), 1);
        if (done) {
            wishes.addNote(wish.owner(), new AutoBuyStore.Note("autobuy-complete", Map.copyOf(values)), 0);
        }
    }

    /** The seller's message: sent directly if he is online, otherwise stored as a note. */
    private void tellSeller(Listing listing, Map<String, String> values) {
        Player online = Bukkit.getPlayer(listing.seller());
        if (online != null && online.isOnline()) {
            Scheduler.atEntity(plugin, online, () -> plugin.send(online, "sold", values));
            return;
        }
        wishes.addNote(listing.seller(), new AutoBuyStore.Note("autobuy-sold-offline", Map.copyOf(values)), 0);
    }

    /**
     * Tells an online owner that a wish cannot afford a listing - once per wish,
     * until a purchase or a change resets it.
     */
    private void warnPoor(AutoBuyWish wish, Listing listing) {
        Player online = Bukkit.getPlayer(wish.owner());
        // add() returns false if the wish was already warned, so the warning appears once per
        // wish. Offline owners are neither told nor marked, so they are warned once they are
        // online.
        if (online == null || !online.isOnline() || !warnedPoor.add(wish.id())) {
            return;
        }

        Map<String, String> values = Map.of(
                "item", plugin.itemName(listing.item()),
                "amount", String.valueOf(listing.item().getAmount()),
                "price", plugin.money(listing.price()));
        Scheduler.atEntity(plugin, online, () ->
                plugin.send(online, "autobuy-cannot-afford", values));
    }

    // ----- Notes ---------------------------------------------------------------

    /** Shows the player all notes stored for him - once, then they are gone. */
    void showNotes(Player player) {
        AutoBuyStore.Notes notes = wishes.takeNotes(player.getUniqueId());
        if (notes == null) {
            return;
        }
        // Saved straight after taking the notes so they do not come back after a restart.
        wishes.save(false, false);
        for (AutoBuyStore.Note note : notes.lines()) {
            plugin.send(player, note.key(), note.values());
        }
        if (notes.dropped() > 0) {
            plugin.send(player, "autobuy-notes-more",
                    Map.of("count", String.valueOf(notes.dropped())));
        }
    }

    // ----- Creating a wish -----------------------------------------------------

    /**
     * Creates a new wish after checking permission, economy, item, price, amount
     * and the player's wish limit.
     *
     * @param price  the maximum price per piece
     * @param amount how many pieces the wish should buy; {@code null} = the amount
     *               of the given stack
     */
    AutoBuyWish create(Player player, ItemStack picked, double price, Integer amount) {
        if (!enabled) {
            plugin.send(player, "autobuy-disabled", Map.of());
            return null;
        }
        if (!player.hasPermission("skauction.autobuy")) {
            plugin.send(player, "no-permission", Map.of());
            return null;
        }
        if (!plugin.economy().available()) {
            plugin.send(player, "no-economy", Map.of());
            return null;
        }
        if (picked == null || picked.getType().isAir()) {
            plugin.send(player, "autobuy-nothing-in-hand", Map.of());
            return null;
        }
        if (plugin.blacklisted(picked.getType())) {
            plugin.send(player, "blacklisted", Map.of("item", plugin.itemName(picked)));
            return null;
        }
        if (!validPrice(price)) {
            plugin.send(player, "autobuy-bad-price", Map.of("max", plugin.money(plugin.maxPrice())));
            return null;
        }

        // Without an explicit amount, the wish buys as many as the held stack contains.
        int wanted = amount != null ? amount : picked.getAmount();
        if (wanted < 1 || wanted > maxAmount) {
            plugin.send(player, "autobuy-bad-amount", Map.of("max", String.valueOf(maxAmount)));
            return null;
        }

        int allowed = maxWishes(player);
        // The limit counts all of the player's wishes, and a new wish needs a free slot.
        if (wishes.countOf(player.getUniqueId()) >= allowed) {
            plugin.send(player, "autobuy-too-many", Map.of("max", String.valueOf(allowed)));
            return null;
        }

        AutoBuyWish wish;
        try {
            wish = wishes.add(player.getUniqueId(), player.getName(), picked, price, wanted);
        } catch (RuntimeException e) {
            plugin.send(player, "autobuy-failed", Map.of());
            plugin.getLogger().log(java.util.logging.Level.WARNING,
                    "Could not store an auto-buy wish for " + player.getName()
                    + " (" + picked.getType() + ")", e);
            return null;
        }
        wishes.save(false, false);
        plugin.send(player, "autobuy-created", Map.of(
                "item", plugin.itemName(picked),
                "price", plugin.money(price),
                "amount", String.valueOf(wanted)));
        // Runs after saving, so a wish that buys immediately already exists in the store.
        changed(wish); // buy right away if the market already has something
        return wish;
    }

    /** Whether a price is in {@code (0; maximum price]}. NaN, infinity and non-positive values fail. */
    boolean validPrice(double price) {
        // NaN fails the first comparison, and isFinite rules out positive infinity before it is
        // compared with the maximum.
        return price > 0 && Double.isFinite(price) && price <= plugin.maxPrice();
    }

    // ----- The presentation in the GUI -----------------------------------------

    /** The placeholders of a wish - for name, lore and language. */
    Map<String, String> values(AutoBuyWish wish) {
        Map<String, String> values = new HashMap<>();
        values.put("item", plugin.itemName(wish.template()));
        values.put("price", plugin.money(wish.maxEach()));
        values.put("amount", String.valueOf(wish.amount()));
        values.put("bought", String.valueOf(wish.bought()));
        values.put("remaining", String.valueOf(wish.remaining()));
        // The most the rest of the wish can cost. For example, 2.5 each with 40 remaining gives
        // 100.
        values.put("total", plugin.money(wish.maxEach() * wish.remaining()));
        // An unconfigured mode shows its raw id. The material placeholder turns DIAMOND_SWORD into
        // "diamond sword".
        values.put("mode", Text.apply(modeNames.getOrDefault(wish.mode().id(), wish.mode().id()),
                Map.of("material", wish.template().getType().name()
                        .toLowerCase(java.util.Locale.ROOT).replace('_', ' '))));
        values.put("status", statusNames.getOrDefault(wish.enabled() ? "on" : "off",
                wish.enabled() ? "ON" : "OFF"));
        return values;
    }

    /**
     * The display item for a wish: a copy of the template with the remaining amount
     * (within one stack) and the configured lore lines appended.
     */
    ItemStack display(AutoBuyWish wish) {
        ItemStack item = wish.template().clone();
        // The shown amount is kept between 1 and one stack. With 0 remaining it shows 1, and with
        // 100 remaining of a 64-stack item it shows 64.
        item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), wish.remaining())));
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The template's own lore is kept, and the configured lines are added after it.
            List<String> loreLines = meta.hasLore() && meta.getLore() != null
                    ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            Map<String, String> values = values(wish);
            for (String line : lore) {
                loreLines.add(Text.item(Text.apply(line, values)));
            }
            meta.setLore(loreLines);
            item.setItemMeta(meta);
        }
        return net.beltaza.auction.lib.gui.Menu.displayOnly(item);
    }
}
