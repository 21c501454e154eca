/*
 * Describes a host plugin: fixed name, description, help and version text, the supported API
 * range, and the two cloning-validation document operations it contributes.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class CloningValidationPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Cloning Validation Plugin";
    }

    @Override
    public String getDescription() {
        return "Plugin to run cloning Validation";
    }

    @Override
    public String getHelp() {
        return "No Help available.";
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    /**
     * The maximum is given only as the major number 4, while the minimum above is a string with a
     * finer part after the dot.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new instances of both operations, returned in this order.
        return new DocumentOperation[] { new CloningValidationOperation(), new AlignMenuCloningValidationOperation() };
    }

}
