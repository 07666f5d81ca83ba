// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * A game thread's task queue: {@link #execute} queues, and the stand-in game drains the queue
 * with {@link #runAllTasks} as it ticks (tasks queued while draining run in the same drain).
 */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {

    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    @Override
    public void execute(Runnable task) {
        pending.add(task);
    }

    /** Runs every queued task, including those queued by the tasks themselves. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pending.poll()) != null) task.run();
    }
}
