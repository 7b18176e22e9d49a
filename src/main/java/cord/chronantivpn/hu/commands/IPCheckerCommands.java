/*
 * Lets a permitted sender test one IPv4 address. The address is validated first, then the JSON
 * lookup runs, and its callback reports the VPN and country result. The same callback then starts
 * the socket check, whose own callback reports its result. Tab completion offers addresses
 * gathered from online players and from userdata.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.checker.VPNChecker;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.JsonFetcher;
import cord.chronantivpn.hu.fetcher.SocketFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

/**
 * Runs the address lookup and then the socket check for one address, as a join would, and tells
 * the sender each result without kicking or blacklisting anyone.
 */
public class IPCheckerCommands extends Command implements TabExecutor {
    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final RandomUtils randomUtils;
    private final ProxyServer server;

    public IPCheckerCommands(Main main, String command, String... aliases) {
        // No permission is given to the proxy here; execute and onTabComplete check
        // chronantivpn.checker themselves.
        super(command, null, aliases);

        // Each final field is assigned inside the condition. The chain stops at the first null
        // getter, and the constructor then throws.
        if (main != null &&
                (this.createUserdata = main.getCreateUserdata()) != null &&
                (this.ipChecker = main.getIPChecker()) != null &&
                (this.vpnChecker = main.getVPNChecker()) != null &&
                (this.jsonFetcher = main.getJsonFetcher()) != null &&
                (this.socketFetcher = main.getSocketFetcher()) != null &&
                (this.randomUtils = main.getRandomUtils()) != null)
            this.server = main.SERVER;
        else throw new NullPointerException("IPCheckerCommands class failed to load!");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        final String checkPermission = "chronantivpn.checker";
        if (!this.randomUtils.hasPermission(sender, checkPermission)) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }
        // No arguments shows the help, and more than one is refused, so only exactly one argument
        // reaches the address.
        if (split.length == 0) {
            this.randomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
            return;
        }
        if (split.length > 1) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return;
        }
        final String address = split[0];
        // checkBanned also rejects multicast, broadcast, local and test addresses. checkMessage
        // sends the reason to the sender.
        if (this.ipChecker.isUnresolved(sender, address, true, true)) return;

        this.randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
        this.jsonFetcher.getJson(address, 1, this.jsonFetcher.getWebsiteUrl(address), json -> {
            // A failed status only reports to the sender here; the details are left for the
            // console.
            if (!this.jsonFetcher.checkStatus(json)) {
                this.randomUtils.sendUser(sender, CacheConf.PLEASE_CHECK_THE_CONSOLE);
            } else {
                // Short-circuit: if the proxy flag is "yes", the country is not looked up at all.
                final boolean checkHit = this.vpnChecker.checkVPN(json, address) || this.vpnChecker.checkCOUNTRY(this.vpnChecker.getIsoCode(json, address));
                this.randomUtils.sendUser(sender, (checkHit ? CacheConf.USER_CHECK_UNSUCCESSFUL : CacheConf.USER_CHECK_SUCCESSFUL).replace("%address%", address));
            }
            // This sits outside the if/else, so the socket check runs whether or not the JSON
            // status was good.
            this.randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
            // A true socket result counts as a hit and sends the unsuccessful message.
            this.socketFetcher.checkSocket(address, checkSocket -> this.randomUtils.sendUser(sender, (checkSocket ? CacheConf.USER_CHECK_UNSUCCESSFUL : CacheConf.USER_CHECK_SUCCESSFUL).replace("%address%", address)));
        });
    }

    /**
     * The first argument offers online player addresses and every address stored in userdata.
     */
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        // The same permission as execute is required. Only the first argument position gets
        // suggestions.
        if (split.length == 1 && this.randomUtils.hasPermission(sender, "chronantivpn.checker")) {
            Set<String> addresses = new HashSet<>();
            this.server.getPlayers().forEach(online -> {
                // The address can be null for an unresolved socket address, hence the check below.
                InetAddress address = online.getAddress().getAddress();
                if (address != null) {
                    addresses.add(address.getHostAddress());
                }
            });

            Configuration conf = this.createUserdata.getUserdata();
            // Each top-level key is a username section, and its Address list adds that user's
            // stored addresses.
            conf.getKeys().forEach(username -> {
                Configuration section = this.createUserdata.getSection(conf, username);
                if (section != null) {
                    addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                }
            });
            // The set removes duplicates between online players and userdata. Its order is not
            // defined.
            return new ArrayList<>(addresses);
        }
        return new ArrayList<>();
    }
}
