/*
 * Checks that the "Custom BLAST" search service and local BLAST are set up before vector screening
 * runs. It looks the service up by its registered name, and it throws a setup error whose wording
 * depends on whether the program runs with or without a user interface. A static current instance
 * starts as INSTANCE, and setCurrent can replace it. Every later getInstance call then returns the
 * replacement.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.CustomBlastService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSetup;

class BlastServices {
    private static final String serviceName = "Custom BLAST";

    static final BlastServices INSTANCE = new BlastServices();
    /**
     * Shared static state: whatever setCurrent stores here is returned by getInstance to every
     * caller.
     */
    private static BlastServices current = INSTANCE;

    static void setCurrent(BlastServices newCurrent) {
        current = newCurrent;
    }

    static BlastServices getInstance() {
        return current;
    }

    CustomBlastService getBlastService() {
        // Casting a null lookup result yields null, so callers must test the result, as
        // ServiceVectorDatabase does.
        return (CustomBlastService) PluginUtilities.getGeneiousService(serviceName);
    }

    String getServiceName() {
        GeneiousService blastService = PluginUtilities.getGeneiousService(serviceName);
        // Falls back to the constant name when the lookup returns null, so error messages still
        // name a service.
        return blastService == null ? serviceName : blastService.getName();
    }

    void checkBlastSetUp() throws DocumentOperationException {
        if(!LocalBlastSetup.getInstance().isSetUp()) {
            // Desktop users get menu steps to fix the setup, while headless runs get a server
            // configuration error instead.
            if (!Geneious.isHeadless()) {
                throw new DocumentOperationException("You must set up " + getServiceName() + " before you can run Vector Screening.\n" +
                        "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, select "
                        + serviceName + " in the Service combo box, and follow the instructions given.");
            } else {
                throw new DocumentOperationException("Error in " + serviceName +" configuration required for Vector Screening.\n" +
                        "Cannot find setup on Geneious Server in " + getServiceName());
            }
        }
    }
}
