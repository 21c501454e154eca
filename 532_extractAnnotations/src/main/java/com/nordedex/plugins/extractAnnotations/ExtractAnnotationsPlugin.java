/*
 * Describes the plugin to the host through fixed name, description, version and API-range values,
 * and supplies one document operation and one sequence annotation generator. Each supplier call
 * builds a new array holding a new instance.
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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    /**
     * The maximum is a bare major number, while the minimum is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Built anew per call, so callers never share one operation object.
        return new DocumentOperation[] { new ExtractAnnotationsOperation() };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new CompareAnnotationsAnnotationGenerator() };
    }   
}
