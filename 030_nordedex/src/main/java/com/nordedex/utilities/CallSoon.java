/*
 * Runs Runnables once on the Swing event thread, either at once or after a delay in milliseconds.
 * add stores each Runnable with an absolute due time in a shared static map and keeps a 10 ms
 * Swing Timer running. Each tick, plus an invokeLater for immediate requests, runs and removes
 * every due entry, and the timer stops when the map empties.
 */
package com.nordedex.utilities;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CallSoon {

    /**
     * A time of 0 counts as due at once.
     */
    static class Entry {
        public long time;
        public Runnable runnable;

        public Entry(Runnable runnable, long time) {
            this.runnable = runnable;
            this.time = time;
        }
    }

    /**
     * Keyed by the Runnable, so adding it again updates one entry; insertion order sets run order
     * within a pass.
     */
    private static Map<Runnable, Entry> entries = new LinkedHashMap<Runnable, Entry>();
    private static Timer timer = null;

    public synchronized static void add(Runnable runnable) {
        add(runnable, 0, true);
    }

    /**
     * A positive delay becomes absolute: 500 at clock 1000 gives 1500. Time 0 means as soon as
     * possible; with replaceTime false an existing due time is kept.
     */
    public synchronized static void add(final Runnable runnable, long time, boolean replaceTime) {
        Entry entry = getOrCreateEntry(runnable, true);
        if (time > 0) {
            time += System.currentTimeMillis();
        }

        if (replaceTime || entry.time == 0) {
            entry.time = time;
        }

        updateTimer();

        // Posted so that immediate requests need not wait for a timer tick.
        if (time == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    runDueEntries();
                }
            });
        }
    }

    /**
     * The timer keeps ticking until a pass finds the map empty.
     */
    public synchronized static void cancel(Runnable runnable) {
        entries.remove(runnable);
    }

    /**
     * Due entries are removed under the lock but run outside it, so a runnable that re-adds itself
     * is scheduled anew.
     */
    private static void runDueEntries() {
        ArrayList<Entry> runList = null;
        synchronized (CallSoon.class) {
            long now = System.currentTimeMillis();

            Iterator<Entry> i = entries.values().iterator();

            while (i.hasNext()) {
                Entry entry = i.next();
                if (entry.time <= now) {
                    if (runList == null) {
                        runList = new ArrayList<Entry>();
                    }
                    runList.add(entry);
                }
            }

            if (runList != null) {
                Iterator<Entry> i2 = runList.iterator();
                while (i2.hasNext()) {
                    Entry entry = i2.next();
                    entries.remove(entry.runnable);
                }
            }
        }

        if (runList != null) {
            Iterator<Entry> i = runList.iterator();
            while (i.hasNext()) {
                Entry entry = i.next();
                entry.runnable.run();
            }
        }

        if (entries.size() == 0) {
            timer.stop();
        }
    }

    private static void updateTimer() {
        if (entries.size() == 0) {
            if (timer != null) {
                timer.stop();
            }
            return;
        }
        if (timer == null) {
            ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    runDueEntries();
                }
            };
            timer = new Timer(10, listener);
            timer.setCoalesce(true);
            timer.start();
        }
        if (!timer.isRunning()) {
            timer.start();
        }
    }

    private synchronized static Entry getOrCreateEntry(Runnable runnable, boolean create) {
        Entry entry = entries.get(runnable);

        if (entry != null) {
            return entry;
        } else {
            if (!create) {
                return null;
            } else {
                entry = new Entry(runnable, 0);
                entries.put(runnable, entry);
                return entry;
            }
        }
    }

}
