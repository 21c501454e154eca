package unnamed;

import com.nordedex.utilities.TaskScheduler;
import com.nordedex.utilities.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class allows a request to do some work to be queued up along other pending work, rather than happening
 * immediately. In this way work can be batched up. However if the work is needed before it has had an opportunity
 * to be processed in the usual course of events {@link #flush()} can be called to force it to run immediately in
 * the current thread.
 */
public abstract class DeferredRunner {

    private TaskScheduler.Queue scheduler;
    protected DeferredRunner(TaskScheduler.Queue scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Performs any work that is currently pending. It will not necessarily be run on the same thread as the one
     * that called {@link #schedule()}; when {@link #flush()} finds pending work it is run on the thread that
     * called {@link #flush()}.
     */
    protected abstract void performPending();

    /**
     * The flag is cleared only after performPending() returns, so a flush() during the run still
     * sees scheduled work. If performPending() throws, the flag stays true.
     */
    private Runnable pendingTask = new Runnable() {
        public void run() {
            performPending();
            scheduled.set(false);
        }
    };

    // true while a run of pendingTask is scheduled and has not yet completed
    private AtomicBoolean scheduled = new AtomicBoolean(false);

    /**
     * Causes any unprocessed work to be done in the current thread. If {@link #performPending()} had been scheduled to
     * be run on another thread it will be instead run on this thread.
     */
    public void flush() {
        Utils.assertIsDispatchThread();
        if(scheduled.get()) {
            // The queued run is cancelled before running here, so the same pending work is not
            // performed a second time later on the scheduler's queue.
            TaskScheduler.cancel(pendingTask);
            scheduled.set(false);
            // This runs performPending() on the calling thread. The task clears the flag again
            // when it finishes.
            pendingTask.run();
        }
    }

    /**
     * Records that this runner should {@link #performPending()} some time in the future. If the work is known to be
     * necessary immediately, use {@link #flush()}.
     *
     * @see TaskScheduler#schedule(Runnable,long,boolean,TaskScheduler.Queue)
     */
    public void schedule() {
        Utils.assertIsDispatchThread();
        // The flag is set before queuing, so a flush() right after schedule() finds the pending
        // work.
        scheduled.set(true);
        TaskScheduler.schedule(pendingTask, 0, true, scheduler);
    }
}
