/*
 * Declares a Geneious plugin that supplies protein statistics to the sequence viewer by returning
 * extension factories, one for each calculator, along with its name, description, version and
 * supported API range.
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
     * Help text is the description itself, so any edit to getDescription also changes the help
     * shown.
     */
    public String getHelp() {
        return getDescription();
    }

    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion(){ return "4.202612"; }

    /**
     * The upper bound is an int, while the lower bound is a string.
     */
    public int getMaximumApiVersion() {
        return 4;  //  hard-coded API version to return.
    }

    /**
     * A new array and new factory instances are built on every call, in this fixed order.
     */
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        return new SequenceViewerExtension.Factory[]{
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator()
        };
    }
}
