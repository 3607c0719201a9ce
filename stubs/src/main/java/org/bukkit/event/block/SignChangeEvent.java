// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class SignChangeEvent extends BlockEvent implements Cancellable {

    private boolean cancel;
    private final Player player;
    private final String[] lines;

    /**
     * Drops the side, unlike Bukkit, which keeps it and returns it from getSide.
     */
    public SignChangeEvent(Block theBlock, Player thePlayer, String[] theLines, Side side) {
        super(theBlock);
        this.player = thePlayer;
        this.lines = theLines;
    }

    public final Player getPlayer() {
        return player;
    }

    public String[] getLines() {
        return lines;
    }

    public String getLine(int index) {
        return lines[index];
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
