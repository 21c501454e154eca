/*
 * Registers the plugin with the host application by supplying its name, description, version and
 * supported API range, and exposes one document operation, ExtractAnnotationsOperation, which does
 * the extraction.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Extract Annotations";
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public String getMinimumApiVersion() {
         return "4.6";
    }

    public int getMaximumApiVersion() {
         return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ExtractAnnotationsOperation()};
    }
}
