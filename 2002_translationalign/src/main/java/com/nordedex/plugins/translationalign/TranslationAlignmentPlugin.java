/*
 * Describes a plugin to its host: fixed name, description and version text, the host API range it
 * accepts, and a single document operation that performs the translation alignment.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * @version 5.4.4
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
        return "5.4.4";
    }

    @Override
    public int getMaximumApiVersion() {
        // The upper API bound is a whole major number, while the lower bound is a dotted string.
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.44";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance.
        return new DocumentOperation[] {
                new TranslationAlignmentOperation()
        };
    }
}
