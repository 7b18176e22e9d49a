/*
 * Keeps Main only to stop the proxy on demand. RandomUtils calls it when an error is reported with
 * shutdown allowed.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

public class ShutdownUtils {

    private final Main main;

    public ShutdownUtils(final Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("ShutdownUtils class failed to load!");
        }
    }

    /**
     * Stops the whole proxy.
     */
    public void shutdown() {
        main.SERVER.stop();
    }
}
