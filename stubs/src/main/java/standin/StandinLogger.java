// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** A plug-in's logger (prefix "[Name] ") or the server's own (no prefix); prints as [INFO] / [WARN] / [ERROR]. */
final class StandinLogger extends Logger {

    private static final SimpleFormatter FORMATTER = new SimpleFormatter();

    private final StandinServer server;
    private final String prefix;

    StandinLogger(StandinServer server, String pluginName) {
        super(pluginName == null ? "Server" : pluginName, null);
        this.server = server;
        this.prefix = pluginName == null ? "" : "[" + pluginName + "] ";
        setUseParentHandlers(false);
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        Level level = record.getLevel();
        String name = level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : level.getName();
        server.logLine("[" + name + "] " + prefix + FORMATTER.formatMessage(record), record.getThrown());
    }
}
