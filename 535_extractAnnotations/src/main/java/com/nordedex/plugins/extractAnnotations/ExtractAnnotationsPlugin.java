/*
 * Registers the Extract Annotations plugin with the host, supplying its display name and
 * description, the host API version bounds it declares, one document operation and one sequence
 * annotation generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Plugin entry point for Extract Annotations.
 */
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
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Builds a new one-element array on every call, so each request gets its own
        // ExtractAnnotationsOperation instance.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Like the operations list, this creates a fresh single-entry array and generator each
        // time it is called.
        return new SequenceAnnotationGenerator[]{
            new CompareAnnotationsAnnotationGenerator()
        };
    }
}
