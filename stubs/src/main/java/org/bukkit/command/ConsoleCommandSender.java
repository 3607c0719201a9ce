// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
