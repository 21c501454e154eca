package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Handles the {@link DatabaseServiceException}s thrown as a result of an {@link Accessor} call.
 */
public abstract class ExceptionHandler {
    /**
     * @param exception the exception to handle.
     */
    public abstract void handleException(DatabaseServiceException exception);

    /**
     * Converts the given exception to a {@link DatabaseServiceException} and then calls {@link #handleException(DatabaseServiceException)}.
     * @param e the {@link Exception} to convert, handle and then return as a {@link DatabaseServiceException}.
     * @return The converted exception.
     */
    public final DatabaseServiceException getDatabaseServiceException(Exception e) {
        // The converted exception is always passed to the handler before it is returned, so
        // callers that throw it also trigger handling.
        DatabaseServiceException toHandle = BackendSystemAccessorException.convertException(e);
        handleException(toHandle);
        return toHandle;
    }
}
