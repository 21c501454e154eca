/*
 * Registers a Geneious plugin that supplies four protein-statistic sequence viewer extension
 * factories, plus its name, description, version and supported API range.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Protein Statistics";
    }

    @Override
    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, isoelectric point, and extinction coefficient";
    }

    @Override
    public String getHelp() {
        // Help text reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is an int major version while the minimum is a string, since the overridden
        // signatures fix these types.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Builds a new array on each call, one factory per statistic.
        return new SequenceViewerExtension.Factory[] {
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory()
        };
    }
}
