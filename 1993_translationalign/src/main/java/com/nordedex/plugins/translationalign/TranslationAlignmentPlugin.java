/*
 * Identifies the translation alignment plugin to the host with a name, description and supported
 * API range, and exposes exactly one document operation.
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
        return "2027.0.0";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare int, while the minimum below is a string that begins with the same
        // major number 4.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation object is built on every call, so no instance is shared between calls.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
