/*
 * Registers the translation alignment operation as a plugin: it reports a name, a description, a
 * plugin version and the supported API version range, and offers one document operation, a new
 * TranslationAlignmentOperation created on each call.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public com.nordedex.geneious.publicapi.plugin.DocumentOperation[] getDocumentOperations() {
        return new com.nordedex.geneious.publicapi.plugin.DocumentOperation[]{
                new TranslationAlignmentOperation()
        };
    }
}
