/*
 * Registers the sequence lengths graph with the host application, supplying its name, help text,
 * API version bounds and three viewer factories for nucleotide lengths, protein lengths and
 * paired-read distances.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x axis represents " +
                "the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    /**
     * Declares the highest major API version supported, alongside the minimum version string
     * above.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
