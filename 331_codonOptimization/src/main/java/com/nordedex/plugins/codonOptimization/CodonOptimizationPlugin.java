/*
 * Registers the codon optimization plugin, offering a single annotation generator that performs
 * the optimization, together with the plugin's name, description, help text, version and supported
 * API range.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class CodonOptimizationPlugin extends NordedexGeneiousPlugin {
    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // A fresh generator instance is built on each call.
        return new SequenceAnnotationGenerator[] {new CodonOptimizationSequenceAnnotationGenerator()};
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
        // Help text is simply the description string.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }
}
