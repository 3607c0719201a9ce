// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * java -jar standin-server.jar SERVER_DIR [PLUGIN_JAR_OR_CLASSES_DIR ...] [--no-vault] [--no-papi]
 * Reads console lines from standard input until "stop" or its end.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: standin.Main SERVER_DIR [PLUGIN_JAR_OR_CLASSES_DIR ...] [--no-vault] [--no-papi]");
            System.exit(2);
        }
        List<File> plugins = new ArrayList<>();
        List<String> options = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.add(args[i]);
            } else {
                plugins.add(new File(args[i]));
            }
        }
        StandinServer.runConsole(new File(args[0]), plugins, options,
                new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // Threads a plug-in left behind must not keep the process alive after stop.
        System.exit(0);
    }
}
