/*
 * Declares a plugin that supplies viewers for graphs of nucleotide lengths, protein lengths and
 * paired distances, together with its name, description, help text and version bounds.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like format." +
                " The x axis represents the sequence length and the y axis shows the number of sequences in the selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // Returned as a plain int, unlike the dotted string of the minimum, and equal to that
        // string's leading number.
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array with three new factory instances, so callers share no
        // factory objects between calls.
        return new DocumentViewerFactory[]{ new NucleotideSequenceLengthsGraphViewerFactory(), new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()};
    }
}
