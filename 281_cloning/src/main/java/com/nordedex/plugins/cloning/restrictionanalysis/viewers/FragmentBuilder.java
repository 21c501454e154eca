package com.nordedex.plugins.cloning.restrictionanalysis.viewers;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.Interval;
import com.nordedex.plugins.cloning.restrictionanalysis.CutSiteMapper;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeSiteFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains logic to create a single fragment, or to construct fragments from a list of positions.
 */
abstract class FragmentBuilder {
    private final String documentName;
    private final Map<CutPosition, List<SequenceAnnotation>> cutPositionAnnotations;
    private final int sequenceLength;
    private final boolean circular;

    /**
     * Construct FragmentBuilder
     *
     * @param documentName the name of the document
     * @param cutPositionAnnotations map of CutPosition to list of restriction site annotations
     * @param sequenceLength the length of the sequence
     * @param circular true if the sequence is circular, false otherwise
     */
    public FragmentBuilder(String documentName, Map<CutPosition, List<SequenceAnnotation>> cutPositionAnnotations,
                           int sequenceLength, boolean circular) {
        this.documentName = documentName;
        this.cutPositionAnnotations = cutPositionAnnotations;
        this.sequenceLength = sequenceLength;
        this.circular = circular;
    }

    /**
     * Returns true if the builder will handle the cut site at <code>position</code>
     *
     * @param position a CutPosition
     * @return true if the builder will handle the cut site at <code>position</code>
     */
    abstract boolean accepts(CutPosition position);

    /**
     * @param documents the sequences to cut
     * @param splitByEnzyme true if fragments are to be calculated for each enzyme independently.
     * @return the fragments for these documents
     */
    static List<Fragment> buildFragments(SequenceDocument[] documents,
                                         boolean splitByEnzyme) {
        List<Fragment> fragments = new ArrayList<Fragment>();

        for (final SequenceDocument document : documents) {
            if (document.getSequenceLength() != 0) { // Skip sequences without residues
                final Map<CutPosition, List<SequenceAnnotation>> cutPositionAnnotations = CutSiteMapper.mapCutPositions(document);
                if (splitByEnzyme) {
                    final Map<RestrictionEnzyme, List<SequenceAnnotation>> enzymeSites = EnzymeSiteFinder.findEnzymeSites(document);
                    // Shared across every enzyme of this document, so a site found by an earlier
                    // enzyme is not claimed by a later one.
                    final Set<SequenceAnnotation> usedSites = new HashSet<SequenceAnnotation>();  //tracks which cut sites have been used
                    for (final RestrictionEnzyme enzyme : enzymeSites.keySet()) {
                        FragmentBuilder cutSiteCalculator = new FragmentBuilder(
                                document.getName(),
                                cutPositionAnnotations,
                                document.getSequenceLength(),
                                document.isCircular()
                        ) {
                            @Override
                            boolean accepts(CutPosition position) {
                                // accepts records the sites it matches, so it changes state: each
                                // position should be tested once per builder, as computeFragments
                                // does.
                                List<SequenceAnnotation> possibleSites = new ArrayList<SequenceAnnotation>(enzymeSites.get(enzyme));
                                possibleSites.removeAll(usedSites);
                                boolean containsEnzyme = false;
                                List<SequenceAnnotation> annotations = cutPositionAnnotations.get(position);
                                // Assumes every position passed in is a key of the map; an absent
                                // key would make this null.
                                for (SequenceAnnotation annotation : annotations) {
                                    if (possibleSites.contains(annotation)) {
                                        containsEnzyme = true;

                                        // each cut site is used by only one enzyme
                                        usedSites.add(annotation);
                                    }
                                }
                                return containsEnzyme;
                            }
                        };
                        List<Fragment> sequenceFragments = cutSiteCalculator.computeFragments();
                        fragments.addAll(sequenceFragments);
                    }
                } else {
                    FragmentBuilder cutSiteCalculator = new FragmentBuilder(document.getName(),
                            cutPositionAnnotations, document.getSequenceLength(), document.isCircular()) {
                        @Override
                        boolean accepts(CutPosition position) {
                            return true;
                        }
                    };
                    List<Fragment> newFragments = cutSiteCalculator.computeFragments();

                    fragments.addAll(newFragments);
                }
            }
        }

        return fragments;
    }

    /**
     * @return List<Fragment> containing the fragments
     */
    public List<Fragment> computeFragments() {
        List<Fragment> fragments = new LinkedList<Fragment>();

        List<CutPosition> cutSites = new ArrayList<CutPosition>();
        for (CutPosition cutPosition : cutPositionAnnotations.keySet()) {
            if (accepts(cutPosition)) {
                cutSites.add(cutPosition);
            }
        }

        // With no accepted cuts no fragment is produced, even for a linear sequence, because the
        // start is only added as a cut after this check.
        if (cutSites.isEmpty()) {
            return fragments; // no fragments to create
        }

        if (!circular) {
            // sequence is linear.  Treat the start of the sequence as a cut site.
            cutSites.add(new CutPosition(0, 0));
        }

        // Cut positions are wrapped into the sequence length before sorting, so a circular site
        // that crosses the origin sorts by its wrapped place.
        List<CutPosition> wrappedCutSites = offsetPositions(cutSites, sequenceLength);
        Collections.sort(wrappedCutSites, CutPosition.COMPARATOR);

        // Adding the first cut again, shifted by one sequence length, closes the loop: on a
        // circular sequence of length 100 with cuts at 10 and 60, the fragments are 11-60 and
        // 61-110.
        CutPosition firstCut = wrappedCutSites.remove(0);
        CutPosition dummyWrapAroundPosition = new CutPosition(sequenceLength + firstCut.topStrand,
                sequenceLength + firstCut.bottomStrand);
        wrappedCutSites.add(dummyWrapAroundPosition);

        CutPosition previousCutSite = firstCut;
        for (CutPosition nextCutSite : wrappedCutSites) {
            // A fragment starts one base after the previous cut and ends at the next cut's
            // top-strand position.
            Interval range = // exclusive of the cut sites
                    new Interval(previousCutSite.topStrand + 1, nextCutSite.topStrand);

            // Zero-length ranges from duplicate positions are skipped, and previousCutSite is not
            // advanced, so the next fragment still starts after the earlier cut.
            if (range.getLength() > 0) {
                String startBases = joinAnnotationNames(cutPositionAnnotations.get(previousCutSite));

                boolean isLastFragment = circular && nextCutSite == wrappedCutSites.get(
                        wrappedCutSites.size() - 1
                );
                // The final circular fragment ends at the shifted copy, which is not a map key, so
                // the first cut is used to look up its end names.
                CutPosition actualEndPosition = isLastFragment ? firstCut : nextCutSite;

                String endBases = joinAnnotationNames(cutPositionAnnotations.get(actualEndPosition));

                int wrapIndex = -1;
                // An end past the sequence length means the fragment runs across the origin of a
                // circular sequence.
                if (range.getEnd() > sequenceLength) {
                    wrapIndex = sequenceLength; // beyond this base, a fragment wraps the end point
                }

                Fragment fragment = new Fragment(
                        documentName,
                        range,
                        startBases,
                        endBases,
                        wrapIndex
                );

                fragments.add(fragment);
                previousCutSite = nextCutSite;
            }
        }

        return fragments;
    }

    String joinAnnotationNames(List<SequenceAnnotation> annotations) {
        // A null list gives an empty name, e.g. for the added linear start position, which has no
        // annotations.
        if (annotations == null) {
            return "";
        }

        List<String> names = new ArrayList<String>();
        for (SequenceAnnotation annotation : annotations) {
            names.add(annotation.getName());
        }

        return StringUtilities.join(", ", names);
    }

    private static List<CutPosition> offsetPositions(List<CutPosition> positions, int offset){
        List<CutPosition> results = new LinkedList<CutPosition>();
        for (CutPosition position : positions) {
            results.add(position.wrap(offset));
        }
        return results;
    }
}
