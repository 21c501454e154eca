/*
 * Splits a nucleotide sequence into the fragments left between restriction cut sites, and builds a
 * LigationFragment for one fragment at a time. The static factory picks a linear or a circular
 * locator from the sequence's topology. Both flatten the given restriction information into one
 * entry per cut position, then take a fragment number and read the enzyme names and cut positions
 * on either side of it. The bounds are wrapped in a SequenceAnnotationInterval. Entries are never
 * sorted, so fragment bounds follow the order of the input list and the order of each enzyme's cut
 * positions.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.pointligation.LigationFragment;

import java.util.ArrayList;
import java.util.List;

abstract class FragmentLocator {
    protected final URN urn;
    protected final int documentIndex;
    /**
     * Flattened list with one entry per cut position, not one per enzyme, so its size can exceed
     * the size of the list passed in.
     */
    protected final List<CutSiteEntry> cutSites;
    protected final NucleotideSequenceDocument sequence;
    protected final boolean interestedInParentDescendants;

    /**
     * Pairs an enzyme's restriction information with the index of one of its cut positions; an
     * enzyme that cuts twice yields two entries sharing the same information.
     */
    private static class CutSiteEntry {
        private final RestrictionInformation information;
        private final int cutIndex;

        private CutSiteEntry(RestrictionInformation information, int cutIndex) {
            this.information = information;
            this.cutIndex = cutIndex;
        }
    }

    /**
     * Circular sequences need different fragment arithmetic, because the last fragment wraps past
     * the sequence end back to the first cut.
     */
    static FragmentLocator create(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument sequence, boolean interestedInParentDescendants) {
        if(sequence.isCircular()) {
            return new CircularFragmentLocator(urn, documentIndex, cutSites, sequence, interestedInParentDescendants);
        }
        return new LinearFragmentLocator(urn, documentIndex, cutSites, sequence, interestedInParentDescendants);
    }

    /**
     * Linear locators accept 0 to cutSites.size(), since n cuts give n+1 pieces; circular ones
     * accept 0 to cutSites.size()-1, since n cuts give n pieces.
     */
    abstract LigationFragment getFragment(int fragmentNumber) throws DocumentOperationException;

    private FragmentLocator(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument sequence, boolean interestedInParentDescendants) {
        this.urn = urn;
        this.documentIndex = documentIndex;
        this.cutSites = buildCutSites(cutSites);
        this.sequence = sequence;
        this.interestedInParentDescendants = interestedInParentDescendants;
    }

    /**
     * Expands each enzyme into as many entries as it has cut positions, keeping the input order
     * and then the position order within each enzyme.
     */
    private static List<CutSiteEntry> buildCutSites(List<RestrictionInformation> cutSites) {
        List<CutSiteEntry> entries = new ArrayList<CutSiteEntry>();
        for (RestrictionInformation info : cutSites) {
            for(int i = 0; i < info.getCutPositions().size(); i++) {
                entries.add(new CutSiteEntry(info, i));
            }
        }
        return entries;
    }

    private static class LinearFragmentLocator extends FragmentLocator {
        LinearFragmentLocator(URN urn, int documentIndex, List<RestrictionInformation> cutSites,
                              NucleotideSequenceDocument sequence, boolean interestedInParentDescendants) {
            super(urn, documentIndex, cutSites, sequence, interestedInParentDescendants);
        }

        @Override
        LigationFragment getFragment(int fragmentNumber) throws DocumentOperationException {
            // The first fragment has no left enzyme and the last has no right enzyme, so both ends
            // use null. Example with cuts at 100 and 250 on a 400-base sequence: fragment 0 is
            // 1..100, fragment 1 is 101..250 and fragment 2 is 251..400.
            String leftEnzymeName = fragmentNumber == 0 ? null : cutSites.get(fragmentNumber - 1).information.getEnzymeName();
            String rightEnzymeName = fragmentNumber == cutSites.size() ? null : cutSites.get(fragmentNumber).information.getEnzymeName();
            final int leftCutPosition = fragmentNumber == 0
                    ? 1
                    : getCutPosition(cutSites, fragmentNumber - 1) + 1;
            final int rightCutPosition = fragmentNumber == cutSites.size()
                    ? sequence.getSequenceLength()
                    : getCutPosition(cutSites, fragmentNumber);
            return createFragment(fragmentNumber, leftEnzymeName, rightEnzymeName, leftCutPosition, rightCutPosition);
        }
    }

    /**
     * Shared by both locators; it attaches the document's URN, index and descendant flag to the
     * computed interval.
     */
    protected LigationFragment createFragment(int fragmentNumber, String leftEnzymeName, String rightEnzymeName,
                                              int leftCutPosition, int rightCutPosition) throws DocumentOperationException {
        return new LigationFragment(fragmentNumber, urn, documentIndex, interestedInParentDescendants, leftEnzymeName, rightEnzymeName,
                new SequenceAnnotationInterval(leftCutPosition, rightCutPosition));
    }

    private static class CircularFragmentLocator extends FragmentLocator {
        CircularFragmentLocator(URN urn, int documentIndex, List<RestrictionInformation> cutSites,
                                NucleotideSequenceDocument sequence, boolean interestedInParentDescendants) {
            super(urn, documentIndex, cutSites, sequence, interestedInParentDescendants);

            // The sizes differ whenever any enzyme has more than one cut position, because
            // buildCutSites expands those into several entries.
            if(cutSites.size() != this.cutSites.size()) {
                b.c("EnzymeAndIndexGetter for circular sequence will probably crash soon: received restrictionInformationList size: " +
                        cutSites.size() + " but saved restrictionInformationList size: " + this.cutSites.size());
            }
        }

        @Override
        LigationFragment getFragment(int fragmentNumber) throws DocumentOperationException {
            final String leftEnzymeName = cutSites.get(fragmentNumber).information.getEnzymeName();
            String rightEnzymeName;
            // The last fragment's right end is the first cut, reached by wrapping around the
            // origin.
            if(fragmentNumber == cutSites.size()-1) {
                rightEnzymeName = cutSites.get(0).information.getEnzymeName();
            } else {
                rightEnzymeName = cutSites.get(fragmentNumber+1).information.getEnzymeName();
            }
            final int leftCutPosition = getCutPosition(cutSites, fragmentNumber) + 1;
            // The wrapped end is given as length plus the first cut, so it is larger than the
            // sequence length. Example with cuts at 100 and 250 on a 400-base circle: fragment 0
            // is 101..250 and fragment 1 is 251..500. With a single cut at 100, fragment 0 is
            // 101..500, and both enzyme names come from the same entry.
            final int rightCutPosition =
                    fragmentNumber == cutSites.size()-1 ?
                            sequence.getSequenceLength() + getCutPosition(cutSites, 0) :
                            getCutPosition(cutSites, fragmentNumber + 1);

            return createFragment(fragmentNumber, leftEnzymeName, rightEnzymeName, leftCutPosition, rightCutPosition);
        }
    }

    /**
     * Resolves a flattened entry back to its own position by indexing the enzyme's cut-position
     * list with the stored cutIndex.
     */
    private static int getCutPosition(List<CutSiteEntry> cutSites, int i) {
        CutSiteEntry entry = cutSites.get(i);
        return entry.information.getCutPositions().get(entry.cutIndex).a; //todo if others are overlapping will this be good?
    }

}
