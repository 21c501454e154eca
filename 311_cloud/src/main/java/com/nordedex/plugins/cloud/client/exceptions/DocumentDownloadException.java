/*
 * Download failure whose constructors either take the network flag directly or work it out from a
 * cause.
 */
package com.nordedex.plugins.cloud.client.exceptions;

public class DocumentDownloadException extends ClientException {

    public DocumentDownloadException(String message, boolean networkConnectionFailure) {
        super(message, networkConnectionFailure);
    }

    /**
     * Uses a fixed user-facing message and works out the network flag from the cause.
     */
    public DocumentDownloadException(Throwable cause) {
        super(cause, "There was a problem downloading your document");
    }

    public DocumentDownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
