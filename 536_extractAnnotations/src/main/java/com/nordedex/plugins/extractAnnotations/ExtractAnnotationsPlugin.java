/*
 * Declares a plugin that reports its name, description, version and supported API range, and
 * contributes exactly one document operation and one sequence annotation generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Extracts annotations from a sequence or alignment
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
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower bound is given as a dotted text value, while the upper bound below is a bare
        // major number.
        return "4.202615";
    }
    
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations(){
        // Each call builds a fresh array and operation instance, so no instance is shared between
        // calls.
        return new DocumentOperation[]{
            new ExtractAnnotationsOperation()
        };
    }
    
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Likewise, each call returns a newly created generator.
        return new SequenceAnnotationGenerator[]{
            new CompareAnnotationsAnnotationGenerator()
        };
    }
}
