/*
 * Provides the enzyme table for one nucleotide sequence by passing enzyme lists, filtering and
 * fragment data to a single SequenceCutCache built in the constructor. The cut column shows cuts
 * per match, a total cut count or the list of cut positions, and autodetect picks between the
 * first two depending on whether the cache has enzymes.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.List;

/**
 * A table format for looking at the cuts for a single sequence.
 */
public final class SingleSequenceRestrictionReport extends EnzymeTableFormat {

    private SequenceCutCache cache;

    public SingleSequenceRestrictionReport(NucleotideSequenceDocument sequenceDocument) {
        // Defaults to the cut-position list with shading on.
        this(CutsDisplayMode.cutList, sequenceDocument, true);
    }

    public SingleSequenceRestrictionReport(CutsDisplayMode cutDisplayMode, NucleotideSequenceDocument sequence, boolean useShading) {
        super(cutDisplayMode, useShading);
        cache = new SequenceCutCache(sequence);
    }

    @Override
    public boolean hasOnlyCutters() {
        return cache.hasOnlyCutters();
    }

    @Override
    protected void applyEnzymesToShow(EnzymesToShow buttonToSelect) {
        cache.filterEnzymes(buttonToSelect);
    }

    @Override
    protected List<RestrictionEnzyme> computeEnzymes() {
        return cache.getEnzymes();
    }

    private int totalAnnotationIntervals(List<SequenceAnnotation> list) {
        // A null annotation list counts as zero intervals.
        if (list == null) {
            return 0;
        }
        int total = 0;
        for (SequenceAnnotation a : list) {
            // Each interval of an annotation is counted as one match.
            total += a.getIntervals().size();
        }
        return total;
    }

    @Override
    protected String formatCutColumn(RestrictionEnzyme enzyme, CutsDisplayMode displayMode) {
        synchronized (this) {
            // Autodetect resolves to cutsPerMatch when the cache has no enzymes and to cutCount
            // otherwise; it never picks cutList.
            if (displayMode.equals(CutsDisplayMode.autodetect)) {
                displayMode = cache.hasNoEnzymes() ? CutsDisplayMode.cutsPerMatch : CutsDisplayMode.cutCount;
            }
            switch (displayMode) {
                case cutsPerMatch: {
                    return enzyme.getCutsPerMatch() + " per match";
                }
                case cutCount: {
                    // Total cuts are matches times cuts per match, e.g. 3 annotation intervals for
                    // an enzyme cutting twice per match give "6".
                    return "" + totalAnnotationIntervals(cache.getAnnotations(enzyme)) * enzyme.getCutsPerMatch();
                }
                case cutList: {
                    return new CutPositionList(cache.getFragments(enzyme)).toString();
                }
            }
            // Reached only for a mode the switch does not handle.
            throw new IllegalArgumentException();
        }
    }

    @Override
    protected String formatFragmentLengths(RestrictionEnzyme enzyme) {
        // Locks on this report, as formatCutColumn does, so both read the cache under the same
        // monitor.
        synchronized (this) {
            return StringUtilities.join(", ", cache.getFragmentLengths(enzyme));
        }
    }
}
