package com.nordedex.plugins.nucleotideQualityStatistics;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

/**
 * Registers the quality statistics viewer extension and declares its supported API range.
 */
public class NucleotideQualityStatisticsPlugin extends NordedexGeneiousPlugin {

    /**
     * Part of the {@link com.nordedex.geneious.publicapi.plugin.Plugin} contract.
     *
     * @return short name for the Plugin.
     */
    @Override
    public String getName() {
        return "Nucleotide Sequence Quality Statistics";
    }

    /**
     * @return short description of the Plugin.
     */
    @Override
    public String getDescription() {
        return "Provides statistics in the sequence viewer based on nucleotide sequence qualities such as 'Mean Confidence' and 'Expected Errors'";
    }

    /**
     * Part of the {@link com.nordedex.geneious.publicapi.plugin.Plugin} contract.
     * that provides help suitable for display using an html viewer. If you supply help, it should contain
     * a short description of the Plugin as well as all of the information that a user might need to use
     * the Plugin properly.<br>
     *
     * @return help suitable for display with an html viewer.
     */
    @Override
    public String getHelp() {
        // Help text is the description itself, so editing the description also changes what the
        // help viewer shows.
        return getDescription();
    }

    /**
     * @return The version of the plugin being installed.
     */
    @Override
    public String getVersion() {
        return "8.0.5";
    }

    /**
     * The minimum is a full version string, while the maximum below is given only as a major
     * version number, so the two are written in different forms.
     */
    @Override
    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return factories for the sequence viewer extensions provided by this Plugin.
     */
    @Override
    public SequenceViewerExtension.Factory[] getSequenceViewerExtensionFactories() {
        // A new array with a single factory is built on each call, so this plugin adds exactly one
        // sequence viewer extension.
        return new SequenceViewerExtension.Factory[]{new NucleotideQualityPropertiesCalculator.Factory()};
    }
}
