/*
 * Registers one sequence viewer extension, a NucleotideQualityPropertiesCalculator factory. Every
 * other method returns a fixed name, description, help text, version or API bound.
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
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API bound is a dotted string, while the maximum below is a bare int; both
        // start at 4.
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new array holding exactly one fresh factory.
        return new SequenceViewerExtension.Factory[] {
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }
}
