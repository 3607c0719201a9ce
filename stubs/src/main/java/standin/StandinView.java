// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** What a player has open: a menu over the player's inventory, or the player's inventory alone. */
final class StandinView implements InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private volatile String title;

    StandinView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }
}
