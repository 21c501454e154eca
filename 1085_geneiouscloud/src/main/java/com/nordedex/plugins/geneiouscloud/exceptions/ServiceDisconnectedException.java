/*
 * DatabaseServiceException for a disconnected service. Both constructors pass false as the
 * superclass's final flag.
 */
package com.nordedex.plugins.geneiouscloud.exceptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

public class ServiceDisconnectedException extends DatabaseServiceException {
    public ServiceDisconnectedException(String message) {
        super(message, false);
    }

    public ServiceDisconnectedException(Throwable cause, String userMessage) {
        super(cause, userMessage, false);
    }
}
