/*
 * Timeout exception with a fixed message; the network flag is worked out from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class RequestTimeoutException extends ClientException {
    public RequestTimeoutException(Throwable cause) {
        super(cause, "Request timed out");
    }
}
