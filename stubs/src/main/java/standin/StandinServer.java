// Part of the stand-in for the Minecraft server (not the real one).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

/**
 * The stand-in server: loads plug-ins (and the built-in Vault and PlaceholderAPI), keeps players,
 * runs the tick loop and the console lines. Tests use start, console, player, messages,
 * clearMessages, ticks, log, plugin and stop; standin.Main runs it on standard input.
 */
public final class StandinServer implements Server {

    private final File dir;
    /** Console mode: everything printed goes to standard output. */
    private final boolean echo;
    private final StandinLogger logger = new StandinLogger(this, null);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinServices services = new StandinServices();
    private final StandinWorld world = new StandinWorld(this);
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final Map<UUID, StandinPlayer> players = new ConcurrentHashMap<>();
    private final Map<UUID, StandinOfflinePlayer> offlineViews = new ConcurrentHashMap<>();
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginYml.Permission> permissions = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Object outLock = new Object();
    private StringBuilder capture;
    private volatile Thread mainThread;
    private volatile boolean stopped;

    private StandinServer(File dir, boolean echo) {
        this.dir = dir;
        this.echo = echo;
    }

    // Starting and stopping

    /**
     * Starts a server in dir with the plug-in jar or classes directory, loaded and enabled on the
     * calling thread. Options: "--no-vault", "--no-papi". No clock runs: ticks(n) and "wait N" advance time.
     */
    public static StandinServer start(File dir, File plugin, String... options) {
        StandinServer server = new StandinServer(dir, false);
        server.mainThread = Thread.currentThread();
        server.load(List.of(plugin), List.of(options));
        return server;
    }

    /** Console mode (standin.Main): a clock ticks 20 times a second; each line runs on the tick thread. */
    static void runConsole(File dir, List<File> plugins, List<String> options, BufferedReader in)
            throws IOException, InterruptedException {
        StandinServer server = new StandinServer(dir, true);
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread t = new Thread(task, "Server thread");
            server.mainThread = t;
            return t;
        });
        try {
            server.onThread(thread, () -> server.load(plugins, options));
            thread.scheduleAtFixedRate(server::clockTick, 50, 50, TimeUnit.MILLISECONDS);
            String line;
            while (!server.stopped && (line = in.readLine()) != null) {
                String typed = line;
                server.onThread(thread, () -> server.console(typed));
            }
            server.onThread(thread, server::stop);
        } finally {
            thread.shutdownNow();
        }
    }

    private void onThread(ScheduledExecutorService thread, Runnable task) throws InterruptedException {
        try {
            thread.submit(task).get();
        } catch (ExecutionException e) {
            logger.log(Level.SEVERE, "The server thread failed", e.getCause());
        }
    }

    private void clockTick() {
        try {
            if (!stopped) {
                scheduler.tick();
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "A tick failed", t);
        }
    }

    private void load(List<File> files, List<String> options) {
        Bukkit.setServer(this);
        dir.mkdirs();
        List<JavaPlugin> builtIn = new ArrayList<>();
        if (!options.contains("--no-vault")) {
            builtIn.add(builtIn("Vault", VaultPlugin.class));
        }
        if (!options.contains("--no-papi")) {
            builtIn.add(builtIn("PlaceholderAPI", PlaceholderPlugin.class));
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        List<PluginYml> descriptions = new ArrayList<>();
        for (File file : files) {
            try {
                PluginYml yml = readPluginYml(file);
                loaded.add(loadPlugin(file, yml));
                descriptions.add(yml);
            } catch (Exception | LinkageError e) {
                logger.log(Level.SEVERE, "Could not load '" + file + "'", e);
            }
        }
        List<JavaPlugin> order = new ArrayList<>(builtIn);
        // Only softdepend orders the given plug-ins here, and the built-in ones always come first.
        // Bukkit also orders by depend and loadbefore, and does not load a plug-in whose hard
        // dependency is missing.
        order.addAll(bySoftDepend(loaded, descriptions));
        for (JavaPlugin plugin : order) {
            pluginManager.add(plugin);
        }
        for (JavaPlugin plugin : order) {
            plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
            try {
                plugin.onLoad();
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while loading " + plugin.getDescription().getFullName(), t);
            }
        }
        for (JavaPlugin plugin : order) {
            pluginManager.enablePlugin(plugin);
        }
        logger.info("Done: " + order.size() + " plug-ins, " + (echo ? "type a line, or nothing for help" : "test mode"));
    }

    /** A plug-in that soft-depends on another given plug-in is enabled after it. */
    private static List<JavaPlugin> bySoftDepend(List<JavaPlugin> plugins, List<PluginYml> descriptions) {
        List<JavaPlugin> order = new ArrayList<>();
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < plugins.size(); i++) {
            left.add(i);
        }
        while (!left.isEmpty()) {
            int pick = left.get(0);
            for (int candidate : left) {
                boolean ready = true;
                for (int other : left) {
                    if (other != candidate && descriptions.get(candidate).softdepend().contains(descriptions.get(other).name())) {
                        ready = false;
                    }
                }
                if (ready) {
                    pick = candidate;
                    break;
                }
            }
            order.add(plugins.get(pick));
            left.remove(Integer.valueOf(pick));
        }
        return order;
    }

    private static PluginYml readPluginYml(File file) throws IOException {
        if (file.isDirectory()) {
            return PluginYml.read(new FileInputStream(new File(file, "plugin.yml")));
        }
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(file + " holds no plugin.yml");
            }
            try (InputStream in = jar.getInputStream(entry)) {
                return PluginYml.read(new java.io.ByteArrayInputStream(in.readAllBytes()));
            }
        }
    }

    private JavaPlugin loadPlugin(File file, PluginYml yml) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(new URL[] {file.toURI().toURL()},
                StandinServer.class.getClassLoader(), this,
                new PluginDescriptionFile(yml.name(), yml.version(), yml.main()),
                new File(dir, "plugins/" + yml.name()), new StandinLogger(this, yml.name()));
        loaders.add(loader);
        JavaPlugin plugin = loader.create();
        for (Map.Entry<String, Map<?, ?>> entry : yml.commands().entrySet()) {
            Map<?, ?> values = entry.getValue();
            String name = entry.getKey().toLowerCase(Locale.ENGLISH);
            List<String> aliases = PluginYml.strings(values.get("aliases"));
            PluginCommand command = new PluginCommand(entry.getKey(),
                    values.get("description") == null ? "" : String.valueOf(values.get("description")),
                    values.get("usage") == null ? "/" + entry.getKey() : String.valueOf(values.get("usage")),
                    aliases, plugin);
            if (values.get("permission") != null) {
                command.setPermission(String.valueOf(values.get("permission")));
            }
            loader.addCommand(name, command);
            commands.putIfAbsent(name, command);
            commands.put(yml.name().toLowerCase(Locale.ENGLISH) + ":" + name, command);
            // Aliases get no "plugin:alias" entry here, so such a line is an unknown command in
            // this stub. Bukkit's command map also registers each alias under the plug-in's
            // prefix.
            for (String alias : aliases) {
                loader.addCommand(alias.toLowerCase(Locale.ENGLISH), command);
                commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
            }
        }
        permissions.putAll(yml.permissions());
        return plugin;
    }

    private JavaPlugin builtIn(String name, Class<? extends JavaPlugin> main) {
        try {
            PluginClassLoader loader = new PluginClassLoader(new URL[0], StandinServer.class.getClassLoader(), this,
                    new PluginDescriptionFile(name, "stand-in", main.getName()),
                    new File(dir, "plugins/" + name), new StandinLogger(this, name));
            loaders.add(loader);
            return loader.create();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Disables the plug-ins (last loaded first) and lets another server start in this JVM. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        mainThreadIfTest();
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        for (StandinPlayer player : online) {
            player.online = false;
        }
        online.clear();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException e) {
                logger.warning("Could not close " + loader + ": " + e);
            }
        }
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        out("* server stopped");
    }

    // The test API

    /** Runs one console line on the calling thread (then the main thread) and returns what it printed. */
    public String console(String line) {
        mainThreadIfTest();
        synchronized (outLock) {
            capture = new StringBuilder();
        }
        try {
            Console.run(this, line);
        } finally {
            synchronized (outLock) {
                line = capture.toString();
                capture = null;
            }
        }
        return line;
    }

    /** A player who has joined or been named before (online or not), or null. */
    public Player player(String name) {
        return known(name);
    }

    /** What the player (or "CONSOLE") was sent, colour codes removed, in order. */
    public List<String> messages(String name) {
        List<String> list = messageList(name);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public void clearMessages(String name) {
        messageList(name).clear();
    }

    private List<String> messageList(String name) {
        if (name.equalsIgnoreCase(consoleSender.getName())) {
            return consoleSender.messages;
        }
        StandinPlayer player = known(name);
        return player == null ? new ArrayList<>() : player.messages;
    }

    /** Runs n ticks on the calling thread. */
    public void ticks(int n) {
        mainThreadIfTest();
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    /** Every log line so far, as printed: "[INFO] [SKAuction] ...". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public Plugin plugin(String name) {
        return pluginManager.getPlugin(name);
    }

    private void mainThreadIfTest() {
        if (!echo) {
            mainThread = Thread.currentThread();
        }
    }

    // Output

    void out(String text) {
        synchronized (outLock) {
            if (echo) {
                System.out.println(text);
            }
            if (capture != null) {
                capture.append(text).append('\n');
            }
        }
    }

    void logLine(String text, Throwable thrown) {
        log.add(thrown == null ? text : text + " (" + thrown + ")");
        out(text);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            out(trace.toString().stripTrailing());
            if (!echo) {
                System.err.println(text);
                thrown.printStackTrace();
            }
        }
    }

    // Players

    /** The player of this name, made (offline, with the UUID a server in offline mode gives) when new. */
    StandinPlayer known(String name) {
        for (StandinPlayer player : players.values()) {
            if (name.equalsIgnoreCase(player.getName())) {
                return player;
            }
        }
        return null;
    }

    StandinPlayer knownOrNew(String name) {
        StandinPlayer player = known(name);
        if (player != null) {
            return player;
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new StandinPlayer(this, id, name);
        players.put(id, player);
        offlineViews.remove(id);
        return player;
    }

    void join(String name) {
        StandinPlayer player = knownOrNew(name);
        if (player.online) {
            out(name + " is already online");
            return;
        }
        player.online = true;
        online.add(player);
        out("* " + player.getName() + " joined");
        pluginManager.callEvent(new PlayerJoinEvent(player, player.getName() + " joined the game"));
    }

    void quit(StandinPlayer player) {
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player);
        player.online = false;
        player.openSign = null;
        out("* " + player.getName() + " left");
    }

    StandinPlayer onlinePlayer(String name) {
        for (StandinPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player if online, else what Bukkit.getOfflinePlayer gives for an offline one. */
    OfflinePlayer offlineOrOnline(StandinPlayer player) {
        return player.online ? player : offlineViews.computeIfAbsent(player.getUniqueId(),
                id -> new StandinOfflinePlayer(player));
    }

    /** The chat line goes to the listeners first; unless cancelled, every recipient gets it. */
    void chat(StandinPlayer player, String text) {
        Set<Player> recipients = new LinkedHashSet<>(online);
        // The event is made with async set to false and its handlers run on the calling thread. On
        // Bukkit, a chat line typed by a client fires this event asynchronously, off the main
        // thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(false, player, text, recipients);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            out("* chat of " + player.getName() + " cancelled: " + text);
            return;
        }
        for (Player recipient : event.getRecipients()) {
            // The event's format is ignored and the plain name is used. Bukkit builds the line
            // with String.format(event.getFormat(), display name, message), so a format set by a
            // listener changes nothing here.
            recipient.sendMessage("<" + player.getName() + "> " + event.getMessage());
        }
    }

    /** Answers the sign the player has open with these lines (SignChangeEvent). */
    void sign(StandinPlayer player, String[] lines) {
        Position at = player.openSign;
        if (at == null) {
            out(player.getName() + " has no sign open");
            return;
        }
        player.openSign = null;
        out("* " + player.getName() + " writes on the sign: " + String.join(" | ", lines));
        pluginManager.callEvent(new SignChangeEvent(world.getBlockAt(at.blockX(), at.blockY(), at.blockZ()),
                player, lines, player.openSignSide));
    }

    // Commands

    void dispatch(CommandSender sender, String commandLine) {
        out("* " + sender.getName() + " issued server command: /" + commandLine);
        String[] args = commandLine.split(" ");
        PluginCommand command = args.length == 0 ? null : commands.get(args[0].toLowerCase(Locale.ENGLISH));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String label = args[0].toLowerCase(Locale.ENGLISH);
        try {
            command.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (Throwable t) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
        }
    }

    void tabComplete(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ", -1);
        PluginCommand command = commands.get(args[0].toLowerCase(Locale.ENGLISH));
        if (command == null) {
            out("tab: no command /" + args[0]);
            return;
        }
        String label = args[0].toLowerCase(Locale.ENGLISH);
        try {
            List<String> completions = command.tabComplete(sender, label, Arrays.copyOfRange(args, 1, args.length));
            out("tab: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete "
                    + commandLine, t);
        }
    }

    ConsoleCommandSender consoleSender() {
        return consoleSender;
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        final List<String> messages = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void sendMessage(String message) {
            String plain = Console.strip(message);
            messages.add(plain);
            for (String line : plain.split("\n", -1)) {
                out("[CONSOLE] " + line);
            }
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted here. On Bukkit the console is an operator, yet a
            // permission whose default is false is still denied to it.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    // For the other stand-in classes

    StandinScheduler scheduler() {
        return scheduler;
    }

    StandinWorld world() {
        return world;
    }

    Map<String, PluginYml.Permission> permissions() {
        return permissions;
    }

    /** The built-in economy, or null when Vault is left out. */
    StandinEconomy economy() {
        return pluginManager.getPlugin("Vault") instanceof VaultPlugin vault ? vault.economy : null;
    }

    // Server

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandinPlayer player = players.get(id);
        return player != null && player.online ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return onlinePlayer(name);
    }

    /** The player if online; otherwise an OfflinePlayer (name null for a UUID never seen). */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return offlineOrOnline(players.computeIfAbsent(id, key -> new StandinPlayer(this, key, null)));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServices getServicesManager() {
        return services;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        }
        return new MenuInventory(owner, size, title == null ? "Chest" : title);
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        // In test mode, mainThread is whichever thread last called start, console, ticks or stop,
        // so this answers true for that thread; the real server's main thread never changes.
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
