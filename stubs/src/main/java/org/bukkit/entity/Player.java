// Stand-in for the Bukkit API: only the members this project uses.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    InetSocketAddress getAddress();

    boolean isOnline();

    void kickPlayer(String message);

    UUID getUniqueId();
}
