/*
 * Document-not-found failure, a kind of DocumentDownloadException, built from either a message or
 * a cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class DocumentNotFoundException extends DocumentDownloadException {

    /**
     * The message-only form is never flagged as a network failure.
     */
    public DocumentNotFoundException(String message) {
        super(message, false);
    }

    public DocumentNotFoundException(Throwable cause) {
        super(cause);
    }
}
