package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

public class TaskUtils {

    private final Main main;

    public TaskUtils(final Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    /**
     * Runs the task on the server's main thread, on the next tick.
     */
    public void runTask(final Runnable task) {
        main.SERVER.getScheduler().runTask(main, task);
    }

    public void runTaskAsynchronously(final Runnable task) {
        main.SERVER.getScheduler().runTaskAsynchronously(main, task);
    }
}
