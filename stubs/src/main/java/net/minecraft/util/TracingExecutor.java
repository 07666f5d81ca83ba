// Stand-in for Minecraft (not served by any registry here): called members only.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** A worker pool whose tasks can be named. */
public record TracingExecutor(ExecutorService service) implements Executor {

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }

    /** The same pool; the name only labels the tasks. */
    public Executor forName(String name) {
        return this;
    }
}
