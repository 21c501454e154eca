/*
 * Plugin entry point that supplies the host with its name, description, help text, version bounds
 * and the five sequence viewer extension factories that supply the protein statistics.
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

    @Override
    public String getHelp() {
        // Help reuses the description, so editing the description changes both texts.
        return getDescription();
    }

    public String getVersion() {
        return "2026.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202602";
    }

    public int getMaximumApiVersion() {
        return 4;
    }
    
    /**
     * Override the getSequenceViewerExtensionFactories() method to provide a list of new supported sequence statistics.
     */
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // The array length must match the number of assignments below; adding a sixth factory
        // without enlarging it throws ArrayIndexOutOfBoundsException, while enlarging without
        // assigning leaves a null slot.
        SequenceViewerExtension.Factory[] extensions = new SequenceViewerExtension.Factory[5];
        extensions[0] = new MolecularWeightCalculator.Factory();
        extensions[1] = new IsoelectricPointAndChargeCalculator.Factory();
        extensions[2] = new ExtinctionCoefficientCalculator.Factory();
        extensions[3] = new PercentPositiveCalculator.Factory();
        extensions[4] = new A280Calculator();
        return extensions;
    }
}
