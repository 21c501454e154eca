/*
 * Describes cloning validation to the plugin host by supplying its name, description, help text,
 * version and supported API range, and exposing two document operations that carry out the
 * validation work.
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds new instances of both operations in this order; any further operation must
     * be added to this array to be exposed.
     */
    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }

}
