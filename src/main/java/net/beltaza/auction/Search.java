package net.beltaza.auction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The search field of the market.
 *
 * <p>The keywords {@code stack} and {@code shulker} at the end of the phrase
 * switch filters: {@code shulker} only matches the contents of shulker
 * boxes, {@code stack} only full stacks. The whole phrase is lowercased.
 */
final class Search {
    static final String STACK = "stack";
    static final String SHULKER = "shulker";

    /**
     * Shared result for an empty field. text is null, so apply keeps every listing the type filter
     * lets through.
     */
    static final Search NONE = new Search(null, false, false);

    /// lowercased, or null for an empty field
    final String text;
    final boolean stack;
    final boolean shulkerOnly;

    private Search(String text, boolean stack, boolean shulkerOnly) {
        this.text = text;
        this.stack = stack;
        this.shulkerOnly = shulkerOnly;
    }

    static Search parse(String input) {
        if (input == null || input.isBlank()) return NONE;
        // split on any run of whitespace
        var words = new ArrayList<>(
            Arrays.asList(input.toLowerCase(Locale.ROOT).trim().split("\\s+")));
        // Example: "Diamond Sword STACK" gives the text "diamond sword" with stack on. "stack
        // shulker" gives the text "stack" with shulkerOnly on, because one word always stays.
        boolean stack = false;
        boolean shulkerOnly = false;
        // only as the last words, and only one of each kind: anything in
        // the middle stays in the phrase
        while (words.size() > 1) {
            String word = words.get(words.size() - 1);
            if (!stack && word.equals(STACK)) stack = true;
            else if (!shulkerOnly && word.equals(SHULKER)) shulkerOnly = true;
            else break;
            words.remove(words.size() - 1);
        }
        // a phrase that is only a keyword is searched as text
        return new Search(String.join(" ", words), stack, shulkerOnly);
    }

    /**
     * @param inside the matching contents per listing id, where any were found.
     */
    record Result(List<Listing> listings, Map<Long, Contents.Found> inside) {}

    /**
     * Filters and ranks: direct hits come first in the given order, content
     * matches after them - with {@code shulker} ranked by how much of the
     * term they carry.
     */
    Result apply(List<Listing> shown, Predicate<Listing> typeFilter, AuctionPlugin plugin) {
        var first = new ArrayList<Listing>();
        var inside = new ArrayList<Listing>();
        var contents = new HashMap<Long, Contents.Found>();

        for (var listing : shown) {
            if (!typeFilter.test(listing)) continue;
            if (text == null) {
                first.add(listing);
                continue;
            }

            var itemContents = listing.contents(plugin);
            var found = itemContents.find(text);
            // A direct hit matches the listing's own name, and shulker turns direct hits off.
            boolean direct =
                !shulkerOnly && itemContents.name.contains(text) && (!stack || fullStack(listing));
            // A content match needs found contents. With stack those contents must be a full
            // stack, with shulker the listing must be a shulker box.
            boolean contentMatch = found != null && (!stack || found.fullStack()) && (!shulkerOnly || itemContents.shulker);
            if (!direct && !contentMatch) continue;

            (direct ? first : inside).add(listing);
            if (found != null) {
                // Direct hits record their found contents as well.
                contents.put(listing.id(), found);
            }
        }

        // most of the searched item first - ties keep the given order
        if (shulkerOnly)
            inside.sort(Comparator.comparingInt((Listing l) -> contents.get(l.id()).amount()).reversed());
        // Content matches were sorted above. Each has an entry in contents, because only listings
        // with found contents land in inside.
        first.addAll(inside);
        return new Result(first, contents);
    }

    /// unstackable items never count as a full stack
    private static boolean fullStack(Listing listing) {
        var max = listing.item().getMaxStackSize();
        // Example: 64 of a 64-stack counts, 63 does not, and a maximum of 1 never counts.
        return max > 1 && listing.item().getAmount() >= max;
    }
}
