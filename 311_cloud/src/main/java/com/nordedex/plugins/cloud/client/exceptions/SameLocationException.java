/*
 * Final ClientException with a message and a cause; the network flag comes from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public final class SameLocationException extends ClientException {

    public SameLocationException(String message, Throwable e) {
        super(message, e);
    }
}
