// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {

    private final String name;
    private final String usageMessage;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        // Description and aliases: the stand-in reads aliases from plugin.yml itself; nothing asks for either.
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer: the names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** As Bukkit: true when no permission is set or the sender has one of the ';'-separated nodes. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }
}
