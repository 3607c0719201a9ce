/*
 * Handles the public auction command and its tab completion, turning typed arguments into plugin
 * calls or opened menus. A reload runs before the player check, so the console can use it too.
 * Every other path needs a player who passes `mayUse`, and it first hands pending returns to that
 * player through `deliverReturns`. The switch then sends known subcommands to their private
 * handlers. Any other word is tried as a seller name, and if no seller matches it becomes a
 * search. Tab completion offers only the subcommands and switches that the sender's permissions
 * allow.
 */
package net.beltaza.auction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Oeffentliches Auktionskommando. Tab-Vervollstaendigung mit
 * Seller-Filter, nur wenn man es nutzen darf.
 */
public final class AuctionCommand implements CommandExecutor, TabCompleter {

    private static final String RELOAD_PERMISSION = "skauction.reload";
    /**
     * Used only by tab completion, to tell a search term in the first argument apart from a real
     * subcommand.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("sell", "search", "view", "history", "mine", "help", "reload",
                    "autobuy", "fastsell");

    private final AuctionPlugin plugin;

    public AuctionCommand(AuctionPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The reload check comes before the player check, so console senders can reload. The reply
        // reports the listing count read after the reload.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission(RELOAD_PERMISSION)) {
                plugin.send(sender, "no-permission", Map.of());
                return true;
            }
            plugin.reload();
            plugin.send(sender, "reloaded", Map.of("listings", String.valueOf(plugin.store().size())));
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage(Text.chat("Only players can use the auction house."));
            return true;
        }
        // A player who fails `mayUse` gets no further reply here. Any message has to come from
        // `mayUse` itself.
        if (!plugin.mayUse(player)) {
            return true;
        }
        // Runs before the subcommand switch, so pending returns are handed over whichever
        // subcommand follows.
        plugin.deliverReturns(player);

        if (args.length == 0) {
            new BrowseMenu(player, plugin, null).open();
            return true;
        }

        // Unlike the default branch, `search` and `history` pass their terms through `rest`
        // without lowercasing them.
        switch (args[0].toLowerCase(java.util.Locale.ROOT)) {
            case "sell" -> sell(player, args);
            case "view" -> view(player, args);
            case "search" -> {
                if (args.length < 2) {
                    plugin.send(player, "search-usage", Map.of());
                    return true;
                }
                new BrowseMenu(player, plugin, rest(args)).open();
            }
            case "help" -> plugin.send(player, "help", Map.of());
            case "history" -> new HistoryMenu(player, plugin, args.length < 2 ? null : rest(args)).open();
            case "mine" -> new MineMenu(player, plugin).open();
            case "autobuy" -> autobuy(player, args);
            case "fastsell" -> fastsell(player, args);
            default -> {
                // Bequemlichkeit: existiert der Tippname als Verkaeufer?
                // Dann dessen Angebote mit einem Klick statt zu tippen.
                if (args.length == 1 && !verkaeuferMenue(player, args[0])) {
                    new BrowseMenu(player, plugin, args[0].toLowerCase(java.util.Locale.ROOT)).open();
                } else if (args.length > 1) {
                    // With several words, all arguments are joined, the first one included.
                    // Example: `diamond stack` becomes the search term `diamond stack`.
                    new BrowseMenu(player, plugin, String.join(" ", args).toLowerCase(java.util.Locale.ROOT)).open();
                }
            }
        }
        return true;
    }

    private static String rest(String[] args) {
        // Joins every argument after the subcommand with single spaces. Example: `search red wool`
        // gives `red wool`. With only the subcommand, the result is empty.
        return String.join(" ", Arrays.copyOfRange(args, 1, args.length));
    }

    /** view <player> - den Auftritt eines Verkaeufers ansehen. */
    private void view(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "view-usage", Map.of());
            return;
        }
        java.util.UUID uuid = null;
        String name = args[1];
        // The seller UUID is found through their active listings, so a player with no listings
        // can't be viewed. The first match also supplies the name with its stored capitalization.
        for (Listing listing : plugin.store().all()) {
            if (listing.sellerName().equalsIgnoreCase(name)) {
                uuid = listing.seller();
                name = listing.sellerName();
                break;
            }
        }
        if (uuid == null) {
            plugin.send(player, "view-empty", Map.of("player", name));
            return;
        }
        new BrowseMenu(player, plugin, null, uuid, name).open();
    }

    private void autobuy(Player player, String[] args) {
        AutoBuy autoBuy = plugin.autoBuy();
        // The enabled check runs before the permission check, so while the feature is off everyone
        // gets `autobuy-disabled`.
        if (!autoBuy.enabled()) {
            plugin.send(player, "autobuy-disabled", Map.of());
            return;
        }
        if (!player.hasPermission("skauction.autobuy")) {
            plugin.send(player, "no-permission", Map.of());
            return;
        }
        // autobuy - die eigenen Gesuche verwalten.
        if (args.length == 1) {
            new AutoBuyMenu(player, plugin).open();
            return;
        }
        // autobuy add <maxpreis> [anzahl] - das in der Hand gehaltene
        // Item wird gesucht.
        if (!args[1].equalsIgnoreCase("add") || args.length < 3 || args.length > 4) {
            plugin.send(player, "autobuy-usage", Map.of());
            return;
        }
        double maxPrice = EconomyHook.parseAmount(args[2]);
        // `null` stands for an order with no amount given. A count that `parseCount` rejects stops
        // the command and names `maxAmount` in the reply.
        Integer amount = null;
        if (args.length == 4) {
            amount = AutoBuyEditMenu.parseCount(args[3]);
            if (amount == null) {
                plugin.send(player, "autobuy-bad-amount", Map.of("max", String.valueOf(autoBuy.maxAmount())));
                return;
            }
        }
        // The item comes from a clone of the main-hand stack, so later changes to the hand don't
        // alter the stored order. The price goes to `create` without being checked here.
        autoBuy.create(player, player.getInventory().getItemInMainHand().clone(), maxPrice, amount);
    }

    private void fastsell(Player player, String[] args) {
        if (!player.hasPermission("skauction.fastsell")) {
            plugin.send(player, "no-permission", Map.of());
            return;
        }
        boolean enable;
        if (args.length == 1) {
            // With no argument, the current state is read and inverted, so the command toggles.
            enable = !plugin.fastSell(player);
        } else if (args.length == 2 && args[1].equalsIgnoreCase("on")) {
            enable = true;
        } else if (args.length == 2 && args[1].equalsIgnoreCase("off")) {
            enable = false;
        } else {
            plugin.send(player, "fastsell-usage", Map.of());
            return;
        }
        plugin.setFastSell(player, enable);
    }

    private void sell(Player player, String[] args) {
        if (args.length < 2) {
            plugin.send(player, "sell-usage", Map.of());
            return;
        }
        double price = EconomyHook.parseAmount(args[1]);
        ItemStack hand = player.getInventory().getItemInMainHand();
        // `canList` checks the price and the held item. When it refuses, this method sends no
        // message of its own.
        if (!plugin.canList(player, price, hand)) {
            return;
        }
        if (!plugin.confirmBeforeListing(player)) {
            plugin.listFromHand(player, price);
        } else {
            // The confirm menu gets a clone of the hand, so the price and item are fixed at the
            // moment the command was typed.
            new ListingConfirmMenu(player, plugin, price, hand.clone()).open();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean darf = sender.hasPermission("skauction.use");
        // Ohne Nutzrecht gibt es keine Tipphilfe - kein Vorfuehren der Kommandos.
        if (!darf && args.length > 1) {
            return Collections.emptyList();
        }
        if (args.length == 1) {
            List<String> sub = new ArrayList<>();
            // This list leaves out `reload`, `autobuy` and `fastsell`, because each of those has
            // its own permission check below.
            for (String s : List.of("sell", "search", "view", "history", "mine", "help")) {
                if (darf && s.startsWith(args[0].toLowerCase(java.util.Locale.ROOT))) sub.add(s);
            }
            if ("reload".startsWith(args[0].toLowerCase(java.util.Locale.ROOT))
                    && sender.hasPermission(RELOAD_PERMISSION)) sub.add("reload");
            if (darf && "autobuy".startsWith(args[0].toLowerCase(java.util.Locale.ROOT))
                    && plugin.autoBuy().enabled() && sender.hasPermission("skauction.autobuy")) sub.add("autobuy");
            if (darf && "fastsell".startsWith(args[0].toLowerCase(java.util.Locale.ROOT))
                    && sender.hasPermission("skauction.fastsell")) sub.add("fastsell");
            return sub;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sell")) {
            return List.of("<price>");
        }
        // For `fastsell`, this branch returns for any argument count, so the later search logic
        // never sees it.
        if (args[0].equalsIgnoreCase("fastsell")) {
            if (args.length == 2 && sender.hasPermission("skauction.fastsell")) {
                List<String> hits = new ArrayList<>();
                for (String option : List.of("on", "off")) {
                    if (option.startsWith(args[1].toLowerCase(java.util.Locale.ROOT))) hits.add(option);
                }
                return hits;
            }
            return Collections.emptyList();
        }
        if (args[0].equalsIgnoreCase("autobuy")) {
            if (args.length == 2) {
                return "add".startsWith(args[1].toLowerCase(java.util.Locale.ROOT)) ? List.of("add") : List.of();
            }
            if (args.length == 3 && args[1].equalsIgnoreCase("add")) {
                return List.of("<max-price-each>");
            }
            if (args.length == 4 && args[1].equalsIgnoreCase("add")) {
                return List.of("[amount]");
            }
            return Collections.emptyList();
        }
        String first = args[0].toLowerCase(java.util.Locale.ROOT);
        // Bei Suchbegriffen die Schalter `stack`/`shulker` vorschlagen.
        boolean istSuche = first.equals("search") ? args.length >= 3
                : args.length >= 2 && !SUBCOMMANDS.contains(first);
        if (istSuche) {
            List<String> hits = new ArrayList<>();
            String letztes = args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
            // Schon eingetragene Schalter nicht nochmal vorschlagen.
            List<String> besetzt = java.util.Arrays.asList(args).subList(0, args.length - 1);
            for (String option : List.of("stack", "shulker")) {
                if (option.startsWith(letztes) && besetzt.stream().noneMatch(option::equalsIgnoreCase)) {
                    hits.add(option);
                }
            }
            return hits;
        }
        // view -> Namen von Verkaeufern, die gerade etwas anbieten.
        if (args.length == 2 && args[0].equalsIgnoreCase("view")) {
            List<String> hits = new ArrayList<>();
            String tipp = args[1].toLowerCase(java.util.Locale.ROOT);
            for (Listing listing : plugin.store().all()) {
                String name = listing.sellerName();
                // Names from several listings by the same seller are added only once.
                if (name.toLowerCase(java.util.Locale.ROOT).startsWith(tipp) && !hits.contains(name)) {
                    hits.add(name);
                }
            }
            return hits;
        }
        return Collections.emptyList();
    }

    /** Gibt es den Namen als Verkaeufer? Dann dessen Angebote direkt zeigen. */
    private boolean verkaeuferMenue(Player player, String name) {
        // Stops at the first matching listing, and the menu it opens uses that listing's UUID and
        // stored name.
        for (Listing listing : plugin.store().all()) {
            if (listing.sellerName().equalsIgnoreCase(name)) {
                new BrowseMenu(player, plugin, null, listing.seller(), listing.sellerName()).open();
                return true;
            }
        }
        return false;
    }
}
