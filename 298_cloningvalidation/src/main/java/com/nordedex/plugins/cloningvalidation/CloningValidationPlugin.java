/*
 * Registers the cloning validation plugin with the host application, supplying its name,
 * description, help text and API version bounds. It exposes two document operations,
 * CloningValidationOperation and AlignMenuCloningValidationOperation, and creates new instances of
 * both on each getDocumentOperations call.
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
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new CloningValidationOperation(),new AlignMenuCloningValidationOperation()};
    }
}
