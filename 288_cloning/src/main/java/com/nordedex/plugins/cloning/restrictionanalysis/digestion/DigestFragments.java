/*
 * Turns the restriction sites found on one sequence into LigationFragment descriptors, one per
 * fragment index, each with the enzyme names at its left and right ends and the residue interval
 * it covers. create picks a circular or linear subclass from the document's topology, and the
 * shared constructor flattens every match interval of every site into one CutSitePosition list,
 * keeping the input order. createFragment(i) then bounds fragment i by reading neighbouring
 * entries of that list. The bounds are only correct if the list is ordered by position along the
 * sequence, which is why DigestionTask sorts the sites before calling create.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite;
import com.nordedex.plugins.pointligation.LigationFragment;

import java.util.ArrayList;
import java.util.List;

abstract class DigestFragments {
    protected final URN urn;
    protected final int sequenceIndex;
    protected final List<CutSitePosition> cutSites;
    protected final NucleotideSequenceDocument document;
    protected final boolean interestedInDescendants;

    /**
     * The subclass decides how many fragment indexes exist: a circular sequence with n cuts has n
     * fragments (0..n-1), and a linear one has n+1 fragments (0..n).
     */
    static DigestFragments create(URN urn, int sequenceIndex, List<RestrictionSite> cutSites, NucleotideSequenceDocument document, boolean interestedInDescendants) {
        if(document.isCircular()) {
            return new CircularFragments(urn, sequenceIndex, cutSites, document, interestedInDescendants);
        }
        return new LinearFragments(urn, sequenceIndex, cutSites, document, interestedInDescendants);
    }

    abstract LigationFragment createFragment(int index) throws DocumentOperationException;

    private DigestFragments(URN urn, int sequenceIndex, List<RestrictionSite> cutSites, NucleotideSequenceDocument document, boolean interestedInDescendants) {
        this.urn = urn;
        this.sequenceIndex = sequenceIndex;
        this.cutSites = buildCutSites(cutSites);
        this.document = document;
        this.interestedInDescendants = interestedInDescendants;
    }

    /**
     * A site with k match intervals contributes k entries, in input order and not re-sorted; for
     * example, site A with two intervals and site B with one give [A#0, A#1, B#0].
     */
    private static List<CutSitePosition> buildCutSites(List<RestrictionSite> cutSites) {
        List<CutSitePosition> cutSitePositions = new ArrayList<CutSitePosition>();
        for(RestrictionSite cutSite : cutSites) {
            for(int i = 0; i < cutSite.getMatchIntervals().size(); i++) {
                cutSitePositions.add(new CutSitePosition(cutSite, i));
            }
        }
        return cutSitePositions;
    }

    private static class CircularFragments extends DigestFragments {

        CircularFragments(URN urn, int sequenceIndex, List<RestrictionSite> cutSites, NucleotideSequenceDocument document, boolean interestedInDescendants) {
            super(urn, sequenceIndex, cutSites, document, interestedInDescendants);
        }

        @Override
        LigationFragment createFragment(int index) throws DocumentOperationException {
            // Fragment i runs from just after cut i to cut i+1, and the last fragment wraps past
            // the origin to the first cut. For example, with length 5000 and cuts at 1000 and
            // 3000, fragment 0 is 1001..3000 and fragment 1 is 3001..6000, where 5000 + 1000 marks
            // the wrap.
            return buildFragment(index, cutSites.get(index).cutSite.getEnzymeName(), index == cutSites.size() - 1 ?
                    cutSites.get(0).cutSite.getEnzymeName() : cutSites.get(index + 1).cutSite.getEnzymeName(),
                    cutPosition(cutSites, index) + 1, index == cutSites.size() - 1 ?
                    document.getSequenceLength() + cutPosition(cutSites, 0) : cutPosition(cutSites, index + 1));
        }
    }

    private static class LinearFragments extends DigestFragments {
        LinearFragments(URN urn, int sequenceIndex, List<RestrictionSite> cutSites, NucleotideSequenceDocument document, boolean interestedInDescendants) {
            super(urn, sequenceIndex, cutSites, document, interestedInDescendants);
        }

        @Override
        LigationFragment createFragment(int index) throws DocumentOperationException {
            // n cuts give n+1 pieces, and the outer ends get a null enzyme name because they are
            // sequence ends rather than cuts. For example, with length 5000 and cuts at 1000 and
            // 3000, the fragments are 1..1000, 1001..3000 and 3001..5000.
            return buildFragment(index, index == 0 ? null : cutSites.get(index - 1).cutSite.getEnzymeName(),
                    index == cutSites.size() ? null : cutSites.get(index).cutSite.getEnzymeName(),
                    index == 0 ? 1 : cutPosition(cutSites, index - 1) + 1, index == cutSites.size() ?
                    document.getSequenceLength() : cutPosition(cutSites, index));
        }
    }

    protected LigationFragment buildFragment(int index, String leftEnzymeName, String rightEnzymeName, int minResidue, int maxResidue) throws DocumentOperationException {
        return new LigationFragment(index, urn, sequenceIndex, interestedInDescendants, leftEnzymeName,
                rightEnzymeName, new SequenceAnnotationInterval(minResidue, maxResidue));
    }

    /**
     * The match interval is cast to CutPosition and its position is read. A fragment ends at this
     * residue and the next one starts at position + 1.
     */
    private static int cutPosition(List<CutSitePosition> cutSites, int index) {
        CutSitePosition position = cutSites.get(index);
        return ((CutPosition) position.cutSite.getMatchIntervals().get(position.cutIndex)).position;
    }

    /**
     * Pairs a site with the index of one of its match intervals, so a site that matches several
     * times yields several cut entries.
     */
    private static class CutSitePosition {
        private final RestrictionSite cutSite;
        private final int cutIndex;

        private CutSitePosition(RestrictionSite cutSite, int cutIndex) {
            this.cutSite = cutSite;
            this.cutIndex = cutIndex;
        }
    }
}
