/*
 * Registers one translation alignment operation with the plugin host, along with the name,
 * description, version and supported host API range that the host reads.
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
        return "2025.2.1";
    }

    /**
     * The maximum API version is a plain integer, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance in a one-element array.
        return new DocumentOperation[]{
                new TranslationAlignmentOperation()
        };
    }
}
