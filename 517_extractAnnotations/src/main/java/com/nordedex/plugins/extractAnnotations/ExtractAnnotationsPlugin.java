/*
 * Registers the annotation extraction plugin: its name, description and version strings, the API
 * range it accepts, one document operation that runs the extraction and one generator that
 * compares annotations.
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
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The minimum is given as a version string, the maximum as the major API number alone.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new CompareAnnotationsAnnotationGenerator() };
    }
}
