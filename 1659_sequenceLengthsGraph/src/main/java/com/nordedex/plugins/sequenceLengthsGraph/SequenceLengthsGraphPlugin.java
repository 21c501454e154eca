/*
 * Supplies the host with this plugin's display name, description, help text and version bounds,
 * and hands over the viewers through getDocumentViewerFactories. The other getters return fixed
 * strings.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

/**
 * A plugin which shows a graph of various sequence lengths within a dataset.
 *
 */
public class SequenceLengthsGraphPlugin extends NordedexGeneiousPlugin {
    @Override
    public String getName() {
        return "Sequence Lengths Graph";
    }

    @Override
    public String getDescription() {
        return "Displays lengths of selected sequences";
    }

    @Override
    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format. The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
    }

    /**
     * The upper bound is given as the int 4, while the lower bound above is a dotted string.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding three new factory instances, so no factory object
        // is shared between calls.
        return new DocumentViewerFactory[]{new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(), new PairedDistancesGraphViewerFactory()};
    }
}
