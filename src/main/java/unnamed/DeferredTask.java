/*
 * Coalesces requests to run execute on the event dispatch thread: schedule marks the work pending
 * and queues it with CallSoon, and flush runs pending work at once.
 */
package unnamed;

import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DeferredTask {
    private Runnable update = new Runnable() {
            public void run() {
                execute();
                pending.set(false);
            }
        };
    private AtomicBoolean pending = new AtomicBoolean(false);

    protected abstract void execute();

    /**
     * Cancels the queued call so that execute runs once rather than twice.
     */
    public void flush() {
        Utils.assertIsDispatchThread();
        if(pending.get()) {
            CallSoon.cancel(update);
            pending.set(false);
            update.run();
        }
    }

    public void schedule() {
        Utils.assertIsDispatchThread();
        pending.set(true);
        CallSoon.add(update);
    }
}
