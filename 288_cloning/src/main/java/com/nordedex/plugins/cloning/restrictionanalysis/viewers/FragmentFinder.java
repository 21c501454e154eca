/*
 * Splits a nucleotide sequence into fragments between cut positions and produces one EnzymeRow per
 * fragment, carrying the annotation names found at both of its bounding cuts. getFragments reads
 * the cut-position annotations once and creates anonymous subclasses whose accepts decides which
 * cuts count: all of them, or, per enzyme, only cuts that carry that enzyme's annotations.
 * computeFragments filters the cuts through accepts, adds a start cut for linear sequences, shifts
 * and sorts them, then walks consecutive pairs. In per-enzyme mode a set of used annotations,
 * shared by every pass and filled while accepts runs, stops one annotation from being claimed by
 * two enzymes.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.e;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the fragments of a sequence that lie between accepted cut positions.
 */
abstract class FragmentFinder {

    /**
     * Whether the given cut position bounds a fragment.
     */
    abstract boolean accepts(CutPosition position);

    /**
     * The map supplies both the candidate cuts and the names shown at fragment ends; length is the
     * shift amount, the offset for the wrap-around cut and the limit for flagging overlong
     * fragments.
     */
    public FragmentFinder(Map<CutPosition, List<SequenceAnnotation>> annotationsByCut, int length, boolean circular) {
        this.annotationsByCut = annotationsByCut;
        sequenceLength = length;
        this.circular = circular;
    }

    private final Map<CutPosition, List<SequenceAnnotation>> annotationsByCut;
    private final int sequenceLength;
    private final boolean circular;

    /**
     * Computes the fragments of a document, either for each enzyme separately or for all cuts together.
     */
    static List<EnzymeRow> getFragments(NucleotideSequenceDocument doc, final boolean byEnzyme) {
        // An empty sequence returns before any annotation lookup happens.
        if(doc.getSequenceLength() == 0) {
            return Collections.emptyList();
        }
        final Map<CutPosition, List<SequenceAnnotation>> cutAnnotations = CutSiteUtilities.getCutPositionAnnotations(doc);
        if(byEnzyme) {
            List<EnzymeRow> results = new LinkedList<EnzymeRow>();
            final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeAnnotations =
                    EnzymeAnnotationMapper.mapByEnzyme(doc);
            // Because this set outlives each pass, an annotation mapped to several enzymes is
            // claimed by whichever enzyme the keySet iteration reaches first, and later passes
            // filter it out.
            final Set<SequenceAnnotation> usedAnnotations = new HashSet<SequenceAnnotation>();
            for(final RestrictionEnzyme enzyme : enzymeAnnotations.keySet()) {
                results.addAll(new FragmentFinder(cutAnnotations, doc.getSequenceLength(), doc.isCircular()) {
                    @Override boolean accepts(CutPosition position) {
                        // A fresh copy is taken on every call so removeAll never alters the list
                        // stored in enzymeAnnotations.
                        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(enzymeAnnotations.get(enzyme));
                        annotations.removeAll(usedAnnotations);
                        boolean accepted = false;
                        // The loop does not stop at the first match: every matching annotation at
                        // the position is marked used.
                        for (SequenceAnnotation annotation : cutAnnotations.get(position)) {
                            if(annotations.contains(annotation)) {
                                accepted = true;
                                usedAnnotations.add(annotation);
                            }
                        }
                        return accepted;
                    }
                }.computeFragments());
            }
            return results;
        } else {
            // Accepting every cut gives a single fragment list for the combined digest.
            return new FragmentFinder(cutAnnotations, doc.getSequenceLength(), doc.isCircular()) {
                @Override boolean accepts(CutPosition position) {
                    return true;
                }
            }.computeFragments();
        }
    }

    /**
     * Example: if after shifting and sorting the a values are 0, 30 and 70 on a length-100
     * sequence, 0 is removed and a copy at 100 appended, giving pairs 0–30, 30–70 and 70–100 and
     * ranges built from 1 and 30, 31 and 70, and 71 and 100.
     */
    public List<EnzymeRow> computeFragments() {
        List<EnzymeRow> fragments = new LinkedList<EnzymeRow>();

        List<CutPosition> positions = new ArrayList<CutPosition>();
        for (CutPosition position : annotationsByCut.keySet()) {
            if(accepts(position)) {
                positions.add(position);
            }
        }
        // With no accepted cut a linear sequence also yields nothing, since the start cut is added
        // only after this check.
        if(positions.isEmpty()) {
            return fragments;
        }
        // A linear sequence gets an extra cut at position 0.
        if(!circular) {
            positions.add(new CutPosition(0, 0));
        }

        // positions now refers to a new LinkedList, so the later remove(0), add and get calls act
        // on that list.
        positions = shiftCutPositions(positions, sequenceLength);

        Collections.sort(positions, CutPosition.c);
        // The first cut starts the first fragment; a copy offset by the sequence length
        // is appended so that it also ends the last fragment.
        CutPosition initialCutPoint = positions.remove(0);
        positions.add(new CutPosition(sequenceLength +initialCutPoint.a,
                sequenceLength +initialCutPoint.b));
        // Now create fragments between the cut points
        CutPosition previousPosition = initialCutPoint;
        for (CutPosition position: positions) {
            e range = new e(previousPosition.a +1, position.a);

            if(range.d() <= 0) {
                // Skip zero-length fragments.
                continue;
            }
            // A position with no entry in the map gives null, which joinNames turns into an empty
            // string.
            String enzymeNames1 = joinNames(annotationsByCut.get(previousPosition));

            // On a circular sequence the last fragment ends at the initial cut point.
            CutPosition endOfFragment = (circular && position == positions.get(positions.size() - 1))
                    ? initialCutPoint : position;

            // On a linear sequence the appended copy itself serves as the end, so the last
            // fragment's closing names come from whatever the map holds for that copy.
            String enzymeNames2 = joinNames(annotationsByCut.get(endOfFragment));
            // Marks fragments that extend beyond the end of the sequence.
            int endCut = range.c() > sequenceLength ? sequenceLength : -1;
            fragments.add(new EnzymeRow(range, enzymeNames1, enzymeNames2, endCut));
            // Skipped fragments do not advance previousPosition, so the next kept fragment starts
            // from the last cut that closed a kept one.
            previousPosition = position;
        }
        return fragments;
    }

    /**
     * Null gives an empty string; otherwise names are joined in list order, so annotations named X
     * and Y give "X, Y".
     */
    String joinNames(List<SequenceAnnotation> annotations) {
        if(annotations == null) {
            return "";
        }
        List<String> names = new ArrayList<String>();
        for (SequenceAnnotation annotation : annotations) {
            names.add(annotation.getName());
        }
        return StringUtilities.join(", ", names);
    }

    /**
     * Builds a new list holding the result of a(shiftBy) for each position in order, without
     * adding to or removing from the caller's list.
     */
    private static List<CutPosition> shiftCutPositions(List<CutPosition> cutPositions, int shiftBy) {
        List<CutPosition> result = new LinkedList<CutPosition>();
        for(CutPosition c : cutPositions) {
            result.add(c.a(shiftBy));
        }
        return result;
    }

}
