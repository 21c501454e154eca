/*
 * Describes a Geneious plugin to its host: its name, description, own version, supported API
 * range, and the one sequence annotation generator it contributes.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class FindMotifPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Find Motif";
    }

    @Override
    public String getDescription() {
        return "Finds motifs in sequences";
    }

    @Override
    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new one-element array holding a new MotifAnnotationGenerator.
        return new SequenceAnnotationGenerator[] {
                new MotifAnnotationGenerator()
        };
    }
}
