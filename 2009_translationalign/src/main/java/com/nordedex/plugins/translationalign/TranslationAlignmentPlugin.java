package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Translation Alignment";
    }

    /**
     * Gets a description of what this plugin *does*.
     *
     * @return A string used to display a description of what this plugin does.
     */
    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int major version while the minimum below is a string with a minor
        // part, so the plugin loads on any API from 4.57 up to the last 4.x release.
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.57";
    }

    /**
     * Gets all Geneious DocumentOperations provided by this plugin.
     *
     * @return All Geneious DocumentOperations provided by this plugin.
     */
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is created on every call.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }

}
