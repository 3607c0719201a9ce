// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import standin.item.BasicPlayerInventory;

/**
 * A player, online or offline (one object per player; Bukkit.getPlayer gives it only while online).
 * Keeps its inventory, cursor, open menu, permissions, received messages and the sign it has open.
 */
public final class StandinPlayer implements Player {

    private final StandinServer server;
    private final UUID id;
    private final String name;
    private final BasicPlayerInventory inventory = new BasicPlayerInventory(this);
    private final StandinView ownView;
    private final EntityScheduler scheduler;
    private final Location location;
    volatile boolean online;
    volatile boolean op;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private volatile StandinView menu;
    private boolean closing;
    ItemStack cursor;
    int saves;
    /** The sign texts this player was shown, by "x y z". */
    private final Map<String, String[]> signChanges = new HashMap<>();
    Position openSign;
    Side openSignSide;

    StandinPlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.ownView = new StandinView(inventory, inventory, this, "Crafting");
        this.scheduler = server.scheduler().entityScheduler(() -> online);
        // Every player stands at this one fixed point of the single world and nothing in this
        // class moves them, unlike a server, where the location follows the player.
        this.location = new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    /** Messages to a player who is not online are lost, as on a server. */
    @Override
    public void sendMessage(String message) {
        if (!online || message == null) {
            return;
        }
        String plain = Console.strip(message);
        messages.add(plain);
        for (String line : plain.split("\n", -1)) {
            server.out("[" + name + "] " + line);
        }
    }

    /**
     * A node set with perm (or set through a parent's children) wins; then plugin.yml's default
     * (also handed down to children); a node no plug-in declares belongs to ops only, as in Bukkit.
     */
    @Override
    public boolean hasPermission(String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = explicit(key, 0);
        if (value == null) {
            value = byDefault(key, 0);
        }
        return value != null ? value : op;
    }

    private Boolean explicit(String node, int depth) {
        Boolean value = permissions.get(node);
        if (value != null || depth > 20) {
            return value;
        }
        for (PluginYml.Permission parent : server.permissions().values()) {
            Boolean child = parent.children().get(node);
            if (child != null) {
                Boolean parentValue = explicit(parent.name(), depth + 1);
                if (parentValue != null) {
                    return child == parentValue;
                }
            }
        }
        return null;
    }

    private Boolean byDefault(String node, int depth) {
        PluginYml.Permission declared = server.permissions().get(node);
        if (declared != null) {
            return declared.defaultFor(op);
        }
        if (depth > 20) {
            return null;
        }
        for (PluginYml.Permission parent : server.permissions().values()) {
            Boolean child = parent.children().get(node);
            if (child != null && Boolean.TRUE.equals(byDefault(parent.name(), depth + 1))) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void saveData() {
        // Only counts the calls; nothing is written to disk, unlike Bukkit, which saves the
        // player's data file.
        saves++;
    }

    // Inventories and menus

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandinView open = menu;
        return open != null ? open : ownView;
    }

    /** Closes an open menu first, then opens this one. */
    @Override
    public InventoryView openInventory(Inventory top) {
        if (menu != null) {
            closeInventory();
        }
        // Any inventory not made through createInventory is titled "Chest" here whatever its type,
        // while Bukkit's default title follows the inventory type.
        String title = top instanceof MenuInventory made ? made.title : "Chest";
        StandinView view = new StandinView(top, inventory, this, title);
        menu = view;
        server.out("* " + name + " opens \"" + Console.strip(title) + "\"");
        return view;
    }

    /** Fires InventoryCloseEvent for an open menu; the item on the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        StandinView view = menu;
        if (view == null || closing) {
            return;
        }
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        } finally {
            closing = false;
        }
        if (menu == view) {
            menu = null;
        }
        server.out("* " + name + " closes \"" + Console.strip(view.getTitle()) + "\"");
        if (cursor != null) {
            for (ItemStack rest : inventory.addItem(cursor).values()) {
                server.world().dropItemNaturally(getLocation(), rest);
            }
            cursor = null;
        }
    }

    boolean hasMenu() {
        return menu != null;
    }

    /** The inventory and its slot for a raw slot of the open view, or null when there is none. */
    private Object[] slotAt(int raw) {
        StandinView view = (StandinView) getOpenInventory();
        Inventory top = view.getTopInventory();
        if (menu == null) {
            // With no menu open the raw slot is read as the player inventory's own index, unlike
            // Bukkit's crafting view, where raw 0-8 are the crafting result, grid and armour, 9-35
            // storage and 36-44 the hotbar.
            return raw >= 0 && raw < inventory.getSize() ? new Object[] {inventory, raw} : null;
        }
        if (raw >= 0 && raw < top.getSize()) {
            return new Object[] {top, raw};
        }
        // Bukkit's order below a menu: the 27 storage slots (9-35), then the hotbar (0-8).
        int index = raw - top.getSize();
        if (index >= 0 && index < 36) {
            return new Object[] {inventory, index < 27 ? index + 9 : index - 27};
        }
        return null;
    }

    /** Fires InventoryClickEvent; if no handler cancels it, the click does what a plain inventory does. */
    String click(int raw, ClickType type) {
        Object[] target = slotAt(raw);
        if (target == null) {
            return name + ": no slot " + raw + " in the open view";
        }
        Inventory clicked = (Inventory) target[0];
        int slot = (Integer) target[1];
        InventoryClickEvent event = new InventoryClickEvent(getOpenInventory(), raw, slot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return "* click " + type + " on slot " + raw + " by " + name + ": cancelled";
        }
        ItemStack current = clicked.getItem(slot);
        switch (type) {
            case LEFT -> {
                if (cursor == null) {
                    cursor = current == null ? null : current.clone();
                    clicked.setItem(slot, null);
                } else if (current == null) {
                    clicked.setItem(slot, cursor);
                    cursor = null;
                } else if (current.isSimilar(cursor)) {
                    merge(clicked, slot, current, cursor.getAmount());
                } else {
                    clicked.setItem(slot, cursor);
                    cursor = current.clone();
                }
            }
            case RIGHT -> {
                if (cursor == null) {
                    if (current != null) {
                        int half = (current.getAmount() + 1) / 2;
                        cursor = current.clone();
                        cursor.setAmount(half);
                        ItemStack rest = current.clone();
                        rest.setAmount(current.getAmount() - half);
                        clicked.setItem(slot, rest);
                    }
                } else if (current == null || current.isSimilar(cursor)) {
                    merge(clicked, slot, current, 1);
                } else {
                    clicked.setItem(slot, cursor);
                    cursor = current.clone();
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                // A shift-click with only the player's own inventory open moves nothing here,
                // whereas Bukkit moves the stack between hotbar and storage or onto an armour
                // slot.
                if (current != null && menu != null) {
                    Inventory other = clicked == inventory ? menu.getTopInventory() : inventory;
                    Map<Integer, ItemStack> rest = other.addItem(current.clone());
                    clicked.setItem(slot, rest.isEmpty() ? null : rest.get(0));
                }
            }
            default -> {
            }
        }
        return "* click " + type + " on slot " + raw + " by " + name + ": not cancelled, cursor "
                + (cursor == null ? "empty" : Console.describe(cursor));
    }

    /** Moves up to count items from the cursor into the slot, as far as the stack allows. */
    private void merge(Inventory inventory, int slot, ItemStack current, int count) {
        int present = current == null ? 0 : current.getAmount();
        int moved = Math.min(Math.min(count, cursor.getAmount()), cursor.getMaxStackSize() - present);
        if (moved <= 0) {
            return;
        }
        ItemStack placed = cursor.clone();
        placed.setAmount(present + moved);
        inventory.setItem(slot, placed);
        cursor.setAmount(cursor.getAmount() - moved);
        if (cursor.getAmount() <= 0) {
            cursor = null;
        }
    }

    /** Fires InventoryDragEvent for dragging the cursor's stack over one slot; if not cancelled it lands there. */
    String drag(int raw) {
        if (cursor == null) {
            return name + " has nothing on the cursor to drag";
        }
        Object[] target = slotAt(raw);
        if (target == null) {
            return name + ": no slot " + raw + " in the open view";
        }
        Inventory clicked = (Inventory) target[0];
        int slot = (Integer) target[1];
        ItemStack current = clicked.getItem(slot);
        if (current != null && !current.isSimilar(cursor)) {
            return name + ": slot " + raw + " holds another item";
        }
        int present = current == null ? 0 : current.getAmount();
        ItemStack placed = cursor.clone();
        placed.setAmount(Math.min(cursor.getMaxStackSize(), present + cursor.getAmount()));
        ItemStack newCursor = cursor.clone();
        newCursor.setAmount(cursor.getAmount() - (placed.getAmount() - present));
        InventoryDragEvent event = new InventoryDragEvent(getOpenInventory(),
                newCursor.getAmount() > 0 ? newCursor : null, cursor.clone(), false, Map.of(raw, placed));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return "* drag on slot " + raw + " by " + name + ": cancelled";
        }
        clicked.setItem(slot, placed);
        cursor = newCursor.getAmount() > 0 ? newCursor : null;
        return "* drag on slot " + raw + " by " + name + ": not cancelled, slot holds " + Console.describe(placed);
    }

    // Blocks and signs only this player sees

    private static String key(int x, int y, int z) {
        return x + " " + y + " " + z;
    }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        server.out("* " + name + " sees " + data.getMaterial() + " at "
                + key(location.getBlockX(), location.getBlockY(), location.getBlockZ()));
    }

    @Override
    public void sendSignChange(Location location, String[] lines) {
        signChanges.put(key(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                lines == null ? new String[] {"", "", "", ""} : lines.clone());
    }

    /** Remembers the open sign; the console's sign line answers it. */
    @Override
    public void openVirtualSign(Position block, Side side) {
        openSign = block;
        openSignSide = side;
        String[] lines = signChanges.getOrDefault(key(block.blockX(), block.blockY(), block.blockZ()),
                new String[] {"", "", "", ""});
        List<String> shown = new ArrayList<>();
        for (String line : lines) {
            shown.add(Console.strip(line == null ? "" : line));
        }
        server.out("* " + name + " sees a sign: " + String.join(" | ", shown));
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
