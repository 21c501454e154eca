package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Registers one document operation that runs the translation alignment.
 */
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
        return "2025.2.2";
    }

    /**
     * @return The maximum version of Geneious API that this plugin will run on (e.g. 1, 2, 3 etc)
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The minimum version of Geneious API that this plugin will run on
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum is a version string while the maximum is an int, so this pairs with the
        // major version 4 returned above.
        return "4.202522";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, so callers get a fresh array with one element
        // every time rather than a shared object.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }

}
