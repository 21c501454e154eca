/*
 * Handles a database error on a shared account. If the account is already disconnected, it does
 * nothing. Of the threads that hit a network error, only the first to claim the reconnecting flag
 * reconnects; other threads arriving while the flag is set poll every 500 ms, for up to 60 s.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * On a network connection error, lets one thread reconnect the account while other failing threads wait.
 */
public class ConnectionErrorHandler extends DatabaseExceptionHandler{
    private static final long reconnectTimeoutMs = 60*1000;
    private static final long retryIntervalMs = 500;

    private final DatabaseAccount connection;

    public ConnectionErrorHandler(DatabaseAccount connection) {
        this.connection = connection;
    }

    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    @Override
    public void handleException(DatabaseServiceException e) {
        if(connection.getStatus() == ConnectionStatus.Disconnected) {
            //We are already disconnected so the DatabaseAccount knows about this problem
            return;
        }
        // getAndSet atomically claims the flag, so concurrent failures trigger a single reconnect.
        if(e.isNetworkConnectionError() && !reconnecting.getAndSet(true)) {
            connection.reconnect();
            reconnecting.set(false);
        } else if(reconnecting.get()) {
            long timeWaited = 0;
            // Exits when the status becomes Disconnected or after 120 sleeps of 500 ms.
            while(timeWaited < reconnectTimeoutMs && connection.getStatus() != ConnectionStatus.Disconnected) {
                ThreadUtilities.sleep(retryIntervalMs);
                timeWaited += retryIntervalMs;
            }
        }
    }
}
