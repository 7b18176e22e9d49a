/*
 * Implements the plugin's root command, whose only subcommand is reload. execute requires
 * chronantivpn.help for anything, shows the reload help when no words are given, and reloads only
 * for exactly "reload" with the chronantivpn.reload permission. The reload is handed to
 * TaskUtils.runTaskAsynchronously: it reloads userdata, then validates the configuration, then
 * reports the version from the plugin description.
 */
package cord.chronantivpn.hu.commands;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.createconf.CreateConf;
import cord.chronantivpn.hu.createconf.CreateUserdata;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class DefaultCommands extends Command implements TabExecutor {
    private final Main main;
    private final CreateConf createConf;
    private final CreateUserdata createUserdata;
    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    /**
     * All work happens in the assignments inside the condition; the if body is an empty statement,
     * and only the else branch, which throws NullPointerException when main or any collaborator is
     * null, has an effect.
     */
    public DefaultCommands(Main main, String command, String... aliases) {
        super(command, null, aliases);

        this.main = main;
        if (main != null &&
                (this.createUserdata = main.getCreateUserdata()) != null &&
                (this.createConf = main.getCreateConf()) != null &&
                (this.randomUtils = main.getRandomUtils()) != null &&
                (this.taskUtils = main.getTaskUtils()) != null);
        else throw new NullPointerException("DefaultCommands class failed to load!");
    }

    @Override
    public void execute(CommandSender sender, String[] split) {
        String checkPermission = "chronantivpn.help";
        if (!this.randomUtils.hasPermission(sender, checkPermission)) {
            this.randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }

        int checkCommandSize = split.length;
        if (checkCommandSize == 0) {
            randomUtils.sendUser(sender, CacheConf.RELOAD_HELP);
            return;
        }

        // The subcommand matches case-insensitively; "reload" followed by extra words is rejected
        // as incorrect usage, and any other first word falls through to the same message.
        if (split[0].equalsIgnoreCase("reload")) {
            checkPermission = "chronantivpn.reload";
            if (this.randomUtils.hasPermission(sender, checkPermission)) {
               if (checkCommandSize == 1) handleReloadCommand(sender);
               else randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
            }
            else randomUtils.sendUser(sender, CacheConf.YOU_DO_NOT_HAVE_ACCESS_TO_THIS_COMMAND.replace("%permission%", checkPermission));
            return;
        }
        randomUtils.sendUser(sender, CacheConf.YOU_ENTERED_THE_COMMAND_INCORRECTLY);
    }

    private void handleReloadCommand(CommandSender sender) {
        // The success message is sent only after both steps return, so if either throws, no
        // success message is sent. Userdata is reloaded before the configuration check runs.
        this.taskUtils.runTaskAsynchronously(() -> {
            this.createUserdata.reloadUserdata();
            this.createConf.checkValidConf();
            this.randomUtils.sendUser(sender, CacheConf.RELOAD_SUCCESSFULLY.replace("%version%", this.main.DESCRIPTION.getVersion()));
        });
    }

    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] split) {
        if (split.length == 1) {
            List<String> subCommands = new ArrayList<>();

            // Completion calls sender.hasPermission directly, while execute checks permissions
            // through randomUtils.hasPermission.
            if (sender.hasPermission("chronantivpn.reload")) {
                subCommands.add("reload");
            }
            return subCommands;
        } else {
            return new ArrayList<>();
        }
    }
}
