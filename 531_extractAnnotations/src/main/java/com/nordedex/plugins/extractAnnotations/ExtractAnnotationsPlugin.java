/*
 * Registers the extract-annotations plugin with the host, reporting its name, description, version
 * and supported API range, and supplying one document operation and one sequence annotation
 * generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() { return "Extract Annotations"; }

    @Override
    public String getDescription() { return "Extracts named or typed annotations from sequences and alignments"; }

    @Override
    public String getVersion() { return "2027.0.1"; }

    @Override
    public String getMinimumApiVersion() { return "4.202701"; }

    @Override
    public int getMaximumApiVersion() { return 4; }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // Each call builds a new one-element array and a new operation instance, so nothing is
        // shared between callers.
        return new DocumentOperation[]{new ExtractAnnotationsOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Likewise returns a fresh array holding a new generator on every call.
        return new SequenceAnnotationGenerator[]{new CompareAnnotationsAnnotationGenerator()};
    }
}
