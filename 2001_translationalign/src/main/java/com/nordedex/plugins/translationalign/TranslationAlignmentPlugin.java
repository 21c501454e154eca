/*
 * Describes a plugin to its host: fixed name, description and version text, the API version range
 * it accepts, and one TranslationAlignmentOperation as its only document operation.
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
        return "2026.0.2";
    }
    /**
     * The maximum is given as a bare major number, while the minimum below is a string sharing
     * that major 4.
     */
    @Override
    public int getMaximumApiVersion() { return 4; }
    @Override
    public String getMinimumApiVersion() { return "4.202602"; }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[]{ new TranslationAlignmentOperation() };
    }


}
