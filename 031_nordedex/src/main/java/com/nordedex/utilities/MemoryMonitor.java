/*
 * Starts a minimum-priority background thread running MemoryMonitorTask and keeps the per-monitor
 * state that the task reads and writes: whether a low-memory dialog is pending, when one was last
 * shown, and how many samples have been logged. Static helpers compute heap figures from the
 * shared Runtime. Used memory is total minus free, and remaining usable space is max minus used.
 * The instance fields are reached only through static accessors that take the monitor as an
 * argument.
 */
package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;

import org.virion.jam.framework.DocumentFrame;

public class MemoryMonitor {
    private static final Runtime runtime = Runtime.getRuntime();
    private boolean dialogPending = false;
    private long lastDialogTime = 0L;
    private int sampleCount = 0;

    public MemoryMonitor(int interval, final boolean logOnly, final DocumentFrame frame) {
        Runnable runMonitor = new MemoryMonitorTask(this, interval, logOnly, frame);
        Thread backgroundThread = new Thread(runMonitor, "Memory Monitor");
        backgroundThread.setPriority(Thread.MIN_PRIORITY);
        backgroundThread.start();
    }

    public static long logUsage() {
        Logs.logFormatted("mem used =%,d max =%,d total =%,d free =%,d",
                runtime.totalMemory() - runtime.freeMemory(),
                runtime.maxMemory(),
                runtime.totalMemory(),
                runtime.freeMemory());
        return runtime.totalMemory() - runtime.freeMemory();
    }


    public static long getUsage() {
        // Requests a collection first, so the figure is closer to the memory held by live objects
        // than a plain total-minus-free reading would be.
        runtime.gc();

        return runtime.totalMemory() - runtime.freeMemory();
    }


    /**
     * Pass a value taken from getUsage before the work. The logged figure is after minus before,
     * so 10,000,000 then 12,500,000 logs 2,500,000, and it can be negative.
     */
    public static void logDifference(long memoryUsageS) {
        long memoryUsageE = getUsage();

        long difference = memoryUsageE - memoryUsageS;

        Logs.logMessage("memory usage =" + String.format("%,d", difference));
    }

    public static long getRemainingUsableMemorySpace() {
        // Example: max 512,000,000, total 200,000,000 and free 50,000,000 give 512,000,000 −
        // 150,000,000 = 362,000,000 bytes still obtainable by growing the heap.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static boolean isDialogPending(MemoryMonitor monitor) {
        return monitor.dialogPending;
    }

    public static long getLastDialogTime(MemoryMonitor monitor) {
        return monitor.lastDialogTime;
    }

    public static boolean setDialogPending(MemoryMonitor monitor, boolean dialogPending) {
        monitor.dialogPending = dialogPending;
        return dialogPending;
    }

    public static long setLastDialogTime(MemoryMonitor monitor, long lastDialogTime) {
        monitor.lastDialogTime = lastDialogTime;
        return lastDialogTime;
    }

    public static int incrementSampleCount(MemoryMonitor monitor) {
        // Post-increment, so it returns the count before adding one.
        return monitor.sampleCount++;
    }

    public static int getSampleCount(MemoryMonitor monitor) {
        return monitor.sampleCount;
    }

    public static Runtime getRuntime() {
        return runtime;
    }
}
