// Stand-in for the Bukkit API: only the members this project uses.
package org.bukkit.event;

public interface Listener {
}
