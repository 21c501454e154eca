/*
 * Registers a plugin that adds one sequence viewer extension, and supplies the name, description,
 * version and API bounds the host reads to list and load it.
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
        return "Provides statistics in the sequence viewer based on " +
                "nucleotide sequence qualities such as 'Mean Confidence' and 'Expected Errors'";
    }

    /**
     * The help text reuses the description, so editing getDescription changes both.
     */
    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    /**
     * The maximum is given only as the major number 4, while the minimum is a full version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array holding only the quality properties calculator factory.
     */
    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[] {
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }
}
