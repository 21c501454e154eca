/*
 * ClientException that is never retryable, whatever its cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class UnsupportedClientException extends ClientException {
    public UnsupportedClientException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Overrides the base rule, so a network-flagged cause still does not allow a retry.
     */
    @Override
    public boolean looksRetryable() {
        return false;
    }
}
