/*
 * Registers a Geneious plugin that supplies its display text, version and API bounds, and the two
 * document operations it offers to the host.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class CloningValidationPlugin extends NordedexGeneiousPlugin{
    public CloningValidationPlugin() {}

    public String getName() {
        return "Cloning Validation Plugin";
    }

    public String getDescription() {
        return "Plugin to run cloning Validation";
    }

    public String getHelp() {
        return "No Help available.";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds new instances on every call, with the standard validation operation first and the
        // alignment-menu variant second.
        return new DocumentOperation[]{new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }
}
