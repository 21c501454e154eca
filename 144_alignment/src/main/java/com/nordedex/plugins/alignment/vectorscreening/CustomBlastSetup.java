/*
 * Resolves the Custom BLAST search service through PluginUtilities and checks that local BLAST is
 * set up before Vector Screening runs, giving the user menu steps when it is not. Callers reach
 * the shared instance through getInstance.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.BlastService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSetup;

class CustomBlastSetup {
    static final CustomBlastSetup INSTANCE = new CustomBlastSetup();

    /**
     * getInstance returns this field, which starts out as the same object as INSTANCE.
     */
    private static CustomBlastSetup instance = INSTANCE;


    static CustomBlastSetup getInstance() {
        return instance;
    }

    BlastService getBlastService() {
        // Looks the service up by its fixed registration name on every call; nothing is cached
        // here.
        return (BlastService)PluginUtilities.getGeneiousService("Custom BLAST");
    }

    String getServiceName() {
        GeneiousService service = PluginUtilities.getGeneiousService("Custom BLAST");
        // Falls back to the literal registration name when no service is registered, so the error
        // text in verifySetUp always names the service.
        return service == null ? "Custom BLAST" : service.getName();
    }

    void verifySetUp() throws DocumentOperationException {
        // Readiness is judged by LocalBlastSetup, not by whether the Custom BLAST service lookup
        // succeeds.
        LocalBlastSetup setupService = LocalBlastSetup.getInstance();
        if(!setupService.isSetUp()) {
            throw new DocumentOperationException("You must set up " + getServiceName() + " before you can run Vector Screening.\n" +
                    "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, select Custom BLAST in the Service combo box, and follow the instructions given.");
        }
    }
}
