/*
 * Shows a read-only view of the non-air stacks packed inside a shulker box item. The constructor
 * reads the contents once and adds their number as "count" to a copy of the listing's placeholder
 * values. The title and the rendered layout both use those values. Clicks do nothing except on a
 * slot whose configured action is "back", which runs the supplied callback.
 */
package net.beltaza.auction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.auction.lib.gui.Menu;
import net.beltaza.auction.lib.gui.MenuConfig;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/**
 * Shows the items packed inside a shulker box, and changes nothing.
 */
public final class ShulkerMenu extends Menu {
    private final MenuConfig config;
    private final List<Integer> contentSlots;
    private final Runnable back;
    private final List<ItemStack> inside;
    private final Map<String, String> values;

    public ShulkerMenu(Player player, AuctionPlugin plugin, ItemStack shulker,
                       Map<String, String> listingValues, Runnable back) {
        super(player);
        this.config = plugin.shulkerMenuConfig();
        // Only the slots the layout marks with the filler symbol hold contents, in inventory
        // order; with 27 items and 21 such slots, the last 6 items are not shown.
        this.contentSlots = config.layout().slotsOf(config.fillerSymbol());
        this.back = back;
        this.inside = contents(shulker);

        // The listing's values are copied, so adding "count" leaves the caller's map unchanged.
        var all = new HashMap<>(listingValues);
        all.put("count", String.valueOf(inside.size()));
        this.values = all;
    }

    public static boolean isShulker(ItemStack item) {
        // Matches every material whose name ends in SHULKER_BOX, so the dyed boxes count as well
        // as the plain one.
        return item != null && item.getType().name().endsWith("SHULKER_BOX");
    }

    /// the non-empty items inside a shulker box; empty for anything else
    public static List<ItemStack> contents(ItemStack item) {
        var result = new ArrayList<ItemStack>();
        if (!isShulker(item)) return result;
        // A box item that carries no block state yields an empty list, so the menu shows no items
        // and "count" becomes 0.
        if (!(item.getItemMeta() instanceof BlockStateMeta meta)
                || !meta.hasBlockState()) return result;
        if (!(meta.getBlockState() instanceof ShulkerBox box)) return result;

        for (var stack : box.getInventory().getContents()) {
            if (stack == null || stack.getType().isAir()) continue;
            result.add(stack);
        }
        return result;
    }

    @Override protected String title() { return Text.apply(config.title(), values); }
    @Override protected int rows() { return config.rows(); }

    @Override
    protected void draw() {
        config.render(getInventory(), values, config.fillerSymbol());
        // Slots beyond the last item are set to null, so a redraw leaves nothing behind from
        // earlier contents.
        for (int i = 0; i < contentSlots.size(); i++) {
            // clones only, so the listing's items stay untouched
            getInventory().setItem(contentSlots.get(i),
                i < inside.size() ? inside.get(i).clone() : null);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        // Any configured action other than "back", or no action at all, is ignored.
        if ("back".equals(config.actionAt(event.getSlot()))) back.run();
    }
}
