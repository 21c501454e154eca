/*
 * Identifies a plugin by name, description and version, states the API version bounds it supports,
 * and supplies one translation alignment operation as its only document operation.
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
        return "2020.0.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new one-element array and operation instance on every call, so separate calls
        // never share the same objects.
        return new DocumentOperation[]{new TranslationAlignmentOperation()};
    }
}
