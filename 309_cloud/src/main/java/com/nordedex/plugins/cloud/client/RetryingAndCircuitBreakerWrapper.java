/*
 * Wraps another cloud client so each call is retried with backoff on retryable errors and
 * short-circuited while the backend is considered down. A shared three-state connection flag moves
 * between connected, retrying and disconnected, and each real change is reported through
 * mergeRetryState. When a call fails with a network or server-down error, the flag goes to
 * disconnected and later calls fail at once. A background loop then keeps probing the delegate
 * with growing delays until a probe succeeds and marks the wrapper connected again.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloud.CloudThreadUtilities;
import com.nordedex.plugins.cloud.client.exceptions.AlreadyDisconnectedException;
import com.nordedex.plugins.cloud.client.exceptions.BackendServerDownException;
import com.nordedex.plugins.cloud.client.exceptions.ClientException;

import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jebl.math.Random;
import jebl.util.ProgressListener;

public class RetryingAndCircuitBreakerWrapper extends DelegatingCloudClient {
    private static final long INITIAL_BACKOFF_MILLIS = Duration.ofSeconds(5).toMillis();
    private static final long MAX_BACKOFF_MILLIS = Duration.ofSeconds(60).toMillis();

    /**
     * Message from the last server-down error seen while reconnecting. It is reused as the message
     * of fast-fail exceptions and cleared on a successful reconnect.
     */
    private String lastErrorMessage;

    public RetryingAndCircuitBreakerWrapper(CloudService delegate) {
        super(delegate);
    }

    private enum State {
        CONNECTED,
        RETRYING,
        DISCONNECTED
    }

    private final AtomicReference<State> connectionState = new AtomicReference<>(State.CONNECTED);

    /**
     * With null, the state is forced to retrying from any state. With a given state, it moves only
     * if the flag still equals that state, so execute's retries cannot override a disconnected
     * flag. Listeners hear of the change only when the state was not already retrying.
     */
    private void markRetrying(State originalState) {
        boolean transitionToRetrying;

        if (originalState == null) {
            State old = connectionState.getAndSet(State.RETRYING);
            transitionToRetrying = old != State.RETRYING;
        } else {
            transitionToRetrying = connectionState.compareAndSet(originalState, State.RETRYING)
                    && originalState != State.RETRYING;
        }

        if (transitionToRetrying) {
            mergeRetryState(null, ConnectionRetryState.RETRYING);
        }
    }

    /*
    * Marks the connection as disconnected and returns whether it was already in that state.
    * */
    private boolean markDisconnected() {
        State old = connectionState.getAndSet(State.DISCONNECTED);
        if (old != State.DISCONNECTED) {
            mergeRetryState(null, ConnectionRetryState.DISCONNECTED);
        }
        return old == State.DISCONNECTED;
    }

    private void markConnected() {
        State old = connectionState.getAndSet(State.CONNECTED);
        if (old != State.CONNECTED) {
            mergeRetryState(null, ConnectionRetryState.CONNECTED);
        }
    }

    private Iterator<Long> backoffIterator(long maxDelayMillis) {
        return backoffIterator(maxDelayMillis, -1);
    }

    /**
     * The delay for attempt n is 500·2^n ms, capped at maxDelayMillis, plus up to 999 ms of
     * jitter. Attempts 1, 2 and 3 give about 1, 2 and 4 seconds, and with a 5-second cap attempt 4
     * gives about 5 seconds. A negative maxRetries makes the iterator endless.
     */
    private Iterator<Long> backoffIterator(long maxDelayMillis, int maxRetries) {
        return new Iterator<Long>() {
            int attempt = 0;

            @Override
            public boolean hasNext() {
                return maxRetries < 0 || attempt < maxRetries;
            }

            @Override
            public Long next() {
                attempt++;
                return Math.min((1L << attempt ) * 500, maxDelayMillis)
                        + Random.nextInt(1000);
            }

        };
    }

    /**
     * Only the caller that flips the state to disconnected starts a loop, so concurrent failures
     * do not stack up reconnect loops.
     */
    private void scheduleReconnect() {
        if (markDisconnected()) return;

        Iterator<Long> backoff = backoffIterator(MAX_BACKOFF_MILLIS);
        CloudThreadUtilities.schedule(() -> reconnectLoop(backoff), backoff.next(), TimeUnit.MILLISECONDS);
    }

    /**
     * A delegate call that completes, or fails with an error that is not a network error, counts
     * as reconnected. Otherwise the state stays disconnected and the next attempt is scheduled
     * with a longer delay, without limit because this iterator is unbounded.
     */
    private void reconnectLoop(Iterator<Long> backoff) {
        boolean success = false;
        try {
            markRetrying(null);

            delegate.close();
            success = true;
            lastErrorMessage = null;
        } catch (BackendServerDownException e ) {
            lastErrorMessage = e.getMessage();
        } catch (ClientException ignored) {
            success = !ignored.isNetworkConnectionError();
        } finally {

            if (success) {
                markConnected();
            } else {
                markDisconnected();

                Long delay = backoff.next();
                CloudThreadUtilities.schedule(() -> reconnectLoop(backoff), delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    protected <V> V execute(ProgressListener callerProgress, Call<V> call) throws ClientException {
        // The setting counts retries after the first attempt: with 3, a call is performed at most
        // four times.
        int maxAttempts = UserEditablePreferences.getIntSettingIfNotPresent("Cloud.MaxRetries", 3);
        Iterator<Long> backoff = backoffIterator(INITIAL_BACKOFF_MILLIS, maxAttempts);

        ProgressListener p = callerProgress;
        while (true) {
            // While disconnected, calls fail immediately without reaching the delegate; the flag
            // argument is true only when no server-down message is known.
            if (connectionState.get() == State.DISCONNECTED) {
                if(lastErrorMessage == null) {
                    throw new AlreadyDisconnectedException("Cannot connect to cloud services", true);
                }
                throw new AlreadyDisconnectedException(lastErrorMessage, false);
            }
            try {
                V result = call.perform(p);
                markConnected();
                return result;
            } catch (ClientException e) {
                boolean retryable = e.looksRetryable();
                boolean attemptsLeft = backoff.hasNext();



                if (retryable && attemptsLeft) {
                    Logs.info("CircuitBreaker: Retrying: " + e.getUserMessage());
                    markRetrying(State.CONNECTED);

                    // Happens once: after the first retry p differs from callerProgress, so the
                    // caller's listener is made indeterminate and wrapped a single time.
                    if (p == callerProgress) {
                        p.setIndeterminateProgress();
                        p = ProgressListener.forCancelable(callerProgress);
                    }
                    ThreadUtilities.sleep(backoff.next());
                } else {
                    // Errors that are not retryable, or that run out of retries, are rethrown;
                    // network and server-down errors also open the circuit.
                    if (e.isNetworkConnectionError() || e instanceof BackendServerDownException) {
                        scheduleReconnect();
                    }
                    throw e;
                }
            }
        }
    }

}
