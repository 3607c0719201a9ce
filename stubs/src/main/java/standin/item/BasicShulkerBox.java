// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;

/** The state of a shulker box: its 27 slots. */
public class BasicShulkerBox implements ShulkerBox {

    public static final int SIZE = 27;

    private final BasicInventory inventory = new BasicInventory(this, SIZE);

    public static boolean isShulkerBox(Material type) {
        return type.name().endsWith("SHULKER_BOX");
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    BasicShulkerBox copy() {
        BasicShulkerBox copy = new BasicShulkerBox();
        for (int slot = 0; slot < SIZE; slot++) copy.inventory.setItem(slot, inventory.getItem(slot));
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BasicShulkerBox other
                && Arrays.equals(inventory.getContents(), other.inventory.getContents());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(inventory.getContents());
    }
}
