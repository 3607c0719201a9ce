// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit;

import org.bukkit.block.Block;

public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;

    /**
     * Unlike Bukkit's Location, this stub keeps no yaw or pitch and offers only this constructor.
     */
    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
