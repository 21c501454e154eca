/*
 * Plugin entry point that gives the host fixed name, description and version values, and builds a
 * new operation array and a new generator array on each request. It keeps no fields.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The maximum comes back as an int while the minimum is a string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // One element, so this is the only document operation the plugin offers.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }


    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // One-element array holding a single generator.
        return new SequenceAnnotationGenerator[] {
                new CompareAnnotationsAnnotationGenerator()
        };
    }
}
