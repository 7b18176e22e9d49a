/*
 * Implements the blacklist admin command with add, remove, check and list subcommands, dispatched
 * as in the other command classes: a general help permission, then a node built from the
 * lowercased first word, then an argument-count check. add and remove validate the name, send a
 * "retrieval started" message and ask UuidFetcher for the offline UUID with a callback. The
 * userdata write or clear, and the outcome message, happen inside that callback. check and list
 * read CreateUserdata directly and do no UUID lookup. Tab completion suggests subcommands, then
 * player names or addresses merged from online players and userdata.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.checker.IPChecker;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.fetcher.UuidFetcher;
import cord.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.config.Configuration;

@SuppressWarnings("DataFlowIssue")
public class BlacklistCommands extends Command implements TabExecutor {
    /**
     * Kept so the add callback can reach main.SERVER to look up the player to disconnect.
     */
    private final Main main;
    private final CreateUserdata createUserdata;
    private final IPChecker ipChecker;
    private final UuidFetcher uuidFetcher;
    private final RandomUtils randomUtils;
    private final ProxyServer server;

    /**
     * Same pattern as the other commands: fields are assigned inside the null-checking condition,
     * and any null collaborator makes the constructor throw NullPointerException.
     */
    public BlacklistCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);

        this.main = main;
        if (main != null &&
                (this.createUserdata = main.getCreateUserdata()) != null &&
                (this.ipChecker = main.getIPChecker()) != null &&
                (this.uuidFetcher = main.getUuidFetcher()) != null &&
                (this.randomUtils = main.getRandomUtils()) != null)
            this.server = main.SERVER;
        else throw new NullPointerException("BlacklistCommands class failed to load!");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        // Without the help node no subcommand runs, even if the sender holds its specific node.
        String checkPermission = "chronantivpn.blacklist.help";
        if (!this.randomUtils.hasPermission(sender, checkPermission)) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.BLACKLIST_HELP);
            return;
        }

        // The lowercased word both selects the case and forms the node, e.g. "Check" checks
        // "chronantivpn.blacklist.check".
        final String subCommand = split[0].toLowerCase();
        // Shared by remove and check, which take exactly one name; add needs at least three words
        // and list exactly one.
        final boolean checkTwoArguments = checkCommandSize == 2;

        checkPermission = "chronantivpn.blacklist." + subCommand;
        switch (subCommand) {
            case "add": {
                if (this.randomUtils.hasPermission(sender, checkPermission)) {
                    if (checkCommandSize >= 3) handleAddCommand(sender, split);
                    else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                }
                else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                break;
            }

            case "remove": {
                if (this.randomUtils.hasPermission(sender, checkPermission))  {
                    if (checkTwoArguments) handleRemoveCommand(sender, split[1]);
                    else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                }
                else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                break;
            }

            case "check": {
                if (this.randomUtils.hasPermission(sender, checkPermission))  {
                    if (checkTwoArguments) handleCheckCommand(sender, split[1]);
                    else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
                }
                else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
                break;
            }

            case "list": {
                if (this.randomUtils.hasPermission(sender, checkPermission))  {
                    if (checkCommandSize == 1) handleListCommand(sender);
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
     * The whole word array goes to getReason. The name is validated before the address, and
     * nothing is fetched if either check fails.
     */
    private void handleAddCommand(CommandSender sender, String[] split) {
        String reason = randomUtils.getReason(split);
        String name = split[1];
        if (!this.uuidFetcher.isValidName(sender, name, false)) return;
        String address = split[2];
        if (this.ipChecker.isUnresolved(sender, address, false, true)) return;

        this.randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);

        // A false return means the fetch could not be started, and the sender gets a fixed red
        // error instead of a CacheConf message.
        if (!this.uuidFetcher.getOfflineUuid(name, uuid -> handleCreateUuidTasks(sender, name, uuid, address, reason))) {
            this.randomUtils.sendUser(sender, ChatColor.RED + "Error! " + ChatColor.RED + "Failed to initiate UUID fetch!");
        }
    }

    /**
     * Only a resolved UUID leads to a write. In that case the userdata entry is created before the
     * player is disconnected, and the sender is told before the broadcast goes out; an unresolved
     * UUID produces only the failure message.
     */
    private void handleCreateUuidTasks(CommandSender sender, String name, String uuid, String address, String reason) {
        if (!this.uuidFetcher.isUnresolved(uuid)) {
            this.createUserdata.userdataCreate(this.createUserdata.getUserdata(), name, uuid, address, reason);
            randomUtils.disconnect(this.main.SERVER.getPlayer(name), reason);
            this.randomUtils.sendUser(sender, CacheConf.ADDED_TO_THE_BLACKLIST.replace("%name%", name).replace("%address%", address).replace("%reason%", reason));
            // The broadcast names the player and the sender, with the sender's display form taken
            // from randomUtils.getSender.
            this.randomUtils.broadcast(CacheConf.ADDED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", this.randomUtils.getSender(sender)));
        }
        else this.randomUtils.sendUser(sender, CacheConf.THE_RETRIEVAL_OF_THE_UUID_WAS_UNSUCCESSFUL);
    }

    /**
     * Membership is checked by exact top-level key before any UUID lookup, so a name that is not
     * present is answered at once without a fetch.
     */
    private void handleRemoveCommand(CommandSender sender, String name) {
        if (!this.uuidFetcher.isValidName(sender, name, false)) return;

        Configuration conf = this.createUserdata.getUserdata();
        if (!conf.contains(name)) {
            this.randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
            return;
        }

        this.randomUtils.sendUser(sender, CacheConf.UUID_DATA_RETRIEVAL_STARTED);

        // The conf read here is captured by the callback, so the clear applies to this same
        // configuration object.
        if (!this.uuidFetcher.getOfflineUuid(name, uuid -> handleRemoveUuidTasks(conf, sender, name, uuid))) {
            this.randomUtils.sendUser(sender, ChatColor.RED + "Error! " + ChatColor.RED + "Failed to initiate UUID fetch!");
        }
    }

    /**
     * Clears the entry from the conf read before the fetch, then notifies the sender and
     * broadcasts who removed the player.
     */
    private void handleRemoveUuidTasks(Configuration conf, CommandSender sender, String name, String uuid) {
        this.createUserdata.userdataClear(conf, name, uuid);
        this.randomUtils.sendUser(sender, CacheConf.REMOVED_TO_THE_BLACKLIST.replace("%name%", name));
        this.randomUtils.broadcast(CacheConf.REMOVED_TO_THE_BLACKLIST_BECAUSE_OF_THEM.replace("%name%", name).replace("%sender%", randomUtils.getSender(sender)));
    }

    private void handleCheckCommand(CommandSender sender, String name) {
        if (!this.uuidFetcher.isValidName(sender, name, false)) return;

        // The returned array is read by position: index 0 is parsed as a presence flag, and
        // indexes 1 to 4 fill username, uuid, address and reason. Boolean.valueOf yields true only
        // for "true" in any case, and false for null or any other text.
        String[] userdata = this.createUserdata.getUserdata(name);
        if (Boolean.valueOf(userdata[0])) {
            this.randomUtils.sendUser(sender, CacheConf.BLACKLIST_DATA_RETRIEVAL.replace("%username%", userdata[1]).replace("%uuid%", userdata[2]).replace("%address%", userdata[3]).replace("%reason%", userdata[4]));
        }
        else this.randomUtils.sendUser(sender, CacheConf.USER_IS_NOT_ON_THE_BLACKLIST.replace("%name%", name));
    }

    private void handleListCommand(CommandSender sender) {
        // The whole blacklist string from getBlacklist is inserted into a single message.
        this.randomUtils.sendUser(sender, CacheConf.ON_THE_BLACKLIST.replace("%blacklisted%", this.createUserdata.getBlacklist()));
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        // The first word completes only to subcommands the sender may use; the order of checks
        // fixes the order add, remove, check, list.
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();

            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                subCommands.add("add");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                subCommands.add("remove");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                subCommands.add("check");
            }
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                subCommands.add("list");
            }
            return subCommands;
        }
        else if (split.length == 3 && split[0].equalsIgnoreCase("add")) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                Set<String> addresses = new HashSet<>();
                this.server.getPlayers().forEach(online -> {
                    InetAddress address = online.getAddress().getAddress();
                    // A socket address without a resolved InetAddress gives null here, and such
                    // players are skipped.
                    if (address != null) {
                        addresses.add(address.getHostAddress());
                    }
                });

                Configuration conf = this.createUserdata.getUserdata();
                conf.getKeys().forEach(username -> {
                    Configuration section = this.createUserdata.getSection(conf, username);
                    if (section != null) {
                        addresses.addAll(this.createUserdata.getTextList(section, "Address"));
                    }
                });

                return new ArrayList<>(addresses);
            }
            else {
                return new ArrayList<>();
            }
        }
        else if (split.length == 2 && split[0].equalsIgnoreCase("add")) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                Set<String> usernames = new HashSet<>();
                this.server.getPlayers().forEach(online -> usernames.add(online.getName()));

                Configuration conf = this.createUserdata.getUserdata();
                conf.getKeys().forEach(usernames::add);

                return new ArrayList<>(usernames);
            }
            else {
                return new ArrayList<>();
            }
        }
        else if (split.length == 2 && split[0].equalsIgnoreCase("remove")) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                Set<String> usernames = new HashSet<>();
                this.server.getPlayers().forEach(online -> usernames.add(online.getName()));

                Configuration conf = this.createUserdata.getUserdata();
                conf.getKeys().forEach(usernames::add);

                return new ArrayList<>(usernames);
            }
            else {
                return new ArrayList<>();
            }
        }
        else if (split.length == 2 && split[0].equalsIgnoreCase("check")) {
            if (this.randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                Set<String> usernames = new HashSet<>();
                this.server.getPlayers().forEach(online -> usernames.add(online.getName()));

                Configuration conf = this.createUserdata.getUserdata();
                conf.getKeys().forEach(usernames::add);

                return new ArrayList<>(usernames);
            }
            else {
                return new ArrayList<>();
            }
        }
        else {
            // Other positions, such as list's second word or the reason words of add, get no
            // suggestions.
            return new ArrayList<>();
        }
    }
}
