/*
 * Forbidden-request exception; the network flag is worked out from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class RequestForbiddenException extends ClientException {
    public RequestForbiddenException(String serverMessage, Throwable cause) {
        super(serverMessage, cause);
    }
}
