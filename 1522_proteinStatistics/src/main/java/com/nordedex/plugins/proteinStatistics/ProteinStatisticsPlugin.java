/*
 * Declares the protein statistics plugin by reporting its name, description, version and supported
 * API range, and by supplying four sequence-viewer extension factories, one for each statistic.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Plugin Main Class
 *
 */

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
        // Help reuses the description, so editing getDescription also changes the help text.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
       // The maximum is a bare major version number, while the minimum is a full version string.
       return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a fresh four-element factory array.
        return new SequenceViewerExtension.Factory[]{
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory()
        };
    }
}
