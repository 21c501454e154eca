/*
 * Registers a plugin that reports its name, description, help text and API version bounds, and
 * supplies five factories for sequence viewer extensions.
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
     * Help text reuses the description, so editing the description also changes the help.
     */
    public String getHelp() {
        return this.getDescription();
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * The maximum is a bare major number, while the minimum above is a full version string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A280Calculator is created directly rather than through a nested Factory, so it must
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
