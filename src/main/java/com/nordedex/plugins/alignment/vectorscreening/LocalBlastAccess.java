/*
 * Looks up the local BLAST services by their service ids and reports whether they are ready. Other
 * classes reach these lookups through one process-wide instance returned by getInstance.
 * setInstance swaps that instance, so every later lookup in this package goes through the
 * replacement, and defaultLocalBlastAccess keeps the first one.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

class LocalBlastAccess {
    private static final String LOCAL_BLAST_SERVICE_UNIQUE_ID = "Custom BLAST";
    final static LocalBlastAccess defaultLocalBlastAccess = new LocalBlastAccess();
    /**
     * Static and unsynchronised, so a replacement set by setInstance applies to all callers from
     * then on.
     */
    private static LocalBlastAccess instance = defaultLocalBlastAccess;

    static void setInstance(LocalBlastAccess newInstance) {
        instance = newInstance;
    }

    static LocalBlastAccess getInstance() {
        return instance;
    }

    HasDatabases getLocalBlastTopLevelService() {
        return (HasDatabases) PluginUtilities.getGeneiousService(LOCAL_BLAST_SERVICE_UNIQUE_ID);
    }

    String getLocalBlastName() {
        GeneiousService service = PluginUtilities.getGeneiousService(LOCAL_BLAST_SERVICE_UNIQUE_ID);
        // Falls back to the service id itself, so messages can still name the service when it is
        // not installed.
        return service == null ? LOCAL_BLAST_SERVICE_UNIQUE_ID : service.getName();
    }

    void throwExceptionIfLocalBlastNotSetUp() throws DocumentOperationException {
        if (!getLocalBlastTopLevelService().isSetUp()) {
            throw new DocumentOperationException("You must set up " + getLocalBlastName() + " before you can run Vector Screening.\n" +
                    "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, " +
                    "select Custom BLAST in the Service combo box, and follow the instructions given.");
        }
    }

    DatabaseService getLocalBlastnService() {
        // Uses a different service id from the top-level service, and VectorDatabase treats a null
        // result as that service being absent.
        return (DatabaseService) PluginUtilities.getGeneiousService("localblast_blastn");
    }
}
