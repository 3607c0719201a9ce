package net.beltaza.auction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Eine gespeicherte Kaufabsicht: "Gegenstand bis zu einem Stückpreis kaufen".
 *
 * <p>Der Käufer bestimmt <b>Stückpreis</b>, <b>Menge</b>, <b>Modus</b>
 * (exakt oder nur gleicher Typ) und den <b>Schalter</b>.
 */
public final class AutoBuyWish {

    /** Wie streng ein Wunsch anderen Angeboten passt. */
    public enum Mode {
        /**
         * Das Angebot muss der Vorlage gleichen ({@code isSimilar}), wahlweise auch
         * nach Entfernen der Wert-Lore.
         */
        EXACT("exact"),
        /** Jeder Gegenstand desselben Typs. */
        TYPE("type");

        private final String id;

        Mode(String id) { this.id = id; }

        public String id() { return id; }

        /** Nächster Modus für den Umschalter (exakt ↔ nur Typ). */
        public Mode next() { return this == EXACT ? TYPE : EXACT; }

        static Mode byId(String id) {
            // Any id other than "type" in any case, including null or unknown text, gives EXACT.
            return "type".equalsIgnoreCase(id) ? TYPE : EXACT;
        }
    }

    private final long id;
    private final UUID owner;
    private final String ownerName;
    /** Vorlage, mit der Angebote verglichen werden. */
    private final ItemStack template;
    private final String encoded;
    private final long createdAt;

    /**
     * The fields are volatile so a change made through the setters is visible to other threads.
     * Updates to several fields are still not atomic together.
     */
    private volatile double maxEach;
    private volatile int amount;
    private volatile int bought;
    private volatile Mode mode;
    private volatile boolean enabled;

    AutoBuyWish(long id, UUID owner, String ownerName, ItemStack template, String encoded,
                double maxEach, int amount, int bought, Mode mode, boolean enabled, long createdAt) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.template = template;
        this.encoded = encoded;
        this.maxEach = maxEach;
        this.amount = amount;
        this.bought = bought;
        this.mode = mode;
        this.enabled = enabled;
        this.createdAt = createdAt;
    }

    public long id() { return id; }
    public UUID owner() { return owner; }
    public String ownerName() { return ownerName; }
    /** Vorlage, mit der Angebote verglichen werden. */
    public ItemStack template() { return template; }
    public String encoded() { return encoded; }
    public long createdAt() { return createdAt; }
    public double maxEach() { return maxEach; }
    public int amount() { return amount; }
    public int bought() { return bought; }
    /** Wie viel der Käufer noch kaufen will. */
    public int remaining() { return Math.max(0, amount - bought); }
    public Mode mode() { return mode; }
    public boolean enabled() { return enabled; }

    void maxEach(double maxEach) { this.maxEach = maxEach; }
    void amount(int amount) { this.amount = amount; }
    void bought(int bought) { this.bought = bought; }
    void mode(Mode mode) { this.mode = mode; }
    void enabled(boolean enabled) { this.enabled = enabled; }

    /** Passt ein frisches Angebot in diesen Wunsch? */
    boolean matches(Listing listing) {
        if (!enabled) return false;
        // Eigene Angebote werden nie automatisch gekauft.
        if (listing.seller().equals(owner)) return false;
        ItemStack item = listing.item();
        int count = item.getAmount();
        // Der Höchstpreis gilt je Stück.
        if (count < 1 || count > remaining()) return false;
        // The small tolerance absorbs floating-point rounding, and the negated comparison also
        // rejects a NaN price. Example: maxEach 2.5 with count 4 accepts prices up to 10.0.
        if (!(listing.price() <= maxEach * count + 1.0e-9)) return false;

        if (item.getType() != template.getType()) return false;
        // In EXACT mode, the item matches either as it is or after its worth lore is stripped. The
        // template itself is never stripped.
        return mode == Mode.TYPE || template.isSimilar(item) || template.isSimilar(vergleichsform(item));
    }

    /**
     * Liefert eine Kopie des Gegenstands ohne die per "worth_lore" markierte Lore und ohne
     * die zugehörigen Datenschlüssel; ohne Markierung den Gegenstand selbst.
     */
    static ItemStack vergleichsform(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        NamespacedKey markerKey = null;
        NamespacedKey linesKey = null;
        // Keys are matched by their key part only, in any namespace.
        for (NamespacedKey storedKey : meta.getPersistentDataContainer().getKeys()) {
            if (storedKey.getKey().equals("worth_lore")) {
                markerKey = storedKey;
            } else if (storedKey.getKey().equals("worth_lore_lines")) {
                linesKey = storedKey;
            }
        }
        if (markerKey == null) return item;

        // The clone leaves the listing's own item unchanged.
        ItemStack stripped = item.clone();
        meta = stripped.getItemMeta();
        List<String> lore = meta.getLore();
        Integer added = null;
        if (linesKey != null) {
            // A stored value that is not an INTEGER counts as absent, which then removes the whole
            // lore.
            try {
                added = meta.getPersistentDataContainer().get(linesKey, PersistentDataType.INTEGER);
            } catch (IllegalArgumentException ignored) {
                added = null;
            }
        }
        if (lore != null) {
            // Die ersten "worth_lore_lines" Zeilen entfernen; ohne Angabe die ganze Lore.
            int removed = added == null ? lore.size()
                    : Math.max(0, Math.min(added, lore.size()));
            List<String> rebuilt = new ArrayList<>(lore.subList(removed, lore.size()));
            // When nothing remains, the copy carries no lore at all rather than an empty list.
            meta.setLore(rebuilt.isEmpty() ? null : rebuilt);
        }
        meta.getPersistentDataContainer().remove(markerKey);
        if (linesKey != null) meta.getPersistentDataContainer().remove(linesKey);
        stripped.setItemMeta(meta);
        return stripped;
    }
}
