/*
 * Plugin entry point that reports fixed metadata to the host and gives the sequence viewer one
 * factory, whose extension computes quality statistics.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin{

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
        // Help reuses the description, so editing getDescription changes both.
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
        // The maximum is a bare major number, while the minimum is a major.minor string.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a fresh array and factory.
        return new SequenceViewerExtension.Factory[] { new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
