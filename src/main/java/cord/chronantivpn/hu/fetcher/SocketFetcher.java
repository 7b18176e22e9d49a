/*
 * Probes a player's address for open proxy ports. checkSocket schedules a task through TaskUtils
 * that tries each port of CacheConf.SOCKETS with isOpen and passes the boolean to the callback.
 * SET_SOCKET_TIMEOUT is in seconds, and RandomUtils.getSeconds turns it into the milliseconds that
 * Socket.connect expects.
 */
package cord.chronantivpn.hu.fetcher;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

public class SocketFetcher {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public SocketFetcher(final Main main) {
        if (main == null || (randomUtils = main.getRandomUtils()) == null || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("SocketFetcher class failed to load!");
        }
    }

    /**
     * On a task, hands over true when any port of SOCKETS accepts a connection, which
     * points to an open proxy. Returns false for a null address without scheduling.
     */
    public boolean checkSocket(final String address, final Consumer<Boolean> consumer) {
        if (address == null) {
            return false;
        }
        // anyMatch stops at the first port that connects, so later ports are not tried. An empty
        // SOCKETS list hands the consumer false.
        taskUtils.runTaskAsynchronously(() -> consumer.accept(CacheConf.SOCKETS.stream().anyMatch(port -> isOpen(address, port))));
        return true;
    }

    private boolean isOpen(final String address, final int port) {
        try (Socket socket = new Socket()) {
            // A refusal, a timeout or an unresolvable host throws an IOException, which becomes
            // false. Try-with-resources closes the socket on both paths.
            socket.connect(new InetSocketAddress(address, port), randomUtils.getSeconds(CacheConf.SET_SOCKET_TIMEOUT));
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
