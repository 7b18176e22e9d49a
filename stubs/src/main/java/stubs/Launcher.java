// Stand-in: starts the web stand-in and one test host, then reads console lines; not part of the plugin.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import stubs.bukkit.BukkitHost;
import stubs.bungee.BungeeHost;

public class Launcher {

    /** Arguments: bukkit|bungee and the plugin jar. */
    public static void main(final String[] args) throws Exception {
        WebStandIn.start();
        final File jar = new File(args[1]);
        final Host host = args[0].equals("bungee") ? new BungeeHost(jar) : new BukkitHost(jar);
        System.out.println("Ready");
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = reader.readLine()) != null && !line.strip().equals("stop"); ) {
            final String[] words = line.strip().split(" ", 3);
            if (words[0].equals("join")) host.join(words[1], words[2]);
            else if (words[0].equals("as")) host.command(words[1], words[2]);
            else if (words[0].equals("tab")) host.tab(line.stripLeading().substring(3).stripLeading());
            else if (!line.isBlank()) host.command(null, line.strip());
        }
        host.stop();
    }
}
