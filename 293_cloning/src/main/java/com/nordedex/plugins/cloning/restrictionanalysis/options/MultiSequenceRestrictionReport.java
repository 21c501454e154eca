/*
 * Builds one enzyme table over several nucleotide sequences, with one SequenceCutCache per
 * sequence created in the constructor in input order. Each overridden hook runs over those caches:
 * filtering goes to every cache, the enzyme list is the ordered union of their enzymes, and cut
 * columns and fragment lengths merge the per-sequence results. The cut column lists positions only
 * when exactly one sequence is cut and otherwise shows a summary count.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.options;

import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A table format for looking at the cuts across several sequences.
 */
public class MultiSequenceRestrictionReport extends EnzymeTableFormat {

    /**
     * One cache per input sequence, in the order given; every method walks this list, so merged
     * output follows that order.
     */
    private final List<SequenceCutCache> cutCaches = new ArrayList<SequenceCutCache>();

    public MultiSequenceRestrictionReport(List<NucleotideSequenceDocument> sequences) {
        super(CutsDisplayMode.cutList, true);
        for (NucleotideSequenceDocument sequence : sequences) {
            cutCaches.add(new SequenceCutCache(sequence));
        }
    }

    @Override
    protected void applyEnzymesToShow(EnzymesToShow enzymesToShow) {
        for (SequenceCutCache cutCache : cutCaches) {
            cutCache.filterEnzymes(enzymesToShow);
        }
    }

    @Override
    protected List<RestrictionEnzyme> computeEnzymes() {
        // The LinkedHashSet drops an enzyme found in more than one cache but keeps first-seen
        // order, so an enzyme cutting both sequence A and sequence B appears once, at A's
        // position.
        Set<RestrictionEnzyme> enzymes = new LinkedHashSet<RestrictionEnzyme>();
        for (SequenceCutCache cutCache : cutCaches) {
            enzymes.addAll(cutCache.getEnzymes());
        }
        return new ArrayList<RestrictionEnzyme>(enzymes);
    }

    @Override
    protected String formatCutColumn(RestrictionEnzyme enzyme, CutsDisplayMode mode) {
        // Only sequences the enzyme actually cuts are kept, and the insertion order keeps the
        // first such sequence first.
        Map<SequenceCutCache, CutPositionList> cutsBySequenceCutCaches = new LinkedHashMap<SequenceCutCache, CutPositionList>();
        for (SequenceCutCache cutCache : cutCaches) {
            List<Integer> fragments = cutCache.getFragments(enzyme);
            if(!fragments.isEmpty()) {
                cutsBySequenceCutCaches.put(cutCache, new CutPositionList(fragments));
            }
        }
        
        // No cut sequence gives the text of an empty list, one gives "name: positions", and more
        // gives a total, e.g. 2 cuts in one sequence and 3 in another yield "5 sites in 2
        // sequences".
        if(cutsBySequenceCutCaches.isEmpty()) {
            return (new CutPositionList(Collections.<Integer>emptyList())).toString();
        }
        else if(cutsBySequenceCutCaches.size() == 1) {
            Map.Entry<SequenceCutCache, CutPositionList> cutCacheToCutPositionList = cutsBySequenceCutCaches.entrySet().iterator().next();
            return cutCacheToCutPositionList.getKey().getSequenceName() + ": " + cutCacheToCutPositionList.getValue().toString();
        }
        else {
            int totalCutCount = totalCutCount(cutsBySequenceCutCaches.values());
            return totalCutCount + " sites in " + cutsBySequenceCutCaches.size() + " sequences";
        }
    }

    private static int totalCutCount(Collection<CutPositionList> values) {
        int totalCuts = 0;
        for (CutPositionList cutsList : values) {
            // Adds the size of each cut sequence's CutPositionList.
            totalCuts += cutsList.size();
        }
        return totalCuts;
    }

    @Override
    protected String formatFragmentLengths(RestrictionEnzyme enzyme) {
        List<Integer> allFragmentLengths = new ArrayList<Integer>();

        for (SequenceCutCache cutCach : cutCaches) {
            // Lengths are concatenated sequence by sequence, with nothing marking which sequence
            // each came from.
            allFragmentLengths.addAll(cutCach.getFragmentLengths(enzyme));
        }
        return StringUtilities.join(", ", allFragmentLengths);
    }

    @Override
    public boolean hasOnlyCutters() {
        // True only when every cache reports only cutters; an empty cache list gives true.
        for (SequenceCutCache cutCach : cutCaches) {
            if(!cutCach.hasOnlyCutters()) {
                return false;
            }
        }
        return true;
    }
}
