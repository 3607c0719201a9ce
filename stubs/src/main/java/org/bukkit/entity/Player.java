// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.entity;

import io.papermc.paper.math.Position;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    @Override
    boolean isOnline();

    void saveData();

    void sendBlockChange(Location location, BlockData data);

    void sendSignChange(Location location, String[] lines);

    void openVirtualSign(Position block, Side side);
}
