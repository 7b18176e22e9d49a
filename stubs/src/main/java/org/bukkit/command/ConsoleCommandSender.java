// Stand-in for the Bukkit API: only the members this project uses.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
