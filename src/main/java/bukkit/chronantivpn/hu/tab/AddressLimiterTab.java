/*
 * Supplies tab completions for an address-limiter command. The first argument offers list and
 * clear, depending on the sender's permissions, and the second offers known addresses. Addresses
 * come from two sources merged into one set: the host addresses of online players and the
 * "Address" entries of each top-level section in the userdata configuration held by
 * createUserdata.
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

public class AddressLimiterTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;

    public AddressLimiterTab(Main main) {
        this.server = main.SERVER;
        this.createUserdata = main.getCreateUserdata();
        this.randomUtils = main.getRandomUtils();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        // split holds the arguments typed so far, including the one being completed, so length 1
        // means the subcommand itself is being typed.
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list")) {
                subCommands.add("list");
            }

            if (sender.hasPermission("chronantivpn.addresslimiter.clear")) {
                subCommands.add("clear");
            }
            return subCommands;
        } else if (split.length == 2) {
            // Either permission is enough, and the same address list is offered whatever was typed
            // as the first argument.
            if (randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list") || randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear")) {
                // A set keeps an address that is both online and stored in userdata to a single
                // entry, so the order of the returned list is unspecified.
                Set<String> addresses = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> {
                    InetAddress address = online.getAddress().getAddress();
                    if (address != null) {
                        addresses.add(address.getHostAddress());
                    }
                });

                FileConfiguration conf = createUserdata.getUserdata();
                conf.getKeys(false).forEach(username -> {
                    ConfigurationSection section = createUserdata.getSection(conf, username);
                    if (section != null) {
                        addresses.addAll(createUserdata.getTextList(section, "Address"));
                    }
                });
                return new ArrayList<>(addresses);
            }
        }
        return new ArrayList<>();
    }
}
