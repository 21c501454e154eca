package com.nordedex.utilities;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Writes pending settings to storage before work that depends on them, plus small helpers used around
 * that work (running on the event thread, reading dropped files, checking memory).
 */
public class SettingsFlusher {

    private SettingsFlusher() {
    }

    /**
     * Writes the user's preferences to their backing store now.
     */
    public static void flush() {
        try {
            Preferences.userRoot().flush();
        } catch (BackingStoreException e) {
            Logs.warning("Could not save preferences: " + e.getMessage());
        }
    }

    /**
     * Flushes the settings, then runs the runnable on the event dispatch thread (at once if this is it).
     */
    public static void flushThen(Runnable runnable) {
        flush();
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    /**
     * @return true while background work on saved settings and operations is suspended, as it is in tests
     */
    public static boolean isSuspended() {
        return TestGeneious.isRunningTest();
    }

    /**
     * @return true unless the administrator switched off linking operation outputs to their inputs
     */
    public static boolean isParentDescendantsEnabled() {
        return FeatureSwitches.isEnabled("enable-parent-descendants");
    }

    /**
     * Queues the runnable on the event dispatch thread; may be called from any thread.
     */
    public static void invokeInSwingThread(Runnable runnable) {
        Utils.invokeLaterReal(runnable);
    }

    /**
     * Saving work handed to {@link #schedule(Runnable)}, run one at a time in the order given.
     */
    private static final java.util.concurrent.ExecutorService scheduledSaves = java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Settings saver");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs the runnable later on a background thread, after any runnables scheduled before it; may be called from any
     * thread.
     */
    public static void schedule(Runnable runnable) {
        scheduledSaves.execute(runnable);
    }

    public static void runLater(Runnable runnable) {
        Utils.invokeLaterReal(runnable);
    }

    /**
     * Describes how far away date is, such as "3 days 4 hours"; see {@link Utils#getNiceTimeDifference(Date, int, int)}.
     */
    public static String formatTimeLeft(Date date, int units, int numberOfUnits) {
        return Utils.getNiceTimeDifference(date, units, numberOfUnits);
    }

    /**
     * Warns the user if there seems not to be enough free memory for the operation.
     *
     * @param operationDescription what would be done, with its verb (e.g. "copy these documents")
     * @return true if the user chose to cancel
     */
    public static boolean exceedsSizeLimit(long bytesRequired, String operationDescription) {
        return Utils.promptAboutInsufficientMemory(bytesRequired, operationDescription);
    }

    public static boolean isFileTransfer(Transferable transferable) {
        return TransferableUtilities.containsFiles(transferable);
    }

    public static boolean isFileTransferable(Transferable transferable) {
        return TransferableUtilities.containsFiles(transferable);
    }

    /**
     * @return the dropped or copied files, or null if there are none or they cannot be read
     */
    public static List<File> getFilesFromTransferable(Transferable transferable) {
        return TransferableUtilities.getFiles(transferable);
    }

    /**
     * @return the files on the system clipboard, or null if it holds none
     */
    public static List<File> getClipboardFiles() {
        Transferable clipboardTransferable = com.nordedex.geneious.publicapi.utilities.GuiUtilities.getClipboardTransferable();
        return clipboardTransferable != null ? getFilesFromTransferable(clipboardTransferable) : null;
    }

    /**
     * @return the text on the system clipboard, or null if it holds no text
     */
    public static String getClipboardText() {
        return Utils.getClipboardText();
    }
}
