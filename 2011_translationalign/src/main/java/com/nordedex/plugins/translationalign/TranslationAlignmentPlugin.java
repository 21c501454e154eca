/*
 * Registers the translation alignment feature as a plugin, giving its fixed name, description,
 * version and API range, and exposing a single TranslationAlignmentOperation through
 * getDocumentOperations.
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
        return "2026.1.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API version is a dotted String, while the maximum is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
