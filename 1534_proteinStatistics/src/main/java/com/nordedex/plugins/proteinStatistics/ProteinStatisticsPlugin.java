package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * ProteinStatisticsPlugin is the plugin class for Geneious accessory plugins. It defines the name,
 * description and help information for your plugins.
 */
public class ProteinStatisticsPlugin extends NordedexGeneiousPlugin {

    /**
     * Should return the name of your plugin.
     *
     * @return the name of your plugin.
     */
    public String getName() {
        return "Protein Statistics";
    }

    /**
     * Should return a brief description of what your plugin does.
     *
     * @return a brief description of what your plugin does.
     */
    public String getDescription() {
        return "Provides protein statistics in the sequence viewer such as molecular weight, " +
                "isoelectric point, and extinction coefficient";
    }

    /**
     * Should return a longer description of what your plugin does.
     *
     * @return the help information for this plugin.
     */
    public String getHelp() {
        // The help text reuses the description, so any edit there also changes the help shown.
        return getDescription();
    }

    /**
     * The current version of your plugin.
     */
    public String getVersion() {
        return "2026.1.4";
    }

    /**
     * This method should return the earliest plugin API version which works with your plugin.
     *
     * @return the minimum plugin API version.
     */
    public String getMinimumApiVersion() {
        // The minimum version is a string, while the maximum below is a plain int. The two are
        // kept in different forms, so a change to one cannot be copied to the other as is.
        return "4.202614";
    }


    /**
     * This method should return the latest plugin API version with which your plugin has been tested.
     *
     * @return the maximum plugin API version.
     * @see #getMinimumApiVersion()
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * This method should return an array of factories which create {@link com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension}s.
     *
     * @return an array of the factories for SequenceViewerExtensions.
     */
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // Each factory adds one statistic to the sequence viewer, and the order of this array is
        // the order in which they are registered. A280Calculator is passed in directly rather than
        // through a nested Factory, so it must itself be a SequenceViewerExtension.Factory.
        return new SequenceViewerExtension.Factory[]{new MolecularWeightCalculator.Factory(),
                new IsoelectricPointAndChargeCalculator.Factory(),
                new ExtinctionCoefficientCalculator.Factory(),
                new PercentPositiveCalculator.Factory(),
                new A280Calculator()};
    }
}
