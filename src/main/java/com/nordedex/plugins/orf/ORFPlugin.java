/*
 * Supplies the host framework with fixed identifying and API-range values and a single annotation
 * generator for ORFs.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Geneious plugin which displays sequence ORFs as annotations.
 *
 */
public class ORFPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Open reading frame plugin";
    }

    @Override
    public String getDescription() {
        return "ORF analysis tools";
    }

    @Override
    public String getVersion() {
        return "5.5.7";
    }

    /**
     * Paired with getMinimumApiVersion to bound the API versions this plugin declares support for.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new ORFAnnotationGenerator, so no generator
        // instance is shared between calls.
        return new SequenceAnnotationGenerator[]{new ORFAnnotationGenerator()};
    }

}
