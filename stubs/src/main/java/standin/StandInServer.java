// Stand-in for a Paper server, written for this project: it loads plugin jars as Paper would and runs
// their jobs from its console. It is not a rebuild of Minecraft: no chunks, mobs or network.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackManager;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PiglinBarterEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server {
    private static final Pattern TAB = Pattern.compile("tab\\s+(?:as\\s+(\\S+)\\s+)?/?(\\S+)(?: (.*))?");

    private record LoadedPlugin(String name, String main, URLClassLoader loader, Path dataDirectory,
                                LifecycleEventManager lifecycle) {
    }

    private final Path root;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final DatapackManager datapackManager = new DatapackManager();
    private final Map<String, BasicCommand> commands = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Random random = new Random();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private World world;
    private volatile boolean running = true;

    public StandInServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Started in the server folder, as Paper is: loads plugins/*.jar, then reads console lines at 20 ticks a second. */
    public static void main(String[] args) throws Exception {
        Path root = Path.of("").toAbsolutePath();
        List<Path> jars;
        try (Stream<Path> files = Files.list(Files.createDirectories(root.resolve("plugins")))) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        StandInServer server = new StandInServer(root, System.out);
        server.start(jars);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add));
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (server.running) {
            for (String line = lines.poll(); line != null && server.running; line = lines.poll()) {
                server.console(line);
            }
            server.tick();
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }

    /** Each location is a plugin jar or classes folder holding paper-plugin.yml. */
    public void start(List<Path> locations) throws IOException {
        List<LoadedPlugin> plugins = new ArrayList<>();
        for (Path location : locations) {
            try {
                plugins.add(bootstrap(location));
            } catch (Exception | LinkageError exception) {
                report("Could not bootstrap " + location.getFileName(), exception);
            }
        }
        for (LoadedPlugin plugin : List.copyOf(plugins)) {
            try {
                plugin.lifecycle().fire(LifecycleEvents.DATAPACK_DISCOVERY, () -> datapackManager.registrar(plugin.name()));
            } catch (RuntimeException exception) {
                report("Could not discover the datapacks of " + plugin.name(), exception);
                plugins.remove(plugin);
            }
        }
        out.println("Enabled datapacks: vanilla" + datapackManager.enableStartupPacks().stream()
            .map(pack -> ", " + pack).collect(Collectors.joining()));
        world = loadWorld("world");
        for (LoadedPlugin plugin : plugins) {
            enable(plugin);
        }
        out.println("Done. Console: <command> [args], join NAME, quit NAME, as NAME <command> [args],"
            + " tab [as NAME] <command> <args>, kill blaze, barter ITEM[:COUNT] ..., stop");
    }

    private LoadedPlugin bootstrap(Path location) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toUri().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("paper-plugin.yml");
        if (descriptionFile == null) {
            throw new IOException("no paper-plugin.yml");
        }
        Map<String, Object> description;
        try (InputStream in = descriptionFile.openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        Path dataDirectory = Files.createDirectories(root.resolve("plugins").resolve(name));
        LifecycleEventManager lifecycle = new LifecycleEventManager();
        if (description.get("bootstrapper") instanceof String bootstrapper) {
            PluginBootstrap instance = (PluginBootstrap) loader.loadClass(bootstrapper).getConstructor().newInstance();
            instance.bootstrap(new BootstrapContext(dataDirectory, lifecycle));
        }
        if (description.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, settings) -> {
                // Only a default of true is honoured, while Paper also accepts op and not op
                // defaults, which are dropped here.
                if (settings instanceof Map<?, ?> map && "true".equals(String.valueOf(map.get("default")))) {
                    defaultPermissions.add(String.valueOf(permission));
                }
            });
        }
        return new LoadedPlugin(name, String.valueOf(description.get("main")), loader, dataDirectory, lifecycle);
    }

    /** A world made anew gets a spawn block chosen at random, kept in its folder. */
    private World loadWorld(String name) throws IOException {
        for (String suffix : List.of("", "_nether", "_the_end")) {
            Files.createDirectories(root.resolve(name + suffix));
        }
        Path spawnFile = root.resolve(name).resolve("spawn.txt");
        if (!Files.exists(spawnFile)) {
            Files.writeString(spawnFile, random.nextInt(-256, 256) + " " + random.nextInt(62, 100) + " " + random.nextInt(-256, 256));
            out.println("Generated a new world '" + name + "'");
        }
        String[] spawn = Files.readString(spawnFile).trim().split(" ");
        World loaded = new World(name, Integer.parseInt(spawn[0]), Integer.parseInt(spawn[1]), Integer.parseInt(spawn[2]));
        out.println("Loaded world '" + name + "' with its spawn at " + loaded.getSpawnLocation());
        return loaded;
    }

    private void enable(LoadedPlugin plugin) {
        JavaPlugin main = null;
        try {
            main = (JavaPlugin) plugin.loader().loadClass(plugin.main()).getConstructor().newInstance();
            main.init(this, plugin.name(), plugin.dataDirectory().toFile(), plugin.lifecycle(),
                plugin.loader().findResource("config.yml"), out);
            // Here onLoad runs just before this plugin's onEnable and after the world is loaded,
            // while Paper calls every plugin's onLoad before worlds load and before any onEnable.
            main.onLoad();
            main.onEnable();
            plugin.lifecycle().fire(LifecycleEvents.COMMANDS, () -> new Commands(commands));
        } catch (Exception | LinkageError exception) {
            report("Could not enable " + plugin.name() + "; it stays disabled", exception);
            if (main != null) {
                pluginManager.unregisterAll(main);
            }
        }
    }

    /** Runs one console line. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "as" -> run(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "tab" -> tab(line.stripLeading());
                case "kill" -> kill(words[1]);
                case "barter" -> barter(Arrays.copyOfRange(words, 1, words.length));
                case "stop" -> shutdown();
                default -> run(console, words);
            }
        } catch (RuntimeException exception) {
            report("Error in '" + line.trim() + "'", exception);
        }
    }

    /** Runs a command as the sender: words[0] is its label. */
    public void run(CommandSender sender, String... words) {
        BasicCommand command = command(sender, words[0]);
        if (command != null) {
            command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private BasicCommand command(CommandSender sender, String label) {
        String name = label.startsWith("/") ? label.substring(1) : label;
        BasicCommand command = commands.get(name.toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command: " + name);
        } else if (!command.canUse(sender)) {
            sender.sendMessage("You do not have permission to use /" + name + ".");
            return null;
        }
        return command;
    }

    /** "tab [as NAME] label args": a trailing space starts an empty argument. */
    private void tab(String line) {
        Matcher matcher = TAB.matcher(line);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("usage: tab [as NAME] <command> <partial args>");
        }
        CommandSender sender = matcher.group(1) == null ? console : player(matcher.group(1));
        BasicCommand command = command(sender, matcher.group(2));
        if (command != null) {
            String[] args = matcher.group(3) == null ? new String[0] : matcher.group(3).split(" ", -1);
            out.println("Suggestions: " + String.join(", ", command.suggest(() -> sender, args)));
        }
    }

    /** An offline-mode player: the UUID comes from the name. */
    private void join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Location spawn = world.getSpawnLocation();
        Location at = new Location(world, spawn.getX() + random.nextInt(-8, 9), spawn.getY(), spawn.getZ() + random.nextInt(-8, 9));
        Player player = new Player(id, name, defaultPermissions, this::print, at);
        players.put(name, player);
        out.println(name + " joined the game at " + at);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(String name) {
        player(name).setOnline(false);
        players.remove(name);
        out.println(name + " left the game");
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A blaze dies with its vanilla drop of one blaze rod. */
    private void kill(String entity) {
        if (!entity.equals("blaze")) {
            throw new IllegalArgumentException("usage: kill blaze");
        }
        List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Material.BLAZE_ROD, 1)));
        pluginManager.callEvent(new EntityDeathEvent(new Blaze(), drops));
        out.println("Blaze drops: " + describe(drops));
    }

    /** The listed items, such as gravel:8 or fire_resistance_potion, are the vanilla outcome. */
    private void barter(String[] tokens) {
        List<ItemStack> outcome = new ArrayList<>();
        for (String token : tokens) {
            String[] parts = token.toUpperCase(Locale.ROOT).split(":");
            int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
            if (parts[0].endsWith("_POTION")) {
                ItemStack potion = new ItemStack(Material.POTION, amount);
                PotionMeta meta = (PotionMeta) potion.getItemMeta();
                meta.setBasePotionType(PotionType.valueOf(parts[0].substring(0, parts[0].length() - 7)));
                potion.setItemMeta(meta);
                outcome.add(potion);
            } else {
                outcome.add(new ItemStack(Material.valueOf(parts[0]), amount));
            }
        }
        pluginManager.callEvent(new PiglinBarterEvent(outcome));
        out.println("Piglin barter outcome: " + describe(outcome));
    }

    private static String describe(List<ItemStack> items) {
        return items.isEmpty() ? "nothing" : items.stream().map(ItemStack::toString).collect(Collectors.joining(", "));
    }

    /** Runs the scheduler's tasks for one tick. */
    public void tick() {
        try {
            // A throwing task ends the whole tick here, and the later due tasks wait until the
            // next tick, while Paper logs the error and runs the rest.
            scheduler.tick();
        } catch (RuntimeException exception) {
            report("A scheduled task failed", exception);
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void print(String message) {
        out.println(message.replaceAll("\u00a7.", ""));
    }

    private void report(String what, Throwable exception) {
        out.println(what + ": " + exception);
        for (Throwable cause = exception.getCause(); cause != null; cause = cause.getCause()) {
            out.println("  caused by " + cause);
        }
    }

    @Override
    public DatapackManager getDatapackManager() {
        return datapackManager;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        // Only the overworld is loaded, so names such as world_nether give null, while Paper would
        // return those worlds.
        return world != null && world.getName().equals(name) ? world : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This returns a snapshot, while Paper's collection is a live unmodifiable view.
        return List.copyOf(players.values());
    }

    @Override
    public void broadcastMessage(String message) {
        print(message);
        // Every player gets the message here with no check of the bukkit.broadcast.user
        // permission, which Bukkit applies.
        players.values().forEach(player -> player.sendMessage(message));
    }

    /** Ends the server: its console loop stops and the process exits. */
    @Override
    public void shutdown() {
        out.println("Stopping the server");
        // Plugins get no disable call and nothing is saved, while Paper's shutdown disables
        // plugins and saves worlds first.
        running = false;
    }
}
