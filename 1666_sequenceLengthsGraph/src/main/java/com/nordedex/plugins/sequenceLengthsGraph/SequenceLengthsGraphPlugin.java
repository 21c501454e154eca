/*
 * Registers a plugin that offers three document viewer factories: graphs of nucleotide sequence
 * lengths, protein sequence lengths and paired distances. The other methods return fixed name,
 * description, help and version strings.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x axis represents the sequence length and the y axis " +
                "shows the number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "2020.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.202005";
    }

    /**
     * The maximum is a bare int while the minimum above is a string, so the two bounds are
     * reported in different forms.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array with fresh factory instances.
     */
    public com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
