package net.talveren.gamelib.core;

/**
 * Runs SDK work off the caller's thread.
 */
public class BackgroundThreadInvoker {
    public static void runAsync(Runnable task) {
        new Thread(task, "BackgroundThreadInvoker").start();
    }
}
