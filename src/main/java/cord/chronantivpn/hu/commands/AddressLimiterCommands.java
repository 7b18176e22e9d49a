/*
 * Handles the address-limiter admin command on the proxy: a "list" or "clear" subcommand followed
 * by one address. execute checks the general help permission, then a per-subcommand permission
 * built from the lowercased first word, then the argument count, and only then calls a handler.
 * Both handlers first go through checkCommands, which stops on an address that IPChecker reports
 * as unresolved or when the limiter is switched off in CacheConf. They then ask
 * AddressLimiterChecker whether the address is tracked. Tab completion offers the permitted
 * subcommands and, for the second word, addresses gathered from online players and stored
 * userdata.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.AddressLimiterChecker;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.createconf.CreateUserdata;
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

public class AddressLimiterCommands extends Command implements TabExecutor {
    private final CreateUserdata createUserdata;
    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;
    private final ProxyServer server;

    /**
     * Each collaborator is assigned inside the condition, so a final field is set in the same
     * expression that null-checks it. If main or any getter yields null, evaluation short-circuits
     * and the constructor throws NullPointerException, so a broken setup fails when the command is
     * built rather than on first use.
     */
    public AddressLimiterCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);

        if (main != null &&
                (this.createUserdata = main.getCreateUserdata()) != null &&
                (this.addressLimiterChecker = main.getAddressLimiterChecker()) != null &&
                (this.ipChecker = main.getIPChecker()) != null &&
                (this.randomUtils = main.getRandomUtils()) != null)
            this.server = main.SERVER;
        else throw new NullPointerException("AddressLimiterCommands class failed to load!");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        // The help node gates every subcommand, so a sender needs it as well as the specific node
        // checked below.
        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!this.randomUtils.hasPermission(sender, checkPermission)) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP);
            return;
        }

        final String subCommand = split[0].toLowerCase();
        String address = null;
        // Only exactly two words count as valid, so both one word and three or more words get the
        // incorrect-usage message from the case branches.
        boolean checkTwoArguments = checkCommandSize == 2;
        if (checkTwoArguments) address = split[1];

        // For an unknown subcommand this node is built but never checked; the default branch just
        // reports incorrect usage.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        switch (subCommand) {
            case "list": {
                if (this.randomUtils.hasPermission(sender, checkPermission))  {
                    if (checkTwoArguments) handleListCommand(sender, address);
                    else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                }
                else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                break;
            }

            case "clear": {
                if (this.randomUtils.hasPermission(sender, checkPermission)) {
                    if (checkTwoArguments) handleClearCommand(sender, address);
                    else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                }
                else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                break;
            }

            default: {
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            }
        }
    }

    /**
     * Returns true when the caller must stop. The address is tested first, so an unresolved
     * address is handled before the limiter-disabled message is considered.
     */
    private boolean checkCommands(CommandSender sender, String address) {
        if (this.ipChecker.isUnresolved(sender, address, false, true)) return true;
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            this.randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED);
            return true;
        }
        return false;
    }

    private void handleListCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) return;

        // An untracked address gets ADDRESS_NOT_FOUND; otherwise the string from getName fills the
        // %list% placeholder.
        if (this.addressLimiterChecker.checkContainsAddress(address)) {
            String usernames = this.addressLimiterChecker.getName(address);
            String notification = CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", usernames);
            this.randomUtils.sendUser(sender, notification);
        }
        else this.randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
    }

    private void handleClearCommand(CommandSender sender, String address) {
        if (checkCommands(sender, address)) return;

        // Clearing is attempted only for a tracked address, so an unknown one is reported as not
        // found instead of being cleared.
        if (this.addressLimiterChecker.checkContainsAddress(address)) {
            this.addressLimiterChecker.clearAddressCount(address);
            this.randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        }
        else this.randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        // The first word completes only to subcommands whose permission the sender holds, so the
        // list can be empty.
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();

            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                subCommands.add("list");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                subCommands.add("clear");
            }
            return subCommands;
        } else if (split.length == 2) {
            if ((this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list") || this.randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear"))) {
                // A HashSet drops duplicates when an online player's address is also stored in
                // userdata; the order of suggestions is not defined.
                Set<String> addresses = new HashSet<>();

                this.server.getPlayers().forEach(online -> {
                    // InetSocketAddress.getAddress returns null for an unresolved socket address,
                    // so those players are skipped.
                    InetAddress inetAddress = online.getAddress().getAddress();
                    if (inetAddress != null) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                });

                // Every top-level userdata key is treated as a username; keys without a section
                // are skipped, and the others contribute their "Address" list.
                Configuration conf = this.createUserdata.getUserdata();
                conf.getKeys().forEach(username -> {
                    Configuration section = this.createUserdata.getSection(conf, username);
                    if (section != null) {
                        addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                    }
                });

                return new ArrayList<>(addresses);
            }
        }
        // Any other word position, and a second word without list or clear permission, gets no
        // suggestions.
        return new ArrayList<>();
    }
}
