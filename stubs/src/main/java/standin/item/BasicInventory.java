// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * An inventory of fixed size. As in Bukkit, setItem stores a copy and getItem/getContents hand
 * out the stored stacks themselves, so a change to them shows in the inventory.
 */
public class BasicInventory implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;

    public BasicInventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return isEmpty(item) ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = isEmpty(item) ? null : item.clone();
    }

    /** Bukkit's rule: fills similar stacks up to their max stack size first, then empty slots;
     *  a given stack loses what went into partial stacks, and what did not fit comes back by
     *  argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            if (isEmpty(item)) continue;
            int max = Math.max(1, item.getMaxStackSize());
            boolean done = false;
            for (int slot = 0; slot < slots.length && !done; slot++) {
                ItemStack present = getItem(slot);
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int sum = present.getAmount() + item.getAmount();
                done = sum <= max;
                present.setAmount(Math.min(sum, max));
                if (!done) item.setAmount(sum - max);
            }
            while (!done) {
                int free = firstEmpty();
                if (free < 0) {
                    leftover.put(i, item);
                    break;
                }
                if (item.getAmount() <= max) {
                    setItem(free, item);
                    done = true;
                    continue;
                }
                ItemStack placed = item.clone();
                placed.setAmount(max);
                slots[free] = placed;
                item.setAmount(item.getAmount() - max);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
        return contents;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (getItem(i) != null) return false;
        }
        return true;
    }

    private static boolean isEmpty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }
}
