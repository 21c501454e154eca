/*
 * Registers a plugin that contributes a single sequence viewer extension factory, a
 * NucleotideQualityPropertiesCalculator.Factory, and reports fixed name, description, help and
 * version strings.
 */
package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Adds nucleotide sequence quality statistics to the sequence viewer.
 */
public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as " +
                "'Mean Confidence' and 'Expected Errors'";
    }

    public String getHelp() {
        // The help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    /**
     * The minimum and maximum API bounds are fixed literals with different return types: a string
     * here and an int below.
     */
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new one-element array holding a fresh factory instance.
        return new SequenceViewerExtension.Factory[] {
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }
}
