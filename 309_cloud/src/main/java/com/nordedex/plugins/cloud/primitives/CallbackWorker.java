package com.nordedex.plugins.cloud.primitives;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.swing.SwingWorker;

/**
 * SwingWorker that allows listeners to register for completion success and error callbacks. The listeners will
 * be executed sometime after the process completes (call back soon).
 */
public abstract class CallbackWorker<T, V> extends SwingWorker<T, V> {

    private final Object lock = new Object();
    /**
     * Swapped for fresh lists under the lock in done, so each listener is called at most once per
     * done run.
     */
    private volatile List<Consumer<T>> successListeners = new ArrayList<>();
    private volatile List<Consumer<ClientException>> errorListeners = new ArrayList<>();
    private final Runnable doneCallback = this::done;

    /**
     * Returns true if the process is done, did not throw an exception and did not throw any other error.
     *
     * @return true if calling get() will not throw an exception.
     */
    public final boolean isCompletedSuccessfully() {
        if (getState() != StateValue.DONE) {
            return false;
        }
        try {
            get(0, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException | InterruptedException | TimeoutException exception) {
            return false;
        }
    }

    /**
     * Add a listener to be notified when this process completes successfully. Note that this listener will be
     * called back soon (CallSoon), after the process has completed. If this process is already completed, the
     * callback will still be executed.
     *
     * @param consumer callback for when this processes completes successfully
     */
    public void addSuccessListener(Consumer<T> consumer) {
        synchronized (lock) {
            successListeners.add(consumer);
        }
        // Listeners added after completion would be missed, so done is scheduled again; it only
        // delivers listeners queued since the last run.
        if (isDone()) {
            // Runs done through CallSoon rather than inline, so the listener is never called on
            // the adding thread.
            CallSoon.add(doneCallback, 0, true);
        }
    }

    /**
     * Add a listener to be notified when this process completes erroneously. Note that this listener will be
     * called back soon (CallSoon), after the process has completed. If this process is already completed, the
     * callback will still be executed.
     *
     * @param consumer callback for when this processes completes with an error.
     */
    public void addErrorListener(Consumer<ClientException> consumer) {
        synchronized (lock) {
            errorListeners.add(consumer);
        }

        if (isDone()) {
            CallSoon.add(doneCallback, 0, true);
        }
    }

    @Override
    protected void done() {
        assert isDone();

        List<Consumer<T>> successes;
        List<Consumer<ClientException>> errors;
        synchronized (lock) {
            // Listeners are taken and the lists reset under the lock, so an add racing with done
            // lands either in this batch or in the next one.
            successes = successListeners;
            errors = errorListeners;

            successListeners = new ArrayList<>();
            errorListeners = new ArrayList<>();
        }

        try {
            T result = this.get();
            successes.forEach(success -> success.accept(result));
        } catch (ExecutionException e) {
            // Only ClientException causes reach error listeners; other failures are rethrown and
            // no listener is called.
            if (e.getCause() instanceof ClientException) {
                errors.forEach(error -> error.accept((ClientException) e.getCause()));
            } else if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else {
                throw new RuntimeException("An unexpected error occurred", e);
            }
        } catch (InterruptedException e) {
            // Interruption is ignored; no listeners are notified
            return;
        }
    }
}
