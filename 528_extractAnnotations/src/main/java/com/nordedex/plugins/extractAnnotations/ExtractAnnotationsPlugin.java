/*
 * Describes the plugin to the host: a display name, a description, version bounds, and the two
 * components it adds. Each getter for those components builds a new array holding a fresh instance
 * on every call.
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
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The array holds exactly one operation; any further operation would need its own entry
        // here.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // The only annotation generator this plugin adds.
        return new SequenceAnnotationGenerator[]{new CompareAnnotationsAnnotationGenerator()};
    }

}
