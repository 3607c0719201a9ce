// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** The stand-in makes these from plugin.yml (Bukkit's constructor is protected and takes fewer values). */
    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws its CommandException here and wraps executor exceptions in one; this stub
        // throws IllegalStateException and does not wrap.
        if (!owningPlugin.isEnabled()) {
            throw new IllegalStateException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> completions = null;
        if (completer != null) {
            completions = completer.onTabComplete(sender, this, alias, args);
        } else if (executor instanceof TabCompleter tab) {
            completions = tab.onTabComplete(sender, this, alias, args);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }

    /**
     * Null stays null here, so execute reports failure; Bukkit falls back to the owning plugin
     * instead.
     */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
