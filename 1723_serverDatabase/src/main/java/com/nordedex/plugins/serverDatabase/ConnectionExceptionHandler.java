/*
 * Reacts to database errors on a shared connection. The first network error triggers a blocking
 * reconnect, and errors arriving while it runs wait, polling every half second, for up to a minute
 * or until the connection is disconnected.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionExceptionHandler extends ConnectionContext {
    private static final long reconnectTimeoutMillis = 60 * 1000;
    private static final long retryIntervalMillis = 500;

    private final ServerConnection connection;

    public ConnectionExceptionHandler(ServerConnection connection) {
        this.connection = connection;
    }

    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    @Override
    public void handleException(DatabaseServiceException ex) {
        if (connection.getStatus() == ConnectionStatus.Disconnected) {//explicit disconnect
            return;
        }
        // getAndSet lets only one thread start reconnecting; the flag is cleared once reconnect
        // returns.
        if (ex.isNetworkConnectionError() && !reconnecting.getAndSet(true)) {
            connection.reconnect();
            reconnecting.set(false);
        } else {
            if (reconnecting.get()) {
                long totalDelay = 0L;
                while (totalDelay < reconnectTimeoutMillis && connection.getStatus() != ConnectionStatus.Disconnected) {
                    ThreadUtilities.sleep(retryIntervalMillis);
                    totalDelay += retryIntervalMillis;
                }
            }
        }
    }
}
