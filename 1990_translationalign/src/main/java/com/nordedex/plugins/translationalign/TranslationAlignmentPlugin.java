/*
 * Registers the translation alignment plugin with its name, description, version and supported API
 * range, and exposes TranslationAlignmentOperation as its one document operation.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Manifest for plugin.
 *
 */
public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "4.7.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.8";
    }

    public DocumentOperation[] getDocumentOperations() {
        // Each call creates a new operation instance.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
