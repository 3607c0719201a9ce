// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** The one world, "world": air everywhere; dropped items are kept in a list. */
final class StandinWorld implements World {

    private final StandinServer server;
    final List<ItemStack> dropped = Collections.synchronizedList(new ArrayList<>());

    StandinWorld(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack copy = item.clone();
        dropped.add(copy);
        server.out("* dropped " + Console.describe(copy) + " at " + location.getBlockX() + " "
                + location.getBlockY() + " " + location.getBlockZ());
        EntityScheduler scheduler = server.scheduler().entityScheduler(() -> true);
        UUID id = UUID.randomUUID();
        return new Item() {
            @Override
            public ItemStack getItemStack() {
                return copy;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public World getWorld() {
                return StandinWorld.this;
            }

            @Override
            public Location getLocation() {
                // Bukkit's dropItemNaturally spawns the item at a small random offset from the
                // location; here the item stays exactly at the location given.
                return location.clone();
            }

            @Override
            public EntityScheduler getScheduler() {
                return scheduler;
            }
        };
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        Location location = new Location(this, x, y, z);
        return new Block() {
            @Override
            public Location getLocation() {
                return location.clone();
            }

            @Override
            public BlockData getBlockData() {
                return Material.AIR.createBlockData();
            }

            @Override
            public Material getType() {
                return Material.AIR;
            }
        };
    }
}
