/*
 * Gives the host the plugin's name, description and supported API range, and supplies four
 * sequence viewer statistics factories: molecular weight, isoelectric point, extinction
 * coefficient and pairwise percent positive.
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
     * The help text is the same as the description.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "9.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.912";
    }

    /**
     * The maximum is an integer major version, while the minimum is a finer-grained string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {

        return new SequenceViewerExtension.Factory[] {
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory()
        };
    }
}
