/*
 * ClientException built from a server message that is never flagged as a network failure and never
 * reports itself as retryable.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class BackendServerDownException extends ClientException {

    public BackendServerDownException(String serverMessage) {
        super(serverMessage, false);
    }

    /**
     * Declared final, so no subclass can make this exception retryable.
     */
    @Override
    public final boolean looksRetryable() {
        return false;
    }
}
