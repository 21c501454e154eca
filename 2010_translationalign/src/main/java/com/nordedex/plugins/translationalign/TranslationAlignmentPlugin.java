/*
 * Registers a plugin called Translation Alignment that offers one document operation, a
 * TranslationAlignmentOperation, and states which plugin API versions it supports.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is returned as a string while the maximum is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, returned in a one-element array.
        return new DocumentOperation[]{
                new TranslationAlignmentOperation()
        };
    }


}
