/*
 * Plugin descriptor that reports its name, description, help, version and supported API range, and
 * supplies four sequence viewer extension factories.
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
        // Help text is the description string itself, so editing getDescription changes both.
        return getDescription();
    }

    public String getVersion() {
        return "9.1.8";
    }

    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as an int, while the minimum is a version string.
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each call builds a new array holding four fresh factory instances, in the order written.
        return new SequenceViewerExtension.Factory[]{new MolecularWeightCalculator.Factory(), new IsoelectricPointCalculator.Factory(), new ExtinctionCoefficientCalculator.Factory()
                , new PercentPositiveCalculator.Factory()};
    }

}
