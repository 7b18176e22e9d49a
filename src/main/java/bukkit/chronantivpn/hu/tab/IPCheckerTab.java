/*
 * Completes the single argument of the address checker command with known addresses, for senders
 * holding the checker permission. It merges the host addresses of online players with the
 * "Address" entries stored under each user section of createUserdata's userdata configuration.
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

public class IPCheckerTab implements TabCompleter {

    private final RandomUtils randomUtils;
    private final CreateUserdata createUserdata;
    private final Server server;

    public IPCheckerTab(Main main) {
        this.server = main.SERVER;
        this.createUserdata = main.getCreateUserdata();
        this.randomUtils = main.getRandomUtils();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        // Only the first argument is completed; later positions and senders without permission get
        // an empty list.
        if (split.length == 1) {
            if (randomUtils.hasPermission(sender, "chronantivpn.checker")) {
                // A set removes addresses seen both online and in userdata, which leaves the
                // result order unspecified.
                Set<String> addresses = new HashSet<>();
                server.getOnlinePlayers().forEach(online -> {
                    InetAddress address = online.getAddress().getAddress();
                    if (address != null) {
                        addresses.add(address.getHostAddress());
                    }
                });

                FileConfiguration conf = createUserdata.getUserdata();
                // Keys for which getSection returns no section are skipped, so the completion does
                // not fail on them.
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
