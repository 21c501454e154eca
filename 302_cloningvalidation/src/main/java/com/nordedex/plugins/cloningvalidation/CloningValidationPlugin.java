/*
 * Describes the cloning validation plugin to its host application: its name, description, help
 * text and version, the range of host API versions it accepts, and the two document operations it
 * offers.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower bound is a version string, while the upper bound below is a plain integer.
        return "4.202614";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds new operation instances.
        return new DocumentOperation[]{new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }
}
