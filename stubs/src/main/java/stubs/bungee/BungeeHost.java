// Stand-in for a BungeeCord proxy: the real PluginManager loads the plugin jar; not part of the plugin.
package stubs.bungee;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import stubs.Host;

public class BungeeHost extends ProxyServer implements Host {

    private final Logger logger = Logger.getAnonymousLogger();
    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(16);
    /** Online players by lower case name. */
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
    private final TaskScheduler scheduler = stub(TaskScheduler.class, (proxy, method, args) -> {
        // Only runAsync and the schedule overloads work, and each returns null where BungeeCord
        // returns a ScheduledTask; cancelling or any other call throws.
        if (!method.getName().equals("runAsync") && !method.getName().equals("schedule")) throw new UnsupportedOperationException(method.getName());
        final Runnable task = () -> {
            try {
                ((Runnable) args[1]).run();
            } catch (Throwable throwable) {
                logger.log(Level.SEVERE, "Task encountered an exception", throwable);
            }
        };
        if (args.length == 2) pool.execute(task);
        else if (args.length == 4) pool.schedule(task, (long) args[2], (TimeUnit) args[3]);
        else pool.scheduleAtFixedRate(task, (long) args[2], (long) args[3], (TimeUnit) args[4]);
        return null;
    });
    private final PluginManager pluginManager;
    private volatile boolean stopping;

    public BungeeHost(final File jar) throws Exception {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                Host.toConsole(new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
        getPluginsFolder().mkdirs();
        Files.copy(jar.toPath(), new File(getPluginsFolder(), jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        pluginManager = new PluginManager(this);
        synchronized (this) {
            pluginManager.detectPlugins(getPluginsFolder());
            pluginManager.loadPlugins();
            pluginManager.enablePlugins();
            settle();
        }
    }

    private static <T> T stub(final Class<T> type, final InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    /** The console (address null: every permission) or a player holding no permission. */
    private <T extends CommandSender> T sender(final Class<T> type, final String name, final String address) {
        return stub(type, (proxy, method, args) -> switch (method.getName()) {
            case "getName", "getDisplayName", "toString" -> name;
            case "getUniqueId" -> Host.offlineUuid(name);
            case "getAddress", "getSocketAddress" -> new InetSocketAddress(address, 25565);
            case "isConnected" -> players.get(name.toLowerCase(Locale.ROOT)) == proxy;
            // Players hold no permission here, whereas BungeeCord grants those of their groups in
            // its config; the console holds all, as in BungeeCord.
            case "hasPermission" -> address == null;
            case "getPermissions", "getGroups" -> List.of();
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "sendMessage", "sendMessages" -> {
                if (address == null) Host.toConsole(text(args[args.length - 1]));
                else Host.toPlayer(name, text(args[args.length - 1]));
                yield null;
            }
            case "disconnect" -> {
                if (players.remove(name.toLowerCase(Locale.ROOT), proxy)) Host.kicked(name, text(args[0]));
                yield null;
            }
            default -> throw new UnsupportedOperationException(method.getName());
        });
    }

    private static String text(final Object message) {
        if (message instanceof String[] lines) return String.join("\n", lines);
        if (message instanceof BaseComponent[] components) return BaseComponent.toLegacyText(components);
        return message instanceof BaseComponent component ? component.toLegacyText() : (String) message;
    }

    /**
     * Waits until no task of the scheduler runs or waits, so each console line ends before the next,
     * and once a stop is asked for, hands over to it for good.
     */
    private void settle() {
        try {
            for (int idle = 0, i = 0; idle < 2 && i < 300; i++) {
                Thread.sleep(50);
                idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? idle + 1 : 0;
            }
            while (stopping) wait();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public synchronized void join(final String name, final String address) {
        final ProxiedPlayer player = sender(ProxiedPlayer.class, name, address);
        players.put(name.toLowerCase(Locale.ROOT), player);
        pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {
        }));
        settle();
    }

    @Override
    public synchronized void command(final String player, final String line) {
        final CommandSender sender = player == null ? console : players.getOrDefault(player.toLowerCase(Locale.ROOT), sender(ProxiedPlayer.class, player, "127.0.0.1"));
        if (!pluginManager.dispatchCommand(sender, line)) sender.sendMessage("Unknown command");
        settle();
    }

    @Override
    public synchronized void tab(final String line) {
        final List<String> suggestions = new ArrayList<>();
        pluginManager.dispatchCommand(console, line, suggestions);
        Collections.sort(suggestions);
        Host.toConsole("Tab: " + String.join(", ", suggestions));
        settle();
    }

    @Override
    public void stop() {
        // As on a real proxy, the caller goes on; the stop waits for the console line under way.
        stopping = true;
        new Thread(() -> {
            synchronized (this) {
                for (final Plugin plugin : pluginManager.getPlugins()) plugin.onDisable();
                Host.toConsole("Server stopped");
                System.exit(0);
            }
        }).start();
    }

    @Override
    public void stop(final String reason) {
        // The reason is ignored; BungeeCord disconnects each player with it before shutting down.
        stop();
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(final String name, final Object... args) {
        // The key comes back as is, where BungeeCord looks it up in its message bundle and formats
        // the arguments in.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(final String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ProxiedPlayer getPlayer(final UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public void broadcast(final String message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
    }

    @Override
    public void broadcast(final BaseComponent... message) {
        broadcast(BaseComponent.toLegacyText(message));
    }

    @Override
    public void broadcast(final BaseComponent message) {
        broadcast(message.toLegacyText());
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public ProxyConfig getConfig() {
        // Every call on this config answers false, where BungeeCord's values come from config.yml.
        return stub(ProxyConfig.class, (proxy, method, args) -> false);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        // BungeeCord returns its configured servers; here the answer is null.
        return null;
    }

    @Override
    public ServerInfo getServerInfo(final String name) {
        return null;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    @Override
    public void setConfigurationAdapter(final ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    @Override
    public void setReconnectHandler(final ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        return null;
    }

    @Override
    public String getGameVersion() {
        return null;
    }

    @Override
    public int getProtocolVersion() {
        return 0;
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted) {
        return null;
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted) {
        return null;
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(final String name) {
        // BungeeCord returns the players whose names match; this returns null.
        return null;
    }

    @Override
    public Title createTitle() {
        // BungeeCord builds a new title; this returns null.
        return null;
    }

    @Override
    public Unsafe unsafe() {
        return null;
    }
}
