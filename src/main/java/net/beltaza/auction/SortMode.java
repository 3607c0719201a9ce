/*
 * Defines the four market sort orders, each with a stable id for persistence, a display label and
 * a comparator on listing time or price. Listings with an equal key are then ordered by listing
 * id, so the order is always the same.
 */
package net.beltaza.auction;

import java.util.Comparator;

/** Sort order of the market listing. Persists as id, hence the stable identifiers. */
public enum SortMode {
    NEWEST("newest", "Newest first", Comparator.comparingLong(Listing::listedAt).reversed()),
    OLDEST("oldest", "Oldest first", Comparator.comparingLong(Listing::listedAt)),
    CHEAPEST("cheapest", "Cheapest first", Comparator.comparingDouble(Listing::price)),
    EXPENSIVE("expensive", "Most expensive first", Comparator.comparingDouble(Listing::price).reversed());

    private final String id;
    private final String display;
    private final Comparator<Listing> comparator;

    SortMode(String id, String display, Comparator<Listing> comparator) {
        this.id = id;
        this.display = display;
        // the id breaks ties
        this.comparator = comparator.thenComparingLong(Listing::id);
    }

    public String id() { return id; }
    public String display() { return display; }
    public Comparator<Listing> comparator() { return comparator; }

    /**
     * Cycles through the modes in declaration order and wraps around: from EXPENSIVE (ordinal 3),
     * (3 + 1) % 4 = 0 gives NEWEST.
     */
    public SortMode next() {
        SortMode[] modes = values();
        return modes[(ordinal() + 1) % modes.length];
    }

    /** Unknown ids fall back to the default. */
    public static SortMode byId(String id) {
        for (SortMode mode : values()) {
            // Ignores case, so "Cheapest" finds CHEAPEST; a null id matches no mode and yields
            // NEWEST.
            if (mode.id.equalsIgnoreCase(id)) return mode;
        }
        return NEWEST;
    }
}
