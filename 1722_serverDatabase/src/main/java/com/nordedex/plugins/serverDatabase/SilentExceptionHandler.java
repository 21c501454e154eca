/*
 * Handles converted database exceptions by doing nothing, so getDatabaseServiceException only
 * converts and returns them.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

class SilentExceptionHandler extends DatabaseExceptionHandler {

    SilentExceptionHandler() {}

    @Override
    public void handleException(DatabaseServiceException databaseServiceException) {
        //exceptions are deliberately ignored
    }
}
