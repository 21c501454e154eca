/*
 * Registers a plugin that adds protein statistics panels to the sequence viewer and reports its
 * name, description, help text, version and API range to the host; the panels come from the
 * factory array built in getSequenceViewerExtensionFactories.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Various statistics calculators for proteins
 */
public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Protein Statistics";
    }

    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, isoelectric point, and extinction coefficient";
    }

    /**
     * Help text reuses the description, so the two always match.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    /**
     * The maximum is given as an int, while the minimum is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A new array is built on each call; the last entry is an A280Calculator instance rather
        // than a nested Factory.
        return new SequenceViewerExtension.Factory[]{
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator()
        };
    }
}
