/*
 * Offers reload as the only completion for the first argument, and only to senders that pass the
 * reload permission check; every other position gets an empty list.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DefaultTab implements TabCompleter {

    private final RandomUtils randomUtils;

    public DefaultTab(Main main) {
        this.randomUtils = main.getRandomUtils();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split) {
        // Length 1 means the first argument is being typed, and no deeper arguments are completed.
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();
            if (randomUtils.hasPermission(sender, "chronantivpn.reload")) {
                subCommands.add("reload");
            }
            return subCommands;
        }
        return new ArrayList<>();
    }
}
