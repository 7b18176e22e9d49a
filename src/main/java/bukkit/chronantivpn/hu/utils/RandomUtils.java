/*
 * Bundles Bukkit-side helpers: console errors that may stop the server depending on CacheConf
 * flags, handing values and kicks to the main thread through TaskUtils, broadcasting, and reading
 * command arguments. Only the Main reference is stored, and SERVER and getTaskUtils are read from
 * it at call time, not in the constructor.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import java.util.Arrays;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RandomUtils {

    private final Main main;

    public RandomUtils(final Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    /**
     * Prints the error, then stops the server when checkShutdown is set and the config allows it.
     */
    public void sendError(final String text, final boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        // Both conditions are needed: the caller opts in with checkShutdown, and the
        // Server-shutdown setting must also be on.
        if (checkShutdown && CacheConf.SERVER_SHUTDOWN) {
            main.SERVER.shutdown();
        }
    }

    public void sendError(final String text, final Exception ex, final boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        // The stack trace is printed after the message and before any shutdown, so it still
        // reaches the log when the server stops.
        ex.printStackTrace();
        if (checkShutdown && CacheConf.SERVER_SHUTDOWN) {
            main.SERVER.shutdown();
        }
    }

    public void sendConsoleError(final String text, final boolean checkShutdown) {
        // With Send-console-error off, nothing happens at all, not even the shutdown that
        // checkShutdown would allow.
        if (CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, checkShutdown);
        }
    }

    public void sendConsoleError(final String text, final Exception ex, final boolean checkShutdown) {
        if (CacheConf.SEND_CONSOLE_ERROR) {
            sendError(text, ex, checkShutdown);
        }
    }

    /**
     * Hands the value to consumer, on the main thread when checkSynchronously is set, else at once.
     */
    public <Value> void callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
        if (checkSynchronously) {
            // Scheduled through TaskUtils.runTask, so the consumer runs on the next tick, after
            // this method has returned.
            main.getTaskUtils().runTask(() -> consumer.accept(value));
        } else {
            consumer.accept(value);
        }
    }

    /**
     * Seconds to milliseconds.
     */
    public int getSeconds(final int seconds) {
        // For example, 5 gives 5000; inputs above 2147483 overflow int.
        return seconds * 1000;
    }

    public void disconnect(final Player player, final String reason) {
        if (player != null) {
            // The kick is always scheduled on the main thread, so callers on other threads, such
            // as the fetch callback in CustomKickMethods, can request it. A null player is
            // ignored.
            main.getTaskUtils().runTask(() -> player.kickPlayer(reason));
        }
    }

    public void broadcast(final String text, final boolean checkConsole) {
        main.SERVER.getOnlinePlayers().forEach(online -> online.sendMessage(text));
        if (checkConsole) {
            ConsoleUtils.sendInfo(text);
        }
    }

    public boolean hasPermission(final CommandSender sender, final String permission) {
        return sender.hasPermission(permission);
    }

    public void sendUser(final CommandSender sender, final String text) {
        sender.sendMessage(text);
    }

    /**
     * The words after "add <name> <address>", or NO_REASON when there are none.
     */
    public String getReason(final String[] split) {
        return split.length > 3 ? String.join(" ", Arrays.copyOfRange(split, 3, split.length)) : CacheConf.NO_REASON;
    }

    public String getSender(final CommandSender sender) {
        // Any sender that is not a player, such as the console, is shown by the CONSOLE
        // placeholder.
        return sender instanceof Player ? sender.getName() : CacheConf.CONSOLE;
    }
}
