/*
 * Registers the plugin with the host application by supplying its name, description and version
 * strings, plus one document operation and one sequence annotation generator, each built fresh on
 * every call.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Extract Annotations";
    }

    @Override
    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    /**
     * The minimum API version is given as a string, while the maximum is a plain int major
     * version.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        return new DocumentOperation[] { new ExtractAnnotationsOperation() };
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] { new CompareAnnotationsAnnotationGenerator() };
    }
}
