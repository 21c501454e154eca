package com.nordedex.plugins.cloud.client.exceptions;

/**
 * Thrown when a feature is not available.
 */
public class FeatureNotAvailableException extends ClientException {

    /**
     * Not flagged as a network failure, so the inherited check says it is not retryable.
     */
    public FeatureNotAvailableException(String message) {
        super(message, false);
    }

    /**
     * Returns the user message instead of the default exception message.
     */
    @Override
    public String getMessage() {
        return getUserMessage();
    }
}
