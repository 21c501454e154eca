/*
 * Describes a plugin to its host through fixed name, description, help, version and API-range
 * values, and supplies three document viewer factories: one each for nucleotide and protein
 * sequence lengths, plus one for paired distances.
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

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }
    
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array of freshly constructed factories on every call, so separate calls never
     * share factory instances.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
