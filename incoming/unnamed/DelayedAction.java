package unnamed;

import com.nordedex.geneious.publicapi.utilities.CallSoon;

/**
 * An action run on the Swing thread a fixed delay after it was last scheduled, so that a burst of
 * requests runs it once.
 */
public abstract class DelayedAction {

    private final long delayMillis;
    private final Runnable runnable = new Runnable() {
        public void run() {
            act();
        }
    };

    protected DelayedAction(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * Does the work.
     */
    protected abstract void act();

    /**
     * Runs the action after the delay; scheduling again before then postpones it.
     */
    public void schedule() {
        CallSoon.add(runnable, delayMillis, true);
    }

    /**
     * Runs the action now, on the calling thread, instead of when it is due.
     */
    public void runNow() {
        CallSoon.cancel(runnable);
        act();
    }
}
