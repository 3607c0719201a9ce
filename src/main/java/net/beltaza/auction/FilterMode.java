package net.beltaza.auction;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Item category filter of the market listing; the id names its settings keys. */
public enum FilterMode {
    ALL("all", "All items"),
    BLOCKS("blocks", "Blocks"),
    FOOD("food", "Food"),
    /** Anything that wears down: tools, weapons, armour. */
    GEAR("gear", "Tools and armour"),
    /** Items in none of the categories above. */
    OTHER("other", "Other items");

    private final String id;
    private final String display;

    FilterMode(String id, String display) {
        this.id = id;
        this.display = display;
    }

    public String id() { return id; }
    public String display() { return display; }

    public FilterMode next() {
        FilterMode[] modes = values();
        // Cycles in declaration order and wraps from OTHER to ALL.
        return modes[(ordinal() + 1) % modes.length];
    }

    /** Whether the item belongs to this category; ALL takes everything. */
    public boolean matches(ItemStack item) {
        Material type = item.getType();
        return switch (this) {
            case ALL -> true;
            case BLOCKS -> type.isBlock();
            case FOOD -> type.isEdible();
            case GEAR -> type.getMaxDurability() > 0;
            case OTHER -> !type.isBlock() && !type.isEdible() && type.getMaxDurability() <= 0;
        };
    }
}
