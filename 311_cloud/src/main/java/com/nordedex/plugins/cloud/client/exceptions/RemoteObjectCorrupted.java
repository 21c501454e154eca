/*
 * Download failure with three constructor forms. The message-only form is never a network failure;
 * the other two work out the network flag from the cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class RemoteObjectCorrupted extends DocumentDownloadException{

    public RemoteObjectCorrupted(Throwable cause) {
        super(cause);
    }

    public RemoteObjectCorrupted(String message) {
        super(message, false);
    }

    public RemoteObjectCorrupted(String message, Throwable e) {
        super(message, e);
    }
}
