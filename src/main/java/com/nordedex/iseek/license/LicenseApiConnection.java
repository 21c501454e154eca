/*
 * Runs a licensing API call on its own thread while the calling thread polls it, so a stalled call
 * can be abandoned. ApiCall keeps its result, exception and finished and timed-out flags under one
 * lock shared by both threads. performInNewThread starts the worker, which runs call(), then
 * checks every 50 ms and shows a progress status after 5 seconds. Once the timeout passes, it asks
 * the user whether to keep waiting. Abandoning goes through setTimedOutUnlessDone, so a result
 * that arrives later is rolled back rather than used.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekMain;

public abstract class LicenseApiConnection {

    public static class TimeoutException extends Exception {
    }

    public static class LicenseApiCallException extends Exception {
        public LicenseApiCallException(Exception e) {
            super(e);
        }
    }

    /**
     * Subclasses supply _call and may override rollback; every field below is read and written
     * only while holding lock.
     */
    public static abstract class ApiCall<T> {
        private T result = null;
        private LicenseApiCallException exception;
        private boolean finished = false;
        private boolean timedOut = false;

        /**
         * Package-visible so performInNewThread can hold it across the finished check and
         * getResult, and while the timeout dialog is open.
         */
        final Object lock = new Object();

        protected ApiCall() {
        }

        void call() {
            try {
                // _call runs outside the lock so the waiting thread can keep polling during a slow
                // call.
                T tResult = _call();
                synchronized (lock) {
                    // If the waiter has already given up, the side effects are rolled back and
                    // finished stays false; the result is still stored.
                    if (timedOut) {
                        rollback();
                    } else {
                        this.finished = true;
                    }
                    this.result = tResult;
                }
            } catch (LicenseApiCallException e) {
                synchronized (lock) {
                    this.finished = true;
                    exception = e;
                }
            }
        }

        private boolean finished() {
            synchronized (lock) {
                return finished;
            }
        }

        private T getResult() throws LicenseApiCallException {
            synchronized (lock) {
                // The assert only runs when assertions are enabled; otherwise an unfinished call
                // returns a null result.
                assert finished;

                // A stored failure is rethrown to the waiting thread instead of a result being
                // returned.
                if (exception != null) {
                    throw exception;
                }
                return result;
            }
        }

        /**
         * @return true if has now finished
         */
        boolean setTimedOutUnlessDone() throws LicenseApiCallException {
            synchronized (lock) {
                // Marking the call timed out only while it is unfinished makes call() roll back a
                // late result instead of publishing it.
                if (!finished) {
                    timedOut = true;
                }
                return finished;
            }
        }

        /**
         * In some licensing systems a timed out call may still succeed eventually, so any side-effects of the call
         * need to be rolled back.
         */
        protected void rollback() throws LicenseApiCallException {
        }

        protected abstract T _call() throws LicenseApiCallException;
    }


    /**
     * Performs an ApiCall on a new thread.
     *
     * @return the value returned by the performed ApiCall.
     */
    protected static <T> T performInNewThread(final ApiCall<T> call, String description, final int timeoutInMillis, final boolean overrideInterruptionDialog)
            throws TimeoutException, LicenseApiCallException {


        // The thread is named after the description so a stalled license call is recognisable
        // among running threads.
        Thread apiThread = new Thread(description) {
            public void run() {
                call.call();
            }
        };

        apiThread.start();

        boolean terminated;
        while (true) {
            // Resetting the start time on each outer pass gives "Keep Waiting" another full
            // timeout period.
            long startTime = SystemUtilities.milliTime();

            String status = "";
            long millisRemaining = 0;
            // millisRemaining actually holds the elapsed milliseconds; the loop ends once they
            // reach timeoutInMillis.
            while (millisRemaining < timeoutInMillis) {

                // Holding the lock keeps the finished check and getResult consistent with a
                // concurrent call().
                synchronized (call.lock) {
                    if (call.finished()) {
                        if (!status.isEmpty()) {
                            ISeekMain.setStatus("");
                        }
                        return call.getResult();
                    }
                }

                // After 5 s the status shows whole seconds, e.g. 7300 ms elapsed of a 30000 ms
                // timeout gives "Taken 7 of 30s to …"; it is only re-sent when the text changes.
                if (millisRemaining > 5000) {
                    String newStatus = "Taken " + (millisRemaining / 1000) +
                            " of " + (timeoutInMillis / 1000) + "s to " + description;

                    if (!newStatus.equals(status)) {
                        ISeekMain.setStatus(newStatus);
                    }
                    status = newStatus;

                }
                ThreadUtilities.sleep(50);

                long millisElapsed = SystemUtilities.milliTime() - startTime;
                millisRemaining = millisElapsed;
            }


            // Clears the progress status before asking the user, since no further updates follow
            // until the next pass.
            if (!status.isEmpty()) {
                ISeekMain.setStatus("");
            }


            // The dialog is shown while holding the lock, so the worker's call() waits at its
            // synchronized block and cannot finish between the user's choice and
            // setTimedOutUnlessDone.
            synchronized (call.lock) {
                final String RUN_WITHOUT_LICENSE_OPTION = "Run without this license";
                Object chosenOption = RUN_WITHOUT_LICENSE_OPTION;
                // With the override, no dialog is shown and the call is abandoned straight away.
                if (!overrideInterruptionDialog) {
                    chosenOption = Dialogs.showDialog(
                            new Dialogs.DialogOptions(
                                    new String[]{"Keep Waiting", RUN_WITHOUT_LICENSE_OPTION},
                                    "License Timeout",
                                    null,
                                    Dialogs.DialogIcon.QUESTION), "<html><b>" + Geneious.getName() + " is taking a long time to " + description + ".</b>" +
                                    "<br><br>It may work if you wait longer, otherwise you will need to run without this license" +
                                    " then try restarting " + Geneious.getName() + " or even your computer.</html>");
                }

                // Any other answer, including closing the dialog, starts another waiting period.
                if (RUN_WITHOUT_LICENSE_OPTION.equals(chosenOption)) {
                    terminated = call.setTimedOutUnlessDone();
                    break;
                }
            }
        }

        // terminated is true only when the call had finished just before being marked; its result
        // or exception is then returned instead of a timeout.
        if(!terminated) {
            ActivityLog.log("Timeout doing license action: " + description);
            throw new TimeoutException();
        }
        else {
            return call.getResult();
        }
    }
}
