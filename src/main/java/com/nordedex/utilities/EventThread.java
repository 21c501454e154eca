package com.nordedex.utilities;

/**
 * A thread that runs the Runnables given to {@link #invokeLater(Runnable)} one after another, in
 * order, such as for firing events off the caller's thread.
 */
public class EventThread extends InvokeLaterThread {

    public EventThread(String threadName, int threadPriority) {
        super(threadName, threadPriority);
    }

    /**
     * Stops the thread once the Runnables already queued have run.
     */
    public void shutdown() {
        stop();
    }
}
