/*
 * Describes the plugin to its host through fixed name, description and version strings, and
 * supplies one document operation and one sequence annotation generator. Each getter returns a
 * constant or a newly built array, so no state is shared between calls.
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
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new single-element array holding a new operation instance.
        return new DocumentOperation[] {
                new ExtractAnnotationsOperation()
        };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {
                new CompareAnnotationsAnnotationGenerator(),
        };
    }
}
