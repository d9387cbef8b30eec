/* Stand-in for the Paper server behind the API: ticks, scheduler, worlds, plugin loading and
 * command dispatch, done plainly. It is not a game. */
package standin.host;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.lucko.spark.api.SparkProvider;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class HostServer implements Server, PluginManager {
    public static final String VERSION = "1.21.4-R0.1-SNAPSHOT";
    static final Logger LOG = Logger.getLogger("Server");

    private final Path root;
    private final String version;
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final HostScheduler scheduler = new HostScheduler();
    private final Queue<Runnable> chunkLoads = new ConcurrentLinkedQueue<>();
    private final long[] tickTimes = new long[100];
    private long ticks;

    /** A server whose plugins keep their data under {@code root/plugins}, reporting the given version. */
    public HostServer(Path root, String version) {
        this.root = root;
        this.version = version;
        worlds.put("world", new HostWorld("world", this));
        Bukkit.setServer(this);
        SparkProvider.register(new HostSpark(this));
    }

    /** Loads the plugin in a jar or classes folder from its plugin.yml, and enables it. */
    public JavaPlugin load(Path path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{path.toUri().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("no plugin.yml in " + path);
        Map<String, Object> desc;
        try (var in = yml.openStream()) {
            desc = new Yaml().load(in);
        }
        String name = (String) desc.get("name");
        JavaPlugin plugin = Class.forName((String) desc.get("main"), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(desc.get("version")),
                (String) desc.get("main"));
        plugin.init(this, description, root.resolve("plugins").resolve(name).toFile(), new PluginLogger(name));
        plugins.add(plugin);
        // Only the command names are mapped; aliases declared in plugin.yml are ignored, while
        // Paper registers them too.
        if (desc.get("commands") instanceof Map<?, ?> declared)
            for (Object command : declared.keySet()) commands.put(command.toString().toLowerCase(Locale.ROOT), plugin);
        LOG.info("[" + name + "] Enabling " + name + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error enabling " + name, t);
            disablePlugin(plugin);
        }
        return plugin;
    }

    /** One tick: pending async chunk loads complete, then the due synchronous tasks run. */
    public void tick() {
        long start = System.nanoTime();
        ticks++;
        for (int n = chunkLoads.size(); n > 0; n--) chunkLoads.poll().run();
        scheduler.runDue(ticks);
        tickTimes[(int) (ticks % tickTimes.length)] = System.nanoTime() - start;
    }

    /** Runs a console line on the calling thread, which must be the tick thread. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        JavaPlugin plugin = commands.get(label);
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + label);
        } else if (!plugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + plugin.getName() + " - plugin is disabled.");
        } else {
            try {
                // No permission is tested and the result is dropped, whereas Bukkit sends the
                // command's usage message when onCommand returns false.
                plugin.onCommand(sender, new Command(label) {}, label, Arrays.copyOfRange(words, 1, words.length));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in " + plugin.getName(), t);
            }
        }
    }

    /** Disables every plugin, last loaded first. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) disablePlugin(plugins.get(i));
    }

    void queueChunkLoad(Runnable load) {
        chunkLoads.add(load);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
    }

    @Override
    public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override
    public String getName() { return "Paper"; }

    @Override
    public String getBukkitVersion() { return version; }

    /**
     * Fixed values: no player is ever online and both distances stay 10, where Paper reads them
     * from its configuration.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.of(); }

    @Override
    public int getViewDistance() { return 10; }

    @Override
    public int getSimulationDistance() { return 10; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    @Override
    public World getWorld(String name) { return worlds.get(name); }

    /**
     * The creator's type, seed and structure flag are ignored: an existing world of that name
     * comes back as it is, and a new one is the same flat world, where Paper generates from those
     * settings.
     */
    @Override
    public World createWorld(WorldCreator creator) {
        return worlds.computeIfAbsent(creator.name(), name -> new HostWorld(name, this));
    }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public HostScheduler getScheduler() { return scheduler; }

    @Override
    public long[] getTickTimes() { return tickTimes.clone(); }

    /** Prefixes each record with the plugin's name, as the server's plugin logger does. */
    private static final class PluginLogger extends Logger {
        private final String prefix;

        PluginLogger(String name) {
            super(name, null);
            prefix = "[" + name + "] ";
            setParent(Logger.getLogger(""));
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }
}
