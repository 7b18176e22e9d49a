/*
 * Validates usernames and turns names or players into UUID strings. Both lookups hand their result
 * to a Consumer through RandomUtils.callback. The online path answers at once from the Player. The
 * offline path runs on an asynchronous task and tries an online player first, then a
 * profile-service JSON lookup through JsonFetcher, with UNKNOWN standing for a name that could not
 * be resolved. isUnresolved is the test callers apply to the result.
 */
package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UuidFetcher {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;
    private final JsonFetcher jsonFetcher;
    private final Server server;

    public UuidFetcher(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null || (jsonFetcher = main.getJsonFetcher()) == null) {
            throw new NullPointerException("UuidFetcher class failed to load!");
        }
        server = main.SERVER;
    }

    /**
     * A name is 3 to 16 letters, digits or underscores. The broken rule's text goes to the console
     * when checkConsole is set, else to sender.
     */
    public boolean isValidName(final CommandSender sender, final String name, final boolean checkConsole) {
        // The rules are tested in this order: "ab" gives the size text, and the 5-character
        // "a-b_c" gives the special-characters text.
        String error = name == null || name.trim().isEmpty() ? CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY
                : name.length() < 3 || name.length() > 16 ? CacheConf.YOUR_USERNAME_SIZE_IS_INVALID
                : !name.matches("[A-Za-z0-9_]+") ? CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS : null;
        if (error == null) {
            return true;
        }
        // String.valueOf turns a null name into "null" so the replacement cannot throw.
        error = error.replace("%name%", String.valueOf(name));
        if (checkConsole) {
            ConsoleUtils.sendError(error);
        } else {
            randomUtils.sendUser(sender, error);
        }
        return false;
    }

    public boolean getOnlineUuid(final Player player, final Consumer<String> consumer, final boolean checkSynchronously) {
        if (player == null) {
            return false;
        }
        // Here the UUID comes straight from the Player object, with no lookup.
        randomUtils.callback(consumer, player.getUniqueId().toString(), checkSynchronously);
        return true;
    }

    /**
     * Off the main thread: the online player's UUID, else the profile service's, else UNKNOWN.
     */
    public boolean getOfflineUuid(final String name, final Consumer<String> consumer, final boolean checkSynchronously) {
        if (name == null) {
            return false;
        }
        // The lookup runs on the asynchronous task, and only the finished string is passed to the
        // callback.
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, getOfflineUuid(name), checkSynchronously));
        return true;
    }

    private String getOfflineUuid(final String name) {
        Player player = server.getPlayerExact(name);
        if (player != null) {
            return player.getUniqueId().toString();
        }
        // The service answers the id without dashes; UNKNOWN does not match and stays as it is.
        return jsonFetcher.getResult(jsonFetcher.getJson(name, 0, CacheConf.UUID_URL + name), "id")
                .replaceFirst("^(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{12})$", "$1-$2-$3-$4-$5");
    }

    /**
     * Both null and UNKNOWN count as unresolved, so callers only need this single test.
     */
    public boolean isUnresolved(final String uuid) {
        return uuid == null || uuid.equals(CacheConf.UNKNOWN);
    }
}
