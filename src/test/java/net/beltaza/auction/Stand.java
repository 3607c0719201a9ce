package net.beltaza.auction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.beltaza.auction.lib.config.ConfigFile;

import standin.StandinServer;

/**
 * Starts the stand-in server with the freshly compiled plug-in (target/classes), the way the
 * console does, so every test drives the plug-in as players and the owner do.
 */
final class Stand implements AutoCloseable {

    final Path dir;
    final StandinServer server;

    private Stand(Path dir, StandinServer server) {
        this.dir = dir;
        this.server = server;
    }

    /** Starts a server in dir; options as for the console ("--no-vault", "--no-papi"). */
    static Stand start(Path dir, String... options) {
        freshRun();
        return new Stand(dir, StandinServer.start(dir.toFile(), new File("target/classes"), options));
    }

    /**
     * ConfigFile keeps the language and its once-per-run notes in static fields "for the whole
     * server run". The stand-in loads the plug-in parent first from target/classes, so every
     * server of a test class shares them; they are emptied here so each start is a new run.
     */
    private static void freshRun() {
        for (Field field : ConfigFile.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map<?, ?> map) {
                    map.clear();
                } else if (value instanceof Collection<?> collection) {
                    collection.clear();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Writes settings into plugins/SKAuction/lang/EN/settings.yml before the start; keys left out
     * are merged in from the jar at the start.
     */
    static void settings(Path dir, String yaml) throws IOException {
        Path file = dir.resolve("plugins/SKAuction/lang/EN/settings.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    /** Runs console lines in order and returns all they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.console(line));
        }
        return out.toString();
    }

    List<String> messages(String player) {
        return server.messages(player);
    }

    /** The last message the player was sent. */
    String last(String player) {
        List<String> list = server.messages(player);
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    AuctionPlugin plugin() {
        return (AuctionPlugin) server.plugin("SKAuction");
    }

    Path data() {
        return dir.resolve("plugins/SKAuction");
    }

    @Override
    public void close() {
        server.stop();
    }
}
