package net.beltaza.auction.lib.gui;

import net.beltaza.auction.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A chest menu for one viewer. The menu is the holder of its inventory, so the
 * {@link MenuListener} finds it again from any click or close.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    /** The plug-in whose jar holds the menu class. */
    private final Plugin owner;
    /** Null until the first open(). */
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
        this.owner = JavaPlugin.getProvidingPlugin(getClass());
    }

    /** The raw title; colour codes and PlaceholderAPI are applied on the way to the screen. */
    protected abstract String title();

    /** Rows of nine slots, 1 to 6. */
    protected abstract int rows();

    /** Fills getInventory(); called by open() and refresh(). */
    protected abstract void draw();

    /** Every click while this menu is open, already cancelled by the listener. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Called when the viewer closes this menu or opens another inventory. */
    protected void onClose(InventoryCloseEvent event) {
    }

    /** Creates a fresh inventory, draws it and shows it to the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, MenuConfig.title(title(), viewer));
        draw();
        viewer.openInventory(inventory);
        // draw() may have pulled the page back into range, which the title then shows.
        showTitle();
    }

    /** Draws the menu again in the open inventory; a changed title is shown too. */
    public void refresh() {
        if (inventory == null) {
            open();
            return;
        }
        draw();
        showTitle();
    }

    private void showTitle() {
        InventoryView view = viewer.getOpenInventory();
        if (view == null || view.getTopInventory().getHolder() != this) {
            return;
        }
        String title = MenuConfig.title(title(), viewer);
        if (!title.equals(view.getTitle())) {
            view.setTitle(title);
        }
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click hit this menu's slots rather than the viewer's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Raw slots below the top inventory's size belong to the top inventory.
        return event.getRawSlot() >= 0 && event.getRawSlot() < event.getView().getTopInventory().getSize();
    }

    /** Runs the task on the next tick on the viewer's thread, e.g. to close the menu from a click. */
    protected void spaeter(Runnable task) {
        Scheduler.atEntity(owner, viewer, task);
    }

    public boolean isOwnedBy(Plugin plugin) {
        return owner.equals(plugin);
    }

    /**
     * Marks a menu item as a display copy in its persistent data, so it never stacks with or
     * passes for the real goods it shows.
     */
    public static ItemStack displayOnly(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // AIR has no meta and stays as it is.
        if (meta == null) {
            return item;
        }
        NamespacedKey key = new NamespacedKey(JavaPlugin.getProvidingPlugin(Menu.class), "display-only");
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }
}
