/*
 * Lets a sender inspect or reset the in-memory address limiter through a chain of gates: help
 * permission, subcommand name, subcommand permission, argument count, address validity and the
 * limiter switch. Each failed gate sends one message and ends the command. Only after every gate
 * passes does it read or change AddressLimiterChecker's map, so a rejected call never alters
 * limiter state.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.AddressLimiterChecker;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles the address limiter command. "list <address>" shows the usernames recorded for an
 * address, and "clear <address>" resets its count.
 */
public class AddressLimiterCommands implements CommandExecutor {

    private final AddressLimiterChecker addressLimiterChecker;
    private final IPChecker ipChecker;
    private final RandomUtils randomUtils;

    public AddressLimiterCommands(final Main main) {
        if (main == null || (addressLimiterChecker = main.getAddressLimiterChecker()) == null
                || (ipChecker = main.getIPChecker()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("AddressLimiterCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] split) {
        // The help node gates everything, including the help text shown when no argument is given.
        String checkPermission = "chronantivpn.addresslimiter.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return true;
        }
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_HELP);
            return true;
        }
        final String subCommand = split[0].toLowerCase();
        if (!subCommand.equals("list") && !subCommand.equals("clear")) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return true;
        }
        // The subcommand is already known to be list or clear, so this builds either
        // chronantivpn.addresslimiter.list or chronantivpn.addresslimiter.clear.
        checkPermission = "chronantivpn.addresslimiter." + subCommand;
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return true;
        }
        // Both subcommands take exactly one address.
        if (split.length != 2) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            return true;
        }
        final String address = split[1];
        if (ipChecker.isUnresolved(sender, address, false, true)) {
            return true;
        }
        // The switch is tested after validation, so a malformed address gets the format error even
        // while the limiter is off.
        if (!CacheConf.ADDRESS_LIMITER_CHECK) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_DISABLED);
            return true;
        }
        // Keys only appear after checkAddressCount has run for that exact address text, so an
        // address with no recorded join reports not found.
        if (!addressLimiterChecker.checkContainsAddress(address)) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_NOT_FOUND.replace("%address%", address));
        } else if (subCommand.equals("list")) {
            randomUtils.sendUser(sender, CacheConf.ADDRESS_LIMITER_NOTIFICATION.replace("%address%", address).replace("%list%", addressLimiterChecker.getName(address)));
        } else {
            // Removing the whole entry resets the count to zero, so up to MAX_COUNT new names may
            // join from that address again.
            addressLimiterChecker.clearAddressCount(address);
            randomUtils.sendUser(sender, CacheConf.ADDRESS_DATA_CLEARED.replace("%address%", address));
        }
        return true;
    }
}
