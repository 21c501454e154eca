/*
 * Describes a plugin to the host framework through overridden getters: its name, description, help
 * text, version and supported API range. It also supplies three document viewer factories for
 * graphing sequence lengths and paired distances.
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
        return "The Sequence Lengths Graph displays a summary of the lengths of the selected sequences in " +
                "histogram-like format. The x axis represents the sequence length and the y axis shows the number " +
                "of sequences in the selection that are of this length.";
    }

    public String getVersion() {
        return "2026.1.4";
    }

    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The upper API bound is a bare major number, while the lower bound string above also carries
     * a part after the dot.
     */
    public int getMaximumApiVersion() {
        return 4;
    }

        /**
         * Each call builds fresh factory instances rather than reusing shared ones.
         */
        public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new NucleotideSequenceLengthsGraphViewerFactory(),
                new ProteinSequenceLengthsGraphViewerFactory(),
                new PairedDistancesGraphViewerFactory()
        };
    }

}
