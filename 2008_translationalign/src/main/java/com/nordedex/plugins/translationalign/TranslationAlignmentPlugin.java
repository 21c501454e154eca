/*
 * Declares a Geneious plugin that supplies its display name, description, version and supported
 * API range, and hands the host one translation alignment operation.
 */
package com.nordedex.plugins.translationalign;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class TranslationAlignmentPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Translation Alignment";
    }

    public String getDescription() {
        return "Performs a Translation Alignment";
    }

    public String getVersion() {
        return "2026.0.1";
    }

    /**
     * The maximum API version is a plain int, while the minimum below is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202601";
    }

    /**
     * Each call builds a fresh operation instance rather than reusing one.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new TranslationAlignmentOperation()};//only document operation in this particular plugin
    }
}
