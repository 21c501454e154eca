/*
 * ClientException with a message and a cause; the network flag comes from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class DisposedException extends ClientException {

    public DisposedException(String message, Throwable cause) {
        super(message, cause);
    }

}
