/*
 * Hooks the proxy's post-login event and hands each joining player to KickMethods, which runs the
 * whole chain of checks.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;

import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Starts the checks of KickMethods for every player who joins.
 */
public class JoinListener implements Listener {

    private final KickMethods kickMethods;

    public JoinListener(final Main main) {
        // Main must have built KickMethods before this listener, or construction throws.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("JoinListener class failed to load!");
        }
    }

    @EventHandler
    public void onPostLogin(final PostLoginEvent event) {
        // The player is already connected here, so the checks remove them with disconnect rather
        // than refusing the login.
        kickMethods.handleCheckAntiVPN(event.getPlayer());
    }
}
