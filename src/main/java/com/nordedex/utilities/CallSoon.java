package com.nordedex.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Class for ensuring Runnable.run() is not called too often.
 * If the Runnable is scheduled to be run more than once before it is due
 * it will only be run once.
 */
public class CallSoon {
    /**
     * Guarded by the CallSoon class lock; one entry per Runnable, matched by identity.
     */
    private static ArrayList<Entry> entries = new ArrayList<Entry>();
    private static Timer timer = null;

    /**
     * Schedule a Runnable to be run as soon as possible on the event queue,
     * or when CallSoon.tick() is called. If the Runnable is already scheduled
     * it is run only once.
     *
     * @param runnable The Runnable to be called. The Runnable should be fast.
     */
    synchronized public static void schedule(Runnable runnable) {
        schedule(runnable, 0, true);
    }

    /**
     * Schedule a Runnable to be run after a delay. Due Runnables are run by a
     * 100 ms timer or when CallSoon.tick() is called. If the Runnable is already
     * scheduled it is run only once.
     *
     * @param runnable The Runnable to be called. The Runnable should be fast.
     * @param delay    The minimum amount of time to wait (ms); 0 runs it on the
     *                 event queue as soon as possible.
     * @param hurry    If this Runnable is already scheduled, whether its time is
     *                 replaced by the new delay (true) or the existing time is kept (false).
     */
    synchronized public static void schedule(Runnable runnable, long delay, boolean hurry) {
        Entry entry = findOrCreateEntry(runnable, true);

        if (delay > 0) {
            // Zero is kept as is and means due at once, because runAt 0 always counts as ready.
            delay += System.currentTimeMillis();
        }
        // With hurry false an existing future time is kept, though an entry still at 0 takes the
        // new delay.
        if (hurry || entry.runAt == 0) {
            entry.runAt = delay;
        }

        updateTimer();

        // Immediate requests run via the event queue without waiting for the 100 ms timer tick.
        if (delay == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    tick();
                }
            });
        }
    }

    /**
     * Same as {@link #schedule(Runnable)}.
     */
    public static void add(Runnable runnable) {
        schedule(runnable);
    }

    /**
     * Same as {@link #schedule(Runnable, long, boolean)}.
     */
    public static void add(Runnable runnable, long delay, boolean hurry) {
        schedule(runnable, delay, hurry);
    }

    /**
     * Cancels a Runnable from being called when the timer expires.
     */
    synchronized public static void cancel(Runnable runnable) {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            if (entries.get(i).runnable == runnable) {
                entries.remove(i);
                return;
            }
        }
    }

    //run all entries ready to be run
    private static void runDueEntries() {
        // Due entries are taken under the lock but run outside it, so a Runnable may call schedule
        // or cancel without deadlock.
        ArrayList<Entry> ready = null;

        synchronized (CallSoon.class) {
            long bigben = System.currentTimeMillis();

            //remove ready entries
            int count = entries.size();
            for (int i = 0; i < count; i++) {
                Entry entry = entries.get(i);

                if (entry.runAt > bigben) {
                    continue;
                }
                if (ready == null) {
                    ready = new ArrayList<Entry>();
                }
                ready.add(entry);

                // The index and count step back so the element after a removed one is not skipped.
                entries.remove(i);
                i--;
                count--;
            }
        }

        if (ready != null) {
            for (Entry entry : ready) {
                entry.runnable.run();
            }
        }

        // Read without the lock; a schedule racing with this can be left until the next
        // updateTimer call starts the timer again.
        if (entries.size() == 0 && timer != null) {
            timer.stop();
        }
    }

    //update the timer, create the timer if necessary
    private static void updateTimer() {

        // if there are no entries, stop the timer and return
        if (entries.size() == 0) {
            if (timer != null) {
                timer.stop();
            }
            return;
        }

        //create a new timer if necessary
        if (timer == null) {
            ActionListener fired = new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    tick();

                }
            };

            // A coalescing 100 ms Swing timer, so tick fires on the event thread and missed ticks
            // merge into one.
            timer = new Timer(100, fired);
            timer.setCoalesce(true);
            timer.start();
        }

        if (!timer.isRunning()) {
            timer.start();
        }
    }

    /**
     * With create true an unknown Runnable is added with runAt 0, i.e. due at once.
     */
    synchronized private static Entry findOrCreateEntry(Runnable runnable, boolean create) {
        for (Entry e : entries) {
            if (e.runnable == runnable) {
                return e;
            }
        }

        if (!create) {
            return null;
        }

        Entry e = new Entry();
        e.runnable = runnable;
        e.runAt = 0;

        entries.add(e);
        return e;
    }

    /**
     * Runs every due entry on the calling thread; callers other than the timer can force work
     * early.
     */
    public static void tick() {
        runDueEntries();
    }

    private static class Entry {
        public long runAt;
        public Runnable runnable;

    }
}
