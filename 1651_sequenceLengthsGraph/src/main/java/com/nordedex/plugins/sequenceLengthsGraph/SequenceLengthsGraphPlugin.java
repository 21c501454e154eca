package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Registers the viewers for nucleotide lengths, protein lengths and paired distances.
 */
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    /**
     * The name of the plugin.
     *
     * @return the name of the plugin.
     */
    public String getName() {
        return "Sequence Lengths Graph";
    }

    /**
     * A description of the plugin.
     *
     * @return a description of the plugin.
     */
    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    /**
     * Help for the plugin.
     *
     * @return help text for this plugin.
     */
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in " +
                "histogram-like format. The x axis represents the sequence length and the y axis shows the " +
                "number of sequences in the selection that are of this length.";
    }

    /**
     * Called by the Geneious to get the version of the plugin.
     *
     * @return the version of the plugin.
     */
    public String getVersion() {
        // Plugin version reported to Geneious, separate from the API versions below.
        return "5.5.4";
    }

    /**
     * The minimum API version of Geneious that is required.
     */
    public String getMinimumApiVersion() {
        // Geneious loads the plugin only where the API is at least this version.
        return "4.54";
    }

    /**
     * Returns the maximum api version supported by the plugin.
     *
     * @return the maximum api version for this version of the class.
     */
    public int getMaximumApiVersion() {
        // Major API version; it must agree with the minimum API version string above.
        return 4;
    }

    /**
     * Each factory decides which selections its viewer applies to.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        DocumentViewerFactory[] tooltipGeneratorPlugins =
                new DocumentViewerFactory[]{
                        new NucleotideSequenceLengthsGraphViewerFactory(),
                        new ProteinSequenceLengthsGraphViewerFactory(),
                        new PairedDistancesGraphViewerFactory()};
        return tooltipGeneratorPlugins;
    }


}
