/*
 * Supplies a plugin's display name, description, help text, version and API bounds, and hands out
 * three document viewer factories. All values are fixed literals, so the plugin keeps no state
 * between calls.
 */
package com.nordedex.plugins.sequenceLengthsGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like " +
                "format. The x axis represents the sequence length and the y axis shows the number of sequences in the " +
                "selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The lower API bound is a dotted string with a minor part, while the upper bound below is
        // a bare major number.
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a fresh array with new factory instances, in this fixed order.
        return new DocumentViewerFactory[]{
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
