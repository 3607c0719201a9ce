package net.beltaza.auction;

import java.util.Map;

import net.beltaza.auction.lib.SKModule;
import net.beltaza.auction.lib.config.ConfigFile;
import net.beltaza.auction.lib.economy.EconomyHook;
import net.beltaza.auction.lib.platform.Startup;
import net.beltaza.auction.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Bauplan fuer Module: Konfiguration, Economy-Hook, Startup-Meldung und
 * eine Nachrichtenausgabe, die in settings.yml anpassbar bleibt.
 */
public abstract class AuctionBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    /**
     * Wird beim Aktivieren nach Konfiguration und Economy-Hook gerufen.
     * Eine Exception schaltet das Plugin ab.
     */
    protected abstract void start() throws Exception;

    /** Optional: aufraeumen beim Stop. */
    protected void stop() {}

    @Override
    public final void onEnable() {
        // Config and economy are set up before start(), so start() can already use config() and
        // economy().
        this.config = new ConfigFile(this, "settings.yml").load(true);
        this.economy = new EconomyHook(this);
        this.economy.hook();
        // Any exception from start() disables the plugin, and the startup message is then skipped.
        try {
            start();
            Startup.melde(this);
        } catch (Exception fehler) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            fehler.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() { return config; }
    protected EconomyHook economy() { return economy; }

    /** Prefix aus settings.yml, leer wenn nicht gesetzt. */
    protected String prefix() {
        String prefix = config.yaml().getString("prefix", "");
        // Guards against null so callers can always concatenate the prefix.
        return prefix == null ? "" : prefix;
    }

    /** Standard-Nachricht mit automatischem Prefix und Platzhaltern. */
    protected void message(CommandSender empfaenger, String key, Map<String, String> platzhalter) {
        String roh = config.yaml().getString("messages." + key, "");
        // A missing or empty message key sends nothing, so any message can be silenced by blanking
        // it in settings.yml.
        if (roh == null || roh.isEmpty()) return;
        // The prefix is joined before placeholders are applied, so placeholders inside the prefix
        // are replaced too.
        empfaenger.sendMessage(Text.chat(Text.apply(prefix() + roh, platzhalter)));
    }

    /** Standard-Nachricht ohne Platzhalter. */
    protected void message(CommandSender empfaenger, String key) {
        message(empfaenger, key, Map.of());
    }
}
