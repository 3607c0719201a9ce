// Part of the stand-in for Vault and an economy plug-in (not the real ones).
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The built-in "Vault": registers the stand-in's economy as Vault's Economy service. */
public final class VaultPlugin extends JavaPlugin {

    final StandinEconomy economy = new StandinEconomy();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }
}
