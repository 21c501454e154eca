/*
 * Converts any exception to a BackendSystemAccessorException, lets the subclass's handleException
 * react to it, then returns that same converted exception to the caller.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

public abstract class DatabaseExceptionHandler {

    public final DatabaseServiceException getDatabaseServiceException(Exception e) {
        BackendSystemAccessorException backendServerException = BackendSystemAccessorException.convertException(e);
        handleException(backendServerException);
        return backendServerException;
    }

    public abstract void handleException(DatabaseServiceException databaseServiceException);
}
