package net.beltaza.auction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.auction.lib.config.ConfigFile;
import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.gui.MenuListener;
import net.beltaza.auction.lib.gui.Menus;
import net.beltaza.auction.lib.gui.SignInput;
import net.beltaza.auction.lib.platform.Players;
import net.beltaza.auction.lib.platform.Scheduler;
import net.beltaza.auction.lib.storage.Storage;
import net.beltaza.auction.lib.storage.StorageFactory;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The auction house: listings, returns, history, auto-buy, menus and the
 * optional network sync between servers.
 */
public final class AuctionPlugin extends AuctionBase implements Listener {

    /** Storage for listings, parked items, history, wishes and prefs. */
    private Storage storage;

    /** The cross-server sync, null when the network mode is off. */
    private NetworkSync net;

    /** One writer thread keeps disk writes in change order and off main. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKAuction-Save"));

    private AuctionStore store;
    private TransactionLog transactions;
    private ReturnStore returns;
    private PlayerSaves playerSaves;
    private PlayerPrefs prefs;

    /**
     * Players with this permission may use their own FastSell choice for
     * the listing confirmation screen.
     */
    static final String FASTSELL_PERMISSION = "skauction.fastsell";
    static final String USE_PERMISSION = "skauction.use";

    private MenuConfig browseMenu;
    private MenuConfig mineMenu;
    private MenuConfig confirmMenu;
    private MenuConfig listingConfirmMenu;
    private MenuConfig historyMenu;
    private MenuConfig shulkerMenu;
    private MenuConfig autoBuyMenu;
    private MenuConfig autoBuyEditMenu;

    private AutoBuy autoBuy;
    private ChatPrompt chatPrompt;
    /** Word that cancels a chat prompt. */
    private volatile String cancelWord = "cancel";

    private long browseRefreshTicks;
    private Scheduler.Task expiryTask;
    private Scheduler.Task saveTask;

    private int maxListings;
    /** The configured default sort mode. */
    private SortMode defaultSort = SortMode.NEWEST;
    private int listingsCeiling;
    private long durationMillis;
    private double minPrice;
    private double maxPrice;
    private double feePercent;
    /** Whether a confirmation screen is shown before listing. */
    private boolean confirmBeforeListing;
    private Set<Material> blacklist = Set.of();

    private List<String> listingLore;
    private List<String> historyLore;
    private List<String> mineLore;
    private List<String> shulkerLore;
    private List<String> containsLore;
    private String dateFormatPattern;
    private DiscordHook discord;
    /** The sign-input channel for searches. */
    private SignInput signInput;

    /** How long an open sign waits for its text. */
    private static final int SIGN_TIMEOUT_SECONDS = 60;
    static final String NETWORK_TEST_PROPERTY = "skauction.network-test";

    @Override
    protected void start() {
        //DATA INTEGRITY GUARD
        if (new java.io.File(getDataFolder().getParentFile(), "Skript/scripts/ah.sk").exists()) {
            // The data folder's parent is the plugins folder, so this looks at
            // plugins/Skript/scripts/ah.sk. It only warns and startup goes on.
            getLogger().warning("plugins/Skript/scripts/ah.sk exists. If that script is a second");
            getLogger().warning("auction house, disable it - two of them can sell the same item twice.");
        }

        //READ SETTINGS AND OPEN THE STORAGE
        readSettings();
        org.bukkit.configuration.ConfigurationSection storageSection =
                config().yaml().getConfigurationSection("storage");
        storage = StorageFactory.baue(this, storageSection);
        net = NetworkSync.create(getLogger(), getDataFolder(),
                storageSection, storage, NETWORK_TEST_PROPERTY, "auction", "SKAuction-Net");
        if (net != null) {
            // The watermark starts from the current time before any store loads, so later change
            // reads begin from this start.
            net.startWatermark(System.currentTimeMillis());
        }
        store = new AuctionStore(this, storage, writer, net);
        returns = new ReturnStore(this, storage, writer, net);
        transactions = new TransactionLog(this, storage, writer,
                config().yaml().getInt("history.entries-per-player", 45), net);
        // The stores load before the listeners and timers below are registered, so a join, sweep
        // or save never runs against an unloaded store.
        store.load();
        returns.load();
        transactions.load();
        playerSaves = new PlayerSaves(this);
        prefs = new PlayerPrefs(this, storage, writer, net);
        prefs.load();
        AutoBuyStore autoBuyStore = new AutoBuyStore(this, storage, writer, net);
        autoBuyStore.load();
        autoBuy = new AutoBuy(this, autoBuyStore);
        chatPrompt = new ChatPrompt(this);
        // readSettings above ran before autoBuy and chatPrompt existed, so its configureAutoBuy
        // call returned early; this call is the one that applies the auto-buy settings at start.
        configureAutoBuy();
        loadMenus();

        //REGISTER LISTENERS AND THE COMMAND
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(chatPrompt, this);
        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (AuctionPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skauction_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }
        AuctionCommand executor = new AuctionCommand(this);
        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // runs without /ah.
        if (getCommand("ah") != null) {
            getCommand("ah").setExecutor(executor);
            getCommand("ah").setTabCompleter(executor);
        } else {
            getLogger().warning("Command /ah is missing from plugin.yml.");
        }

        //SCHEDULE AUTOMATIC TASKS
        // One minute period: expired listings return promptly.
        expiryTask = Scheduler.timer(this, this::sweepExpired, 20 * 60, 20 * 60);
        // The interval is at least 30 seconds and is then converted at 20 ticks per second. The
        // default 300 s gives 6000 ticks; a configured 10 is raised to 30, which gives 600 ticks.
        long saveTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds",
                300)) * 20L;
        saveTask = Scheduler.timer(this, () -> {
            store.save(false, false);
            returns.save(false, false);
            transactions.save(false, false);
            autoBuy.wishes().save(false, false);
            prefs.save(false);
        }, saveTicks, saveTicks);
        if (net != null) {
            try {
                net.loadHighest("listing");
                net.loadHighest("wish");
            } catch (java.sql.SQLException e) {
                getLogger().warning("Network: could not read the highest ids (" + e.getMessage()
                        + ") - new ids are found by trying instead.");
            }
            // A failed loadHighest above only logs; startup still starts the refill and the sync.
            net.async(net::refill);
            // The sync period is clamped to 2..300 seconds. The default is 5; a configured 1
            // becomes 2 and 600 becomes 300.
            long interval = Math.max(2, Math.min(300,
                    config().yaml().getLong("storage.mysql.sync-seconds", 5)));
            net.start(this::syncNetwork, interval);
            getLogger().info("Network mode: listings, parked items, auto-buy wishes and history are shared "
                    + "through the database table; other servers' changes arrive every "
                    + interval + " s. Every purchase is claimed in the database first.");
        }
        getLogger().info("Auction house: " + store.size() + " active listings"
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    /**
     * Applies what the other servers changed: listings, wishes, history,
     * prefs, parked items and auto-buy notes. Affected players are served
     * when they are online here.
     */
    private void syncNetwork() {
        // The same timestamp goes to changes() and to every confirm() below, so the window that
        // gets confirmed is exactly the one that was read.
        long runTime = System.currentTimeMillis();
        List changes;
        try {
            changes = net.changes(runTime);
        } catch (java.sql.SQLException e) {
            net.warn("could not read what the other servers changed: " + e.getMessage());
            return;
        }

        // This runs on every sync pass that could read the changes, even when nothing changed; a
        // failed read returns before it.
        returns.netRetry();

        // An empty pass is still confirmed with runTime, so the next read starts from this run.
        if (changes.isEmpty()) {
            net.confirm(changes, runTime);
            return;
        }

        // Change kinds as handled below: 'L' listings, 'W' wishes, 'H' history, 'P' prefs, 'R'
        // parked items, 'N' auto-buy notes. A kind with no changes is absent and yields null.
        Map<Character, Set<String>> changed = NetworkSync.byKind(changes);
        try {
            Set<String> listings = changed.get('L');
            if (listings != null) {
                store.netApply(listings);
            }
            Set<String> wishes = changed.get('W');
            if (wishes != null) {
                autoBuy.wishes().netApply(wishes);
            }
            for (UUID player : uuids(changed.get('H'))) {
                transactions.netReload(player);
            }
            for (UUID player : uuids(changed.get('P'))) {
                prefs.netReload(player);
            }
            for (UUID player : uuids(changed.get('R'))) {
                returns.netRecount(player);
                Player online = Bukkit.getPlayer(player);
                if (online != null && online.isOnline()) {
                    // Work for the player moves to the player's own thread; deliverReturns checks
                    // isOnline again there, so a player who leaves in between gets nothing taken.
                    Scheduler.atEntity(this, online, () -> deliverReturns(online, true));
                }
            }
            for (UUID player : uuids(changed.get('N'))) {
                Player online = Bukkit.getPlayer(player);
                if (online != null && online.isOnline() && autoBuy != null) {
                    Scheduler.atEntity(this, online, () -> {
                        // The online check is repeated here because the player may have left
                        // between scheduling and execution.
                        if (online.isOnline()) {
                            autoBuy.showNotes(online);
                        }
                    });
                }
            }
        } catch (java.sql.SQLException e) {
            net.warn("could not read the changed records: " + e.getMessage());
            // Returning here skips confirm, so the same changes are read and applied again on the
            // next pass.
            return;
        }
        // Confirmed only after everything was applied; a failure above
        // returns without confirming.
        net.confirm(changes, runTime);
    }

    /**
     * Parses the player ids of one change kind. Null, meaning the kind had no changes, gives an
     * empty list.
     */
    private static List<UUID> uuids(Set<String> ids) {
        if (ids == null) {
            return List.of();
        }
        List<UUID> result = new ArrayList<>();
        for (String id : ids) {
            try {
                result.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
                // a damaged row does not stop the others
            }
        }
        return result;
    }

    /** Reads the behaviour settings, shared by start and reload. */
    private void readSettings() {
        // Never below 1, so a configured 0 or a negative value still allows one listing.
        maxListings = Math.max(1, config().yaml().getInt("listings.max-per-player", 10));
        defaultSort = SortMode.byId(config().yaml().getString("default-sort", "newest"));
        // The ceiling is never below the base limit. With a base of 10 and a configured ceiling of
        // 5, the ceiling becomes 10 and no permission tier can apply.
        listingsCeiling = Math.max(maxListings, config().yaml().getInt("listings.permission-ceiling", 50));
        // Hours become milliseconds. The default 168 h is 604,800,000 ms; values below 1 count as
        // 1 h.
        durationMillis = Math.max(1, config().yaml().getLong("listings.duration-hours", 168)) * 3600_000L;
        // The lowest price is at least 0.01, and maxPrice below is at least this value, so
        // minPrice <= maxPrice always holds.
        minPrice = Math.max(0.01, config().yaml().getDouble("listings.min-price", 1.0));
        maxPrice = Math.max(minPrice, config().yaml().getDouble("listings.max-price", 1_000_000_000.0));
        // Clamped to 0..100. A configured 150 becomes 100 and -5 becomes 0.
        feePercent = Math.min(100.0, Math.max(0, config().yaml().getDouble("listings.fee-percent", 0)));
        confirmBeforeListing = config().yaml().getBoolean("listings.confirm-before-listing", true);
        blacklist = liesSperrliste();
        listingLore = List.copyOf(config().yaml().getStringList("listing-lore"));
        historyLore = List.copyOf(config().yaml().getStringList("history-lore"));
        mineLore = List.copyOf(config().yaml().getStringList("mine-lore"));
        shulkerLore = List.copyOf(config().yaml().getStringList("shulker-lore"));
        containsLore = List.copyOf(config().yaml().getStringList("contains-lore"));
        dateFormatPattern = config().yaml().getString("history.date-format", "yyyy/MM/dd HH:mm");
        // The Discord hook and sign input are created once and only reconfigured on reload, so the
        // same instances stay in use.
        if (discord == null) {
            discord = new DiscordHook(getLogger());
        }
        discord.configure(config().yaml().getConfigurationSection("discord"));
        if (signInput == null) {
            signInput = new SignInput(this);
        }
        String searchBy = config().yaml().getString("search.input", "chat");
        // Sign input is on only for "sign" (case and surrounding spaces ignored); a missing value
        // or any other word means chat.
        signInput.configure("search.input", searchBy != null && searchBy.trim().equalsIgnoreCase("sign"),
                SIGN_TIMEOUT_SECONDS);
        configureAutoBuy();
    }

    /** Tunables and prompt handling of auto-buy, shared by start and reload. */
    private void configureAutoBuy() {
        if (autoBuy == null || chatPrompt == null) {
            return;
        }
        autoBuy.configure(config().yaml());
        String word = config().yaml().getString("autobuy.cancel-word", "cancel");
        // A missing or blank word falls back to "cancel". The configured word is trimmed.
        cancelWord = word == null || word.isBlank() ? "cancel" : word.trim();
        // "cancel" always stays accepted next to the configured word. When the configured word is
        // also "cancel", the list simply holds it twice.
        chatPrompt.configure(List.of(cancelWord, "cancel"),
                config().yaml().getInt("autobuy.prompt-timeout-seconds", 60));
    }

    /** Loads all menu layouts; called by start and reload. */
    private void loadMenus() {
        ConfigFile browseFile = new ConfigFile(this, "menu-browse.yml").load(true);
        browseMenu = MenuConfig.load(browseFile.yaml(), "menu.layout", getLogger());
        // Negative seconds count as 0, which turns auto-refresh off. The default 60 s gives 1200
        // ticks.
        browseRefreshTicks = Math.max(0, browseFile.yaml().getInt("menu.auto-refresh-seconds", 60)) * 20L;
        mineMenu = MenuConfig.load(new ConfigFile(this, "menu-mine.yml").load(true).yaml(), "menu.layout", getLogger());
        confirmMenu = MenuConfig.load(new ConfigFile(this, "menu-confirm.yml").load(true).yaml(), "menu.layout", getLogger());
        listingConfirmMenu = MenuConfig.load(new ConfigFile(this, "menu-confirm-listing.yml").load(true).yaml(), "menu.layout", getLogger());
        historyMenu = MenuConfig.load(new ConfigFile(this, "menu-history.yml").load(true).yaml(), "menu.layout", getLogger());
        shulkerMenu = MenuConfig.load(new ConfigFile(this, "menu-shulker.yml").load(true).yaml(), "menu.layout", getLogger());
        autoBuyMenu = MenuConfig.load(new ConfigFile(this, "menu-autobuy.yml").load(true).yaml(), "menu.layout", getLogger());
        autoBuyEditMenu = MenuConfig.load(new ConfigFile(this, "menu-autobuy-edit.yml").load(true).yaml(), "menu.layout", getLogger());
    }

    /** Reloads config files; open GUIs close so stale layout cannot linger. */
    public void reload() {
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        config().load(true);
        readSettings();
        loadMenus();
    }

    @Override
    protected void stop() {
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        // Timers, auto-buy and the sync stop before the writer shuts down, so none of them queues
        // new work for the writer afterwards.
        if (expiryTask != null) {
            expiryTask.cancel();
            expiryTask = null;
        }
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
        if (autoBuy != null) {
            autoBuy.stop();
        }
        if (net != null) {
            net.stopSync();
        }
        // Let earlier change saves finish, then write the full states.
        writer.shutdown();
        try {
            // On a timeout there is only a warning, and the full saves below still run. On
            // interrupt the flag is restored and the saves also still run.
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending auction save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (store != null) {
            store.save(true, true);
        }
        if (returns != null) {
            returns.save(true, true);
        }
        if (transactions != null) {
            transactions.save(false, true);
        }
        if (autoBuy != null) {
            autoBuy.wishes().save(true, true);
        }
        if (prefs != null) {
            prefs.save(true);
        }
        // The storage is flushed and closed only after every store above has saved into it.
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        if (net != null) {
            net.shutdown();
            returns.netReportPending();
        }
        if (playerSaves != null) {
            playerSaves.flushAll();
        }
        if (discord != null) {
            discord.shutdown();
        }
        HandlerList.unregisterAll((org.bukkit.plugin.Plugin) this);
    }

    // EXPIRED LISTINGS

    /** Moves all expired listings to the owners' return storages. */
    private void sweepExpired() {
        // takeExpired has already removed these listings from the store, so each one must reach
        // the returns below or its item is gone.
        List<Listing> expired = store.takeExpired();
        if (expired.isEmpty()) {
            return;
        }
        Map<UUID, List<String>> notify = new LinkedHashMap<>();
        for (Listing listing : expired) {
            if (store.network()) {
                returns.noteParked(listing.seller());
            } else {
                returns.add(listing.seller(), listing.item(), listing.encoded());
            }
            // One message list per seller. The LinkedHashMap keeps sellers in the order their
            // first listing expired.
            notify.computeIfAbsent(listing.seller(), k -> new ArrayList<>()).add(itemName(listing.item()));
        }
        // Durable first: the items were already moved out of the listings.
        returns.save(false, false);
        store.save(false, false);

        for (Map.Entry<UUID, List<String>> entry : notify.entrySet()) {
            Player seller = Bukkit.getPlayer(entry.getKey());
            // Offline sellers get no message here; their returns stay pending until onJoin
            // delivers them.
            if (seller == null || !seller.isOnline()) {
                continue;
            }
            // Deliver on the owner thread; checks apply again at execution.
            List<String> names = entry.getValue();
            Scheduler.atEntity(this, seller, () -> {
                if (!seller.isOnline()) {
                    return;
                }
                for (String name : names) {
                    send(seller, "expired-returned", Map.of("item", name));
                }
                deliverReturns(seller, false);
            });
        }
    }

    /** Saves listings, returns and history now. */
    public void persistNow() {
        store.save(false, false);
        returns.save(false, false);
        transactions.save(false, false);
    }

    /** Delivers pending returns automatically as soon as someone joins. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The notice only shows when more returns are pending than what
        // auto-buy had parked for the player.
        int parked = autoBuy == null ? 0 : autoBuy.wishes().takeParked(player.getUniqueId());
        // Example: 3 pending returns with 3 parked by auto-buy are delivered without the notice; 4
        // pending with 3 parked show it.
        deliverReturns(player, returns.count(player.getUniqueId()) > parked);
        // The notes are shown 40 ticks (2 s) after the join, on the player's thread, and only if
        // the player is still online then.
        if (autoBuy != null && autoBuy.wishes().hasNotes(player.getUniqueId())) {
            // Shortly delayed, on the player's own thread.
            Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> {
                if (player.isOnline()) {
                    autoBuy.showNotes(player);
                }
            }), 40L);
        }
    }

    /** Drops the quitting player from the pending saves. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        playerSaves.forget(event.getPlayer());
    }

    PlayerSaves playerSaves() {
        return playerSaves;
    }

    /** Puts all pending returns into the inventory; leftovers are dropped. */
    void deliverReturns(Player player) {
        deliverReturns(player, true);
    }

    /**
     * Hands out the player's pending returns. With {@code notify} the
     * player is also informed by chat message.
     */
    void deliverReturns(Player player, boolean notify) {
        // An offline player is skipped before anything is taken, so the returns stay stored.
        if (!player.isOnline()) {
            return;
        }
        if (returns.network()) {
            deliverReturnsNet(player, notify);
            return;
        }
        List<ItemStack> items = returns.take(player.getUniqueId());
        if (items.isEmpty()) {
            return;
        }
        for (ItemStack item : items) {
            giveOrDrop(player, item);
        }
        // Saved right after the items were handed out, so the stored returns no longer hold them.
        returns.save(false, false);
        playerSaves.mark(player);
        if (notify) {
            send(player, "returns-delivered", Map.of());
        }
    }

    /** The network variant of the hand-out. */
    private void deliverReturnsNet(Player player, boolean notify) {
        ReturnStore.Taken taken = returns.takeNet(player.getUniqueId());
        if (taken.items().isEmpty()) {
            return;
        }
        for (ItemStack item : taken.items()) {
            giveOrDrop(player, item);
        }
        playerSaves.mark(player);
        // In network mode the notice also needs taken.other() > 0; notify alone is not enough.
        if (notify && taken.other() > 0) {
            send(player, "returns-delivered", Map.of());
        }
    }

    /** Gives the stack to the player; does not fit means go to the ground. */
    void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the stacks that did not fit; each of them is dropped at the player's
        // feet, so nothing is lost on a full inventory.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    /**
     * Asks for a search text on a sign. False when sign input is off; the
     * caller must start its chat prompt then.
     */
    public boolean searchBySign(Player player, String messageKey, java.util.function.Consumer<String> onSubmit,
                                Runnable onCancel) {
        if (signInput == null || !signInput.active()) {
            return false;
        }
        signInput.ask(player, config().yaml().getStringList("messages." + messageKey), onSubmit, onCancel);
        return true;
    }


    // GETTERS

    public void send(CommandSender to, String key, Map<String, String> values) {
        message(to, key, values);
    }

    @Override
    public net.beltaza.auction.lib.economy.EconomyHook economy() {
        return super.economy();
    }

    /** The visible name of an item: display name stripped of colors, else the type. */
    public String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName() && meta.getDisplayName() != null
                && !meta.getDisplayName().isEmpty()) {
            return Text.strip(meta.getDisplayName());
        }
        // Without a display name the type name is used, e.g. DIAMOND_SWORD becomes "diamond
        // sword".
        return item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** One money formatting for every place that shows money. */
    public String money(double value) {
        return EconomyHook.format(value);
    }

    public AuctionStore store() {
        return store;
    }

    /** Who sold or bought what. */
    public TransactionLog transactions() {
        return transactions;
    }

    /**
     * Removes a listing without buying it and puts the item into the
     * seller's return storage. The owner, if online, gets a note with the
     * item name and the returns.
     *
     * @return The removed listing, or null if the id was unknown.
     */
    public Listing adminEntfernen(long id) {
        Listing listing;
        // In network mode the store moves the item to the returns itself and only the parked note
        // is kept here; otherwise the item is added to the returns and both are saved, returns
        // first.
        if (store.network()) {
            listing = store.removeToReturns(id);
            if (listing == null) {
                return null;
            }
            returns.noteParked(listing.seller());
        } else {
            listing = store.remove(id);
            if (listing == null) {
                return null;
            }
            returns.add(listing.seller(), listing.item(), listing.encoded());
            // Durable first.
            returns.save(false, false);
            store.save(false, false);
        }
        Player seller = Bukkit.getPlayer(listing.seller());
        if (seller != null && seller.isOnline()) {
            Scheduler.atEntity(this, seller, () -> {
                if (!seller.isOnline()) {
                    return;
                }
                send(seller, "admin-removed-yours", Map.of("item", itemName(listing.item())));
                deliverReturns(seller, false);
            });
        }
        return listing;
    }

    public ReturnStore returns() {
        return returns;
    }

    public MenuConfig browseMenuConfig() {
        return browseMenu;
    }

    public MenuConfig mineMenuConfig() {
        return mineMenu;
    }

    public MenuConfig confirmMenuConfig() {
        return confirmMenu;
    }

    public MenuConfig listingConfirmMenuConfig() {
        return listingConfirmMenu;
    }

    public MenuConfig historyMenuConfig() {
        return historyMenu;
    }

    public MenuConfig shulkerMenuConfig() {
        return shulkerMenu;
    }

    public MenuConfig autoBuyMenuConfig() {
        return autoBuyMenu;
    }

    public MenuConfig autoBuyEditMenuConfig() {
        return autoBuyEditMenu;
    }

    AutoBuy autoBuy() {
        return autoBuy;
    }

    ChatPrompt chatPrompt() {
        return chatPrompt;
    }

    String cancelWord() {
        return cancelWord;
    }

    /** Interval in server ticks, 0 means no automatic refresh. */
    public long browseRefreshTicks() {
        return browseRefreshTicks;
    }

    /** Whether listing starts with the confirmation screen, default. */
    public boolean confirmBeforeListing() {
        return confirmBeforeListing;
    }

    /**
     * Per player: with {@value #FASTSELL_PERMISSION}, a saved FastSell
     * choice overrides the default.
     */
    public boolean confirmBeforeListing(Player player) {
        // The saved choice is ignored without the permission. A null choice means none was saved
        // and the default applies. A saved FastSell true returns false, so no confirmation is
        // shown.
        if (player.hasPermission(FASTSELL_PERMISSION)) {
            Boolean choice = prefs.fastSell(player.getUniqueId());
            if (choice != null) {
                return !choice;
            }
        }
        return confirmBeforeListing;
    }

    /** Whether the player skips the listing confirmation screen. */
    public boolean fastSell(Player player) {
        return !confirmBeforeListing(player);
    }

    /** Saves the player's FastSell choice right away and confirms it in chat. */
    public void setFastSell(Player player, boolean fast) {
        prefs.setFastSell(player.getUniqueId(), fast);
        // Saved at once rather than at the next timer, so the choice is kept even if the server
        // stops first.
        prefs.save(false);
        send(player, fast ? "fastsell-on" : "fastsell-off", Map.of());
    }

    /** The colored word for the status line, from the config. */
    public String fastSellStatus(Player player) {
        boolean on = fastSell(player);
        return config().yaml().getString("fastsell.status-names." + (on ? "on" : "off"),
                on ? "&#71F521ON" : "&#FF2121OFF");
    }

    /** The fee owed to the house for this sale price, 0 if disabled. */
    public double fee(double price) {
        // Example: 5 % of a price of 200 is 10. At 0 % no multiplication takes place.
        return feePercent <= 0 ? 0.0 : price * feePercent / 100.0;
    }

    public boolean blacklisted(Material material) {
        return blacklist.contains(material);
    }

    private Set<Material> liesSperrliste() {
        Set<Material> result = new LinkedHashSet<>();
        for (String name : config().yaml().getStringList("listings.blacklist")) {
            if (name == null || name.isBlank()) {
                continue;
            }
            // Names are trimmed and upper-cased before matching. Unknown names are logged and
            // skipped, so one typo does not void the whole list.
            Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
            if (material == null) {
                getLogger().warning("listings.blacklist: no such item '" + name.trim()
                        + "' - that line does not block anything.");
                continue;
            }
            result.add(material);
        }
        // The LinkedHashSet drops duplicates, and the copy is unmodifiable.
        return Set.copyOf(result);
    }

    /** The configured default sort mode. */
    public SortMode defaultSort() {
        return defaultSort;
    }

    /** The configured listing limit, without permission tiers. */
    public int maxListings() {
        return maxListings;
    }

    /**
     * The limit that applies to this player: the highest granted
     * {@code skauction.listings.<amount>} up to the configured ceiling,
     * else the configured limit.
     */
    public int maxListings(Player player) {
        // The count goes down from the ceiling, so the first granted amount is the highest. Only
        // amounts above the base limit are checked. Example: base 10, ceiling 50, with .20 and .30
        // granted gives 30; a granted .60 is never checked.
        for (int amount = listingsCeiling; amount > maxListings; amount--) {
            if (player.hasPermission("skauction.listings." + amount)) {
                return amount;
            }
        }
        return maxListings;
    }

    public long durationMillis() {
        return durationMillis;
    }

    public double minPrice() {
        return minPrice;
    }

    public double maxPrice() {
        return maxPrice;
    }

    public List<String> listingLore() {
        return listingLore;
    }

    public List<String> historyLore() {
        return historyLore;
    }

    public List<String> mineLore() {
        return mineLore;
    }

    public List<String> shulkerLore() {
        return shulkerLore;
    }

    public List<String> containsLore() {
        return containsLore;
    }

    /** The word for a sort mode, from the config with the mode's display name as fallback. */
    public String sortName(SortMode mode) {
        return config().yaml().getString("sort-names." + mode.id(), mode.display());
    }

    /** One GUI line for a sort option, selected or not. */
    public String sortLine(SortMode mode, SortMode reference) {
        String key = mode == reference ? "sort-line.selected" : "sort-line.option";
        String arrow = String.valueOf('\u25B6');
        String fallback = mode == reference
                ? "&#71F521" + arrow + " %sort%" : "&8" + arrow + " &f%sort%";
        return config().yaml().getString(key, fallback);
    }

    /** The word for a filter mode, from the config with the mode's display name as fallback. */
    public String filterName(FilterMode mode) {
        return config().yaml().getString("filter-names." + mode.id(), mode.display());
    }

    /** One GUI's line for a filter option, same scheme as sortLine. */
    public String filterLine(FilterMode mode, FilterMode reference) {
        String key = mode == reference ? "filter-line.selected" : "filter-line.option";
        String arrow = String.valueOf('\u25B6');
        String fallback = mode == reference
                ? "&#71F521" + arrow + " %filter%" : "&8" + arrow + " &f%filter%";
        return config().yaml().getString(key, fallback);
    }

    /** Java date pattern for history entries in the GUI. */
    public String dateFormatPattern() {
        return dateFormatPattern;
    }

    // PREREQUISITES

    /** False (and the notice) without {@value #USE_PERMISSION}. */
    public boolean mayUse(Player player) {
        if (player.hasPermission(USE_PERMISSION)) {
            return true;
        }
        send(player, "no-permission", Map.of());
        return false;
    }

    /**
     * Checks all conditions for a listing without changing anything; the
     * player is told which one fails.
     */
    public boolean canList(Player player, double price, ItemStack hand) {
        // Checks run in this order and stop at the first failure, so the player sees only one
        // message. Prices are checked before the held item.
        if (!mayUse(player)) {
            return false;
        }
        if (!economy().available()) {
            send(player, "no-economy", Map.of());
            return false;
        }
        if (price < minPrice) {
            send(player, "price-too-low", Map.of("min", money(minPrice)));
            return false;
        }
        if (price > maxPrice) {
            send(player, "price-too-high", Map.of("max", money(maxPrice)));
            return false;
        }
        // The limit is reached at equality: with a limit of 10 and 10 active listings, the listing
        // is refused.
        if (store.countOf(player.getUniqueId()) >= maxListings(player)) {
            send(player, "too-many-listings", Map.of("max", String.valueOf(maxListings(player))));
            return false;
        }
        if (hand == null || hand.getType().isAir()) {
            send(player, "nothing-in-hand", Map.of());
            return false;
        }
        if (blacklisted(hand.getType())) {
            send(player, "blacklisted", Map.of("item", itemName(hand)));
            return false;
        }
        return true;
    }

    /** Puts the price onto the held item as listing. */
    public void listFromHand(Player player, double price) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!canList(player, price, hand)) {
            return;
        }
        // The item leaves the hand before it is stored.
        ItemStack item = hand.clone();
        // The hand is cleared before store.add, so the same stack cannot be listed twice. The
        // catch below hands the clone back if storing fails.
        player.getInventory().setItemInMainHand(null);

        Listing listing;
        try {
            listing = store.add(player.getUniqueId(), player.getName(), item, price, durationMillis);
        } catch (RuntimeException e) {
            // Removed but not stored means hand it back.
            giveOrDrop(player, item);
            send(player, "listing-failed", Map.of());
            getLogger().log(Level.SEVERE, "Could not list " + item.getType() + " for "
                    + player.getName() + " - the item was handed back", e);
            return;
        }
        send(player, "listed", Map.of("item", itemName(listing.item()), "price", money(price)));
        broadcastListing(player, listing.item(), price);
        announceOnDiscord(player, listing.item(), price);
        // Save the player's inventory now that the item is gone from it.
        player.saveData();
        persistNow();
        // Auto-buy sees the listing only after it has been announced and persisted.
        autoBuy.listed(listing);
    }

    /**
     * Announces a freshly placed listing in chat.
     * Color/player/item/price replaced; disabled when the line is empty.
     */
    public void broadcastListing(Player seller, ItemStack item, double price) {
        String template = config().yaml().getString("messages.listed-broadcast", "");
        if (template == null || template.isEmpty()) {
            return;
        }
        String text = Text.apply(prefix() + template, Map.of("player", seller.getName(),
                "item", itemName(item), "price", money(price)));
        // The permission name can be configured; players who hold it get no broadcast.
        String mutePermission = config().yaml().getString("broadcast.mute-permission", "skauction.mute");
        // The message is formatted once, outside the per-player loop.
        String broadcast = Text.chat(text);
        Players.each(this, player -> {
            if (!player.hasPermission(mutePermission)) {
                player.sendMessage(broadcast);
            }
        });
    }

    /**
     * Announces the listing on Discord when {@code discord.message} is set;
     * color codes are stripped after the placeholders are replaced.
     */
    private void announceOnDiscord(Player seller, ItemStack item, double price) {
        if (discord == null) {
            return;
        }
        String template = config().yaml().getString("discord.message", "");
        if (template == null || template.isEmpty()) {
            return;
        }
        discord.announce(price, Text.strip(Text.apply(template, Map.of(
                "player", seller.getName(),
                "item", itemName(item),
                "price", money(price)))));
    }

    /**
     * Posts a sale on Discord when {@code discord.post-sales} is on.
     *
     * @param buyer The buyer.
     * @param seller The seller.
     * @param item The item.
     * @param price The price.
     */
    public void announceSaleOnDiscord(String buyer, String seller, ItemStack item, double price) {
        // Sale posts are off unless discord.post-sales is true. An empty sale-message also
        // disables them.
        if (discord == null || !config().yaml().getBoolean("discord.post-sales", false)) {
            return;
        }
        String template = config().yaml().getString("discord.sale-message", "");
        if (template == null || template.isEmpty()) {
            return;
        }
        // A failed post only gets logged.
        try {
            // "player" is filled with the buyer as well, so templates using %player% still
            // resolve.
            discord.announce(price, Text.strip(Text.apply(template, Map.of(
                    "buyer", buyer, "seller", seller, "player", buyer, "item", itemName(item),
                    "price", money(price)))));
        } catch (RuntimeException e) {
            getLogger().log(Level.WARNING, "Could not queue the Discord sale post", e);
        }
    }


    /** The Discord webhook hook. */
    DiscordHook discordHook() {
        return discord;
    }
}
