/*
 * Registers a plugin that adds nucleotide quality statistics to the sequence viewer. The host
 * reads its name, text, supported API range and one viewer extension factory from these overrides.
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
        // Help reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version as an int, while the minimum is a finer-grained
        // string.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Builds a new one-element array on each call.
        return new SequenceViewerExtension.Factory[] { new NucleotideQualityPropertiesCalculator.Factory() };
    }

}
