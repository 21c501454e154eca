/*
 * Registers the sequence lengths plugin with the host application. It supplies the name,
 * description and help text shown to users, the plugin version and the range of API versions it
 * accepts, and three viewer factories: nucleotide lengths, protein lengths and paired distances.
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

    public String getHelp() {
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in histogram-like " +
                "format. The x axis represents the sequence length and the y axis shows the number of " +
                "sequences in the selection that are of this length.";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public int getMaximumApiVersion() {
        // Together with the minimum above, this allows API versions from 4.202004 up to major
        // version 4.
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }
}
