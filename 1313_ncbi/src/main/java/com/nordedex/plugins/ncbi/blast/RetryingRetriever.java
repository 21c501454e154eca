/*
 * Runs a subclass's doRetrieve repeatedly against one BlastSearchResults, resuming each attempt
 * from the results' progress index instead of starting over. JDOM and I/O failures are retried,
 * but only a failure with no progress since the previous failure counts toward maxAttempts, and
 * once that count is reached the latest error is thrown. A download interrupted after the results
 * report isFinished is treated as success. After the loop, finishAllIterations closes off the
 * results.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.plugins.DownloadMonitor;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Retries a blast download a certain number of times by resuming rather than doing it again from scratch.
 * Gives up on resuming if there is no advance in several retries.
 */
public abstract class RetryingRetriever {
    private final int maxAttempts;
    private final String statusMessage;
    /**
     * When false, the monitor still stops the download on finish but discards byte counts.
     */
    private boolean showProgress;


    private static class RetryState {
        private final int maxAttempts;
        /**
         * Failures that happened without the progress index moving since the previous failure.
         */
        int failureCount = 0;
        /**
         * Progress index at the previous failure; starting at 0 means a failure before any
         * progress is counted.
         */
        int lastIndex = 0;

        private RetryState(int maxAttempts) {
            this.maxAttempts = maxAttempts;
        }

        boolean hasAttemptsLeft() {
            return failureCount < maxAttempts;
        }
    }

    public abstract String formatErrorMessage(String ticket);

    public RetryingRetriever(int maxAttempts, String statusMessage) {
        this(maxAttempts, statusMessage, true);
    }

    public RetryingRetriever(int maxAttempts, String statusMessage, boolean showProgress) {
        this.maxAttempts = maxAttempts;
        this.statusMessage = statusMessage;
        this.showProgress = showProgress;
    }

    public void retrieve(BlastSearchResults results, String ticket, RetrieveCallback callback) throws DatabaseServiceException {
        boolean complete = false;
        // A true return from setMessage aborts with a cancellation before any download starts.
        if (callback.setMessage(statusMessage)) {
            throw new DocumentRetrievalCanceledException();
        }

        RetryState state = new RetryState(maxAttempts);
        while (state.hasAttemptsLeft() && !complete) {
            results.resumeFrom(results.getProgressIndex());//continue from where the previous attempt stopped
            complete = attemptRetrieve(state, results, callback, ticket);
        }
        // Normally reached after a successful attempt, because running out of attempts throws from
        // recordFailure first.
        results.finishAllIterations();
    }

    private boolean attemptRetrieve(RetryState state, BlastSearchResults results, RetrieveCallback callback, String ticket) throws DatabaseServiceException {
        boolean succeded;
        try {
            performRetrieval(results, callback, ticket);
            succeded = true;
        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            // formatErrorMessage builds the user message from the ticket; the exception is thrown
            // only once the retry budget is spent.
            DatabaseServiceException updatedException = new DatabaseServiceException(e, formatErrorMessage(ticket), true);
            recordFailure(results, state, updatedException);
            succeded = false;
        } catch (IOException e) {
            DatabaseServiceException updatedException = new DatabaseServiceException(e, formatErrorMessage(ticket), true);
            recordFailure(results, state, updatedException);
            succeded = false;
        }
        return succeded;
    }

    private void recordFailure(BlastSearchResults results, RetryState state, DatabaseServiceException updatedException) throws DatabaseServiceException {
        // Example with maxAttempts 3: failures at index 0, 0 and 0 throw on the third, while a
        // failure at 40 after one at 0 is not counted and moves lastIndex to 40.
        if (results.getProgressIndex() == state.lastIndex) {
            state.failureCount++;
            if (!state.hasAttemptsLeft()) {
                throw updatedException;
            }
        }
        state.lastIndex = results.getProgressIndex();
    }

    private void performRetrieval(BlastSearchResults results, RetrieveCallback callback, String ticket) throws IOException, JDOMException, DatabaseServiceException {
        try {
            // An interruption is swallowed only when the results report isFinished, the same
            // condition the monitor's isCancelled returns.
            doRetrieve(createMonitor(results, callback), results, ticket, callback);
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            handleInterrupt(results, e);

        }
    }

    /**
     * Retrieval may fail because it was interrupted or it may fail unexpectedly
     *
     * @param results the results being loaded
     * @param e       the interruption
     * @throws com.nordedex.geneious.publicapi.utilities.ProgressInputStream.ProgressInterruptedIOException
     *          if the results were not finished when the download was interrupted
     */
    private static void handleInterrupt(BlastSearchResults results, ProgressInputStream.ProgressInterruptedIOException e) throws ProgressInputStream.ProgressInterruptedIOException {
        if (results.isFinished()) {//the download was stopped because all needed results were loaded
            return;
        }
        throw e;
    }

    protected abstract void doRetrieve(DownloadMonitor progressMonitor, BlastSearchResults parser, String ticket, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException;

    private DownloadMonitor createMonitor(final BlastSearchResults results, final RetrieveCallback callback) {
        // Both monitors cancel the download as soon as the results are finished; only this one
        // forwards expected and loaded byte counts to the callback.
        if(showProgress) {
            return new DownloadMonitor() {
                @Override
                public void setProgress(long expected, long loaded) {
                    callback.setStatus("", -1, false, -1, expected, loaded);
                }

                @Override
                public boolean isCancelled() {
                    return results.isFinished();
                }

                @Override
                public void done() {}
            };
        }
        return new DownloadMonitor() {
            @Override
            public void setProgress(long expected, long loaded) {
            }

            @Override
            public boolean isCancelled() {
                return results.isFinished();
            }

            @Override
            public void done() {}
        };
    }

}
