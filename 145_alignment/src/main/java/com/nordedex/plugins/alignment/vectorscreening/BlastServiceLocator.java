/*
 * Looks up the platform service registered under the name "Custom BLAST" and raises the error
 * shown when the setup check fails. A single static current instance is shared by every caller
 * through getInstance, and setInstance replaces it for all later calls.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.c;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.m;

class BlastServiceLocator {
    private static final String SERVICE_NAME = "Custom BLAST";
    static final BlastServiceLocator DEFAULT = new BlastServiceLocator();
    /**
     * Starts as DEFAULT; whatever setInstance stores is returned by every later getInstance call,
     * including a null.
     */
    private static BlastServiceLocator current = DEFAULT;

    static void setInstance(BlastServiceLocator instance) {
        current = instance;
    }

    static BlastServiceLocator getInstance() {
        return current;
    }

    /**
     * A null lookup result casts to null, so callers must null-check; a registered service of
     * another type would fail the cast with ClassCastException.
     */
    c getBlastService() {
        return (c) PluginUtilities.getGeneiousService(SERVICE_NAME);
    }

    String getServiceName() {
        GeneiousService service = PluginUtilities.getGeneiousService(SERVICE_NAME);
        // Falls back to the constant name when no service is registered, so error messages still
        // name the service.
        return service == null ? SERVICE_NAME : service.getName();
    }

    /**
     * Throws only when m.a().a() is false; the menu instructions are given only outside headless
     * mode, and the headless message points to the server setup instead.
     */
    void requireSetUp() throws DocumentOperationException {
        if (!m.a().a()) {
            if (!Geneious.isHeadless()) {
                throw new DocumentOperationException("You must set up " + getServiceName() + " before you can run Vector Screening.\n" +
                        "To do this, select Tools -> Add/Remove Databases -> Set Up Search Services from the menu, " +
                        "select Custom BLAST in the Service combo box, and follow the instructions given.");
            } else {
                throw new DocumentOperationException("Error in Custom BLAST configuration required for Vector Screening.\n" +
                        "Cannot find setup on Geneious Server in " + getServiceName());
            }
        }
    }
}
