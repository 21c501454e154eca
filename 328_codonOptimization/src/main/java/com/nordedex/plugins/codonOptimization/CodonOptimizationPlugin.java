/*
 * Registers a plugin whose only annotation generator is the codon optimizer, and supplies its
 * name, description, help, version and the API version range it accepts.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

/**
 * Tools for codon optimization.
 */
public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a new generator instance on each call.
        return new SequenceAnnotationGenerator[] {
            new CodonOptimizationSequenceAnnotationGenerator()
        };
    }

    @Override
    public String getName() {
        return "CodonOptimize";
    }

    @Override
    public String getDescription() {
        return "Tools to support codon optimization";
    }

    @Override
    public String getHelp() {
        // Help reuses the description, so editing getDescription changes both texts.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
