// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
