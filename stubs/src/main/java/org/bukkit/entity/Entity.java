// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    EntityScheduler getScheduler();
}
