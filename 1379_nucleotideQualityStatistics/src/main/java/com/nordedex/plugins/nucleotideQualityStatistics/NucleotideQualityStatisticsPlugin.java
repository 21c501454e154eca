/*
 * Registers a Geneious plugin whose only feature is a sequence viewer extension that reports
 * statistics from nucleotide quality values, while the other overrides supply its name, text,
 * version and supported API range.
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
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities " +
                "such as 'Mean Confidence' and 'Expected Errors'";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Builds a new one-element array on each call, holding only the quality calculator's
        // factory.
        return new SequenceViewerExtension.Factory[]{new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
