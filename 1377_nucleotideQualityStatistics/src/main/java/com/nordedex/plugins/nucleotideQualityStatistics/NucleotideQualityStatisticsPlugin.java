/*
 * Registers a Geneious plugin that adds a single sequence viewer extension, built by
 * NucleotideQualityPropertiesCalculator.Factory, and supplies the plugin's name, description, help
 * text, version and supported API range.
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
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as " +
                "'Mean Confidence' and 'Expected Errors'";
    }

    @Override
    public String getHelp() {
        // Help text is the same as the description, so changing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The minimum API version is a dotted string, while the maximum is a whole major version
     * number.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A new one-element array and factory are created on each call.
        return new SequenceViewerExtension.Factory[] {new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
