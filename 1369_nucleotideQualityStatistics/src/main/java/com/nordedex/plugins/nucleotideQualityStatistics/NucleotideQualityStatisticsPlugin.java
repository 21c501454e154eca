/*
 * Registers the quality statistics calculator with the sequence viewer by returning one
 * NucleotideQualityPropertiesCalculator.Factory. The other overrides return fixed name,
 * description, version and API-range values, with help reusing the description.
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
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A new Factory is created on each call; it has no fields, so every instance behaves
        // alike.
        return new SequenceViewerExtension.Factory[] {
                new NucleotideQualityPropertiesCalculator.Factory()
        };
    }
}
