/*
 * Runs a background thread that checks memory at a fixed interval, and offers static helpers that
 * read heap usage from Runtime. In normal mode the thread shows a low-memory dialog on the Swing
 * thread, throttled by warningShown and lastWarningTime. In logging mode it logs usage each round
 * and forces a collection every tenth round. getUsage with settleFirst collects, fills the heap
 * and measures repeatedly until three readings agree, and getMemoryUsageHardcore runs that without
 * logging.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import org.virion.jam.framework.DocumentFrame;

public final class MemoryMonitor {

    /**
     * Set when a warning is shown and cleared once memory is no longer low, so one low-memory
     * spell produces at most one warning.
     */
    private boolean warningShown = false;
    /**
     * Time of the last warning; it is also refreshed when focus leaves a dialog, so the 60000 ms
     * gap then counts from that moment.
     */
    private long lastWarningTime = 0;

    private static final Runtime runtime = Runtime.getRuntime();
    private int loopCount = 0;

    public MemoryMonitor(int sleepMillis, boolean loggingMode, final DocumentFrame frame) {
        Runnable monitorTask = new Runnable() {
            public void run() {

                while (true) {
                    try {
                        // An interrupt during the sleep ends the thread.
                        Thread.sleep(sleepMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!loggingMode) {
                        if (SystemUtilities.isAvailableMemoryLessThan(50)) {
                            // Also skipped while a Dialog has keyboard focus, so the warning never
                            // opens over another dialog.
                            if (!warningShown && System.currentTimeMillis() - lastWarningTime > 60000 &&
                                    !(FocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof Dialog)) {
                                warningShown = true;
                                lastWarningTime = System.currentTimeMillis();
                                Runnable showMemoryMessage = new Runnable() {
                                    public void run() {
                                        Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                                                Dialogs.OK,
                                                new Dialogs.DialogAction("Shut Down Now") {
                                                    public boolean performed(GDialog dialog) {
                                                        frame.requestClose();
                                                        return true;
                                                    }
                                                }
                                        }, "Low Memory Warning"),
                                                "You are running low on memory. This may be due to a large number of search results or large documents. Please clear any large searches and deselect large documents or restart " + Program.name() + ".");
                                    }
                                };

                                try {
                                    // Blocks the monitor thread until the Swing thread has run
                                    // showMemoryMessage.
                                    SwingUtilities.invokeAndWait(showMemoryMessage);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                }

                                // Registered after each warning; whenever the window losing focus
                                // was a Dialog, it moves lastWarningTime forward.
                                FocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
                                    public void propertyChange(PropertyChangeEvent evt) {
                                        if (evt.getOldValue() instanceof Dialog) {
                                            lastWarningTime = System.currentTimeMillis();
                                        }
                                    }
                                });
                            }
                        } else {
                            warningShown = false;
                        }
                    } else {
                        MemoryMonitor.logUsage();
                        loopCount++;
                        // loopCount reaches 10, 20 and so on, so collection runs on every tenth
                        // logging round.
                        if(loopCount % 10 == 0) {
                            runtime.gc();
                            Logs.temp("\\/\\/ GARBAGE COLLECT \\/\\/");
                        }
                    }
                }
            }
        };
        Thread t = new Thread(monitorTask, "Memory Monitor");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public static long logUsage() {
        return getUsage(false, true);
    }

    public static long logUsage(boolean settleFirst) {
        return getUsage(settleFirst, true);
    }

    /**
     * Without settleFirst this is one gc followed by a used-bytes reading. With it, each round
     * collects, tries to allocate a large char array, then collects twice more around a one-second
     * sleep. The loop stops once a reading is within acceptable bytes of both previous readings.
     * Example with 4000: readings of 50,000,000, then 50,001,000, then 50,002,500 stop on the
     * third round, since the differences are 1,500 and 2,500.
     */
    public static long getUsage(boolean settleFirst, boolean logAll) {
        if(settleFirst) {
            long previous1 = 0;
            long previous2 = 0;
            if(logAll) {
                Logs.temp("before soft reference clearing, mem used =%,d max =%,d total =%,d free =%,d", runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory());
            }
            long t1 = System.currentTimeMillis();
            boolean isFluctuating = false;
            while(true) {
                // Gives up after two minutes of unsettled readings, logging every thread's stack
                // before throwing.
                if(System.currentTimeMillis() - t1 > 2 * 60 * 1000) {
                    Logs.warning("Waited 2 minutes, but memory usage failed to settle down. Maybe there is a background thread doing stuff?");
                    Logs.temp("All Threads:\n" + HangWatcher.getAllThreadStackTraces());
                    throw new RuntimeException("Waited 2 minutes, but memory usage failed to settle down. Maybe there is a background thread doing stuff?");
                }
                runtime.gc();
                try {
                    //grab as much of the memory as possible, to clear SoftReferences
                    char[] temp = new char[600000000]; // 600M x 2-byte chars = 1.2 GB
                } catch (OutOfMemoryError ignore) {
                }
                
                runtime.gc();
                ThreadUtilities.sleep(1000);
                runtime.gc();
                long memory = runtime.totalMemory() - runtime.freeMemory();

                // Both previous readings start at zero, so unless usage is already below this
                // threshold, at least three rounds run before a match.
                int acceptable = SystemUtilities.isMac() ? 2000 : 4000;
                //watch for GC to finish freeing the memory
                if (Math.abs(memory - previous2) < acceptable && Math.abs(memory - previous1) < acceptable) {
                    if(logAll || isFluctuating) {
                        Logs.temp("Usage stayed close enough from %,d to %,d to %,d,", previous1, previous2, memory);
                    }
                    break;
                }
                else {
                    // Fluctuation is reported only once two real readings exist; after that, the
                    // settled line is logged even when logAll is false.
                    if(previous1 > 0 && previous2 > 0) {
                        Logs.temp("Usage changed from %,d to %,d to %,d,", previous1, previous2, memory);
                        isFluctuating = true;
                    }
                    previous1 = previous2;
                    previous2 = memory;
                }
            }
        }
        // The returned value comes after one more gc, so it can differ slightly from the settled
        // reading.
        runtime.gc();
        if(logAll) {
            Logs.temp("mem used =%,d max =%,d total =%,d free =%,d", runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory());  
        }
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Two collections, with no settling loop and no logging.
     */
    public static long getUsage() {
        runtime.gc();
        runtime.gc();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long logDifference(long previousAmount) {
        long currentUsage = getUsage();
        long difference = currentUsage - previousAmount;
        Logs.temp("memory usage difference =" + String.format("%,d",difference));
        return difference;
    }

    /**
     * Measures headroom against maxMemory, so heap the JVM has not yet allocated counts as usable.
     */
    public static long getRemainingUsableMemorySpace() {
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }
    
    public static void logMemoryusage(PrintStream stream) {
        stream.printf("memory used =%,d maximum =%,d total =%,d free =%,d\n", runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory());
    }

    /**
     * Get the memory usage by doing garbage collection over and over then reporting the memory usage.
     *
     * @return the usage in bytes
     */
    public static synchronized long getMemoryUsageHardcore() {
        // The class lock serialises calls to this method, so two settling loops started from here
        // never run at once.
        return getUsage(true, false);
    }

}
