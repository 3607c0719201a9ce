// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 storage slots; the main hand is the held slot, always slot 0 here. */
public class BasicPlayerInventory extends BasicInventory implements PlayerInventory {

    private static final int HELD_SLOT = 0;

    public BasicPlayerInventory(InventoryHolder holder) {
        super(holder, 36);
    }

    /** An empty hand gives AIR with amount 0, never null, as in Bukkit. */
    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(HELD_SLOT);
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }

    @Override
    public int getHeldItemSlot() {
        return HELD_SLOT;
    }
}
