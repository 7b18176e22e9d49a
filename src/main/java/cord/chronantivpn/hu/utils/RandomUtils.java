/*
 * Shared helpers for messages, disconnects and error reporting on the proxy. The error methods
 * print through ConsoleUtils and can stop the proxy through ShutdownUtils. sendConsoleError puts
 * the SEND_CONSOLE_ERROR switch in front of them, and both switches are read from CacheConf on
 * each call. Texts are wrapped in a TextComponent exactly as given.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

import java.util.Arrays;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RandomUtils {

    private final Main main;
    private final ShutdownUtils shutdownUtils;

    public RandomUtils(final Main main) {
        // ShutdownUtils must exist in Main before RandomUtils is built; it is fetched once here
        // and kept.
        if (main == null || (this.shutdownUtils = (this.main = main).getShutdownUtils()) == null) {
            throw new NullPointerException("RandomUtils class failed to load!");
        }
    }

    /**
     * Prints the error, then stops the proxy when checkShutdown is set and the config allows it.
     */
    public void sendError(final String text, final boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        // Both must hold. A caller passing false only logs, even when SERVER_SHUTDOWN is on.
        if (checkShutdown && CacheConf.SERVER_SHUTDOWN) {
            shutdownUtils.shutdown();
        }
    }

    public void sendError(final String text, final Exception ex, final boolean checkShutdown) {
        ConsoleUtils.sendError(text);
        ex.printStackTrace();
        if (checkShutdown && CacheConf.SERVER_SHUTDOWN) {
            shutdownUtils.shutdown();
        }
    }

    public void sendConsoleError(final String text, final boolean checkShutdown) {
        // With SEND_CONSOLE_ERROR off, nothing is printed and no shutdown happens, whatever
        // checkShutdown says.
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
     * Seconds to milliseconds.
     */
    public int getSeconds(final int seconds) {
        // For example, 5 gives 5000, the unit used for the socket timeout.
        return seconds * 1000;
    }

    public void disconnect(final ProxiedPlayer player, final String reason) {
        // A null player is ignored, so callers may pass a player that was not found.
        if (player != null) {
            player.disconnect(new TextComponent(reason));
        }
    }

    /**
     * Sends the text to every online player, not to the console.
     */
    public void broadcast(final String text) {
        main.SERVER.getPlayers().forEach(online -> sendUser(online, text));
    }

    public boolean hasPermission(final CommandSender sender, final String permission) {
        return sender.hasPermission(permission);
    }

    public void sendUser(final CommandSender sender, final String text) {
        sender.sendMessage(new TextComponent(text));
    }

    /**
     * The words after "add <name> <address>", or NO_REASON when there are none.
     */
    public String getReason(final String[] split) {
        return split.length > 3 ? String.join(" ", Arrays.copyOfRange(split, 3, split.length)) : CacheConf.NO_REASON;
    }

    public String getSender(final CommandSender sender) {
        // Any sender that is not a player, such as the console, is named CONSOLE.
        return sender instanceof ProxiedPlayer ? sender.getName() : CacheConf.CONSOLE;
    }
}
