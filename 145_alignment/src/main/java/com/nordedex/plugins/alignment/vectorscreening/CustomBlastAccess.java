/*
 * Looks up the Custom BLAST search service by its registered name and checks that local BLAST
 * settings are configured before vector screening runs. Callers reach one shared object through
 * getInstance, and setInstance can swap in another, so code should call getInstance rather than
 * read INSTANCE directly.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.CustomBlastService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSettings;

class CustomBlastAccess {
    private static final String CUSTOM_BLAST_NAME = "Custom BLAST";

    static final CustomBlastAccess INSTANCE = new CustomBlastAccess();
    /**
     * Starts as INSTANCE; setInstance replaces it for every later getInstance call.
     */
    private static CustomBlastAccess current = INSTANCE;

    static void setInstance(CustomBlastAccess customBlastAccess) {
        current = customBlastAccess;
    }

    static CustomBlastAccess getInstance() {
        return current;
    }

    CustomBlastService getCustomBlastService() {
        GeneiousService blastService = PluginUtilities.getGeneiousService(CUSTOM_BLAST_NAME);
        // The cast assumes the service registered under this name is a CustomBlastService; a null
        // lookup result passes through the cast as null.
        return (CustomBlastService)blastService;
    }

    String getCustomBlastServiceName() {
        GeneiousService blastService = PluginUtilities.getGeneiousService(CUSTOM_BLAST_NAME);
        // Falls back to the fixed name when no service is registered, so the error messages below
        // still name something.
        return blastService == null ? CUSTOM_BLAST_NAME : blastService.getName();
    }

    void checkConfigured() throws DocumentOperationException {
        if(!LocalBlastSettings.getInstance().isConfigured()) {
            // The message depends on the mode: with a user interface it gives menu steps for
            // setting up the service, while headless it reports that the setup is missing on the
            // server.
            if(!Geneious.isHeadless()) {
                throw new DocumentOperationException("You must set up " + getCustomBlastServiceName() + " before you can run Vector Screening.\n" +
                        "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, " +
                        "select Custom BLAST in the Service combo box, and follow the instructions given.");
            }
            else {
                throw new DocumentOperationException("Error in Custom BLAST configuration required for Vector Screening.\n" +
                "Cannot find setup on Geneious Server in " + getCustomBlastServiceName());
            }            
        }
    }
}
