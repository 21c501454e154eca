/*
 * Registers the Extract Annotations plugin with the host. It supplies the plugin's name,
 * description and version, the accepted API version range, one extraction operation and one
 * annotation generator.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExtractAnnotationsPlugin extends NordedexGeneiousPlugin
{
    public String getName() {
        return "Extract Annotations"; //remember to use a short name
    }

    public String getDescription() {
        return "Extracts named or typed annotations from sequences and alignments";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        // The minimum API version is given as a string, while the maximum is the major number 4,
        // which also covers the 4.805 minimum.
        return "4.805";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // The operation is created fresh each time the host asks for it.
        return new DocumentOperation[] {new ExtractAnnotationsOperation()};
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        return new SequenceAnnotationGenerator[] {new CompareAnnotationsAnnotationGenerator()};
    }

}
