/*
 * Registers a plugin whose only contribution is one sequence viewer extension factory, along with
 * a fixed name, description, version and supported API range.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as 'Mean Confidence' and 'Expected Errors'";
    }

    /**
     * The help text reuses the description, so editing the description changes both.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array and factory instance on each call; this is the only viewer extension the
     * class supplies.
     */
    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] { new NucleotideQualityPropertiesCalculator.Factory() };
    }
}
