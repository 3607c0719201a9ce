// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.item.BasicItemMeta;
import standin.item.ItemFormat;

/** A stack of items: material, amount and meta (null while nothing is set, as in Bukkit). */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private BasicItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta, or a fresh one for the material; null for air. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.clone() : BasicItemMeta.forType(type);
    }

    /** Stores a copy; false when the meta does not fit this material. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        BasicItemMeta given = (BasicItemMeta) itemMeta;
        if (!given.applicableTo(type)) return false;
        BasicItemMeta stored = given.asMetaFor(type);
        meta = stored.isEmpty() ? null : stored;
        return true;
    }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && Objects.equals(meta, stack.meta);
    }

    public byte[] serializeAsBytes() {
        return ItemFormat.write(this);
    }

    /** Reads bytes written by serializeAsBytes; throws IllegalArgumentException on anything else. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemFormat.read(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        return hash * 31 + (meta == null ? 0 : meta.hashCode());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
