/*
 * Defines a plugin that offers two alignment graphs titled Identity, one for protein and one for
 * nucleotide alignments. Both share one tooltip and identical settings apart from alphabet and the
 * boolean given to a. The factories are built once as instance fields, and
 * getSequenceGraphFactories hands back those same objects.
 */
package com.nordedex.plugins.similarityGraph;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultSequenceGraphFactories;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

public class SimilarityGraphPlugin extends NordedexGeneiousPlugin {
    /**
     * Both factories share this text, so one edit changes the tooltip for both graphs; the html
     * wrapper makes the br tags render as line breaks.
     */
    private static final String IDENTITY_TOOLTIP = "<html>" +
            "Mean pairwise identity over all pairs in the column.<br>" +
            "Green: 100% identity<br>Greeny-brown: at least 30% and under 100% identity<br>Red: below 30% identity" +
            "</html>";
    @Override
    public String getName() {
        return "Similarity graph";
    }

    @Override
    public String getDescription() {
        return "Provides a sequence similarity graph for alignments";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
    }

    @Override
    public SequenceGraphFactory[] getSequenceGraphFactories() {
        // Returns the field instances, protein first, rather than building new factories on each
        // call.
        return new SequenceGraphFactory[] {
                proteinFactory,
                nucleotideFactory,
        };
    }

    private SequenceGraphFactory proteinFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
            IDENTITY_TOOLTIP, true, 15,
            SequenceDocument.Alphabet.PROTEIN, new a(true), false);

    /**
     * Same arguments as the protein factory apart from the alphabet and the false passed to a.
     */
    private SequenceGraphFactory nucleotideFactory = DefaultSequenceGraphFactories.createSequenceAlignmentGraphFactory("Identity",
            IDENTITY_TOOLTIP, true, 15,
            SequenceDocument.Alphabet.NUCLEOTIDE, new a(false), false);

}
