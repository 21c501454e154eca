/*
 * Declares a plugin that supplies one sequence viewer extension factory, together with the name,
 * description, version and supported API range it reports to the host.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    @Override
    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as 'Mean Confidence' and 'Expected Errors'";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so editing the description also changes the help.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new one-element array holding a fresh quality properties calculator
        // factory.
        return new SequenceViewerExtension.Factory[]{new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
