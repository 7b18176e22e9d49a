/*
 * Supplies tab completions for a blacklist command. The first argument lists whichever of add,
 * remove, check and list the sender may use. After that, add completes a username and then an
 * address, while remove and check complete only a username. Usernames come from online players
 * plus the top-level keys of the userdata configuration. Addresses come from online players plus
 * each user section's "Address" list, and each source is merged through a set to drop duplicates.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class BlacklistTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;

    public BlacklistTab(Main main) {
        this.server = main.SERVER;
        this.createUserdata = main.getCreateUserdata();
        this.randomUtils = main.getRandomUtils();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        // split includes the argument being completed, so length 1 is the subcommand position, and
        // each option is shown only if its own permission check passes.
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                subCommands.add("add");
            }

            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                subCommands.add("remove");
            }

            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                subCommands.add("check");
            }

            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.list")) {
                subCommands.add("list");
            }
            return subCommands;
        } else if (split.length == 3 && split[0].equalsIgnoreCase("add")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                Set<String> addresses = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> {
                    // InetSocketAddress.getAddress returns null when the address was never
                    // resolved, so such players contribute nothing.
                    InetAddress address = online.getAddress().getAddress();
                    if (address != null) {
                        addresses.add(address.getHostAddress());
                    }
                });

                FileConfiguration conf = createUserdata.getUserdata();
                // Top-level keys are taken as usernames, and a key whose section createUserdata
                // cannot return is skipped.
                conf.getKeys(false).forEach(username -> {
                    ConfigurationSection section = createUserdata.getSection(conf, username);
                    if (section != null) {
                        addresses.addAll(createUserdata.getTextList(section, "Address"));
                    }
                });
                return new ArrayList<>(addresses);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("add")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.add")) {
                Set<String> usernames = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> usernames.add(online.getName()));

                FileConfiguration conf = createUserdata.getUserdata();
                // Stored usernames are added alongside online ones, so players who have left can
                // still be completed.
                conf.getKeys(false).forEach(username -> usernames.add(username));
                return new ArrayList<>(usernames);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("remove")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove")) {
                Set<String> usernames = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> usernames.add(online.getName()));

                FileConfiguration conf = createUserdata.getUserdata();
                conf.getKeys(false).forEach(username -> usernames.add(username));
                return new ArrayList<>(usernames);
            }
        } else if (split.length == 2 && split[0].equalsIgnoreCase("check")) {
            if (randomUtils.hasPermission(sender, "chronantivpn.blacklist.check")) {
                Set<String> usernames = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> usernames.add(online.getName()));

                FileConfiguration conf = createUserdata.getUserdata();
                conf.getKeys(false).forEach(username -> usernames.add(username));
                return new ArrayList<>(usernames);
            }
        }
        // Reached for any other argument count or subcommand, and also when a branch's permission
        // check fails.
        return new ArrayList<>();
    }
}
