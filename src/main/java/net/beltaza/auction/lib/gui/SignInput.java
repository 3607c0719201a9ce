package net.beltaza.auction.lib.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import io.papermc.paper.math.Position;

import net.beltaza.auction.lib.platform.Scheduler;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Asks a player for a line of text on a sign that only this player sees. The
 * world is not changed: the sign is a block change sent to the player alone, and
 * the real block is sent back afterwards.
 */
public final class SignInput implements Listener {

    /** One open sign: where it stands, what it showed and who gets the answer. */
    private record Pending(Location spot, String[] shown, Consumer<String> onSubmit, Scheduler.Task timeout) {}

    private final Plugin plugin;
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** The settings key that switches sign input on, for the log. */
    private String key = "sign input";
    private volatile boolean active;
    private int timeoutSeconds = 60;

    public SignInput(Plugin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void configure(String key, boolean active, int timeoutSeconds) {
        this.key = key;
        this.active = active;
        this.timeoutSeconds = Math.max(1, timeoutSeconds);
    }

    public boolean active() {
        return active;
    }

    /**
     * Opens a sign showing the lines (the first four, colour codes applied) on the next tick on
     * the player's thread; the typed text goes to onSubmit there, null when the sign is left empty
     * or the time runs out. onCancel runs instead when this server cannot open a sign.
     */
    public void ask(Player player, List<String> lines, Consumer<String> onSubmit, Runnable onCancel) {
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = i < lines.size() && lines.get(i) != null ? Text.chat(lines.get(i)) : "";
        }
        // Not inside the click that asked: the menu closes first, then the sign opens.
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline()) {
                return;
            }
            player.closeInventory();
            Location spot = player.getLocation().getBlock().getLocation();
            UUID id = player.getUniqueId();
            Scheduler.Task timeout = Scheduler.later(plugin, () -> Scheduler.atEntity(plugin, player, () -> {
                Pending open = pending.get(id);
                // Only this sign's own timeout counts; a newer sign has its own.
                if (open != null && open.spot() == spot && pending.remove(id, open)) {
                    restore(player, spot);
                    open.onSubmit().accept(null);
                }
            }), timeoutSeconds * 20L);
            Pending previous = pending.put(id, new Pending(spot, shown, onSubmit, timeout));
            if (previous != null) {
                previous.timeout().cancel();
                restore(player, previous.spot());
            }
            boolean sent = false;
            try {
                player.sendBlockChange(spot, Material.OAK_SIGN.createBlockData());
                sent = true;
                player.sendSignChange(spot, shown);
                player.openVirtualSign(Position.block(spot.getBlockX(), spot.getBlockY(), spot.getBlockZ()),
                        Side.FRONT);
            } catch (Exception | LinkageError e) {
                // Older servers lack openVirtualSign or Position.
                Pending failed = pending.remove(id);
                if (failed != null) {
                    failed.timeout().cancel();
                }
                if (sent) {
                    restore(player, spot);
                }
                plugin.getLogger().warning(key + ": this server cannot open a sign (" + e
                        + ") - the chat hint is used instead.");
                onCancel.run();
            }
        });
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Pending open = pending.remove(player.getUniqueId());
        if (open == null) {
            return;
        }
        event.setCancelled(true);
        open.timeout().cancel();
        // Lines the player left as they were shown are not part of the answer.
        List<String> typed = new ArrayList<>();
        String[] lines = event.getLines();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i].trim();
            if (line.isEmpty() || (i < 4 && line.equals(Text.strip(open.shown()[i]).trim()))) {
                continue;
            }
            typed.add(line);
        }
        String text = String.join(" ", typed).trim();
        Scheduler.atEntity(plugin, player, () -> {
            restore(player, open.spot());
            open.onSubmit().accept(text.isEmpty() ? null : text);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Pending open = pending.remove(event.getPlayer().getUniqueId());
        if (open != null) {
            open.timeout().cancel();
        }
    }

    /** Shows the player the real block again. */
    private static void restore(Player player, Location spot) {
        if (player.isOnline()) {
            player.sendBlockChange(spot, spot.getBlock().getBlockData());
        }
    }
}
