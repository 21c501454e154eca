package com.nordedex.plugins.cloningvalidation;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Metadata methods return fixed literals, so changing any text needs no other edits here.
 */
public class CloningValidationPlugin extends NordedexGeneiousPlugin {

    /**
     * @return the name displayed for the plugin
     */
    @Override
    public String getName() {
        return "Cloning Validation Plugin";
    }

    /**
     * @return description displayed for a plugin.
     */
    @Override
    public String getDescription() {
        return "Plugin to run cloning Validation";
    }

    /**
     * @return the help text for the plugin.
     */
    @Override
    public String getHelp() {
        return "No Help available.";
    }

    /**
     * @return the current version of the plugin.
     */
    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    /**
     * @return the minimum API version compatible with this plugin.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * @return the  maximum compatible API version.
     */
    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major number while the minimum is a full version string,
        // so together they bound the API range accepted.
        return 4;
    }

    /**
     * @return the document operations provided by this plugin
     */
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array holding fresh instances; these two are the only operations
        // this plugin exposes.
        return new DocumentOperation[]{
                new CloningValidationOperation(),
                new AlignMenuCloningValidationOperation()
        };
    }
}
