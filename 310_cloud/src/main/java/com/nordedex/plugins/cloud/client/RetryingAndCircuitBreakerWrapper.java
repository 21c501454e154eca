/*
 * Wraps another cloud client so that each operation is retried with jittered exponential backoff,
 * while a connected, retrying or disconnected state is kept and reported through
 * fireConnectionStateChanged. A final network or backend-down failure switches to disconnected and
 * starts background checkConnection attempts at growing delays until one succeeds. While
 * disconnected, operations fail at once with AlreadyDisconnectedException without calling the
 * delegate.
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

/**
 * A client implementation that wraps the connection, notifying listeners if the connection drops.
 */
public class RetryingAndCircuitBreakerWrapper extends DelegatingCloudClient {

    /**
     * Caps retry delays: attempts wait about 1, 2, 4 and then 5 seconds, each plus
     * Random.nextInt(1000) ms.
     */
    private static final long RETRY_BASE_DELAY_MILLIS = Duration.ofSeconds(5).toMillis();
    /**
     * Reached on the seventh reconnect attempt, where 2^7 × 500 = 64,000 ms is cut to 60,000.
     */
    private static final long MAX_RETRY_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();

    /**
     * Set by a BackendServerDownException during reconnect and cleared by a successful check.
     */
    private String lastErrorMessage;

    public RetryingAndCircuitBreakerWrapper(CloudClient delegate) {
        super(delegate);
    }

    /**
     * Schedules nothing when the state was already DISCONNECTED.
     */
    private void scheduleReconnect() {

        if (setDisconnected()) {
            return;
        }
        Iterator<Long> backoff = unboundedBackoff(MAX_RETRY_DELAY_MILLIS);
        CloudThreadUtilities.schedule(() -> attemptReconnect(backoff), backoff.next(), TimeUnit.MILLISECONDS);
    }

    /**
     * Success, or a ClientException that is neither a network nor a backend-down error, counts as
     * connected. Otherwise the state returns to DISCONNECTED and the next attempt reuses the same
     * iterator, so delays keep growing up to the cap.
     */
    private void attemptReconnect(Iterator<Long> backoff) {
        boolean isConnected = false;
        try {
            setRetrying(null);
            // This will throw if unsuccessful
            delegate.checkConnection();
            isConnected = true;
            lastErrorMessage = null;
        } catch (ClientException e) {
            if (e instanceof BackendServerDownException) {
                lastErrorMessage = e.getMessage();
            } else if (!e.isNetworkConnectionError()) {
                isConnected = true;
                // other errors are treated as connected and surface on the next operation
            }
        } finally {
            if (isConnected) {
                setConnected();
            } else {
                setDisconnected();
                Long nextAttemptDelay = backoff.next();
                CloudThreadUtilities.schedule(() -> attemptReconnect(backoff), nextAttemptDelay, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Calls the action up to Cloud.MaxRetries + 1 times, 4 with the default of 3, sleeping between
     * tries while the error looks retryable. The state check on each pass makes calls fail fast
     * once the connection is marked disconnected.
     */
    @Override
    protected <V> V performWithRetry(ProgressListener listener, DelegatingCloudClient.Operation<V> action) throws ClientException {
        int configMaxRetries = UserEditablePreferences.getIntSettingIfNotPresent("Cloud.MaxRetries", 3);
        Iterator<Long> retryBackoff = backoffIterator(RETRY_BASE_DELAY_MILLIS, configMaxRetries);
        ProgressListener retryListener = listener;
        ClientException lastE;
        while (true) {

            if (connectionState.get() == State.DISCONNECTED) {
                if (lastErrorMessage == null) {
                    throw new AlreadyDisconnectedException("Cannot connect to cloud services", true);
                } else {
                    throw new AlreadyDisconnectedException(lastErrorMessage, false);
                }
            }

            try {
                V value = action.perform(retryListener);
                setConnected();
                return value;
            } catch (ClientException e) {
                lastE = e;
                if (lastE.looksRetryable() && retryBackoff.hasNext()) {
                    Logs.info("CircuitBreaker: Retrying: " + lastE.getUserMessage());
                    // Moves to RETRYING only from CONNECTED, so a state that is already RETRYING
                    // fires no second event.
                    setRetrying(State.CONNECTED);
                } else {
                    break;
                }
            }

            // The identity check makes this run once: the caller's listener turns indeterminate,
            // and later tries get a listener derived from it by ProgressListener.forCancelable.
            if (listener == retryListener) {
                retryListener.setIndeterminateProgress();
                retryListener = ProgressListener.forCancelable(listener);
            }
            ThreadUtilities.sleep(retryBackoff.next());
        }
        if (lastE.isNetworkConnectionError() || lastE instanceof BackendServerDownException) {
            scheduleReconnect();
        }
        throw lastE;
    }

    private enum State {
        CONNECTED, RETRYING, DISCONNECTED
    }

    private final AtomicReference<State> connectionState = new AtomicReference<>(State.CONNECTED);

    /**
     * With null the move is unconditional; otherwise it needs the expected state. The event fires
     * only on an actual change to RETRYING.
     */
    private void setRetrying(State expectedState) {
        boolean changedStateTo = expectedState == null
                ? (connectionState.getAndSet(State.RETRYING) != State.RETRYING)
                : (connectionState.compareAndSet(expectedState, State.RETRYING) && expectedState != State.RETRYING);
        if (changedStateTo) {
            fireConnectionStateChanged(null, ConnectionRetryState.RETRYING);
        }
    }

    /**
     * @return true if we were already disconnected
     */
    private boolean setDisconnected() {
        final State state = connectionState.getAndSet(State.DISCONNECTED);
        if (state != State.DISCONNECTED) {
            fireConnectionStateChanged(null, ConnectionRetryState.DISCONNECTED);
        }
        return state == State.DISCONNECTED;
    }

    private void setConnected() {
        boolean changedStateTo = connectionState.getAndSet(State.CONNECTED) != State.CONNECTED;
        if (changedStateTo) {
            fireConnectionStateChanged(null, ConnectionRetryState.CONNECTED);
        }
    }

    private Iterator<Long> unboundedBackoff(long maxDelayMillis) {
        return backoffIterator(maxDelayMillis, -1);
    }

    /**
     * Each next raises attempt and returns min(2^attempt × 500, cap) + Random.nextInt(1000) ms.
     * hasNext allows maxReties values, or unlimited values when negative, and next does not check
     * it.
     */
    private Iterator<Long> backoffIterator(long maxDelayMillis, int maxReties) {
        return new Iterator<Long>() {

            int attempt = 0;

            @Override
            public boolean hasNext() {
                return maxReties < 0 || attempt < maxReties;
            }

            Long computeNextDelay() {
                attempt += 1;
                return Math.min((1L << attempt) * 500L, maxDelayMillis) + Random.nextInt(1000);
            }

            @Override
            public Long next() {
                return computeNextDelay();
            }
        };
    }
}
