/*
 * Registers one codon-optimization annotation generator with the host plugin framework, and
 * reports fixed name, description, help, version and API-range values.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding a new generator instance.
        return new SequenceAnnotationGenerator[]{new CodonOptimizationSequenceAnnotationGenerator()};
    }


    public String getName() {
        return "CodonOptimize";
    }

    public String getDescription() {
        return "Tools to support codon optimization";
    }

    public String getHelp() {
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
