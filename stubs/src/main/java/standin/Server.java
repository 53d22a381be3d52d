// Stand-in for the Paper server: loads the plug-in through plugin.yml, holds the world and players, and runs ticks.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final class Task {
        private final BukkitRunnable runnable;
        private final long period;
        private long nextTick;

        private Task(BukkitRunnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final File directory;
    private final PrintStream out;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Players who left, kept with their data (inventory, health, attributes) as a server saves it. */
    private final Map<String, Player> saved = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** The console sender: every permission, and its messages printed as [console]. */
    public final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print("[console] " + message); }
    };

    public Server(File directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
        Bukkit.setServer(this);
    }

    public World getWorld() { return world; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }

    /** Colour codes are printed in their &-form. */
    public void print(String line) { out.println(line.replace('\u00A7', '&')); }

    /** Loads the plug-in as Paper does: plugin.yml from the loader, its main class, data folder plugins/NAME and commands, then onEnable. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) commands.put(command, new PluginCommand(command));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(directory, "plugins/" + name), commands);
        print("[server] Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        print("[server] " + name + " is enabled");
        return plugin;
    }

    public Player join(String name, boolean op) {
        Player player = world.addEntity(saved.containsKey(name) ? saved.remove(name) : new Player(name, op, world.getSpawnLocation()));
        players.put(name, player);
        print("[server] " + name + " joined the game");
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        world.removeEntity(player);
        saved.put(player.getName(), player);
        print("[server] " + player.getName() + " left the game");
    }

    /** Runs /LINE for the sender; the words after the command's name are its arguments. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Unlike Bukkit, which tests the command's permission first and sends its usage message
        // when the executor returns false, this stub calls the executor with no permission check
        // and ignores what it returns.
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A line holding only the command's name completes to nothing here, where a server would
        // offer matching command names.
        if (command == null || command.getTabCompleter() == null || words.length == 1) return List.of();
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void schedule(BukkitRunnable runnable, long delay, long period) { tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period)); }

    /** One tick: due tasks run, arrows fly one step, potion effects run one tick shorter. */
    public void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (!task.runnable.isCancelled() && task.nextTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    print("[server] A task threw " + e);
                }
                // A period of zero or less leaves the task due, so the check below drops it after
                // one run, while Bukkit's scheduler repeats a zero period every tick.
                task.nextTick += task.period;
            }
            if (task.runnable.isCancelled() || task.nextTick <= currentTick) tasks.remove(task);
        }
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Projectile arrow && arrow.isValid()) arrow.tick();
            if (entity instanceof LivingEntity living) living.tickEffects();
        }
    }
}
