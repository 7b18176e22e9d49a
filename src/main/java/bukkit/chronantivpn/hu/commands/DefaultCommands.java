/*
 * Serves the plugin's base command. It shows help when no argument is given and reloads the
 * userdata and config on "reload". Two permission nodes gate it: the help node for everything and
 * the reload node for the reload itself. The reload runs as an asynchronous task through
 * TaskUtils, and the sender gets the success message with the plugin version after both steps are
 * done.
 */
package bukkit.chronantivpn.hu.commands;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateConf;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Handles the plugin's base command, whose only subcommand is reload.
 */
public class DefaultCommands implements CommandExecutor {

    /**
     * Main is kept so the reply can read DESCRIPTION when the reload finishes.
     */
    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public DefaultCommands(final Main main) {
        // This is assigned before the null test, so the field can hold null, but only when the
        // constructor then throws.
        this.main = main;
        if (main == null || (createUserdata = main.getCreateUserdata()) == null || (createConf = main.getCreateConf()) == null
                || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("DefaultCommands class failed to load!");
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!randomUtils.hasPermission(sender, checkPermission)) {
            randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return true;
        }
        if (split.length == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
            return true;
        }
        // The match ignores case, so "RELOAD" also works; any other word falls through to the
        // incorrect-command message.
        if (split[0].equalsIgnoreCase("reload")) {
            checkPermission = "chronantivpn.reload";
            if (!randomUtils.hasPermission(sender, checkPermission)) {
                randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            } else if (split.length == 1) {
                handleReloadCommand(sender);
            } else {
                randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            }
            return true;
        }
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
        return true;
    }

    private void handleReloadCommand(final CommandSender sender) {
        // Userdata is reloaded before the config is checked, off the main thread.
        taskUtils.runTaskAsynchronously(() -> {
            createUserdata.reloadUserdata();
            createConf.checkValidConf();
            randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", main.DESCRIPTION.getVersion()));
        });
    }
}
