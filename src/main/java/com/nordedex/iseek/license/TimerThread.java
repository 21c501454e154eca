package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * A TimerThread is a {@link Thread} that executes {@link Runnable} objects in an
 * infinite loop with a user specified interval between repetitions.
 */
public final class TimerThread extends Thread {
    private final long period;
    private final Runnable task;

    /**
     * Creates a {@link TimerThread} from the specified {@link Runnable} whose
     * {@link Runnable#run} method will be executed every {@code period}
     * milliseconds.
     *
     * @param period The number of milliseconds between repetitions.
     * @param task   The task to execute.
     */
    public TimerThread(final long period, final Runnable task) {
        super("Acme-Timer-Thread");
        this.period = period;
        this.task = task;
    }

    /**
     * Do not call this method directly. Instead, call the {@link Thread#start} method.
     */
    @Override
    public void run() {
        // The first run happens after half a period.
        try {
            sleep(period / 2);
        } catch (InterruptedException e) {
        }
        while (true) {
            task.run();
            final long stamp = SystemUtilities.milliTime();
            long last = stamp;
            long target = last + period;
            do {
                try {
                    // Sleeps in a loop because an interrupt can end a sleep early. The extra 10 ms
                    // avoids waking just short of the target.
                    sleep(10 + target - last);
                } catch (InterruptedException e) {
                    // ignore and simply continue
                }
                last = SystemUtilities.milliTime();
                // If the clock goes backwards past the start stamp, the target is reset so the
                // wait ends instead of stalling.
                if (last < stamp) target = last;
            } while (last < target);
        }
    }
}
