/*
 * Describes a plugin that supplies a single document operation, TranslationAlignmentOperation,
 * plus its name, version and supported API range.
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
        return "2019.2.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Creates a new operation instance on each call rather than reusing one, so each caller
        // receives its own object.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
