/*
 * Registers the Protein Statistics plugin with the host, reporting its name, description, help,
 * version and supported API range. It also gives the sequence viewer five statistic factories, one
 * each for molecular weight, isoelectric point and charge, extinction coefficient, percent
 * positive and A280.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Plugin class for the Protein Statistics plugin.
 */
public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Protein Statistics";
    }

    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, isoelectric point, and extinction coefficient";
    }

    public String getHelp() {
        // The help text is the description itself.
        return getDescription();
    }

    public String getVersion() {
        return "2027.0.1";
    }

    /**
     * Minimum API version required to load this plugin.
     */
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A280Calculator is passed as an instance rather than through a nested Factory, so it must
        // itself be a SequenceViewerExtension.Factory.
        return new SequenceViewerExtension.Factory[]{
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator()
        };
    }
}
