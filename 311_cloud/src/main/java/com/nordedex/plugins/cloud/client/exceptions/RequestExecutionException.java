/*
 * Links the client exceptions to DatabaseServiceException and passes the network-failure flag on
 * to it.
 */
package com.nordedex.plugins.cloud.client.exceptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

public class RequestExecutionException extends DatabaseServiceException {

    public RequestExecutionException(String message, boolean networkConnectionFailure) {
        super(message, networkConnectionFailure);
    }

    /**
     * Reorders the arguments, because the superclass constructor takes the cause first and the
     * message second.
     */
    public RequestExecutionException(String serverMessage, Throwable cause, boolean networkConnectionFailure) {
        super(cause, serverMessage, networkConnectionFailure);
    }
}
