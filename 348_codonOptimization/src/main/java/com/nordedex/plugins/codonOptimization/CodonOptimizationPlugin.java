/*
 * Registers one sequence annotation generator with the host plugin framework and reports the
 * plugin's name, description, help text, version and supported API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new generator instance and returns it as the array's only element.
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
        // Help reuses the description text unchanged.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is returned as the integer 4, unlike the string minimum.
        return 4;
    }
}
