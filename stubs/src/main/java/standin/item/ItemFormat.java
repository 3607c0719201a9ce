// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The stand-in's own item bytes (in place of Paper's): a header "SITM" and version 1, then the
 * item: material name, amount, and, when it has meta, display name, lore, persistent data and
 * the bundle's items or the shulker box's slots, nested items written the same way.
 */
public final class ItemFormat {

    private static final byte[] MAGIC = {'S', 'I', 'T', 'M'};
    private static final int VERSION = 1;
    private static final int MAX_DEPTH = 16;

    private static final byte T_BYTE = 1, T_INTEGER = 2, T_LONG = 3, T_DOUBLE = 4, T_STRING = 5;

    private ItemFormat() {
    }

    /**
     * Paper's ItemStack.serializeAsBytes writes the item as NBT tags, so bytes made by a real
     * server cannot be read here, nor can these bytes be read there.
     */
    public static byte[] write(ItemStack item) {
        if (item.getType().isAir() || item.getAmount() < 1) {
            throw new IllegalArgumentException("Cannot serialize empty ItemStack");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            out.writeByte(VERSION);
            writeItem(out, item);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Paper's deserializeBytes also upgrades items saved by older game versions, while here every
     * version byte other than 1 is rejected.
     */
    public static ItemStack read(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("No bytes");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            byte[] magic = new byte[MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IllegalArgumentException("Not an item: wrong header");
            int version = in.readUnsignedByte();
            if (version != VERSION) throw new IllegalArgumentException("Unknown item format version " + version);
            ItemStack item = readItem(in, 0);
            if (in.available() > 0) throw new IllegalArgumentException("Not an item: " + in.available() + " bytes too many");
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e, e);
        }
    }

    private static void writeItem(DataOutputStream out, ItemStack item) throws IOException {
        writeString(out, item.getType().name());
        out.writeInt(item.getAmount());
        out.writeBoolean(item.hasItemMeta());
        if (!item.hasItemMeta()) return;
        BasicItemMeta meta = (BasicItemMeta) item.getItemMeta();
        out.writeBoolean(meta.hasDisplayName());
        if (meta.hasDisplayName()) writeString(out, meta.getDisplayName());
        List<String> lore = meta.hasLore() ? meta.getLore() : List.of();
        out.writeInt(lore.size());
        for (String line : lore) writeString(out, line);
        Map<NamespacedKey, Object> data = meta.data().values();
        out.writeInt(data.size());
        for (Map.Entry<NamespacedKey, Object> entry : data.entrySet()) {
            writeString(out, entry.getKey().getNamespace());
            writeString(out, entry.getKey().getKey());
            Object value = entry.getValue();
            if (value instanceof Byte b) {
                out.writeByte(T_BYTE);
                out.writeByte(b);
            } else if (value instanceof Integer i) {
                out.writeByte(T_INTEGER);
                out.writeInt(i);
            } else if (value instanceof Long l) {
                out.writeByte(T_LONG);
                out.writeLong(l);
            } else if (value instanceof Double d) {
                out.writeByte(T_DOUBLE);
                out.writeDouble(d);
            } else {
                out.writeByte(T_STRING);
                writeString(out, (String) value);
            }
        }
        // Apart from display name, lore and persistent data, only bundle contents and shulker box
        // slots are kept, so enchantments, damage and other item components are lost, unlike in
        // Paper.
        if (meta instanceof BasicBundleMeta bundle) {
            List<ItemStack> items = bundle.getItems();
            out.writeInt(items.size());
            for (ItemStack inside : items) writeItem(out, inside);
        } else if (meta instanceof BasicBlockStateMeta stateMeta) {
            out.writeBoolean(stateMeta.hasBlockState());
            if (!stateMeta.hasBlockState()) return;
            ItemStack[] slots = ((BasicShulkerBox) stateMeta.getBlockState()).getInventory().getContents();
            int filled = 0;
            for (ItemStack slot : slots) if (slot != null) filled++;
            out.writeInt(filled);
            for (int slot = 0; slot < slots.length; slot++) {
                if (slots[slot] == null) continue;
                out.writeByte(slot);
                writeItem(out, slots[slot]);
            }
        }
    }

    private static ItemStack readItem(DataInputStream in, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IllegalArgumentException("Not an item: nested too deep");
        String name = readString(in);
        Material type;
        try {
            type = Material.valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        int amount = in.readInt();
        if (type.isAir() || amount < 1) throw new IllegalArgumentException("Not an item: " + amount + " x " + type);
        ItemStack item = new ItemStack(type, amount);
        if (!in.readBoolean()) return item;
        BasicItemMeta meta = (BasicItemMeta) item.getItemMeta();
        if (in.readBoolean()) meta.setDisplayName(readString(in));
        int loreLines = readCount(in);
        List<String> lore = new ArrayList<>(loreLines);
        for (int i = 0; i < loreLines; i++) lore.add(readString(in));
        meta.setLore(lore);
        int entries = readCount(in);
        for (int i = 0; i < entries; i++) {
            NamespacedKey key = new NamespacedKey(readString(in), readString(in));
            int tag = in.readUnsignedByte();
            switch (tag) {
                case T_BYTE -> meta.data().set(key, PersistentDataType.BYTE, in.readByte());
                case T_INTEGER -> meta.data().set(key, PersistentDataType.INTEGER, in.readInt());
                case T_LONG -> meta.data().set(key, PersistentDataType.LONG, in.readLong());
                case T_DOUBLE -> meta.data().set(key, PersistentDataType.DOUBLE, in.readDouble());
                case T_STRING -> meta.data().set(key, PersistentDataType.STRING, readString(in));
                default -> throw new IllegalArgumentException("Not an item: data type " + tag);
            }
        }
        if (meta instanceof BasicBundleMeta bundle) {
            int count = readCount(in);
            for (int i = 0; i < count; i++) bundle.addItem(readItem(in, depth + 1));
        } else if (meta instanceof BasicBlockStateMeta stateMeta && in.readBoolean()) {
            BasicShulkerBox box = new BasicShulkerBox();
            int filled = readCount(in);
            for (int i = 0; i < filled; i++) {
                int slot = in.readUnsignedByte();
                if (slot >= BasicShulkerBox.SIZE) throw new IllegalArgumentException("Not an item: slot " + slot);
                box.getInventory().setItem(slot, readItem(in, depth + 1));
            }
            stateMeta.setBlockState(box);
        }
        item.setItemMeta(meta);
        return item;
    }

    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] utf8 = new byte[readCount(in)];
        in.readFully(utf8);
        return new String(utf8, StandardCharsets.UTF_8);
    }

    /** A length or count, never more than the bytes left, so garbage cannot ask for huge arrays. */
    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > in.available()) throw new IllegalArgumentException("Not an item: bad length " + count);
        return count;
    }
}
