/*
 * Registers the plugin with the host, supplying its name, description, version and supported API
 * range, and exposes ExtractAnnotationsOperation as its single document operation.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Extract Annotations";
    }

    @Override
    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is built on every call.
        return new DocumentOperation[] {new ExtractAnnotationsOperation()};
    }
}
