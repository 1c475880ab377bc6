/*
 * Stand-in for the platform's thread pools: a task runs at once on the calling thread, so its
 * effect can be read when the call returns.
 */
package kd.bos.threads;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String taskName, Runnable task) {
        task.run();
    }
}
