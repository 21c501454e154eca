/*
 * Supplies a host with fixed strings and API bounds describing a translation alignment plugin, and
 * offers one TranslationAlignmentOperation as its only document operation.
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
        return "2026.1.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted string, while the maximum above is a plain int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
    }

    @Override
    public com.nordedex.geneious.publicapi.plugin.DocumentOperation[] getDocumentOperations() {
        // Each call builds a fresh operation instance rather than reusing one.
        return new com.nordedex.geneious.publicapi.plugin.DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
