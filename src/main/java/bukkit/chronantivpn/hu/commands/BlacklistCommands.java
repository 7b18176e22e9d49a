/*
 * Manages the blacklist through one command. Each call passes the help permission, the
 * subcommand's argument-count range, the subcommand permission and, except for list, a username
 * check. list and check read the userdata directly. add and remove first resolve the player's UUID
 * off the main thread through UuidFetcher and finish their work in the callback, so their result
 * messages arrive after the "retrieval started" notice. The entries are stored through
 * CreateUserdata, and add also disconnects a matching online player.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.checker.IPChecker;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.fetcher.UuidFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Handles the blacklist command: add <name> <address> <reason...>, remove <name>, check <name> and
 * list. Each needs its own chronantivpn.blacklist.<subcommand> node on top of the help node.
 */
public class BlacklistCommands implements CommandExecutor {

    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final Server server;

    public BlacklistCommands(final Main main) {
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (ipChecker = main.getIPChecker()) == null
                || (uuidFetcher = main.getUuidFetcher()) == null || (randomUtils = main.getRandomUtils()) == null) {
            throw new NullPointerException("BlacklistCommands class failed to load!");
        }
        // The server is copied from Main.SERVER, which onEnable sets before any command executor
        // is built.
        server = main.SERVER;
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] split) {
        String checkPermission = "chronantivpn.blacklist.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return true;
        }
        final int size = split.length;
        if (size == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
            return true;
        }
        final String subCommand = split[0].toLowerCase();
        // add needs at least three arguments, remove and check exactly two, list exactly one.
        final int minSize;
        final int maxSize;
        switch (subCommand) {
            case "add": minSize = 3; maxSize = Integer.MAX_VALUE; break;
            case "remove": case "check": minSize = maxSize = 2; break;
            case "list": minSize = maxSize = 1; break;
            default: {
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                return true;
            }
        }
        // The permission is checked before the argument count, so a sender without the node gets
        // the access message even when the arguments are wrong.
        checkPermission = "chronantivpn.blacklist." + subCommand;
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
        } else if (size < minSize || size > maxSize) {
            randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
        } else if (subCommand.equals("list")) {
            // list is the only subcommand that skips the username check, since it takes no name.
            randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", createUserdata.getBlacklist()));
        } else if (uuidFetcher.isValidName(sender, split[1], false)) {
            if (subCommand.equals("add")) {
                handleAddCommand(sender, split);
            } else if (subCommand.equals("remove")) {
                handleRemoveCommand(sender, split[1]);
            } else {
                handleCheckCommand(sender, split[1]);
            }
        }
        return true;
    }

    /**
     * The address is validated before the "retrieval started" message, so a bad one starts no
     * fetch.
     */
    private void handleAddCommand(final CommandSender sender, final String[] split) {
        // The reason and the split values are captured now, because the UUID callback runs later
        // and uses them.
        final String reason = randomUtils.getReason(split);
        final String name = split[1];
        final String address = split[2];
        // checkBanned is false, so local and reserved addresses can still be blacklisted.
        if (ipChecker.isUnresolved(sender, address, false, true)) {
            return;
        }
        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
        // getOfflineUuid only refuses a null name, and split[1] has already passed isValidName.
        if (!uuidFetcher.getOfflineUuid(name, uuid -> handleCreateUuidTasks(sender, name, uuid, address, reason), true)) {
            randomUtils.sendUser(sender, ChatColor.RED + "Error! " + ChatColor.RED + "Failed to initiate UUID fetch!");
        }
    }

    /**
     * Only a resolved UUID writes the entry, kicks the player and broadcasts.
     */
    private void handleCreateUuidTasks(final CommandSender sender, final String name, final String uuid, final String address, final String reason) {
        // A failed lookup comes back as UNKNOWN, so nothing is written or kicked for a name the
        // profile service does not know.
        if (uuidFetcher.isUnresolved(uuid)) {
            randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
            return;
        }
        createUserdata.userdataCreate(createUserdata.getUserdata(), name, uuid, address, reason);
        // getPlayerExact returns null when no online player has that name, so this disconnect only
        // affects a player who is currently online.
        randomUtils.disconnect(server.getPlayerExact(name), reason);
        randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", name).replace("%address%", address).replace("%reason%", reason));
        randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", randomUtils.getSender(sender)), false);
    }

    private void handleRemoveCommand(final CommandSender sender, final String name) {
        // The configuration object is read once and captured by the callback below, which clears
        // the entry in this same object.
        final FileConfiguration conf = createUserdata.getUserdata();
        // The top-level keys of the userdata are the usernames.
        if (!conf.contains(name)) {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
            return;
        }
        randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);
        // Unlike add, this callback does not test the UUID, so userdataClear receives whatever
        // value came back, including UNKNOWN.
        if (!uuidFetcher.getOfflineUuid(name, uuid -> {
            createUserdata.userdataClear(conf, name, uuid);
            randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", name));
            randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", randomUtils.getSender(sender)), false);
        }, true)) {
            randomUtils.sendUser(sender, ChatColor.RED + "Error! " + ChatColor.RED + "Failed to initiate UUID fetch!");
        }
    }

    /**
     * userdata is {"true", username, uuid, addresses, reason} or {"false"}.
     */
    private void handleCheckCommand(final CommandSender sender, final String name) {
        // Boolean.valueOf is true only for "true" in any case, so any other first element takes
        // the not-on-blacklist branch.
        final String[] userdata = createUserdata.getUserdata(name);
        if (Boolean.valueOf(userdata[0])) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", userdata[3]).replace("%reason%", userdata[4]));
        } else {
            randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
        }
    }
}
