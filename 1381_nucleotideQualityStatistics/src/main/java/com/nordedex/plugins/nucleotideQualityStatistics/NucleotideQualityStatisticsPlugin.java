/*
 * Registers a plugin whose only contribution is one sequence viewer extension factory, alongside
 * the name, description, help text, version and API bounds the host reads.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    @Override
    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as 'Mean Confidence' and 'Expected Errors'";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so changing the description also changes the help.
        return getDescription();
    }

    public String getVersion() {
        return "2026.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.202612";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A fresh single-element array on each call, so the viewer gets exactly one extension
        // factory from this plugin.
        return new SequenceViewerExtension.Factory[]{
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }
}
