/*
 * Cancellation exception with the fixed message "Cancelled" and the network-failure flag off.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class RequestCancelledException extends ClientException {

    public RequestCancelledException() {
        super("Cancelled", false);
    }
}
