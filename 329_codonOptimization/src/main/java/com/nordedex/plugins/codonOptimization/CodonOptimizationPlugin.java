/*
 * Registers one codon optimization sequence annotation generator with the host plugin framework.
 * Also reports the plugin's name, description, version and supported API range; the help text
 * reuses the description.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Creates a new generator instance on each call.
        return new SequenceAnnotationGenerator[] { new CodonOptimizationSequenceAnnotationGenerator() };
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "9.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.912";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

}
