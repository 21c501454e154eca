package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.Date;

/**
 * Helpers for work on and off the Swing event dispatch thread, plus a few checks of the program's mode.
 */
public class EdtUtilities {

    private EdtUtilities() {
    }

    /**
     * Queues the runnable on the event dispatch thread; may be called from any thread.
     */
    public static void invokeLater(Runnable runnable) {
        Utils.invokeLaterReal(runnable);
    }

    /**
     * Runs the runnable on the event dispatch thread: at once if this is it, otherwise queued without waiting.
     */
    public static void runOnEventThread(Runnable runnable) {
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    public static void runInEventThread(Runnable runnable) {
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    public static void runOnEdt(Runnable runnable) {
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    /**
     * @throws RuntimeException if this is not the event dispatch thread
     */
    public static void assertEventThread() {
        Utils.assertIsDispatchThread();
    }

    public static void assertEventDispatchThread() {
        Utils.assertIsDispatchThread();
    }

    public static void checkEventDispatchThread() {
        Utils.assertIsDispatchThread();
    }

    public static void checkThread() {
        Utils.assertIsDispatchThread();
    }

    /**
     * @throws RuntimeException if this is the event dispatch thread, for work that may block
     */
    public static void assertNotOnEdt() {
        Utils.assertIsNotDispatchThread();
    }

    /**
     * Warns the user if there seems not to be enough free memory for the operation.
     *
     * @return true if the user chose to cancel
     */
    public static boolean exceedsMemoryLimit(long bytesRequired, String operationDescription) {
        return Utils.promptAboutInsufficientMemory(bytesRequired, operationDescription);
    }

    /**
     * Describes how far away date is, such as "3 minutes"; see {@link Utils#getNiceTimeDifference(Date, int, int)}.
     */
    public static String formatDuration(Date date, int units, int numberOfUnits) {
        return Utils.getNiceTimeDifference(date, units, numberOfUnits);
    }

    public static Utils.Platform getCurrentPlatform() {
        return Utils.getPlatform();
    }

    /**
     * @return true when running tests rather than the application
     */
    public static boolean isTestMode() {
        return TestGeneious.isRunningTest();
    }

    /**
     * Licence checks stay in force in every mode, so this is never true.
     */
    public static boolean isLicenseCheckingDisabled() {
        return false;
    }

    /**
     * Licence refreshes are never skipped, so this is never true.
     */
    public static boolean isManualTest() {
        return false;
    }

    /**
     * Nothing to prepare: calling any static method of the caller's class has already initialised it.
     */
    public static void initialize() {
    }

    /**
     * @return true unless the administrator switched off document history
     */
    public static boolean canModifyDocuments() {
        return FeatureSwitches.isEnabled("enable-document-history");
    }
}
