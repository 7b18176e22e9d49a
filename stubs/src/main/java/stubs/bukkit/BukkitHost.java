// Stand-in for a Bukkit server: loads the plugin jar, enables it and plays joins and commands; not part of the plugin.
package stubs.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import stubs.Host;

public class BukkitHost implements Host, Server, BukkitScheduler, PluginManager {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final JavaPlugin plugin;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) {
            Host.toConsole(message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };

    public BukkitHost(File pluginJar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{pluginJar.toURI().toURL()}, BukkitHost.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File("plugins", description.getName()));
        onMain(plugin::onEnable);
    }

    /** Runs the task on the main thread and waits for it. */
    private void onMain(Runnable task) {
        try {
            mainThread.submit(task).get();
        } catch (ExecutionException ex) {
            ex.getCause().printStackTrace();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void join(String name, String address) {
        Player player = new HostPlayer(name, new InetSocketAddress(address, 25565));
        onMain(() -> {
            online.add(player);
            PlayerJoinEvent event = new PlayerJoinEvent(player);
            // Bukkit runs handlers in priority order and lets ignoreCancelled handlers skip
            // cancelled events; here every matching EventHandler method of the listener's own
            // class runs, in reflection order.
            for (Listener listener : listeners) {
                for (Method method : listener.getClass().getDeclaredMethods()) {
                    if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.setAccessible(true);
                            method.invoke(listener, event);
                        } catch (ReflectiveOperationException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void command(String player, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            Host.toConsole("Unknown command");
            return;
        }
        Player online = player == null ? null : getPlayerExact(player);
        CommandSender sender = player == null ? console : online != null ? online : new HostPlayer(player, null);
        // The executor's result is dropped and the command's permission is not tested, while
        // Bukkit checks the permission first and sends the usage text when onCommand returns
        // false.
        onMain(() -> command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length)));
    }

    @Override
    public void tab(String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0]);
        if (command == null) {
            Host.toConsole("Unknown command");
            return;
        }
        List<String> completions = new ArrayList<>();
        onMain(() -> {
            if (command.getTabCompleter() != null) {
                List<String> result = command.getTabCompleter().onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
                if (result != null) {
                    completions.addAll(result);
                }
            }
        });
        completions.sort(null);
        Host.toConsole("Tab: " + String.join(", ", completions));
    }

    @Override
    public void stop() {
        if (Thread.currentThread().getName().equals("Server thread")) {
            plugin.onDisable();
        } else {
            onMain(plugin::onDisable);
        }
        Host.toConsole("Server stopped");
        System.exit(0);
    }

    /** As a real server: returns at once, and stops once the running main thread task is done. */
    @Override
    public void shutdown() {
        mainThread.execute(this::stop);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        mainThread.execute(task);
        // Bukkit returns a task carrying an id that can be cancelled; this one has no members.
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        pool.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    /** A player with the offline-mode UUID of its name and no permission. */
    private class HostPlayer implements Player {
        private final String name;
        private final InetSocketAddress address;
        private final UUID uuid;

        HostPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.address = address;
            this.uuid = Host.offlineUuid(name);
        }

        public void sendMessage(String message) {
            Host.toPlayer(name, message);
        }

        public boolean hasPermission(String node) {
            // Every check fails for a player here, while Bukkit answers from the player's
            // permissions and operator status.
            return false;
        }

        public String getName() {
            return name;
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public boolean isOnline() {
            return online.contains(this);
        }

        public void kickPlayer(String message) {
            Host.kicked(name, message);
            online.remove(this);
        }

        public UUID getUniqueId() {
            return uuid;
        }
    }
}

