/*
 * Declares a Geneious plugin's name, description, version and supported API range, and offers one
 * translation alignment operation to the host.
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
        return "2026.1.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new operation instance, so callers never share one object between
        // calls.
        return new DocumentOperation[] {new TranslationAlignmentOperation()};
    }
}
