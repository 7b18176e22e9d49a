// Stand-in for the Bukkit API: only the members this project uses.
package org.bukkit.scheduler;

public interface BukkitTask {
}
