/*
 * Builds a progress-bar component showing used memory against maximum memory, in whole units of
 * 1,000,000 bytes, for either the heap (from Runtime) or permgen (from PeriodicTimer). The maximum
 * is read once at build time, while the used figure and the label are refreshed by a listener on a
 * NamedTimer created with 1000. A plain click runs the collection request, which turns the bar red
 * and starts a GcRequestThread; a Ctrl-click toggles robot mode, in which each timer tick queues
 * that request instead.
 */
package com.nordedex.iseek.gui;

import com.nordedex.utilities.PeriodicTimer;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.ComponentUtilities;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Utility class for creating a memory usage monitor component.
 *
 * The component shows the maximum memory available to the jvm, and the amount
 * of memory that is being used.
 *
 * The user can click on the component to request a garbage collection.
 *
 * Control-click on the component to enable robot mode, where a periodic
 * task will perform a garbage collection.
 */
public class MemoryUsageMonitor {

    /**
     * Progress bar whose range is in units of 1,000,000 bytes; the flag fixed at construction
     * picks permgen figures from PeriodicTimer or heap figures from Runtime.
     */
    static class MemoryUsageBarComponent extends JProgressBar {
        private boolean isForPermGen;
        final Runtime runtime = Runtime.getRuntime();

        public MemoryUsageBarComponent(boolean forPermGen) {
            isForPermGen = forPermGen;
        }

        public int getMaxMemoryInMB() {
            long maximum;
            if(isForPermGen) {
                maximum = PeriodicTimer.getMaxPermGen();
            } else {
                maximum = runtime.maxMemory();
            }
            // Decimal megabytes are truncated by integer division, e.g. a maxMemory of
            // 2,147,483,648 bytes gives 2147.
            return (int) (maximum/1000000);
        }

        public int getUsedMemoryInMB() {
            long used;
            if(isForPermGen) {
                used = PeriodicTimer.getUsedPermGen();
            } else {
                // Heap in use is the memory the JVM has reserved minus the free part of it, so
                // unreserved room up to maxMemory is not counted.
                used = runtime.totalMemory() - runtime.freeMemory();
            }
            return (int)(used/1000000);
        }
    }

    public static JComponent createMemoryUsageBar(Font uiFont, final boolean forPermGen) {
        final MemoryUsageBarComponent bar = new MemoryUsageBarComponent(forPermGen);
        bar.setBorderPainted(false);
        bar.setOpaque(false);
        bar.setFont(uiFont);
        bar.setPreferredSize(new Dimension(10, ComponentUtilities.getPreferredBarHeight()));
        bar.setMinimum(0);
        bar.setStringPainted(true);
        // The maximum is captured once and reused in every label; only the used figure is re-read
        // on each tick.
        final int maxMemoryMB = bar.getMaxMemoryInMB();
        final Color defaultColor = bar.getForeground();
        final AtomicBoolean robotMode = new AtomicBoolean( false);  // enable use of gc every second
        bar.setMaximum(maxMemoryMB);

        final Runnable barUpdater = new Runnable() {
            public void run() {
                final int m = bar.getUsedMemoryInMB();
                bar.setValue(m);
                bar.setString("Using " + m + " / " + maxMemoryMB + " MB " + ((forPermGen) ? "permgen" : "memory"));
            }
        };
        // While true, further clicks and robot-mode ticks return at once instead of starting
        // another thread.
        final AtomicBoolean isCollectingGarbage = new AtomicBoolean( false);    // prevents repeated requests from timer, feedback to user
        final Runnable requestGc = new Runnable() {
            // Synchronized on this Runnable so that checking and setting the guard happen as one
            // step; in robot mode the label is left alone and only the red colour shows the
            // request.
            public synchronized void run() {
                if (isCollectingGarbage.get()) {
                    return;
                }
                isCollectingGarbage.set(true);
                bar.setForeground(Color.red);
                if (!robotMode.get()) {
                    bar.setString("Collecting Garbage");
                }

                Thread thread = new GcRequestThread(this, "Request garbage collection");
                thread.start();
            }
        };
        bar.setToolTipText("Memory usage monitor: Click to request garbage collection; Ctrl+Click to toggle automatic gc; Alt+Click to show/hide permgen usage");
        bar.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // Holding Ctrl flips robot mode and requests nothing; any other click requests
                // collection only when robot mode is off.
                if ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0) {
                    robotMode.set(!robotMode.get());
                } else {
                    if (!robotMode.get()) {
                        requestGc.run();
                    }
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

        });
        bar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // In robot mode the request is queued with invokeLater so it runs on the event
                // dispatch thread, then the bar value and label are refreshed directly on the
                // listener's thread.
                if (robotMode.get()) {
                    SwingUtilities.invokeLater(requestGc);
                }
                barUpdater.run();
            }
        };
        NamedTimer timer = new NamedTimer("MemoryUsageBarTimer", 1000, listener);
        timer.start();
        return bar;
    }
}
