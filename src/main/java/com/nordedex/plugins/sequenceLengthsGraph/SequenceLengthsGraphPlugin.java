package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin for displaying a histogram of the lengths of sequences in the current selection.
 * <br>
 * Plugin entry point.
 */
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * Returns the name of the Plugin.
     *
     * @return the name of the Plugin.
     */
    public String getName() {
        return "Sequence Lengths Graph";
    }

    /**
     * Returns a short description of the Plugin.
     *
     * @return a short description of the Plugin.
     */
    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    /**
     * Returns the help string for the Plugin.
     *
     * @return the help string for the Plugin.
     */
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x " +
                "axis represents the sequence length and the y axis shows the number of sequences in the selection that are of " +
                "this length.";
    }

    /**
     * Returns the Version of the Plugin.
     *
     * @return the Version of the Plugin.
     */
    public String getVersion() {
        return "5.6.2";
    }

    /**
     * Returns the oldest API version with which this plugin is compatible.
     *
     * @return the oldest API version with which this plugin is compatible.
     */
    public String getMinimumApiVersion() {
        return "4.62";
    }

    /**
     * Returns the latest API Version with which this Plugin is compatible.
     *
     * @return the latest API Version with which this Plugin is compatible.
     */
    public int getMaximumApiVersion() {
        // The maximum is given as a major API version number, while the minimum is a full version
        // string.
        return 4;
    }

    /**
     * Creates the factories for the viewers this plugin provides
     *
     * @return factories for the viewers this plugin provides
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Two length graph factories, one per alphabet, and the insert size viewer for paired
        // contigs.
        return new DocumentViewerFactory[] {new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
