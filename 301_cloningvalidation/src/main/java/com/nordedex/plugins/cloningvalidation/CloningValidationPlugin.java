package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Geneious plugin that registers the cloning validation operations.
 */
public class CloningValidationPlugin extends NordedexGeneiousPlugin {

    /**
     * @return The name of your plugin
     */
    public String getName() {
        return "Cloning Validation Plugin";
    }

    /**
     * @return The description for your plugin
     */
    public String getDescription() {
        return "Plugin to run cloning Validation";
    }

    /**
     * @return The help text for your plugin
     */
    public String getHelp() {
        return "No Help available.";
    }

    /**
     * @return the plugin version
     */
    public String getVersion() {
        return "2026.1.1";
    }

    /**
     * @return the earliest Geneious API version supported by this plugin.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * @return the maximum major Geneious version the plugin works on.
     */
    @Override
    public int getMaximumApiVersion() {
        // The minimum version string also starts with 4, so the supported range stays within major
        // version 4; change both values together.
        return 4;
    }

    /**
     * @return the document operations registered by this plugin
     */
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with new operation instances, so changes a caller makes to
        // one returned array never reach later calls.
        return new DocumentOperation[] {new CloningValidationOperation(), new AlignMenuCloningValidationOperation()};
    }

}
