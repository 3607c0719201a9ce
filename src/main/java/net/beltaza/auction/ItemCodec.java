package net.beltaza.auction;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Turns items into text and back, through the server's own item format (Paper's
 * {@code serializeAsBytes}) in Base64.
 */
public final class ItemCodec {

    private ItemCodec() {}

    public static String encode(ItemStack item) {
        return Base64.getEncoder().encodeToString(item.serializeAsBytes());
    }

    /**
     * @return the item, or {@code null} for anything that cannot be read (null, blank, not Base64,
     *         not an item, or a server without the Paper item format). Never throws.
     */
    public static ItemStack decode(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(text.trim()));
        } catch (RuntimeException | LinkageError e) {
            // LinkageError: a server without deserializeBytes. The record stays unreadable, not lost.
            return null;
        }
    }
}
