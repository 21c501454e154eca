/*
 * Registers the annotation extraction plugin with the host application: it gives the plugin's
 * name, description, version and accepted API range, and supplies its extraction operation and its
 * annotation generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Extracts regions of sequence based on annotations that match various criteria
 */
public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Extract Annotations";
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call returns a new operation instance; the generator method below likewise builds a new
     * generator each time.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] {new ExtractAnnotationsOperation()};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new CompareAnnotationsAnnotationGenerator()};
    }
}
