package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.Color;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Some color schemes can't be calculated on the fly (i.e.:  residue by residue).
 * They need to be calculated up front for the whole alignment
 */
public abstract class AlignmentColumnColorScheme extends ColorScheme {

    protected AlignmentColumnColorScheme(String id, String description) {
        super(id, description);
    }

    /**
     * @param graphsRetriever                 Used to store calculated graph properties
     * @param sequences                       The sequences upon which the properties are calculated
     * @param type                            The sequence type (e.g.: DNA, RNA, AA)
     * @param progressListener                A progress listener to reflect the status of calculating the properties for the whole alignment
     */
    public abstract void calculateProperties(SequenceGraph.SequencePropertyRetriever graphsRetriever, boolean isNucleotide, List<SequenceCharSequence> sequences,
                                             SequenceType type, ProgressListener progressListener);

    /**
     * Always true, so the inherited useForGraphColors is always false for these schemes.
     */
    @Override
    public final boolean isIndexColorScheme() {
        return true;
    }

    /**
     * Final and null because a color here depends on the column, not the residue alone. Subclasses
     * must override the index-based overloads, since the inherited ones delegate here and would
     * yield null.
     */
    @Override
    public final Color lookupForegroundColor(char residue) {
        return null;
    }

    @Override
    public final Color lookupBackgroundColor(char residue) {
        return null;
    }
}
