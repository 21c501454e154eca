/*
 * Registers a host plugin that exposes one codon optimization sequence annotation generator and
 * supplies fixed name, description, help and API-version values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a fresh generator instance.
        return new SequenceAnnotationGenerator[]{
                new CodonOptimizationSequenceAnnotationGenerator()
        };
    }

    public String getName() {
        return "CodonOptimize";
    }

    public String getDescription() {
        return "Tools to support codon optimization";
    }

    public String getHelp() {
        // Help reuses the description, so the two texts always match.
        return getDescription();
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

}
