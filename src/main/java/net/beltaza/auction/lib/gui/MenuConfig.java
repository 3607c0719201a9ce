package net.beltaza.auction.lib.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.auction.lib.text.Text;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One menu file. Below the section that holds the layout (for {@code menu.layout}
 * that is {@code menu}):
 * <pre>
 * menu:
 *   title: "&amp;8Auction house"
 *   layout:            # 1 to 6 rows of 9 symbols, one symbol per slot
 *     - "#########"
 *     - "#.......#"
 *     - "###&lt;#&gt;###"
 *   filler: "."        # the symbol of the slots the menu fills itself (listings, contents)
 *   items:             # one entry per symbol; a symbol without entry is an empty slot
 *     "#": {material: GRAY_STAINED_GLASS_PANE, name: " "}
 *     "&lt;": {material: ARROW, name: "&amp;fPrevious page", lore: [...], action: previous}
 * </pre>
 * Names, lore and titles get the menu's %placeholders%, then PlaceholderAPI
 * (unless {@code menus.placeholderapi: false} in config.yml; with PlaceholderAPI
 * installed), then the colour codes. A symbol may be any character except '.'
 * as an items key, because '.' separates configuration paths.
 */
public final class MenuConfig {

    /** What one symbol draws and does. A null material draws nothing. */
    private record Entry(Material material, String name, List<String> lore, String action) {}

    /** The symbols of the layout, slot by slot. */
    public static final class Layout {
        private final char[] symbols;

        private Layout(char[] symbols) {
            this.symbols = symbols;
        }

        /** The slots holding the symbol, in layout order (row by row, left to right). */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < symbols.length; slot++) {
                if (symbols[slot] == symbol) {
                    slots.add(slot);
                }
            }
            return slots;
        }
    }

    /** The config.yml switch and PlaceholderAPI's presence, read again by every load. */
    private static volatile boolean placeholderApi;

    private final String title;
    private final int rows;
    private final Layout layout;
    private final char filler;
    private final Map<Character, Entry> entries;

    private MenuConfig(String title, int rows, Layout layout, char filler, Map<Character, Entry> entries) {
        this.title = title;
        this.rows = rows;
        this.layout = layout;
        this.filler = filler;
        this.entries = entries;
    }

    /**
     * Reads the menu whose layout lies at {@code layoutPath}; title, filler and items are its
     * siblings. Faults are logged and the rest is read as far as it goes.
     */
    public static MenuConfig load(ConfigurationSection yaml, String layoutPath, Logger logger) {
        int dot = layoutPath.lastIndexOf('.');
        String base = dot < 0 ? "" : layoutPath.substring(0, dot + 1);
        readPlaceholderSwitch();
        String title = yaml.getString(base + "title", "");
        // The menu's title tells the owner which of the menu files a warning is about.
        String where = "Menu \"" + Text.strip(title) + "\", ";

        List<String> lines = yaml.getStringList(layoutPath);
        if (lines.isEmpty()) {
            logger.warning(where + layoutPath + " is missing or empty - the menu gets one empty row.");
        }
        if (lines.size() > 6) {
            logger.warning(where + layoutPath + " has " + lines.size() + " rows - only the first 6 are used.");
            lines = lines.subList(0, 6);
        }
        int rows = Math.max(1, lines.size());
        char[] symbols = new char[rows * 9];
        Arrays.fill(symbols, ' ');
        for (int row = 0; row < lines.size(); row++) {
            String line = lines.get(row) == null ? "" : lines.get(row);
            if (line.length() != 9) {
                logger.warning(where + layoutPath + " row " + (row + 1) + " has " + line.length()
                        + " symbols instead of 9 - missing ones stay empty, extra ones are cut.");
            }
            for (int col = 0; col < Math.min(9, line.length()); col++) {
                symbols[row * 9 + col] = line.charAt(col);
            }
        }

        String fillerText = yaml.getString(base + "filler", " ");
        char filler = fillerText == null || fillerText.isEmpty() ? ' ' : fillerText.charAt(0);

        Map<Character, Entry> entries = new HashMap<>();
        ConfigurationSection items = yaml.getConfigurationSection(base + "items");
        if (items != null) {
            for (String key : items.getKeys(false)) {
                ConfigurationSection item = items.getConfigurationSection(key);
                if (key.length() != 1 || item == null) {
                    logger.warning(where + base + "items." + key + " is not one symbol with material, name, lore"
                            + " and action - skipped.");
                    continue;
                }
                String materialName = item.getString("material");
                Material material = null;
                if (materialName != null && !materialName.isBlank()) {
                    material = Material.matchMaterial(materialName.trim());
                    if (material == null) {
                        logger.warning(where + base + "items." + key + ": no such material '" + materialName
                                + "' - that slot stays empty.");
                    }
                }
                entries.put(key.charAt(0), new Entry(material, item.getString("name"),
                        item.getStringList("lore"), item.getString("action")));
            }
        }
        return new MenuConfig(title, rows, new Layout(symbols), filler, entries);
    }

    /** Reads menus.placeholderapi from config.yml in the data folder of the plug-in. */
    private static void readPlaceholderSwitch() {
        Plugin plugin = JavaPlugin.getProvidingPlugin(MenuConfig.class);
        boolean wanted = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"))
                .getBoolean("menus.placeholderapi", true);
        placeholderApi = wanted && plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    public String title() {
        return title;
    }

    public int rows() {
        return rows;
    }

    public Layout layout() {
        return layout;
    }

    public char fillerSymbol() {
        return filler;
    }

    /** The action of the item in this slot, null when it has none. */
    public String actionAt(int slot) {
        if (slot < 0 || slot >= layout.symbols.length) {
            return null;
        }
        Entry entry = entries.get(layout.symbols[slot]);
        return entry == null ? null : entry.action();
    }

    /** Every slot whose item has this action, in layout order. */
    public List<Integer> slotsOfAction(String action) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < layout.symbols.length; slot++) {
            Entry entry = entries.get(layout.symbols[slot]);
            if (entry != null && action.equals(entry.action())) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Draws every layout item. */
    public void render(Inventory inventory, Map<String, String> placeholders) {
        for (int slot = 0; slot < Math.min(inventory.getSize(), layout.symbols.length); slot++) {
            inventory.setItem(slot, item(layout.symbols[slot], placeholders, viewerOf(inventory)));
        }
    }

    /** Draws every layout item except in the slots of the skipped symbol. */
    public void render(Inventory inventory, Map<String, String> placeholders, char skippedSymbol) {
        for (int slot = 0; slot < Math.min(inventory.getSize(), layout.symbols.length); slot++) {
            if (layout.symbols[slot] != skippedSymbol) {
                inventory.setItem(slot, item(layout.symbols[slot], placeholders, viewerOf(inventory)));
            }
        }
    }

    /** Empties the previous buttons on the first page and the next buttons on the last. */
    public void paging(Inventory inventory, int page, int pages) {
        if (page <= 0) {
            for (int slot : slotsOfAction("previous")) {
                inventory.setItem(slot, null);
            }
        }
        if (page >= pages - 1) {
            for (int slot : slotsOfAction("next")) {
                inventory.setItem(slot, null);
            }
        }
    }

    private static Player viewerOf(Inventory inventory) {
        return inventory.getHolder() instanceof Menu menu ? menu.viewer : null;
    }

    private ItemStack item(char symbol, Map<String, String> placeholders, Player viewer) {
        Entry entry = entries.get(symbol);
        if (entry == null || entry.material() == null || entry.material().isAir()) {
            return null;
        }
        ItemStack item = new ItemStack(entry.material());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (entry.name() != null) {
            meta.setDisplayName(Text.item(external(Text.apply(entry.name(), placeholders), viewer)));
        }
        if (!entry.lore().isEmpty()) {
            List<String> lore = new ArrayList<>();
            for (String line : entry.lore()) {
                lore.add(Text.item(external(Text.apply(line, placeholders), viewer)));
            }
            meta.setLore(lore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /** A menu title as shown: PlaceholderAPI for the viewer when switched on, then colours. */
    static String title(String raw, Player viewer) {
        return Text.chat(external(raw == null ? "" : raw, viewer));
    }

    /** PlaceholderAPI's placeholders, after the plug-in's own ones were filled in. */
    private static String external(String text, Player viewer) {
        // Lines without a percent sign have nothing for PlaceholderAPI.
        if (!placeholderApi || viewer == null || text.indexOf('%') < 0) {
            return text;
        }
        return PlaceholderAPI.setPlaceholders(viewer, text);
    }
}
