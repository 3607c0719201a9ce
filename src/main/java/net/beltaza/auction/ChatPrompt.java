package net.beltaza.auction;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.beltaza.auction.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Asks a player for one line in chat. The answer never reaches the chat; it
 * goes to the waiting callback on the player's own thread. A cancel word or
 * the timeout answers null.
 */
public final class ChatPrompt implements Listener {

    /** One open question. */
    private static final class Pending {
        final Consumer<String> callback;
        /** Set before the question is stored, so a chat line always finds it. */
        Scheduler.Task timeout;

        Pending(Consumer<String> callback) {
            this.callback = callback;
        }
    }

    private final AuctionPlugin plugin;
    /** Written on the player's thread, read by the async chat thread. */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private volatile List<String> cancelWords = List.of("cancel");
    private volatile int timeoutSeconds = 60;

    public ChatPrompt(AuctionPlugin plugin) {
        this.plugin = plugin;
    }

    /** Sets the words that cancel a question and how long a question waits. */
    public void configure(List<String> cancelWords, int timeoutSeconds) {
        this.cancelWords = List.copyOf(cancelWords);
        // At least one second, so a configured 0 does not end every question at once.
        this.timeoutSeconds = Math.max(1, timeoutSeconds);
    }

    /**
     * Hands the player's next chat line to {@code callback}; null for a cancel
     * word or when the time runs out. A new question replaces an open one,
     * whose callback then never runs.
     */
    public void ask(Player player, Consumer<String> callback) {
        UUID id = player.getUniqueId();
        Pending question = new Pending(callback);
        question.timeout = Scheduler.later(plugin, () -> {
            // Only this very question times out; a newer one or an answer has removed it.
            if (pending.remove(id, question)) {
                answer(player, question, null);
            }
        }, timeoutSeconds * 20L);
        Pending older = pending.put(id, question);
        if (older != null) {
            older.timeout.cancel();
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Pending question = pending.remove(player.getUniqueId());
        if (question == null) {
            return;
        }
        // The answer is not chat: nobody else sees it.
        event.setCancelled(true);
        question.timeout.cancel();
        String line = event.getMessage() == null ? "" : event.getMessage().trim();
        answer(player, question, isCancelWord(line) ? null : line);
    }

    /** A player who leaves is dropped; the callback does not run. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Pending question = pending.remove(event.getPlayer().getUniqueId());
        if (question != null) {
            question.timeout.cancel();
        }
    }

    private boolean isCancelWord(String line) {
        for (String word : cancelWords) {
            if (word != null && line.equalsIgnoreCase(word.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the callback on the player's own thread, and only while the player is online. */
    private void answer(Player player, Pending question, String text) {
        Scheduler.atEntity(plugin, player, () -> {
            if (player.isOnline()) {
                question.callback.accept(text);
            }
        });
    }
}
