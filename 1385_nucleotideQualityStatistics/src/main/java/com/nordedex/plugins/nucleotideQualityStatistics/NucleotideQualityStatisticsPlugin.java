/*
 * Registers a plugin that adds nucleotide quality statistics to the sequence viewer, giving its
 * name, description, help text and API version bounds, and supplying one extension factory from
 * NucleotideQualityPropertiesCalculator.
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
     * Help reuses the description text, so editing getDescription changes both.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new one-element array holding a new factory instance.
     */
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[]{new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
