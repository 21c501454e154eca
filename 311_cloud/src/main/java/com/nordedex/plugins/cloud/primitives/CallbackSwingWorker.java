/*
 * SwingWorker that hands its outcome to registered callbacks. Listeners sit in lists guarded by
 * lock; done takes the current lists, swaps in empty ones, then passes the result to success
 * listeners or a ClientException cause to error listeners. A listener added after the worker has
 * finished schedules done again through CallSoon, so late listeners still get the outcome, while
 * earlier ones, already drained, are not called twice.
 */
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

public abstract class CallbackSwingWorker<T, V> extends SwingWorker<T, V> {

    private final Object lock = new Object();

    private volatile List<Consumer<T>> successListeners = new ArrayList<>();
    private volatile List<Consumer<ClientException>> errorListeners = new ArrayList<>();

    private final Runnable doneCallback = this::done;

    /**
     * True only when finished without an exception; the zero timeout does not block because the
     * state is already DONE.
     */
    public final boolean succeeded() {
        if (getState() != StateValue.DONE) {
            return false;
        }
        try {
            get(0, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            return false;
        }
    }

    public void addSuccessListener(Consumer<T> listener) {
        synchronized(lock) {
            successListeners.add(listener);
        }
        // Checked after adding, so a listener added as the worker finishes is either drained by
        // that done call or picked up by the rescheduled one.
        if (isDone()) {
            CallSoon.add(doneCallback, 0, true);
        }
    }

    public void addErrorListener(Consumer<ClientException> listener) {
        synchronized(lock) {
            errorListeners.add(listener);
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
        // Swapping under lock places each concurrently added listener in exactly one list
        // generation.
        synchronized(lock) {
            successes = successListeners;
            errors = errorListeners;
            successListeners = new ArrayList<>();
            errorListeners = new ArrayList<>();
        }
        try {
            T result = get();
            successes.forEach(onSuccess -> onSuccess.accept(result));
        } catch (ExecutionException e1) {
            // Only ClientException causes reach error listeners; other RuntimeExceptions are
            // rethrown unwrapped and checked causes are wrapped, so neither listener list is
            // called in those cases.
            if (e1.getCause() instanceof ClientException) {
                errors.forEach(onError -> onError.accept((ClientException) e1.getCause()));
            } else if (e1.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e1.getCause();
            } else {
                throw new RuntimeException("An unexpected error occurred", e1);
            }
        } catch (InterruptedException e1) {
            // Interrupted.  Nothing further to do.
        }
    }
}
