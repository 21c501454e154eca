package com.nordedex.utilities;

import java.util.concurrent.Executor;

/**
 * An executor that runs its tasks one after another, in order, on its own thread.
 */
public class SerialExecutorThread extends InvokeLaterThread implements Executor {

    public SerialExecutorThread(String threadName, int threadPriority) {
        super(threadName, threadPriority);
    }

    @Override
    public void execute(Runnable task) {
        invokeLater(task);
    }

    /**
     * Stops the thread once the tasks already queued have run.
     */
    public void shutdown() {
        stop();
    }
}
