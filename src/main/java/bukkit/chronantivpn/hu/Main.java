/*
 * Bukkit plugin entry point that, on enable, builds the plugin's helpers in dependency order,
 * prepares the config and userdata files, and then registers the join listener and four commands
 * with their tab completers. Each helper lives in a private field and is handed out through a
 * getter. The constructors of dependent helpers read those getters and throw NullPointerException
 * when a helper they need is still null, so a helper must be created after every helper it reads.
 * The four public fields cache platform objects that other classes read directly, such as SERVER
 * in BlacklistCommands and UuidFetcher, and DESCRIPTION in DefaultCommands.
 */
package bukkit.chronantivpn.hu;

import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.commands.AddressLimiterCommands;
import bukkit.chronantivpn.hu.commands.BlacklistCommands;
import bukkit.chronantivpn.hu.commands.DefaultCommands;
import bukkit.chronantivpn.hu.commands.IPCheckerCommands;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.kick.CustomKickMethods;
import bukkit.chronantivpn.hu.kick.KickMethods;
import bukkit.chronantivpn.hu.listener.JoinListener;
import bukkit.chronantivpn.hu.tab.AddressLimiterTab;
import bukkit.chronantivpn.hu.tab.BlacklistTab;
import bukkit.chronantivpn.hu.tab.DefaultTab;
import bukkit.chronantivpn.hu.tab.IPCheckerTab;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.File;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * These public fields are null until the start of onEnable assigns them.
     */
    public File DATA_FOLDER;
    public Class<?> CLASS;
    public Server SERVER;
    public PluginDescriptionFile DESCRIPTION;

    private RandomUtils randomUtils;
    private TaskUtils taskUtils;
    private CreateConf createConf;
    private CreateUserdata createUserdata;
    private JsonFetcher jsonFetcher;
    private SocketFetcher socketFetcher;
    private UuidFetcher uuidFetcher;
    private IPChecker ipChecker;
    private VPNChecker vpnChecker;
    private AddressLimiterChecker addressLimiterChecker;
    private DiscordNotification discordNotification;
    private CustomKickMethods customKickMethods;
    private KickMethods kickMethods;

    /**
     * Each helper reads the ones made before it through the getters, so the order matters.
     */
    @Override
    public void onEnable() {
        // These are assigned before any helper is created, because constructors such as
        // BlacklistCommands and UuidFetcher copy main.SERVER when they are built.
        DATA_FOLDER = getDataFolder();
        CLASS = getClass();
        SERVER = getServer();
        DESCRIPTION = getDescription();
        randomUtils = new RandomUtils(this);
        taskUtils = new TaskUtils(this);
        createConf = new CreateConf(this);
        // The config is checked once here, before any checker exists; the reload command in
        // DefaultCommands runs the same check again.
        createConf.checkValidConf();
        createUserdata = new CreateUserdata(this);
        // The uuid data file that IPChecker.checkChange reads through getUuiddata is prepared
        // here, before IPChecker is built.
        createUserdata.createUserdata();
        createUserdata.createUuiddata();
        createUserdata.initializeUserdata();
        // JsonFetcher comes before UuidFetcher and VPNChecker, which both fetch it in their
        // constructors; IPChecker in turn must exist before VPNChecker.
        jsonFetcher = new JsonFetcher(this);
        socketFetcher = new SocketFetcher(this);
        uuidFetcher = new UuidFetcher(this);
        ipChecker = new IPChecker(this);
        vpnChecker = new VPNChecker(this);
        // Unlike the other checkers this one takes no Main, so its place in the order does not
        // matter, as long as it comes before AddressLimiterCommands.
        addressLimiterChecker = new AddressLimiterChecker();
        discordNotification = new DiscordNotification();
        customKickMethods = new CustomKickMethods(this);
        kickMethods = new KickMethods(this);
        SERVER.getPluginManager().registerEvents(new JoinListener(this), this);
        // Commands are registered last because each executor's constructor pulls several helpers
        // through the getters and throws if any of them is still null.
        setCommand("antivpn", new DefaultCommands(this), new DefaultTab(this));
        setCommand("blacklist", new BlacklistCommands(this), new BlacklistTab(this));
        setCommand("addresslimiter", new AddressLimiterCommands(this), new AddressLimiterTab(this));
        setCommand("ipchecker", new IPCheckerCommands(this), new IPCheckerTab(this));
    }

    /**
     * JavaPlugin.getCommand returns null for a name that is not declared in the plugin
     * description, and the next line would then throw, so each of the four names must be declared
     * there.
     */
    private void setCommand(final String name, final CommandExecutor executor, final TabCompleter completer) {
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &eThe configuration failed to load, the server is stopping!");
    }

    /**
     * Each getter returns null until onEnable reaches the matching assignment, which is the
     * condition the dependent constructors test for.
     */
    public RandomUtils getRandomUtils() {
        return randomUtils;
    }

    public TaskUtils getTaskUtils() {
        return taskUtils;
    }

    public CreateConf getCreateConf() {
        return createConf;
    }

    public CreateUserdata getCreateUserdata() {
        return createUserdata;
    }

    public JsonFetcher getJsonFetcher() {
        return jsonFetcher;
    }

    public SocketFetcher getSocketFetcher() {
        return socketFetcher;
    }

    public UuidFetcher getUuidFetcher() {
        return uuidFetcher;
    }

    public IPChecker getIPChecker() {
        return ipChecker;
    }

    public VPNChecker getVPNChecker() {
        return vpnChecker;
    }

    public AddressLimiterChecker getAddressLimiterChecker() {
        return addressLimiterChecker;
    }

    public DiscordNotification getDiscordNotification() {
        return discordNotification;
    }

    public CustomKickMethods getCustomKickMethods() {
        return customKickMethods;
    }

    public KickMethods getKickMethods() {
        return kickMethods;
    }
}
