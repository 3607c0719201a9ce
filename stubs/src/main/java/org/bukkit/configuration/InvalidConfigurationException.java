// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.configuration;

/** Thrown when a configuration's text cannot be read, a YAML syntax error for example. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
