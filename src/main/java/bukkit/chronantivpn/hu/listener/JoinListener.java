/*
 * Passes every joining player to KickMethods.handleCheckAntiVPN. The KickMethods instance is
 * fetched from Main once, in the constructor, so Main must have built it before this listener is
 * created.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Starts the checks of KickMethods for every player who joins.
 */
public class JoinListener implements Listener {

    private final KickMethods kickMethods;

    public JoinListener(final Main main) {
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("JoinListener class failed to load!");
        }
    }

    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        kickMethods.handleCheckAntiVPN(event.getPlayer());
    }
}
