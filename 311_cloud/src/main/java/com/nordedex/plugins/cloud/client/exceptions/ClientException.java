/*
 * Base exception for the cloud client. Its constructors set whether a failure counts as a network
 * error, and looksRetryable answers from that.
 */
package com.nordedex.plugins.cloud.client.exceptions;

import com.nordedex.geneious.privateApi.NetworkUtilities;

public class ClientException extends RequestExecutionException {

    /**
     * Works out the network flag from the cause with NetworkUtilities.isNetworkException instead
     * of taking it from the caller. The constructor below does the same with its arguments in the
     * opposite order.
     */
    public ClientException(Throwable cause, String serverMessage) {
        super(serverMessage, cause, NetworkUtilities.isNetworkException(cause));
    }

    public ClientException(String message, boolean networkConnectionFailure) {
        super(message, networkConnectionFailure);
    }

    public ClientException(String serverMessage, Throwable cause) {
        super(serverMessage, cause, NetworkUtilities.isNetworkException(cause));
    }

    /**
     * An exception is retryable exactly when it is a network connection error; subclasses override
     * this to refuse retries.
     */
    public boolean looksRetryable() {
        return isNetworkConnectionError();
    }

}
