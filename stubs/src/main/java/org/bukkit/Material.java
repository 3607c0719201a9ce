// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.block.data.BlockData;

import standin.item.BasicBlockData;

/** The materials the plug-in, its settings, menus and tests use, with their real properties. */
public enum Material {
    // air
    AIR('a', 0),
    /**
     * Bukkit's enum lists every block and item of the game, legacy ones included; this stub has
     * only the constants below, each with its kind, maximum stack size and maximum durability.
     */
    CAVE_AIR('a', 0),
    VOID_AIR('a', 0),
    // blocks
    STONE('b'),
    COBBLESTONE('b'),
    DIRT('b'),
    GRASS_BLOCK('b'),
    SAND('b'),
    GRAVEL('b'),
    CLAY('b'),
    OAK_LOG('b'),
    SPRUCE_LOG('b'),
    BIRCH_LOG('b'),
    OAK_PLANKS('b'),
    SPRUCE_PLANKS('b'),
    BIRCH_PLANKS('b'),
    OAK_SAPLING('b'),
    GLASS('b'),
    OBSIDIAN('b'),
    BEDROCK('b'),
    TNT('b'),
    NETHERRACK('b'),
    END_STONE('b'),
    STONE_BRICKS('b'),
    BRICKS('b'),
    QUARTZ_BLOCK('b'),
    SANDSTONE('b'),
    TERRACOTTA('b'),
    ICE('b'),
    SNOW_BLOCK('b'),
    SPONGE('b'),
    GLOWSTONE('b'),
    SEA_LANTERN('b'),
    CACTUS('b'),
    SUGAR_CANE('b'),
    PUMPKIN('b'),
    MELON('b'),
    HAY_BLOCK('b'),
    SLIME_BLOCK('b'),
    BOOKSHELF('b'),
    COAL_ORE('b'),
    IRON_ORE('b'),
    GOLD_ORE('b'),
    DIAMOND_ORE('b'),
    EMERALD_ORE('b'),
    COAL_BLOCK('b'),
    IRON_BLOCK('b'),
    GOLD_BLOCK('b'),
    DIAMOND_BLOCK('b'),
    EMERALD_BLOCK('b'),
    REDSTONE_BLOCK('b'),
    LAPIS_BLOCK('b'),
    NETHERITE_BLOCK('b'),
    CRAFTING_TABLE('b'),
    FURNACE('b'),
    BLAST_FURNACE('b'),
    SMOKER('b'),
    CHEST('b'),
    TRAPPED_CHEST('b'),
    ENDER_CHEST('b'),
    BARREL('b'),
    HOPPER('b'),
    DISPENSER('b'),
    DROPPER('b'),
    OBSERVER('b'),
    PISTON('b'),
    STICKY_PISTON('b'),
    NOTE_BLOCK('b'),
    JUKEBOX('b'),
    ANVIL('b'),
    ENCHANTING_TABLE('b'),
    BEACON('b'),
    SPAWNER('b'),
    DRAGON_EGG('b'),
    BARRIER('b'),
    TORCH('b'),
    REDSTONE_TORCH('b'),
    LANTERN('b'),
    LEVER('b'),
    LADDER('b'),
    RAIL('b'),
    POWERED_RAIL('b'),
    COMPARATOR('b'),
    REPEATER('b'),
    OAK_FENCE('b'),
    OAK_DOOR('b'),
    PLAYER_HEAD('b'),
    ZOMBIE_HEAD('b'),
    CREEPER_HEAD('b'),
    SKELETON_SKULL('b'),
    GLASS_PANE('b'),
    // signs
    OAK_SIGN('b', 16),
    SPRUCE_SIGN('b', 16),
    BIRCH_SIGN('b', 16),
    // single blocks
    CAKE('b', 1),
    // shulker boxes
    SHULKER_BOX('b', 1),
    WHITE_SHULKER_BOX('b', 1),
    ORANGE_SHULKER_BOX('b', 1),
    MAGENTA_SHULKER_BOX('b', 1),
    LIGHT_BLUE_SHULKER_BOX('b', 1),
    YELLOW_SHULKER_BOX('b', 1),
    LIME_SHULKER_BOX('b', 1),
    PINK_SHULKER_BOX('b', 1),
    GRAY_SHULKER_BOX('b', 1),
    LIGHT_GRAY_SHULKER_BOX('b', 1),
    CYAN_SHULKER_BOX('b', 1),
    PURPLE_SHULKER_BOX('b', 1),
    BLUE_SHULKER_BOX('b', 1),
    BROWN_SHULKER_BOX('b', 1),
    GREEN_SHULKER_BOX('b', 1),
    RED_SHULKER_BOX('b', 1),
    BLACK_SHULKER_BOX('b', 1),
    // wool
    WHITE_WOOL('b'),
    ORANGE_WOOL('b'),
    MAGENTA_WOOL('b'),
    LIGHT_BLUE_WOOL('b'),
    YELLOW_WOOL('b'),
    LIME_WOOL('b'),
    PINK_WOOL('b'),
    GRAY_WOOL('b'),
    LIGHT_GRAY_WOOL('b'),
    CYAN_WOOL('b'),
    PURPLE_WOOL('b'),
    BLUE_WOOL('b'),
    BROWN_WOOL('b'),
    GREEN_WOOL('b'),
    RED_WOOL('b'),
    BLACK_WOOL('b'),
    // stained glass
    WHITE_STAINED_GLASS('b'),
    ORANGE_STAINED_GLASS('b'),
    MAGENTA_STAINED_GLASS('b'),
    LIGHT_BLUE_STAINED_GLASS('b'),
    YELLOW_STAINED_GLASS('b'),
    LIME_STAINED_GLASS('b'),
    PINK_STAINED_GLASS('b'),
    GRAY_STAINED_GLASS('b'),
    LIGHT_GRAY_STAINED_GLASS('b'),
    CYAN_STAINED_GLASS('b'),
    PURPLE_STAINED_GLASS('b'),
    BLUE_STAINED_GLASS('b'),
    BROWN_STAINED_GLASS('b'),
    GREEN_STAINED_GLASS('b'),
    RED_STAINED_GLASS('b'),
    BLACK_STAINED_GLASS('b'),
    // stained glass pane
    WHITE_STAINED_GLASS_PANE('b'),
    ORANGE_STAINED_GLASS_PANE('b'),
    MAGENTA_STAINED_GLASS_PANE('b'),
    LIGHT_BLUE_STAINED_GLASS_PANE('b'),
    YELLOW_STAINED_GLASS_PANE('b'),
    LIME_STAINED_GLASS_PANE('b'),
    PINK_STAINED_GLASS_PANE('b'),
    GRAY_STAINED_GLASS_PANE('b'),
    LIGHT_GRAY_STAINED_GLASS_PANE('b'),
    CYAN_STAINED_GLASS_PANE('b'),
    PURPLE_STAINED_GLASS_PANE('b'),
    BLUE_STAINED_GLASS_PANE('b'),
    BROWN_STAINED_GLASS_PANE('b'),
    GREEN_STAINED_GLASS_PANE('b'),
    RED_STAINED_GLASS_PANE('b'),
    BLACK_STAINED_GLASS_PANE('b'),
    // concrete
    WHITE_CONCRETE('b'),
    ORANGE_CONCRETE('b'),
    MAGENTA_CONCRETE('b'),
    LIGHT_BLUE_CONCRETE('b'),
    YELLOW_CONCRETE('b'),
    LIME_CONCRETE('b'),
    PINK_CONCRETE('b'),
    GRAY_CONCRETE('b'),
    LIGHT_GRAY_CONCRETE('b'),
    CYAN_CONCRETE('b'),
    PURPLE_CONCRETE('b'),
    BLUE_CONCRETE('b'),
    BROWN_CONCRETE('b'),
    GREEN_CONCRETE('b'),
    RED_CONCRETE('b'),
    BLACK_CONCRETE('b'),
    // dyes
    WHITE_DYE('i'),
    ORANGE_DYE('i'),
    MAGENTA_DYE('i'),
    LIGHT_BLUE_DYE('i'),
    YELLOW_DYE('i'),
    LIME_DYE('i'),
    PINK_DYE('i'),
    GRAY_DYE('i'),
    LIGHT_GRAY_DYE('i'),
    CYAN_DYE('i'),
    PURPLE_DYE('i'),
    BLUE_DYE('i'),
    BROWN_DYE('i'),
    GREEN_DYE('i'),
    RED_DYE('i'),
    BLACK_DYE('i'),
    // items
    DIAMOND('i'),
    EMERALD('i'),
    IRON_INGOT('i'),
    GOLD_INGOT('i'),
    COPPER_INGOT('i'),
    NETHERITE_INGOT('i'),
    NETHERITE_SCRAP('i'),
    IRON_NUGGET('i'),
    GOLD_NUGGET('i'),
    COAL('i'),
    CHARCOAL('i'),
    REDSTONE('i'),
    LAPIS_LAZULI('i'),
    QUARTZ('i'),
    STICK('i'),
    STRING('i'),
    FEATHER('i'),
    LEATHER('i'),
    FLINT('i'),
    GUNPOWDER('i'),
    BONE('i'),
    BONE_MEAL('i'),
    SLIME_BALL('i'),
    BLAZE_ROD('i'),
    BLAZE_POWDER('i'),
    ENDER_EYE('i'),
    GHAST_TEAR('i'),
    MAGMA_CREAM('i'),
    NETHER_STAR('i'),
    SHULKER_SHELL('i'),
    PHANTOM_MEMBRANE('i'),
    WHEAT_SEEDS('i'),
    COCOA_BEANS('i'),
    ARROW('i'),
    SPECTRAL_ARROW('i'),
    PAPER('i'),
    BOOK('i'),
    CLOCK('i'),
    COMPASS('i'),
    NAME_TAG('i'),
    LEAD('i'),
    MAP('i'),
    ITEM_FRAME('i'),
    PAINTING('i'),
    BOWL('i'),
    GLASS_BOTTLE('i'),
    EXPERIENCE_BOTTLE('i'),
    FIREWORK_ROCKET('i'),
    FIRE_CHARGE('i'),
    // items of 16
    ENDER_PEARL('i', 16),
    SNOWBALL('i', 16),
    EGG('i', 16),
    BUCKET('i', 16),
    WRITTEN_BOOK('i', 16),
    ARMOR_STAND('i', 16),
    // items of 1
    WRITABLE_BOOK('i', 1),
    ENCHANTED_BOOK('i', 1),
    SPYGLASS('i', 1),
    BUNDLE('i', 1),
    LAVA_BUCKET('i', 1),
    WATER_BUCKET('i', 1),
    MINECART('i', 1),
    HOPPER_MINECART('i', 1),
    CHEST_MINECART('i', 1),
    SADDLE('i', 1),
    TOTEM_OF_UNDYING('i', 1),
    POTION('i', 1),
    // food
    APPLE('f'),
    BREAD('f'),
    BEEF('f'),
    COOKED_BEEF('f'),
    PORKCHOP('f'),
    COOKED_PORKCHOP('f'),
    CHICKEN('f'),
    COOKED_CHICKEN('f'),
    COOKED_MUTTON('f'),
    COOKED_COD('f'),
    COOKED_SALMON('f'),
    CARROT('f'),
    GOLDEN_CARROT('f'),
    POTATO('f'),
    BAKED_POTATO('f'),
    MELON_SLICE('f'),
    COOKIE('f'),
    PUMPKIN_PIE('f'),
    SWEET_BERRIES('f'),
    DRIED_KELP('f'),
    ROTTEN_FLESH('f'),
    SPIDER_EYE('f'),
    CHORUS_FRUIT('f'),
    GOLDEN_APPLE('f'),
    ENCHANTED_GOLDEN_APPLE('f'),
    HONEY_BOTTLE('f', 16),
    MUSHROOM_STEW('f', 1),
    RABBIT_STEW('f', 1),
    BEETROOT_SOUP('f', 1),
    // tools and weapons
    WOODEN_SWORD('i', 1, 59),
    WOODEN_PICKAXE('i', 1, 59),
    WOODEN_AXE('i', 1, 59),
    WOODEN_SHOVEL('i', 1, 59),
    WOODEN_HOE('i', 1, 59),
    STONE_SWORD('i', 1, 131),
    STONE_PICKAXE('i', 1, 131),
    STONE_AXE('i', 1, 131),
    STONE_SHOVEL('i', 1, 131),
    STONE_HOE('i', 1, 131),
    IRON_SWORD('i', 1, 250),
    IRON_PICKAXE('i', 1, 250),
    IRON_AXE('i', 1, 250),
    IRON_SHOVEL('i', 1, 250),
    IRON_HOE('i', 1, 250),
    GOLDEN_SWORD('i', 1, 32),
    GOLDEN_PICKAXE('i', 1, 32),
    GOLDEN_AXE('i', 1, 32),
    GOLDEN_SHOVEL('i', 1, 32),
    GOLDEN_HOE('i', 1, 32),
    DIAMOND_SWORD('i', 1, 1561),
    DIAMOND_PICKAXE('i', 1, 1561),
    DIAMOND_AXE('i', 1, 1561),
    DIAMOND_SHOVEL('i', 1, 1561),
    DIAMOND_HOE('i', 1, 1561),
    NETHERITE_SWORD('i', 1, 2031),
    NETHERITE_PICKAXE('i', 1, 2031),
    NETHERITE_AXE('i', 1, 2031),
    NETHERITE_SHOVEL('i', 1, 2031),
    NETHERITE_HOE('i', 1, 2031),
    BOW('i', 1, 384),
    CROSSBOW('i', 1, 465),
    TRIDENT('i', 1, 250),
    SHIELD('i', 1, 336),
    FISHING_ROD('i', 1, 64),
    SHEARS('i', 1, 238),
    FLINT_AND_STEEL('i', 1, 64),
    ELYTRA('i', 1, 432),
    TURTLE_HELMET('i', 1, 275),
    // armour
    LEATHER_HELMET('i', 1, 55),
    LEATHER_CHESTPLATE('i', 1, 80),
    LEATHER_LEGGINGS('i', 1, 75),
    LEATHER_BOOTS('i', 1, 65),
    CHAINMAIL_HELMET('i', 1, 165),
    CHAINMAIL_CHESTPLATE('i', 1, 240),
    CHAINMAIL_LEGGINGS('i', 1, 225),
    CHAINMAIL_BOOTS('i', 1, 195),
    IRON_HELMET('i', 1, 165),
    IRON_CHESTPLATE('i', 1, 240),
    IRON_LEGGINGS('i', 1, 225),
    IRON_BOOTS('i', 1, 195),
    GOLDEN_HELMET('i', 1, 77),
    GOLDEN_CHESTPLATE('i', 1, 112),
    GOLDEN_LEGGINGS('i', 1, 105),
    GOLDEN_BOOTS('i', 1, 91),
    DIAMOND_HELMET('i', 1, 363),
    DIAMOND_CHESTPLATE('i', 1, 528),
    DIAMOND_LEGGINGS('i', 1, 495),
    DIAMOND_BOOTS('i', 1, 429),
    NETHERITE_HELMET('i', 1, 407),
    NETHERITE_CHESTPLATE('i', 1, 592),
    NETHERITE_LEGGINGS('i', 1, 555),
    NETHERITE_BOOTS('i', 1, 481);

    /**
     * Built from this stub's constants alone, so matchMaterial gives null for any real material
     * name not listed here, where Bukkit would find it.
     */
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) BY_NAME.put(material.name(), material);
    }

    /** 'a' air, 'b' block, 'i' item, 'f' food. */
    private final char kind;
    private final int maxStack;
    private final short durability;

    Material(char kind) {
        this(kind, 64, 0);
    }

    Material(char kind, int maxStack) {
        this(kind, maxStack, 0);
    }

    Material(char kind, int maxStack, int durability) {
        this.kind = kind;
        this.maxStack = maxStack;
        this.durability = (short) durability;
    }

    public boolean isAir() {
        return kind == 'a';
    }

    public boolean isBlock() {
        return kind == 'a' || kind == 'b';
    }

    public boolean isEdible() {
        return kind == 'f';
    }

    public int getMaxStackSize() {
        return maxStack;
    }

    public short getMaxDurability() {
        return durability;
    }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return new BasicBlockData(this);
    }

    public static Material matchMaterial(String name) {
        if (name == null) throw new IllegalArgumentException("Name cannot be null");
        // Bukkit strips only a lowercase "minecraft:" prefix before upper-casing the name; this
        // stub upper-cases first, so "MINECRAFT:dirt" also matches here.
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
