/*
 * Describes the plugin with fixed name, description, version and API-range values, and offers one
 * document operation for translation alignment.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

/**
 * Geneious plugin for Translation Alignment.
 * <p>
 * Registers the operations in this plugin.
 */
public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "11.1.5";
    }

    /**
     * The maximum API version is returned as an int, while the minimum comes from a separate
     * method as a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * Builds a new array holding a new operation instance on every call.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new TranslationAlignmentOperation(),
        };
    }
}
