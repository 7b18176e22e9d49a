// Stand-in: what the Bukkit and BungeeCord test hosts share; not part of the plugin.
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public interface Host {

    /** A player with the offline-mode UUID of name joins from address. */
    void join(String name, String address);

    /** A command line typed by the named player (no permissions), or by the console when player is null. */
    void command(String player, String line);

    /** Prints the console's completions of a command line. */
    void tab(String line);

    void stop();

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Strips section sign colour codes. */
    static String plain(String text) {
        return text == null ? null : text.replaceAll("§.", "");
    }

    static void toPlayer(String name, String text) {
        System.out.println("[" + name + "] " + plain(text));
    }

    static void kicked(String name, String reason) {
        System.out.println("[" + name + " kicked] " + plain(reason));
    }

    static void toConsole(String text) {
        System.out.println(plain(text));
    }
}
