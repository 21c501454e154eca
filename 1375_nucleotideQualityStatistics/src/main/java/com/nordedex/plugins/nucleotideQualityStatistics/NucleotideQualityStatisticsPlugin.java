/*
 * Registers a plugin that describes itself, states its supported API range and supplies one
 * sequence viewer extension factory.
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

    public String getHelp() {
        // Help reuses the description, so editing it changes both.
        return getDescription();
    }

    public String getVersion() {
        return "2025.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major number, unlike the string minimum.
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories(){
        // Each call builds a new array holding one factory.
        return new SequenceViewerExtension.Factory[] {new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
