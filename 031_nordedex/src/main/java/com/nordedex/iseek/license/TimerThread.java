package com.nordedex.iseek.license;

/**
 * Runs the runnable repeatedly, at least one period apart, measured by wall-clock time and not by
 * a single sleep.
 */
public final class TimerThread extends Thread {

    private final long period;
    private final Runnable runnable;

    public TimerThread(long period, Runnable runnable) {
        super("Nordedex-Timer-Thread");
        this.period = period;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            // The first run is delayed by half a period. Interrupts are ignored here and below, so
            // the thread can only stop when the runnable throws.
            sleep(period / 2);
        } catch (InterruptedException e) {
        }
        while (true) {
            runnable.run();
            final long timeStarted = System.currentTimeMillis();
            long timeNow = timeStarted;
            long timeEnd = timeStarted + period;
            do {
                // The extra 10 ms makes sure the wake-up lands past timeEnd. The loop keeps
                // sleeping until the full period has passed, even if sleep wakes early.
                long timeToNextCheck = timeEnd - timeNow + 10;
                try {
                    sleep(timeToNextCheck);
                } catch (InterruptedException e) {
                }
                timeNow = System.currentTimeMillis();
                if (timeNow < timeStarted) {
                    // if the user sets the time back to before we started,
                    // we don't want the startTime to be in the future, otherwise
                    // we'd never check, and it'll be off by the time difference,
                    // plus the sleep time, so make it equal to now.
                    timeEnd = timeNow;
                }
            } while(timeNow < timeEnd);
        }
    }
}
