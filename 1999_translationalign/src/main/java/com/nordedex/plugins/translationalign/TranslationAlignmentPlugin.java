/*
 * Declares a plugin by supplying its display name, description, version and supported API range to
 * the host, and offers a single document operation, a new TranslationAlignmentOperation, as its
 * only action.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Translation Alignment";
    }

    @Override
    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    @Override
    public String getVersion() {
        return "2021.0.3";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, while the minimum below is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
