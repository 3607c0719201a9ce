// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
