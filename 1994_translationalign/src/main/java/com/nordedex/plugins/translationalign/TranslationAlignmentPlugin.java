/*
 * Declares a host plugin that reports its name, description, version and supported API range, and
 * offers one document operation, a TranslationAlignmentOperation.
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
        return "9.1.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum is a string while the maximum is an int, as the overridden signatures require.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new array and operation are built on each call.
        return new DocumentOperation[]{
                new TranslationAlignmentOperation()
        };
    }
}
