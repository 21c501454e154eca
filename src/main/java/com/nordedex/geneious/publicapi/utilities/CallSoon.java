package com.nordedex.geneious.publicapi.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Schedule a Runnable be be executed soon on the Swing thread.
 * <p/>
 * The advantage of using this class over SwingUtilities.invokeLater
 * is that when you want calls to be scheduled based on dynamic triggers, such as mouse hovering, so these can add
 * and remove new invocations at a rapid rate, the old ones being cancelled promptly.
 * <p/>
 * You can also set a delay so that it will be run at a future time.
 * Runnables passed in to this class can be added multiple times but
 * will only execute once until they have been run.
 *
 */
public class CallSoon {

    public interface EnabledProvider {
        public boolean isEnabled();
    }
        /**
         * One pending call per Runnable; time is an absolute millisecond clock value, or 0 meaning
         * run as soon as possible.
         */
        private static class Entry {
            public long time;
            public Runnable runnable;
            public EnabledProvider enabledProvider;

            public Entry(Runnable r, long t) {
                runnable = r;
                time = t;
            }
        }

        //this keeps things in order
        private static Map<Runnable, Entry> entriesByRunnable = new LinkedHashMap<Runnable, Entry>();
        private static Timer timer = null;
        private static boolean timerRunning = false;
        private static boolean invokeScheduled = false;
        private static final List<Entry> readyEntries = new LinkedList<Entry>();

        /**
         * Runs on the Swing thread, from either the timer or invokeLater; due entries are
         * collected under the lock but run outside it, so a runnable may call add or cancel
         * without deadlock.
         */
        private static void runDueEntries() {
            synchronized (CallSoon.class) {
                invokeScheduled = false;
                long now = System.currentTimeMillis();
                //collect all the runnables that are ready to run
                for (Entry e : entriesByRunnable.values()) {
                    // Entries whose provider reports disabled stay pending and are checked again
                    // on the next timer tick.
                    if (e.time <= now && (e.enabledProvider == null || e.enabledProvider.isEnabled())) {
                        readyEntries.add(e);
                    }
                }
                //remove those runnables from the pending entries
                if(!readyEntries.isEmpty()) {
                    for (Entry e : readyEntries) {
                        entriesByRunnable.remove(e.runnable);
                    }
                }
            }

            //run the runnables...
            while(true) {
             Entry e;
                synchronized (CallSoon.class) {
                    if(readyEntries.isEmpty()) {
                        break;
                    }
                    e = readyEntries.remove(0);
                }

                // The provider is checked again because it may have changed between collection and
                // running; disabled entries go back into the pending map.
                if(e.enabledProvider != null && !e.enabledProvider.isEnabled()) {
                    //recheck it later
                    synchronized (CallSoon.class) {
                        entriesByRunnable.put(e.runnable, e);
                    }

                } else {
                    e.runnable.run();
                }
            }

            // Stops the timer once nothing is pending; a later add restarts it through
            // updateTimer.
            synchronized (CallSoon.class) {

                if (entriesByRunnable.size() == 0) {
                    timer.stop();
                    timerRunning = false;
                }
            }

        }

        /**
         * Add a Runnable to be run on the Swing thread.
         *
         * @param r A Runnable to be run on the Swing thread.
         **/
        public static synchronized void add(Runnable r) {
            add(r, 0, true);
        }

        /**
         * Add a Runnable to be run on the Swing thread after the specified time.
         *
         * @param r    A Runnable to be run on the Swing thread.
         * @param time An amount of time in milliseconds to wait before running the Runnable.
         * @param last always run with this time/runnable pair
         **/
        public static synchronized void add(Runnable r, long time, boolean last) {
            add(r, time, last, null);
        }

        /**
         * Add a Runnable to be run on the Swing thread after the specified time.
         *
         * @param r    A Runnable to be run on the Swing thread.
         * @param time An amount of time in milliseconds to wait before running the Runnable.
         * @param last always run with this time/runnable pair
         **/
        public static synchronized void add(Runnable r, long time, boolean last, EnabledProvider enabled) {
            // Adding a Runnable that is already pending reuses its entry, so it still runs only
            // once.
            Entry e = getEntry(r, true);
            e.enabledProvider = enabled;
            // A delay becomes an absolute time; for example 200 ms at clock 1000 gives time 1200.
            // Zero or negative stays as is and counts as due now.
            if (time > 0) {
                time += System.currentTimeMillis();
            }
            // With last false, an existing delay is kept and only an entry with no time yet takes
            // the new one.
            if (last || e.time == 0) {
                e.time = time;
            }
            updateTimer();
            // Immediate calls also get an invokeLater, so they run without waiting for the 10 ms
            // tick; invokeScheduled keeps at most one such request queued.
            if(time == 0) {
                if(!invokeScheduled) {
                    invokeScheduled = true;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            runDueEntries();
                        }
                    });
                }
            }
        }

        /**
         * Cancel the execution of Runnables scheduled with
         * {@link #add(Runnable)}, {@link #add(Runnable, long, boolean)}, or
         * {@link #add(Runnable, long, boolean, EnabledProvider)}.
         *
         * @return true if any scheduled call of 'r' was cancelled.
         */
        public static synchronized boolean cancel(Runnable r) {
            // Also removes entries already collected for running but not yet run, so cancelling
            // during a runDueEntries pass still takes effect.
            boolean ret = false;
            if (entriesByRunnable.remove(r) != null) {
                ret = true;
            }
            if (!readyEntries.isEmpty()) {
                Iterator<Entry> it = readyEntries.iterator();
                while (it.hasNext()) {
                    Entry e = it.next();
                    if (e.runnable == r) {
                        it.remove();
                        ret = true;
                    }
                }
            }
            return ret;
        }

        private static synchronized void updateTimer() {
            if (entriesByRunnable.size() == 0) {
                //should never happen, but anyway...
                if (timer != null) {
                    timer.stop();
                    timerRunning = false;
                }
                return;
            }
            if (timer == null) {
                ActionListener al = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        runDueEntries();
                    }
                };
                //low timer interval to be more timely in call times
                timer = new Timer(10, al) {
                    /**
                     * Returns the name of objects of this class.
                     *
                     * @return the "CallSoonTimer" string.
                     */
                    public String toString() {
                        return "CallSoonTimer";
                    }
                };
                timer.setCoalesce(true);
                timer.start();
                timerRunning = true;
            }
            if (!timerRunning) {
                timer.start();
                timerRunning = true;
            }
        }

        private static synchronized Entry getEntry(Runnable r, boolean create) {
            Entry e = entriesByRunnable.get(r);
            if (e != null) {
                return e;
            }
            if (!create) {
                return null;
            }
            e = new Entry(r, 0);
            entriesByRunnable.put(r, e);
            return e;
        }
    }
