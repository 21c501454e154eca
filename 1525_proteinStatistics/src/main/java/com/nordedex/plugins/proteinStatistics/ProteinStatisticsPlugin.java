/*
 * Registers a plugin that supplies four sequence viewer extension factories for protein
 * statistics, and tells the host its name, description, help text, version and supported API
 * range.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Protein Statistics";
    }

    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, isoelectric point, and extinction coefficient";
    }

    /**
     * Help reuses the description, so changing the description changes the help text too.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The maximum is an int holding only the major version, while the minimum is a dotted string;
     * both name major version 4.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new array of new factory instances.
        return new SequenceViewerExtension.Factory[]{
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory()
        };
    }
}
