package net.beltaza.auction.lib.economy;

import java.math.BigDecimal;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Money through Vault's Economy service. Every booking reports how it went instead of throwing.
 */
public final class EconomyHook {

    /** How a booking went. */
    public enum Outcome {
        DONE,
        /** A debit of more than the balance. */
        NOT_ENOUGH,
        /** The economy answered with an error. */
        REFUSED,
        /** No economy is hooked. */
        NO_ECONOMY
    }

    /** The result of one debit or credit. */
    public static final class Booking {
        private final Outcome outcome;
        private final String reason;

        private Booking(Outcome outcome, String reason) {
            this.outcome = outcome;
            this.reason = reason;
        }

        public boolean done() { return outcome == Outcome.DONE; }
        /** The economy answered with an error; {@link #reason()} is then never null. */
        public boolean refused() { return outcome == Outcome.REFUSED; }
        /** The economy's error message for a refused booking, else null. */
        public String reason() { return reason; }
        public Outcome outcome() { return outcome; }
    }

    private static final Booking DONE = new Booking(Outcome.DONE, null);
    private static final Booking NOT_ENOUGH = new Booking(Outcome.NOT_ENOUGH, null);
    private static final Booking NO_ECONOMY = new Booking(Outcome.NO_ECONOMY, null);

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Looks up Vault's Economy service; without Vault or a provider only a warning is logged. */
    public void hook() {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning("Vault is not installed - buying and selling are off.");
            return;
        }
        RegisteredServiceProvider<Economy> provider =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider == null || provider.getProvider() == null) {
            plugin.getLogger().warning("Vault has no economy plug-in - buying and selling are off.");
            return;
        }
        economy = provider.getProvider();
        plugin.getLogger().info("Economy: " + economy.getName() + " (through Vault).");
    }

    public boolean available() {
        return economy != null && economy.isEnabled();
    }

    /** The balance, 0 without an economy. */
    public double balance(OfflinePlayer player) {
        return available() ? economy.getBalance(player) : 0;
    }

    /** Takes money; a balance below the amount gives {@link Outcome#NOT_ENOUGH}. */
    public Booking debit(OfflinePlayer player, double amount) {
        if (!available()) return NO_ECONOMY;
        if (!economy.has(player, amount)) return NOT_ENOUGH;
        return booking(economy.withdrawPlayer(player, amount));
    }

    /** Pays money in. */
    public Booking credit(OfflinePlayer player, double amount) {
        if (!available()) return NO_ECONOMY;
        return booking(economy.depositPlayer(player, amount));
    }

    /** Gives money back after a failed purchase; the same booking as {@link #credit}. */
    public Booking deposit(OfflinePlayer player, double amount) {
        return credit(player, amount);
    }

    private static Booking booking(EconomyResponse response) {
        if (response != null && response.transactionSuccess()) return DONE;
        String reason = response == null ? null : response.errorMessage;
        return new Booking(Outcome.REFUSED,
                reason == null || reason.isBlank() ? "the economy refused the booking" : reason);
    }

    /** Money as shown everywhere: grouped, two decimals, e.g. 1,234.50. */
    public static String format(double value) {
        return String.format(Locale.ROOT, "%,.2f", value);
    }

    /** A count or amount as it is, without forced decimals: 3, 2.5. */
    public static String formatExact(double value) {
        if (!Double.isFinite(value)) return String.valueOf(value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * The number a player typed ("12", "12.5", "1e3"). Unreadable, NaN or infinite text gives -1,
     * which every price and count check rejects.
     */
    public static double parseAmount(String text) {
        if (text == null) return -1;
        try {
            double value = new BigDecimal(text.trim()).doubleValue();
            return Double.isFinite(value) ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
