/*
 * Registers the annotation-extraction operation as a plugin of the host application, supplying its
 * display name, description and supported API range.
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
        return "5.4.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.42";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Exposes a single document operation, and a new instance is created on every call.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }
}
