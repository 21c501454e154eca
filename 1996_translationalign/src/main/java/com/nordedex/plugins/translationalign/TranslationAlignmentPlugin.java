/*
 * Describes a plugin to its host by supplying its name, description, version, supported API range
 * and one document operation, a TranslationAlignmentOperation.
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
        return "2026.1.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The maximum above is an int and this minimum is a String, and together they bound the
     * accepted host API versions.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new array with one newly created operation.
        return new DocumentOperation[]{
                new TranslationAlignmentOperation(),
        };
    }
}
