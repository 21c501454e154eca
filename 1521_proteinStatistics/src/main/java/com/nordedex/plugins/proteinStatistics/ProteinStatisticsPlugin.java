/*
 * Registers a plugin that supplies five sequence viewer extensions computing protein statistics,
 * along with its name, description, version and the range of host API versions it accepts.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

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
        // Help text reuses the description, so editing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is given as a bare major version number, while the minimum above is a dotted
        // version string.
        return 4;
    }

    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A280Calculator is placed in this array directly rather than through a nested Factory, so
        // it must itself be a SequenceViewerExtension.Factory.
        return new SequenceViewerExtension.Factory[] {
                new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator()
        };
    }
}
