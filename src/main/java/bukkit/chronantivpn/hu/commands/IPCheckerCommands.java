/*
 * Checks one address on demand: it validates the address with the banned-address rules, fetches
 * its JSON lookup, reports the VPN-or-country verdict and then runs the open-port check and
 * reports that verdict. The socket check is started from inside the JSON callback, so the two
 * results always arrive in that order. Both verdicts use the same successful and unsuccessful
 * texts, so the sender gets two such lines per address.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.checker.VPNChecker;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.fetcher.SocketFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Runs the address lookup and then the socket check for one address, as a join would, and tells
 * the sender each result without kicking or blacklisting anyone.
 */
public class IPCheckerCommands implements CommandExecutor {

    private final IPChecker ipChecker;
    private final VPNChecker vpnChecker;
    private final JsonFetcher jsonFetcher;
    private final SocketFetcher socketFetcher;
    private final RandomUtils randomUtils;

    public IPCheckerCommands(final Main main) {
        if (main == null || (ipChecker = main.getIPChecker()) == null || (vpnChecker = main.getVPNChecker()) == null || (jsonFetcher = main.getJsonFetcher()) == null
                || (socketFetcher = main.getSocketFetcher()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("IPCheckerCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] split) {
        // A single node covers this command, since it has no subcommands.
        final String checkPermission = "chronantivpn.checker";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return true;
        }
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.CHECKER_HELP);
            return true;
        }
        // Only "checker <address>" is accepted; any extra word is an error.
        if (split.length > 1) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return true;
        }
        final String address = split[0];
        if (ipChecker.isUnresolved(sender, address, true, true)) {
            return true;
        }
        randomUtils.sendUser(sender, CacheConf.JSON_DATA_RETRIEVAL_STARTED);
        jsonFetcher.getJson(address, 1, jsonFetcher.getWebsiteUrl(address), json -> {
            // When the status check fails, the sender is pointed to the console, but the socket
            // check below still runs because it sits outside the else.
            if (!jsonFetcher.checkStatus(json)) {
                randomUtils.sendUser(sender, CacheConf.PLEASE_CHECK_THE_CONSOLE);
            } else {
                // The || short-circuits, so the country is not checked once the proxy flag hits; a
                // hit selects the unsuccessful text.
                final boolean checkHit = vpnChecker.checkVPN(json, address) || vpnChecker.checkCOUNTRY(vpnChecker.getIsoCode(json, address));
                randomUtils.sendUser(sender, (checkHit ? CacheConf.USER_CHECK_UNSUCCESSFUL : CacheConf.USER_CHECK_SUCCESSFUL).replace("%address%", address));
            }
            randomUtils.sendUser(sender, CacheConf.SOCKET_DATA_RETRIEVAL_STARTED);
            // true from checkSocket means an open port was found, which selects the unsuccessful
            // text.
            socketFetcher.checkSocket(address, checkSocket -> randomUtils.sendUser(sender, (checkSocket ? CacheConf.USER_CHECK_UNSUCCESSFUL : CacheConf.USER_CHECK_SUCCESSFUL).replace("%address%", address)), true);
        }, true);
        return true;
    }
}
