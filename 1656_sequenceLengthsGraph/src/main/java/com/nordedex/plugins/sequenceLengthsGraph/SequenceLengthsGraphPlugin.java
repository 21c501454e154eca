/*
 * Describes a plugin to its host application with name, description, help and version strings, an
 * accepted API version range, and three viewer factories that provide its graph views.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * Plugin to graph sequence lengths.
 */
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {

    public String getName() {
        return "Sequence Lengths Graph";
    }

    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. " +
               "The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are " +
               "of this length.";
    }

    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Each call builds a new array of new factories, in this order: nucleotide lengths, protein
     * lengths, paired distances.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(),new ProteinSequenceLengthsGraphViewerFactory(),new PairedDistancesGraphViewerFactory()};
    }

}
