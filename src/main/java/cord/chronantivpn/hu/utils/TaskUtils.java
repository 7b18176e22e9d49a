/*
 * Hands a task to the scheduler of main's SERVER to run asynchronously for main; a null main fails
 * construction.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

public class TaskUtils {

    private final Main main;

    public TaskUtils(final Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    public void runTaskAsynchronously(final Runnable task) {
        main.SERVER.getScheduler().runAsync(main, task);
    }
}
