package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * An exception handler which ignores all exceptions.
 */
class SilentExceptionHandler extends ExceptionHandler {
    SilentExceptionHandler(ServerDatabaseConnectionService$8 owner) {
        this.owner = owner;
    }

    final ServerDatabaseConnectionService$8 owner;

    /**
     * Does nothing.
     *
     * @param e the exception to handle.
     */
    @Override
    public void handleException(DatabaseServiceException e) {
    }

}
