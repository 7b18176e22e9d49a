/*
 * Starts the BungeeCord side of the plugin. onEnable caches the proxy's data folder, class, server
 * and description in public fields, builds the helpers in a fixed order, and loads settings and
 * userdata. It then registers the join listener and four commands. Helpers receive this Main and
 * pull what they need from its getters or public fields. Each getter returns null until onEnable
 * has reached the line that fills it.
 */
package cord.chronantivpn.hu;

import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.commands.AddressLimiterCommands;
import cord.chronantivpn.hu.commands.BlacklistCommands;
import cord.chronantivpn.hu.commands.DefaultCommands;
import cord.chronantivpn.hu.commands.IPCheckerCommands;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.kick.CustomKickMethods;
import cord.chronantivpn.hu.kick.KickMethods;
import cord.chronantivpn.hu.listener.JoinListener;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.ShutdownUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.File;

import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.webhook.DiscordNotification;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

public class Main extends Plugin {

    /**
     * Read directly by helpers. For example, CreateConf resolves files against DATA_FOLDER and
     * loads bundled resources through CLASS, and IPCheckerCommands keeps SERVER.
     */
    public File DATA_FOLDER;
    public Class<?> CLASS;
    public ProxyServer SERVER;
    public PluginDescription DESCRIPTION;

    private ShutdownUtils shutdownUtils;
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
        // Set before any helper exists, because CreateConf's file methods need DATA_FOLDER and
        // CLASS.
        DATA_FOLDER = getDataFolder();
        CLASS = getClass();
        SERVER = getProxy();
        DESCRIPTION = getDescription();
        // Built first: if anything inside CreateConf.checkValidConf throws, it calls
        // getShutdownUtils().shutdown().
        shutdownUtils = new ShutdownUtils(this);
        // Must come before CreateConf, whose constructor throws when getRandomUtils returns null.
        randomUtils = new RandomUtils(this);
        taskUtils = new TaskUtils(this);
        createConf = new CreateConf(this);
        // Fills CacheConf from antivpn.yml and the locale file. Exceptions are caught inside
        // checkValidConf, so onEnable carries on to the later lines even after a failed load.
        createConf.checkValidConf();
        // Userdata must exist before IPChecker, whose constructor requires getCreateUserdata.
        createUserdata = new CreateUserdata(this);
        createUserdata.createUserdata();
        createUserdata.createUuiddata();
        createUserdata.initializeUserdata();
        jsonFetcher = new JsonFetcher(this);
        socketFetcher = new SocketFetcher(this);
        uuidFetcher = new UuidFetcher(this);
        ipChecker = new IPChecker(this);
        // VPNChecker needs both JsonFetcher and IPChecker, so those two must be built on the lines
        // above it.
        vpnChecker = new VPNChecker(this);
        // Takes no Main, and its address map lives only in this instance, so it starts empty on
        // every enable.
        addressLimiterChecker = new AddressLimiterChecker();
        discordNotification = new DiscordNotification();
        customKickMethods = new CustomKickMethods(this);
        kickMethods = new KickMethods(this);
        // Registration comes last, so command constructors such as IPCheckerCommands find every
        // getter they check already filled.
        PluginManager pluginManager = SERVER.getPluginManager();
        pluginManager.registerListener(this, new JoinListener(this));
        // The second argument is the command name the proxy registers.
        pluginManager.registerCommand(this, new DefaultCommands(this, "antivpn"));
        pluginManager.registerCommand(this, new BlacklistCommands(this, "blacklist"));
        pluginManager.registerCommand(this, new AddressLimiterCommands(this, "addresslimiter"));
        pluginManager.registerCommand(this, new IPCheckerCommands(this, "ipchecker"));
    }

    /**
     * Only prints the message. checkValidConf calls ShutdownUtils to stop the proxy before calling
     * this.
     */
    public void errorConsole() {
        ConsoleUtils.sendError("&cError! &eThe configuration failed to load, the proxy is stopping!");
    }

    public ShutdownUtils getShutdownUtils() {
        return shutdownUtils;
    }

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
