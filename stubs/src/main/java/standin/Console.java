// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** The console lines, one a step, as a player or the server owner would act. */
final class Console {

    static final String HELP = """
            Console lines:
              join NAME | quit NAME | op NAME | perm NAME NODE [true|false]
              money NAME [AMOUNT]                      shows or sets the balance
              give NAME MATERIAL [AMOUNT] [name=TEXT] [lore=TEXT|TEXT] [contents=MATERIAL:AMOUNT,...]
              cmd NAME LABEL ARGS...                   a command as the player types it, without the slash
              console LABEL ARGS...                    the same from the server console
              tab NAME LABEL ARGS...                   completions (a trailing space completes an empty argument)
              click NAME SLOT [left|right|shift-left|shift-right]    raw slot of the open view
              drag NAME SLOT                           drags the cursor's stack onto the slot
              chat NAME TEXT | sign NAME LINE|LINE|... | papi NAME TEXT
              look NAME (open menu) | inv NAME (inventory) | wait TICKS | stop""";

    private Console() {}

    static void run(StandinServer server, String line) {
        String text = line.stripLeading();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isBlank()) {
            server.out(HELP);
            return;
        }
        String[] verb = head(text);
        String rest = verb[1];
        switch (verb[0].toLowerCase(Locale.ROOT)) {
            case "join" -> {
                if (rest == null || rest.isBlank()) {
                    server.out(HELP);
                } else {
                    server.join(rest.trim());
                }
            }
            case "stop" -> server.stop();
            case "wait" -> {
                Integer ticks = number(rest);
                if (ticks == null) {
                    server.out(HELP);
                } else {
                    for (int i = 0; i < ticks; i++) {
                        // Time passes only through this loop: each call runs one scheduler tick,
                        // whereas a real server ticks on its own, about twenty times a second.
                        server.scheduler().tick();
                    }
                }
            }
            case "console" -> {
                if (rest == null || rest.isEmpty()) {
                    server.out(HELP);
                } else {
                    server.dispatch(server.consoleSender(), rest);
                }
            }
            default -> withPlayer(server, verb[0].toLowerCase(Locale.ROOT), rest);
        }
    }

    /** The lines that start with a player's name. */
    private static void withPlayer(StandinServer server, String verb, String rest) {
        if (rest == null || rest.isBlank()) {
            server.out(HELP);
            return;
        }
        String[] split = head(rest.stripLeading());
        String name = split[0];
        String tail = split[1];
        switch (verb) {
            case "op" -> {
                StandinPlayer player = server.knownOrNew(name);
                player.op = true;
                server.out("* " + player.getName() + " is an operator");
            }
            case "perm" -> {
                String[] args = tail == null ? new String[0] : tail.trim().split(" +");
                if (args.length < 1 || args[0].isEmpty()) {
                    server.out(HELP);
                    return;
                }
                StandinPlayer player = server.knownOrNew(name);
                boolean value = args.length < 2 || Boolean.parseBoolean(args[1]);
                player.permissions.put(args[0].toLowerCase(Locale.ROOT), value);
                server.out("* " + player.getName() + ": " + args[0] + " = " + value);
            }
            case "money" -> money(server, server.knownOrNew(name), tail);
            case "papi" -> {
                if (!(server.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderPlugin)) {
                    server.out("PlaceholderAPI is not installed");
                    return;
                }
                server.out(PlaceholderAPI.setPlaceholders(server.offlineOrOnline(server.knownOrNew(name)),
                        tail == null ? "" : tail));
            }
            case "quit", "cmd", "tab", "click", "drag", "chat", "sign", "look", "inv", "give" -> {
                StandinPlayer player = server.onlinePlayer(name);
                if (player == null) {
                    server.out(name + " is not online");
                    return;
                }
                online(server, verb, player, tail);
            }
            default -> server.out(HELP);
        }
    }

    private static void online(StandinServer server, String verb, StandinPlayer player, String tail) {
        switch (verb) {
            case "quit" -> server.quit(player);
            case "look" -> look(server, player);
            case "inv" -> inv(server, player);
            case "cmd" -> {
                if (tail == null || tail.isEmpty()) {
                    server.out(HELP);
                } else {
                    server.dispatch(player, tail);
                }
            }
            case "tab" -> {
                if (tail == null || tail.isEmpty()) {
                    server.out(HELP);
                } else {
                    server.tabComplete(player, tail);
                }
            }
            case "chat" -> server.chat(player, tail == null ? "" : tail);
            case "sign" -> {
                String[] typed = (tail == null ? "" : tail).split("\\|", -1);
                String[] lines = new String[4];
                for (int i = 0; i < 4; i++) {
                    lines[i] = i < typed.length ? typed[i] : "";
                }
                server.sign(player, lines);
            }
            case "click" -> {
                String[] args = tail == null ? new String[0] : tail.trim().split(" +");
                Integer slot = args.length == 0 ? null : number(args[0]);
                ClickType type = args.length < 2 ? ClickType.LEFT : switch (args[1].toLowerCase(Locale.ROOT)) {
                    case "left" -> ClickType.LEFT;
                    case "right" -> ClickType.RIGHT;
                    case "shift-left" -> ClickType.SHIFT_LEFT;
                    case "shift-right" -> ClickType.SHIFT_RIGHT;
                    default -> null;
                };
                if (slot == null || type == null) {
                    server.out(HELP);
                } else {
                    server.out(player.click(slot, type));
                }
            }
            case "drag" -> {
                Integer slot = number(tail);
                server.out(slot == null ? HELP : player.drag(slot));
            }
            case "give" -> give(server, player, tail);
            default -> server.out(HELP);
        }
    }

    private static void money(StandinServer server, StandinPlayer player, String amount) {
        StandinEconomy economy = server.economy();
        if (economy == null) {
            server.out("no economy: Vault is left out");
            return;
        }
        if (amount != null && !amount.isBlank()) {
            try {
                economy.set(player.getUniqueId(), Double.parseDouble(amount.trim()));
            } catch (NumberFormatException e) {
                server.out(HELP);
                return;
            }
        }
        server.out("* " + player.getName() + " has "
                + economy.format(economy.getBalance(server.offlineOrOnline(player))));
    }

    /** Puts a new stack into the main hand; what the hand held before moves into the inventory. */
    private static void give(StandinServer server, StandinPlayer player, String tail) {
        String[] tokens = tail == null ? new String[0] : tail.trim().split(" +");
        Material material = tokens.length == 0 || tokens[0].isEmpty() ? null : Material.matchMaterial(tokens[0]);
        if (material == null || material.isAir()) {
            server.out(tokens.length == 0 ? HELP : "no such item: " + tokens[0]);
            return;
        }
        int next = 1;
        int amount = 1;
        if (tokens.length > 1 && number(tokens[1]) != null) {
            amount = number(tokens[1]);
            next = 2;
        }
        if (amount < 1 || amount > material.getMaxStackSize()) {
            server.out("amount must be 1 to " + material.getMaxStackSize() + " for " + material);
            return;
        }
        Map<String, StringBuilder> options = new LinkedHashMap<>();
        String current = null;
        for (int i = next; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            String key = eq > 0 ? tokens[i].substring(0, eq) : "";
            if (List.of("name", "lore", "contents").contains(key)) {
                current = key;
                options.put(key, new StringBuilder(tokens[i].substring(eq + 1)));
            } else if (current != null) {
                options.get(current).append(' ').append(tokens[i]);
            } else {
                server.out("unknown option: " + tokens[i]);
                return;
            }
        }
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (options.containsKey("name")) {
            meta.setDisplayName(options.get("name").toString());
        }
        if (options.containsKey("lore")) {
            meta.setLore(List.of(options.get("lore").toString().split("\\|")));
        }
        if (options.containsKey("contents")) {
            List<ItemStack> contents = new ArrayList<>();
            for (String entry : options.get("contents").toString().split(",")) {
                String[] parts = entry.trim().split(":");
                Material type = Material.matchMaterial(parts[0]);
                Integer count = parts.length > 1 ? number(parts[1]) : Integer.valueOf(1);
                if (type == null || type.isAir() || count == null) {
                    server.out("no such content: " + entry);
                    return;
                }
                contents.add(new ItemStack(type, count));
            }
            if (meta instanceof BlockStateMeta state && state.getBlockState() instanceof ShulkerBox box) {
                box.getInventory().addItem(contents.toArray(new ItemStack[0]));
                state.setBlockState(box);
            } else if (meta instanceof BundleMeta bundle) {
                contents.forEach(bundle::addItem);
            } else {
                server.out("contents fit only a shulker box or a bundle");
                return;
            }
        }
        item.setItemMeta(meta);
        PlayerInventory inventory = player.getInventory();
        ItemStack before = inventory.getItemInMainHand();
        inventory.setItemInMainHand(item);
        if (!before.getType().isAir()) {
            for (ItemStack rest : inventory.addItem(before).values()) {
                server.world().dropItemNaturally(player.getLocation(), rest);
            }
        }
        server.out("* " + player.getName() + " holds " + describe(inventory.getItemInMainHand()));
    }

    private static void look(StandinServer server, StandinPlayer player) {
        if (!player.hasMenu()) {
            server.out(player.getName() + " has no menu open");
            return;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        server.out("menu \"" + strip(player.getOpenInventory().getTitle()) + "\" (" + top.getSize() + " slots)");
        list(server, top);
    }

    private static void inv(StandinServer server, StandinPlayer player) {
        PlayerInventory inventory = player.getInventory();
        server.out(player.getName() + "'s inventory (held slot " + inventory.getHeldItemSlot() + ")"
                + (inventory.isEmpty() ? ": empty" : ":"));
        list(server, inventory);
        if (player.cursor != null) {
            server.out("  cursor: " + describe(player.cursor));
        }
    }

    private static void list(StandinServer server, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                server.out(String.format(Locale.ROOT, "  %2d: %s", slot, describe(item)));
            }
        }
    }

    /** Material, amount, name and lore, colour codes removed. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                text.append(" \"").append(strip(meta.getDisplayName())).append('"');
            }
            if (meta.hasLore()) {
                List<String> lore = new ArrayList<>();
                meta.getLore().forEach(line -> lore.add(strip(line)));
                text.append(" lore: ").append(String.join(" | ", lore));
            }
        }
        return text.toString();
    }

    /** Removes § colour and format codes (the hex form §x§r§r§g§g§b§b too). */
    static String strip(String text) {
        // Removes § together with whatever single character follows it, while Bukkit's
        // ChatColor.stripColor removes a § only before a valid code character (0-9, a-f, k-o, r or
        // x, in either case).
        return text == null ? "" : text.replaceAll("\u00a7.", "");
    }

    /** The first word and the rest after one space (null when there is no space). */
    private static String[] head(String text) {
        int space = text.indexOf(' ');
        return space < 0 ? new String[] {text, null} : new String[] {text.substring(0, space), text.substring(space + 1)};
    }

    private static Integer number(String text) {
        try {
            return text == null ? null : Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
