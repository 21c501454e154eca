/*
 * Declares a plugin that reports its name, description, version and supported API range to the
 * host, and contributes five sequence viewer extension factories for protein statistics.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Protein Statistics";
    }

    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, " +
                "isoelectric point, and extinction coefficient";
    }

    public String getHelp() {
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    public String getVersion() {
        return "2026.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The maximum is a bare major number, unlike the dotted minimum string above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A fresh array of new factory objects is built on every call.
        return new SequenceViewerExtension.Factory[] {
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator(),
        };
    }
}
