/*
 * Describes a plugin through fixed name, description, help and version values, and exposes two
 * cloning validation document operations to the host.
 */
package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class CloningValidationPlugin extends NordedexGeneiousPlugin {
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
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * Returns 4, the same number as the part before the dot in the minimum version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new array of new operation instances on every call, in this order.
        return new DocumentOperation[] {
            new CloningValidationOperation(),
            new AlignMenuCloningValidationOperation()
        };
    }
}
