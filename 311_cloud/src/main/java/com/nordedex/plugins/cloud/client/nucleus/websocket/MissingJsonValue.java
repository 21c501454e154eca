package com.nordedex.plugins.cloud.client.nucleus.websocket;

import com.nordedex.plugins.cloud.client.exceptions.ClientException;

/**
 * A class for JSON parsing exceptions that maps to {@link ClientException}
 */
public class MissingJsonValue extends ClientException {
    /**
     * Not marked retryable: the second constructor argument is false.
     */
    public MissingJsonValue(String message) {
        super(message, false);
    }
}
