package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.Color;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * A color scheme that colors by alignment column rather than by individual residue. The per-character colors of the
 * base class are disabled, so implementations only need to implement prepareColumns() with any pre-calculation to be
 * done for a given list of sequences and gap flag.
 */
public abstract class AlignmentColumnColorScheme extends ColorScheme {
    protected AlignmentColumnColorScheme(String id, String label) {
        super(id, label);
    }

    /**
     * Final so subclasses always stay column based and never use the per-residue colors below.
     */
    @Override
    public final boolean isColumnBased() {
        return true;
    }

    /**
     * Returning null from both character colors forces all coloring through the column
     * preparation.
     */
    @Override
    public final Color getTextColor(char residue) {
        return null;
    }

    @Override
    public final Color getResidueColor(char residue) {
        return null;
    }

    /**
     * Called before rendering with the sequences to color; incorporateGaps says whether gap
     * characters count in the column calculation.
     */
    public abstract void prepareColumns(SequenceGraph.SequencePropertyRetriever propertyRetriever, boolean incorporateGaps,
                                        List<SequenceCharSequence> sequences, SequenceType seqType, ProgressListener progressListener);
}
