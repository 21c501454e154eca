/*
 * Wraps a subclass's single retrieval, doRetrieve, in a retry loop. retrieve sets the user
 * message, then calls attemptRetrieve until it succeeds or the attempts run out. IOException and
 * JDOMException failures go to handleFailure, which counts a failure only when the task's progress
 * has not moved since the previous one, so attempts that advanced do not use up the budget. A
 * modified document selection fails at once, an interrupted stream is ignored when the task was
 * cancelled, and createMonitor supplies the ProgressMonitor handed to doRetrieve.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.plugins.ProgressMonitor;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;

import org.jdom.JDOMException;

public abstract class RetryingBlastRetriever {
    /**
     * Number of failures without a change in progress that are allowed. Failures after progress do
     * not add to the count, but they do not reset it either.
     */
    private final int maxAttempts;
    private final String message;
    private boolean reportProgress;

    /**
     * Created afresh for each retrieve call, so the count and the last seen progress never carry
     * over between calls.
     */
    private static class RetryState {
        final int maxAttempts;
        int attempts = 0;
        int lastProgress = 0;
        RetryState(int maxAttempts) {
            this.maxAttempts = maxAttempts;
        }

        boolean hasAttemptsLeft() {
            return attempts < maxAttempts;
        }
    }

    /**
     * @param maxAttempts number of attempts to make with no progress before being considered a failure
     * @param message     message to display User in {@link RetrieveCallback#setMessage(String)}
     */
    public RetryingBlastRetriever(int maxAttempts, String message) {
        this(maxAttempts, message, true);
    }

    /**
     * @param maxAttempts    number of attempts to make with no progress before being considered a failure
     * @param message        message to display User in {@link RetrieveCallback#setMessage(String)}
     * @param reportProgress whether to report progress via the {@link RetrieveCallback}
     */
    public RetryingBlastRetriever(int maxAttempts, String message, boolean reportProgress) {
        this.maxAttempts = maxAttempts;
        this.message = message;
        this.reportProgress = reportProgress;
    }

    /**
     * Supplies the message for the retryable exceptions built in attemptRetrieve.
     */
    public abstract String buildErrorMessage(String accessionNumber);

    public void retrieve(final RetrievalTask task, String accessionNumber, RetrieveCallback callback) throws DatabaseServiceException{
        boolean retrievalCompleted = false;
        // A true result from setMessage is treated as cancellation, before any attempt is made.
        if(callback.setMessage(message)) {
            throw new DocumentRetrievalCanceledException();
        }
        RetryState retryState = new RetryState(maxAttempts);
        // With maxAttempts of zero or less no attempt runs and the task is finished straight away.
        // When the attempts run out, the loop ends by an exception from handleFailure, so
        // task.finish() is not reached in that case.
        while (retryState.hasAttemptsLeft() && !retrievalCompleted) {
            task.setProgress(task.getProgress());
            retrievalCompleted = attemptRetrieve(retryState, task, callback, accessionNumber);
        }
        task.finish();
    }


    private boolean attemptRetrieve(RetryState state, RetrievalTask task, RetrieveCallback callback, String accessionNumber) throws DatabaseServiceException {
        try {
            retrieveOnce(task, callback, accessionNumber);
            return true;
        } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (JDOMException e) {
            // Parse and I/O failures are wrapped with the subclass's message and may be retried.
            handleFailure(task, state, new DatabaseServiceException(e, buildErrorMessage(accessionNumber), true));
            return false;
        } catch (IOException e) {
            handleFailure(task, state, new DatabaseServiceException(e, buildErrorMessage(accessionNumber), true));
            return false;
        }
    }
    private void handleFailure(RetrievalTask task, RetryState state, DatabaseServiceException e) throws DatabaseServiceException {
        // Counts the failure only if progress equals the value seen at the previous failure,
        // starting from 0. With maxAttempts 3 and progress stuck at 0, the third failure throws;
        // if progress reached 40 before a failure, that failure is not counted and 40 becomes the
        // new reference.
        if(task.getProgress() == state.lastProgress) {
            state.attempts++;
            if(!state.hasAttemptsLeft()) {
                throw e;
            }
        }
        state.lastProgress = task.getProgress();
    }

    private void retrieveOnce(RetrievalTask task, RetrieveCallback callback, String accessionNumber)
            throws IOException, JDOMException, DatabaseServiceException {
        try {
            ProgressMonitor monitor = createMonitor(task, callback);
            doRetrieve(monitor, task, accessionNumber, callback);
        } catch (ProgressInputStream.ProgressInterruptedIOException e) {
            // When the task was cancelled the exception is swallowed, so retrieveOnce returns
            // normally, attemptRetrieve reports success and the loop stops.
            rethrowUnlessCancelled(task, e);
        }
    }

    private static void rethrowUnlessCancelled(RetrievalTask task, ProgressInputStream.ProgressInterruptedIOException e) throws ProgressInputStream.ProgressInterruptedIOException {
        if(task.isCancelled()) {
                //The task was canceled.  We don't need to tell the user because it's not an error
        }
        else {
            throw e;
        }
    }

    /**
     * Performs one retrieval attempt; an IOException or JDOMException thrown here leads to another
     * attempt through handleFailure.
     */
    protected abstract void doRetrieve(ProgressMonitor monitor, RetrievalTask task, String accessionNumber, RetrieveCallback callback)
            throws IOException, JDOMException, DatabaseServiceException;

    /**
     * Both monitors take cancellation from the task and do nothing on finish. Only the reporting
     * one passes fraction and total to the callback's status, with an empty message.
     */
    private ProgressMonitor createMonitor(final RetrievalTask task, final RetrieveCallback callback) {
        ProgressMonitor monitor;
        if (reportProgress) {
            monitor = new ProgressMonitor() {
                @Override
                public void updateProgress(long fraction, long total) {
                    callback.setStatus("", -1, false, -1, fraction, total);
                }

                @Override
                public boolean isCancelled() {
                    return task.isCancelled();
                }

                @Override
                public void finish() {

                }
            };
        } else {
            monitor = new ProgressMonitor() {
                @Override
                public void updateProgress(long fraction, long total) {
                }

                @Override
                public boolean isCancelled() {
                    return task.isCancelled();
                }

                @Override
                public void finish() {
                }
            };
        }
        return monitor;
    }
}
