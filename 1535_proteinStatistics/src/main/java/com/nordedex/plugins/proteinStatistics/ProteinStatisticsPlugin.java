/*
 * Registers a plugin that adds four protein statistics calculators to the sequence viewer, and
 * reports its name, description, version and the range of API versions it accepts.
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

    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "11.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1115";
    }

    /**
     * The maximum is a plain whole number, while the minimum is a dotted string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new array with a new instance of each of the four calculator
        // factories.
        return new SequenceViewerExtension.Factory[] {
            new MolecularWeightCalculator.Factory(),
            new IsoelectricPointCalculator.Factory(),
            new ExtinctionCoefficientCalculator.Factory(),
            new PercentPositiveCalculator.Factory()
        };
    }
}
