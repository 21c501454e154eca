/*
 * Registers a plugin with the host application that supplies one document operation for extracting
 * annotations and one sequence annotation generator, along with its name, description, version and
 * supported API range.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Extracts named or typed annotations from sequences and alignments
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
        return "2025.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202521";
    }

    /**
     * The upper API bound is a plain integer, unlike the dotted string returned for the minimum.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array holding a new operation instance, so nothing is
        // shared between callers.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call likewise returns a fresh generator instance in a new one-element array.
        return new SequenceAnnotationGenerator[]{new CompareAnnotationsAnnotationGenerator()};
    }
}
