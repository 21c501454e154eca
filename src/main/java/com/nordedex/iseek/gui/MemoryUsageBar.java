/*
 * Builds a progress bar around one shared update task that reads heap or non-heap memory and
 * writes the value, the range and the text in MB. That task runs three ways: once right away, on
 * each tick of a Swing timer, and after a collection started by a click. The collection runs on
 * its own thread, and its result is passed back to the event thread before the bar is touched
 * again.
 */
package com.nordedex.iseek.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Makes the status bar component that shows how much memory is in use, updated every second.
 * Clicking it asks for a garbage collection.
 */
public class MemoryUsageBar {
    private static final int UPDATE_INTERVAL_MILLIS = 1000;

    private MemoryUsageBar() {
    }

    /**
     * @param font           the font of the text on the bar
     * @param forNonHeapMemory true to show the memory outside the heap (class metadata) instead of
     *                       the heap
     */
    public static JComponent createBar(Font font, final boolean forNonHeapMemory) {
        final JProgressBar bar = new JProgressBar();
        bar.setBorderPainted(false);
        bar.setOpaque(false);
        bar.setFont(font);
        bar.setStringPainted(true);
        bar.setMinimum(0);
        // Only the height of the default preferred size is kept; the width is cut to 10 so the bar
        // takes whatever width the status bar's layout gives it.
        bar.setPreferredSize(new Dimension(10, bar.getPreferredSize().height));
        bar.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        bar.setToolTipText("Memory in use. Click to free unused memory.");
        final Color defaultColor = bar.getForeground();
        final String kind = forNonHeapMemory ? "non-heap memory" : "memory";

        final Runnable update = new Runnable() {
            public void run() {
                long used;
                long maximum;
                if (forNonHeapMemory) {
                    MemoryUsage usage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
                    used = usage.getUsed();
                    // MemoryUsage reports -1 for an undefined maximum, which is common for
                    // non-heap memory, so the committed size is used as the bar's range instead.
                    maximum = usage.getMax() > 0 ? usage.getMax() : usage.getCommitted();
                } else {
                    Runtime runtime = Runtime.getRuntime();
                    used = runtime.totalMemory() - runtime.freeMemory();
                    maximum = runtime.maxMemory();
                }
                // Decimal megabytes, truncated: 536,870,912 bytes shows as 536 MB.
                int usedMB = (int) (used / 1000000);
                int maximumMB = (int) (maximum / 1000000);
                // Math.max keeps the range at least 1, so a maximum under 1 MB (maximumMB 0) still
                // gives the bar a non-empty range.
                bar.setMaximum(Math.max(1, maximumMB));
                bar.setValue(usedMB);
                bar.setString("Using " + usedMB + " / " + maximumMB + " MB " + kind);
            }
        };
        // The timer first fires only after 1000 ms, so running once here gives the bar its text
        // from the start.
        update.run();
        // A javax.swing.Timer fires on the event dispatch thread, so the update task may change
        // the bar directly.
        Timer timer = new Timer(UPDATE_INTERVAL_MILLIS, e -> update.run());
        timer.start();

        bar.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Red marks the bar while the collection runs; the default color is restored
                // afterwards.
                bar.setForeground(Color.RED);
                // System.gc can block for a while, so it runs off the event thread, and the color
                // reset and refresh are posted back with invokeLater.
                new Thread("Free memory") {
                    @Override
                    public void run() {
                        System.gc();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                bar.setForeground(defaultColor);
                                update.run();
                            }
                        });
                    }
                }.start();
            }
        });
        return bar;
    }
}
