/*
 * Describes the cloning validation plugin to the host with fixed name, description, help text,
 * version and API version bounds. It also hands the host two document operations, one for cloning
 * validation and one for alignment-menu cloning validation.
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
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with new operation instances, so no operation objects are
        // shared between calls.
        return new DocumentOperation[]{new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }
}
