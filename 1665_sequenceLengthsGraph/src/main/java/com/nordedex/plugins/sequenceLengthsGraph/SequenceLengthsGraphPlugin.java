/*
 * Describes a plugin to its host by supplying a display name, description, help text, version
 * string, the supported API version range and three document viewer factories.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the " +
                "selected sequences in histogram-like format. The x axis represents " +
                "the sequence length and the y axis shows the number of sequences in " +
                "the selection that are of this length.";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202503";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array holding new factory instances, so callers never share the
        // returned array.
        return new DocumentViewerFactory[] {
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
