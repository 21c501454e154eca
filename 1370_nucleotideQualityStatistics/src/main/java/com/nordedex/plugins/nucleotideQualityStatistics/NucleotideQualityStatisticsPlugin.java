/*
 * Registers a sequence viewer plugin that shows statistics derived from nucleotide quality values.
 * Its name, help text and API version bounds are fixed strings or numbers, and its one extension
 * is a calculator factory that does the actual work.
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
        // Help reuses the description, so the two texts cannot drift apart.
        return getDescription();
    }

    public String getVersion() {
    return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";

    }

    /**
     * The minimum bound is a full version string, while this maximum is a bare major number.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new one-element array holding a fresh factory.
        return new SequenceViewerExtension.Factory[]{new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
