package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class builds a list of 'Fragment' objects
 * representing the individual fragments created
 * by a set of restriction enzymes with cutting sites
 * on the given sequence document.
 *
 * <p/>
 * If fragments per enzyme are requested, the fragments are computed
 * separately for each enzyme, skipping cut sites already used by a previous enzyme.
 *
 */
abstract class FragmentBuilder {
    private final Map<CutPosition, List<SequenceAnnotation>> cutSites;
    private final int sequenceLength;
    private final boolean circular;

    public FragmentBuilder(Map<CutPosition, List<SequenceAnnotation>> cutSites, int sequenceLength, boolean circular) {
        this.cutSites = cutSites;
        this.sequenceLength = sequenceLength;
        this.circular = circular;
    }

    /**
     * Decide whether the cut position is used in this fragment
     * building operation.
     * @param position a cut position
     * @return true if the position is accepted by this builder
     */
    abstract boolean accept(CutPosition position);

    /**
     * Facade method that computes fragments (either for all enzymes together or per enzyme)
     * for the given document.
     *
     * @param document   a sequence containing cut sites
     * @param eachEnzyme true to compute the fragments separately for each enzyme
     * @return a List of fragments computed by the specified options
     */
    static List<Fragment> computeFragments(NucleotideSequenceDocument document, boolean eachEnzyme) {
        if (document.getSequenceLength() == 0) {
            return Collections.emptyList();
        }
        List<Fragment> fragments;
        // Each cut position maps to the annotations that cut there; fragment ends are labelled
        // from this map.
        final Map<CutPosition, List<SequenceAnnotation>> map = RestrictionSiteUtils.mapCutPositionsToAnnotations(document);
        if (eachEnzyme) {
            fragments = new LinkedList<Fragment>();
            final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymes = RestrictionSiteUtils.findEnzymes(document);
            final Set<SequenceAnnotation> usedAnnotations = new HashSet<SequenceAnnotation>();
            // The set of used annotations is shared across enzymes, so an annotation counted for
            // an earlier enzyme in key-set order is not counted again for a later one.
            for (RestrictionEnzyme enzyme : enzymes.keySet()) {
                 final FragmentBuilder builder = new FragmentBuilder(map, document.getSequenceLength(), document.isCircular()) {
                    @Override
                    boolean accept(CutPosition position) {
                        // The enzyme's annotation list is copied before removing used ones, so the
                        // list held by the map of enzymes is left unchanged.
                        List<SequenceAnnotation> relevant = new ArrayList<SequenceAnnotation>(enzymes.get(enzyme));
                        relevant.removeAll(usedAnnotations);
                        // annotations already claimed by a previous enzyme are skipped
                        boolean accept = false;
                        for (SequenceAnnotation annotation : map.get(position)) {
                            if (relevant.contains(annotation)) {
                                accept = true;
                                // Accepting a position also marks its matching annotations as
                                // used, so accept has side effects and must be called once per
                                // position.
                                usedAnnotations.add(annotation);
                            }
                        }
                        return accept;
                    }
                };
                fragments.addAll(builder.findFragments());
            }
        } else {
            fragments = new FragmentBuilder(map, document.getSequenceLength(), document.isCircular()) {
                @Override
                boolean accept(CutPosition position) {
                    return true;
                }
            }.findFragments();
        }
        return fragments;
    }

    /**
     * Computes the fragments between the cut positions accepted by this builder.
     * @return A list of fragments
     */
    public List<Fragment> findFragments() {
        List<Fragment> fragments = new LinkedList<Fragment>();
        final List<CutPosition> cutPositions = new ArrayList<CutPosition>();

        for (CutPosition position : cutSites.keySet()) {
            if (accept(position)) {
                cutPositions.add(position);
            }
        }

        if (!cutPositions.isEmpty()) {
            if (!circular) {
                // A linear sequence gets an extra cut at 0 so the first fragment starts at the
                // sequence start.
                cutPositions.add(new CutPosition(0, 0));
            }

            // Every position is shifted by the sequence length before sorting, keeping the later
            // range arithmetic away from zero and negative starts.
            final List<CutPosition> positions = shiftPositions(cutPositions, sequenceLength);
            Collections.sort(positions, CutPosition.a_3);
            // The lowest cut is removed and re-added one sequence length further on, so the last
            // fragment runs from the highest cut to the first cut again; for a circular sequence
            // this closes the ring.
            final CutPosition first = positions.remove(0);             // add a pseudo position at the end
            positions.add(new CutPosition(first.a + sequenceLength, first.b + sequenceLength));

            CutPosition previous = first;
            for (CutPosition position : positions) {
                // For example, with cuts at 10 and 30 the fragment covers bases 11 to 30.
                final com.nordedex.options.d range = new com.nordedex.options.d(previous.a + 1, position.a);  // start one base after the previous cut.
                final int length = range.c();
                // Zero-length ranges, such as two enzymes cutting at the same base, are skipped,
                // and previous is not advanced past them.
                if (length > 0) {                   //only add non-empty fragments.
                    final String left = joinNames(cutSites.get(previous));
                    // The wrap-around pseudo position has no entry in the map, so on a circular
                    // sequence its right label is taken from the first cut.
                    final CutPosition cutPosition = circular && position == positions.get(positions.size() - 1) ? first : position;
                    final String right = joinNames(cutSites.get(cutPosition));
                    // A range ending beyond the sequence length marks a fragment that crosses the
                    // end of the sequence; it gets the sequence length as its index, others get
                    // -1.
                    final int originalSequenceIndex = range.b() > sequenceLength ? sequenceLength : -1;
                    Fragment newFragment = new Fragment(range, left, right, originalSequenceIndex);
                    fragments.add(newFragment);
                    previous = position;
                }
            }
        }
        return fragments;
    }

    /**
     * Joins all enzyme names of the cut position by ', '. If list is null, returns an empty string.
     * @param columnOne the annotations at a cut position
     * @return the joined names
     */
    String joinNames(final List<SequenceAnnotation> columnOne) {
        // A null list gives an empty name, as for the added pseudo position at 0.
        if (columnOne == null) {
            return "";
        }
        final List<String> enzymeNames = new ArrayList<String>();
        for (SequenceAnnotation annotation : columnOne) {
            enzymeNames.add(annotation.getName());
        }

        return StringUtilities.join(", ", enzymeNames);
    }

    /**
     * Shift a list of cut positions by a given offset
     *
     * @param positions   a list of cut positions
     * @param offset      a number
     * @return a list of cut positions where each position is shifted by the given offset.
     */
    private static List<CutPosition> shiftPositions(List<CutPosition> positions, int offset) {
        final List<CutPosition> shifted = new LinkedList<CutPosition>();
        for (CutPosition position : positions) {
            shifted.add(position.a(offset));
        }
        return shifted;
    }
}
