/*
 * ClientException subtype that takes both its message and its network-failure flag directly from
 * the caller.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class AlreadyDisconnectedException extends ClientException {
    public AlreadyDisconnectedException(String message, boolean networkConnectionFailure) {
        super(message, networkConnectionFailure);
    }
}
