// Part of the stand-in for Vault and an economy plug-in (not the real ones).
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances per player UUID, starting at 0. */
final class StandinEconomy implements Economy {

    /**
     * Balances live only in this map while the process runs, and anyone not yet in it has 0;
     * nothing is kept across restarts as an economy plug-in would keep it.
     */
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "Stand-in economy";
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        }
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        }
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /** For the console's money line. */
    void set(UUID player, double amount) {
        balances.put(player, amount);
    }
}
