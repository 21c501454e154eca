/*
 * Supplies fixed name, description, version and API version bounds to the host plugin base class,
 * and exposes exactly one sequence annotation generator.
 */
package com.nordedex.plugins.orf;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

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
        return "2021.0.1";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * The minimum API bound is returned as a String, while the maximum above is an int.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array and a new generator.
        return new SequenceAnnotationGenerator[]{new ORFAnnotationGenerator()};
    }
}
