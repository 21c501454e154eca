/*
 * Declares a Geneious plugin that gives the host its name, description and API version limits, and
 * supplies one document operation for extracting annotations and one sequence annotation
 * generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Extract Annotations";
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a fresh one-element array holding a new operation instance, so calls never
     * share an instance.
     */
    public DocumentOperation[] getDocumentOperations(){
        DocumentOperation[] operations = new DocumentOperation[1];
        operations[0] = new ExtractAnnotationsOperation();
        return operations;
    }

    /**
     * Follows the same pattern as the operations, creating a new single generator on every call.
     */
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators(){
        SequenceAnnotationGenerator[] annotationGenerators = new SequenceAnnotationGenerator[1];
        annotationGenerators[0] = new CompareAnnotationsAnnotationGenerator();
        return annotationGenerators;
    }
}
