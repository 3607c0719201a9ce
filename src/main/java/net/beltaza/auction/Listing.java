package net.beltaza.auction;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One item for sale. Immutable apart from the contents summary, which is worked out on first use
 * and then kept.
 */
public final class Listing {

    private final long id;
    private final UUID seller;
    private final String sellerName;
    private final ItemStack item;
    /** The item as {@link ItemCodec} wrote it; stored and recorded as is. */
    private final String encoded;
    private final double price;
    private final long listedAt;
    private final long expiresAt;

    private volatile Contents contents;

    public Listing(long id, UUID seller, String sellerName, ItemStack item, String encoded,
                   double price, long listedAt, long expiresAt) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.item = item;
        this.encoded = encoded;
        this.price = price;
        this.listedAt = listedAt;
        this.expiresAt = expiresAt;
    }

    public long id() { return id; }
    public UUID seller() { return seller; }
    public String sellerName() { return sellerName; }
    public ItemStack item() { return item; }
    public String encoded() { return encoded; }
    public double price() { return price; }
    public long listedAt() { return listedAt; }
    public long expiresAt() { return expiresAt; }

    public boolean expired(long now) {
        return now >= expiresAt;
    }

    /** Milliseconds left until expiry, never below 0. */
    public long remaining(long now) {
        return Math.max(0L, expiresAt - now);
    }

    /** What the item is and holds, for search and display. */
    Contents contents(AuctionPlugin plugin) {
        Contents known = contents;
        if (known == null) {
            // Two threads may both work it out; both results are equal, either one is kept.
            known = Contents.of(item, plugin);
            contents = known;
        }
        return known;
    }
}
