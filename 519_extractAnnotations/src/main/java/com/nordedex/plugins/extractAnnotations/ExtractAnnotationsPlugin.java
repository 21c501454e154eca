/*
 * Declares the extract-annotations plugin: its name, description, version strings, and the two
 * components it contributes, an extract-annotations document operation and the
 * annotation-comparison sequence annotation generator.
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
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds new instances of the operation and, below, of the generator.
     */
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[]{
                new ExtractAnnotationsOperation()
        };
    }

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[]{
                new CompareAnnotationsAnnotationGenerator()
        };
    }



}
