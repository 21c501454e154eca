/*
 * Supplies the plugin's display name, description, help text and version limits, and hands out
 * three document viewer factories for nucleotide lengths, protein lengths and paired distances.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like " +
                "format. The x axis represents the sequence length and the y axis shows the number of sequences in the " +
                "selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is returned as a string, unlike the int returned for the
        // maximum.
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding new factory instances, always in this order.
        return new DocumentViewerFactory[] {
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
