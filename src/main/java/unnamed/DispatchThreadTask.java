/*
 * Coalesces repeated requests to run execute on the event dispatch thread. schedule marks a run as
 * pending and queues the one shared Runnable with CallSoon. flush runs a pending task at once and
 * cancels the queued copy, so execute runs only once for that request. Both methods assert that
 * they are called on the dispatch thread.
 */
package unnamed;

import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/** Utility to manage tasks run on event dispatch thread */
public abstract class DispatchThreadTask {
    private Runnable pendingTask=new Runnable() {
        public void run() {
            execute();
            scheduled.set(false);
        }
    };

    private AtomicBoolean scheduled=new AtomicBoolean(false);
    protected abstract void execute();

    public void flush() {
        Utils.assertIsDispatchThread();
        if(scheduled.get()) {
            CallSoon.cancel(pendingTask);
            scheduled.set(false);
            pendingTask.run();
        }
    }

    public void schedule() {
        Utils.assertIsDispatchThread();
        scheduled.set(true);
        CallSoon.add(pendingTask);
    }
}
