package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.IndexRange;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works out which fragments are created by cutting a sequence at its restriction sites.
 */
abstract class FragmentFinder {
    /**
     * Several cut positions can share one map entry's annotations; keys are iterated in map order,
     * and the result is sorted afterwards.
     */
    private final Map<CutPosition, List<SequenceAnnotation>> annotationsByCut;
    private final int sequenceLength;
    private final boolean circular;

    public FragmentFinder(Map<CutPosition, List<SequenceAnnotation>> annotationsByCut, int sequenceLength, boolean circular) {
        this.annotationsByCut = annotationsByCut;
        this.sequenceLength = sequenceLength;
        this.circular = circular;
    }

    /**
     * Subclasses implement this to filter out any CutPositions that they don't want to use to compute fragment lengths
     *
     * @param cutPosition the current cut position
     * @return true if the cut position should be used.
     */
    abstract boolean accept(CutPosition cutPosition);

    /**
     * @param document                 The sequence for which we want to calculate fragment lengths
     * @param onlyUniqueSequenceTarget If true, fragments are computed separately for each enzyme, using only the cut
     *                                 positions of that enzyme's annotations which no earlier enzyme has used.
     * @return The fragments that would be created by cutting the sequence at its restriction sites
     */
    static List<Fragment> findFragments(NucleotideSequenceDocument document, boolean onlyUniqueSequenceTarget) {
        // One map is shared by every finder built below, so each enzyme's pass looks up labels for
        // all cuts, not just its own.
        final Map<CutPosition, List<SequenceAnnotation>> cutAnnotations = RestrictionSites.getCutPositionAnnotations(document);
        // Without the unique-target mode every cut position is used, giving one combined set of
        // fragments.
        if (!onlyUniqueSequenceTarget) {
            return new FragmentFinder(cutAnnotations, document.getSequenceLength(),
                    document.isCircular()) {
                @Override
                boolean accept(CutPosition cutPosition) {
                    return true;
                }
            }.computeFragments();
        }

        List<Fragment> result = new LinkedList<>();
        final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnotations = RestrictionSites.getEnzymeAnnotations(document);
        final Set<SequenceAnnotation> annotationsSeen = new HashSet<>();
        // Enzymes are visited in key order, and annotationsSeen carries over between them, so an
        // annotation is credited only to the first enzyme whose pass accepts its cut.
        for (final RestrictionEnzyme enzyme : enzymeAnnotations.keySet()) {
            FragmentFinder finder = new FragmentFinder(cutAnnotations, document.getSequenceLength(), document.isCircular()) {
                @Override
                boolean accept(CutPosition cutPosition) {
                    // A fresh copy each call, so removeAll never alters the list held in
                    // enzymeAnnotations.
                    List<SequenceAnnotation> unprocessedAnnotationsForEnzyme = new ArrayList<>(enzymeAnnotations.get(enzyme));
                    unprocessedAnnotationsForEnzyme.removeAll(annotationsSeen);
                    boolean hasUniqueSiteForThisEnzyme = false;
                    // A cut is accepted if any annotation at it belongs to this enzyme and has not
                    // been seen yet; matching annotations are marked as seen as a side effect of
                    // the call.
                    for (SequenceAnnotation annotation : cutAnnotations.get(cutPosition)) {
                        if (unprocessedAnnotationsForEnzyme.contains(annotation)) {
                            hasUniqueSiteForThisEnzyme = true;
                            annotationsSeen.add(annotation);
                        }
                    }
                    return hasUniqueSiteForThisEnzyme;
                }
            };
            result.addAll(finder.computeFragments());
        }
        return result;
    }

    public List<Fragment> computeFragments() {
        List<Fragment> result = new LinkedList<>();

        List<CutPosition> cutPositions = new ArrayList<>();
        for (CutPosition position : annotationsByCut.keySet()) {
            if (accept(position)) {
                cutPositions.add(position);
            }
        }

        // With no accepted cuts the sequence is not cut at all, so no fragments are reported, even
        // for a linear sequence.
        if (cutPositions.isEmpty()) {
            return result;
        }

        // A linear sequence gets a cut at index 0, so its first stretch becomes a fragment; the
        // shifted copy added below closes the last one at the sequence end.
        if (!circular) {
            cutPositions.add(new CutPosition(0, 0));
        }

        List<CutPosition> normalized = normaliseAll(cutPositions, sequenceLength);
        Collections.sort(normalized, CutPosition.FORWARD_INDEX_COMPARATOR);
        // The smallest cut starts the walk, and a copy shifted by one sequence length closes it.
        // For example, cuts at 30 and 80 on a 100-long sequence give intervals 31..80 and 81..130.
        CutPosition firstCut = normalized.remove(0);
        normalized.add(new CutPosition(sequenceLength + firstCut.forwardIndex, sequenceLength + firstCut.backwardIndex));

        CutPosition lastCut = firstCut;
        for (CutPosition cutPosition : normalized) {
            IndexRange interval = new IndexRange(lastCut.forwardIndex + 1, cutPosition.forwardIndex);
            // Zero-length intervals come from cuts that coincide; they are skipped, and lastCut
            // stays put.
            if (interval.getLength() > 0) {
                String leftLabel = joinNames(annotationsByCut.get(lastCut));
                // The final cut is a shifted copy of the first one, so on circular sequences its labels come from the first cut
                CutPosition last = circular && cutPosition == normalized.get(normalized.size() - 1) ? firstCut : cutPosition;
                String rightLabel = joinNames(annotationsByCut.get(last));
                // An interval past the sequence end wraps around; the offset lets Fragment map its
                // end back into the sequence, e.g. 130 becomes 30.
                int offset = interval.getEnd() > sequenceLength ? sequenceLength : -1; // -1 marks a fragment that doesn't run past the end of the sequence
                result.add(new Fragment(interval, leftLabel, rightLabel, offset));
                lastCut = cutPosition;
            }
        }
        return result;
    }

    String joinNames(List<SequenceAnnotation> annotations) {
        // A null list (no annotations at that cut, such as the added cut at 0) gives an empty
        // label.
        if (annotations == null) return "";
        List<String> names = new ArrayList<>();
        for (SequenceAnnotation annotation : annotations) {
            names.add(annotation.getName());
        }
        return StringUtilities.join(", ", names);
    }

    private static List<CutPosition> normaliseAll(List<CutPosition> cutPositions, int sequenceLength) {
        List<CutPosition> normalisedCuts = new LinkedList<>();
        for (CutPosition pos : cutPositions) {
            normalisedCuts.add(pos.normaliseForCircularSequence(sequenceLength));
        }
        return normalisedCuts;
    }
}
