// Stand-in for the game's client, which cannot be had here: only what the mod and the example host call.
package net.minecraft;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The one client. Work queued with execute runs in order on the host's main thread. */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host side: the next queued task, or null when none comes within the wait. */
    public Runnable pollTask(long millis) throws InterruptedException {
        return tasks.poll(millis, TimeUnit.MILLISECONDS);
    }
}
