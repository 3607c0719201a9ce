package net.beltaza.auction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

/** What an auction item holds, prepared for matching: its own display name,
 *  whether it is a shulker box, and what the container holds directly or one
 *  nesting level deep, grouped by item kind. */
final class Contents {

    /** A kind of item inside a container, with the maximum stack size of that kind. */
    record Kind(String key, String display, int amount, int maxStack) {

        /** The summed amount fills at least one whole stack; kinds with a
         *  maximum stack size of 1 never count. */
        boolean fullStack() {
            // Example: 64 cobblestone with a max stack of 64 counts, and 63 does not. 5 swords
            // with a max stack of 1 never count.
            return maxStack > 1 && amount >= maxStack;
        }
    }

    /** A summed find: the total amount and the matched item name; the name is
     *  null when kinds with different display names matched the same query.
     *  {@code fullStack} is true when any matched kind fills a whole stack. */
    record Found(int amount, String name, boolean fullStack) {
    }

    final String name;
    final boolean shulker;
    /** One kind per lowercase name. */
    final List<Kind> inside;
    /** Occupied stacks if it is a shulker, otherwise 0. */
    final int stacks;

    private Contents(String name, boolean shulker, List<Kind> inside, int stacks) {
        this.name = name;
        this.shulker = shulker;
        this.inside = inside;
        this.stacks = stacks;
    }

    static Contents of(ItemStack item, AuctionPlugin plugin) {
        // The name is lowercased so matching ignores case.
        String name = plugin.itemName(item).toLowerCase(Locale.ROOT);
        boolean shulker = ShulkerMenu.isShulker(item);
        try {
            List<ItemStack> stacks = shulker ? ShulkerMenu.contents(item) : bundle(item);
            // Only shulkers report a stack count. For bundles it is 0.
            int count = shulker ? stacks.size() : 0;
            if (stacks.isEmpty()) {
                return new Contents(name, shulker, List.of(), 0);
            }
            // Keys are the lowercase plugin display names.
            Map<String, Tally> totals = new LinkedHashMap<>();
            for (ItemStack stack : stacks) {
                count(stack, plugin, totals);
                // one bundle nesting level: deeper bundle contents do not count
                for (ItemStack nested : bundle(stack)) {
                    count(nested, plugin, totals);
                }
            }
            List<Kind> kinds = new ArrayList<>(totals.size());
            for (Map.Entry<String, Tally> entry : totals.entrySet()) {
                Tally tally = entry.getValue();
                kinds.add(new Kind(entry.getKey(), tally.display, tally.amount, tally.maxStack));
            }
            return new Contents(name, shulker, List.copyOf(kinds), count);
        } catch (RuntimeException e) {
            // an unreadable container must not take the browse GUI down with it
            plugin.getLogger().fine("Could not read the contents of " + name + ": " + e);
            return new Contents(name, shulker, List.of(), 0);
        }
    }

    /** Sums every kind whose key contains {@code key}. */
    Found find(String key) {
        int amount = 0;
        String name = null;
        boolean ambiguous = false;
        boolean fullStack = false;
        for (Kind kind : inside) {
            // This is a substring match: "ingot" matches both "iron ingot" and "gold ingot" and
            // sums their amounts. Keys are lowercase, so the query must be too.
            if (!kind.key().contains(key)) {
                continue;
            }
            amount += kind.amount();
            fullStack |= kind.fullStack();
            if (name == null) {
                name = kind.display();
            } else if (!name.equals(kind.display())) {
                ambiguous = true;
            }
        }
        // No match returns null rather than a zero Found. decorate() relies on null to skip the
        // match lines.
        return amount == 0 ? null : new Found(amount, ambiguous ? null : name, fullStack);
    }

    private static final class Tally {
        final String display;
        final int maxStack;
        int amount;

        Tally(String display, int maxStack) {
            this.display = display;
            this.maxStack = maxStack;
        }
    }

    private static void count(ItemStack stack, AuctionPlugin plugin,
                              Map<String, Tally> totals) {
        if (stack == null || stack.getType().isAir()) {
            return;
        }
        String display = plugin.itemName(stack);
        // The first stack of a kind fixes its display name and max stack, and later stacks only
        // add amounts. For example, two stacks of 40 sum to 80, which is a full stack at 64.
        totals.computeIfAbsent(display.toLowerCase(Locale.ROOT),
                k -> new Tally(display(stack, display), stack.getMaxStackSize())).amount +=
                stack.getAmount();
    }

    /** Display form for lore lines: a name that is just the material name gets
     *  title case, any other name is returned unchanged. */
    private static String display(ItemStack stack, String display) {
        // Only a name equal to the material name with spaces is title-cased, for example "iron
        // ingot" becomes "Iron Ingot". Custom names are kept.
        if (!display.equals(stack.getType().name().toLowerCase(Locale.ROOT).replace('_', ' '))) {
            return display;
        }
        StringBuilder builder = new StringBuilder(display.length());
        boolean start = true;
        for (char c : display.toCharArray()) {
            builder.append(start ? Character.toUpperCase(c) : c);
            // The character after each space is capitalized.
            start = c == ' ';
        }
        return builder.toString();
    }

    private static List<ItemStack> bundle(ItemStack item) {
        // hasItemMeta(): avoids materializing an empty meta instance on non-bundle items
        if (item == null || !item.hasItemMeta()) {
            return List.of();
        }
        return item.getItemMeta() instanceof BundleMeta bundle && bundle.hasItems()
                ? bundle.getItems() : List.of();
    }
}
