/*
 * Describes a plugin to its host: name, description, help text, version, the API range it accepts,
 * and the document viewer factories it adds. The host reads these through the overridden getters;
 * the plugin holds no state.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence Lengths Graph";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format." +
                " The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * The upper API bound is an int, while the lower bound is a string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call creates three new factory instances: nucleotide lengths, protein lengths and
        // paired distances.
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
