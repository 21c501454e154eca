/*
 * Loops on the monitor thread, sleeping interval milliseconds between samples. In warning mode it
 * checks available memory. When memory is short, no dialog is pending, no dialog has focus and a
 * minute has passed, it marks a dialog pending, records the time, and runs LowMemoryDialogRunnable
 * on the Swing event thread, waiting for it to finish. The pending flag clears once memory
 * recovers. In log-only mode it logs heap usage each sample and requests garbage collection every
 * tenth sample.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import org.virion.jam.framework.DocumentFrame;

public class MemoryMonitorTask implements Runnable {
    public final int interval;
    public final boolean logOnly;
    public final DocumentFrame frame;
    public final MemoryMonitor monitor;

    public MemoryMonitorTask(MemoryMonitor monitor, int interval, boolean logOnly, DocumentFrame frame) {
        this.monitor = monitor;
        this.interval = interval;
        this.logOnly = logOnly;
        this.frame = frame;
    }

    public void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException ex) {
                // An interrupt during the sleep is the only way the loop ends.
                break;
            }
            if (!logOnly) {
                // don't log, just check for dangerous memory shortage
                if (Utils.isAvailableMemoryLessThan(50L)) {
                    // A pending dialog suppresses repeats until memory recovers, and more than
                    // 60000 ms must pass since the last one. The stored time starts at 0, so the
                    // first warning can appear at once.
                    if (!MemoryMonitor.isDialogPending(monitor) &&
                            (System.currentTimeMillis() - MemoryMonitor.getLastDialogTime(monitor) > 60000)) {
                        // No warning is raised while any Dialog window holds keyboard focus.
                        if (!(FocusManager.getCurrentKeyboardFocusManager().
                                getFocusedWindow() instanceof Dialog)) {
                            MemoryMonitor.setDialogPending(monitor, true);
                            MemoryMonitor.setLastDialogTime(monitor, System.currentTimeMillis());
                            Runnable runInvoke = new LowMemoryDialogRunnable(this);
                            try {
                                SwingUtilities.invokeAndWait(runInvoke);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }

                            // After the dialog runs, each focus change whose old value is a Dialog
                            // resets the last dialog time, so the 60-second wait counts from when
                            // a dialog lost focus.
                            FocusManager.getCurrentKeyboardFocusManager().
                                    addPropertyChangeListener(
                                            new PropertyChangeListener() {
                                                public void propertyChange(PropertyChangeEvent evt) {
                                                    if (evt.getOldValue() instanceof Dialog) {
                                                        MemoryMonitor.setLastDialogTime(monitor, System.currentTimeMillis());
                                                    }
                                                }
                                            });
                        }
                    }

                } else {
                    MemoryMonitor.setDialogPending(monitor, false);
                }
            } else { // logging only; also force a garbage collection every 10 samples
                MemoryMonitor.logUsage();
                MemoryMonitor.incrementSampleCount(monitor);

                // The count is read after incrementing, so collection happens on samples 10, 20,
                // 30 and so on.
                if ((MemoryMonitor.getSampleCount(monitor) % 10) == 0) {
                    MemoryMonitor.getRuntime().gc();
                    Logs.logMessage("\\/" + "\\/ GARBAGE COLLECT " + "\\/\\/");
                }
            }
        }
    }
}
