/*
 * Builds the ligation data for each fragment index of a restriction digest: which enzyme cut each
 * end and which interval of the source the fragment spans. create picks a linear or a circular
 * variant depending on the sequence. Both first flatten the sorted sites into one entry for each
 * cut position. With n cuts, the linear variant yields n+1 fragments whose outer ends have no
 * enzyme. The circular variant yields n fragments, and the last one wraps past the end of the
 * sequence.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.digestion;

import com.nordedex.geneious.common.logging.Logger2;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionInformation;
import com.nordedex.plugins.pointligation.LigationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

abstract class FragmentGetter {
    /**
     * Identifies one cut: a site together with the index of one of its cut positions.
     */
    private static class CutSite {
        private final RestrictionInformation cutInformation;
        private final int positionIndex;

        private CutSite(RestrictionInformation cutInformation, int positionIndex) {
            this.cutInformation = cutInformation;
            this.positionIndex = positionIndex;
        }
    }

    /**
     * The sites must already be sorted, because neighbouring entries are taken as a fragment's two
     * ends.
     */
    static FragmentGetter create(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument document, boolean interestedInParentDescendants) {
        if (document.isCircular()) {
            return new CircularFragmentGetter(urn, documentIndex, cutSites, document, interestedInParentDescendants);
        }
        return new LinearFragmentGetter(urn, documentIndex, cutSites, document, interestedInParentDescendants);
    }


    abstract LigationFragment getFragment(int index) throws DocumentOperationException;


    protected final URN urn;
    protected final int documentIndex;
    /**
     * Holds the flattened cut positions, so a site with two cut positions takes two entries.
     */
    protected final List<CutSite> cutSites;
    protected final NucleotideSequenceDocument document;
    protected final boolean interestedInParentDescendants;

    private FragmentGetter(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument document, boolean interestedInParentDescendants) {
        this.urn = urn;
        this.documentIndex = documentIndex;
        this.cutSites = buildCutSites(cutSites);
        this.document = document;
        this.interestedInParentDescendants = interestedInParentDescendants;
    }

    // One entry per cut position of each restriction site
    private static List<CutSite> buildCutSites(List<RestrictionInformation> cutSites) {
        List<CutSite> result = new ArrayList<>();
        for (RestrictionInformation cutSite: cutSites) {
            for (int positionIndex = 0; positionIndex < cutSite.getCutPositions().size(); positionIndex++) {
                result.add(new CutSite(cutSite, positionIndex));
            }
        }
        return result;
    }

    private static class LinearFragmentGetter extends FragmentGetter {
        LinearFragmentGetter(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument document, boolean interestedInParentDescendants) {
            super(urn, documentIndex, cutSites, document, interestedInParentDescendants);
        }

        /**
         * For example, with length 100 and cuts at 30 and 70, fragment 0 is 1..30 with no left
         * enzyme, fragment 1 is 31..70, and fragment 2 is 71..100 with no right enzyme.
         */
        @Override
        LigationFragment getFragment(int index) throws DocumentOperationException {
            return createFragment(
                    index,
                    index == 0 ? null : cutSites.get(index - 1).cutInformation.getEnzymeName(),
                    index == cutSites.size() ? null : cutSites.get(index).cutInformation.getEnzymeName(),
                    index == 0 ? 1 : cutPositionAt(cutSites, index - 1) + 1,
                    (index == cutSites.size() ? document.getSequenceLength() : cutPositionAt(cutSites, index))
            );
        }
    }

    /**
     * The index is passed on as the fragment's own index. The start and end are 1-based and
     * inclusive, as computed by the subclasses.
     */
    protected LigationFragment createFragment(int index, String leftFragmentEnd, String rightFragmentEnd, int fragmentStart, int fragmentEnd) throws DocumentOperationException {
        return new LigationFragment(index, urn, documentIndex, interestedInParentDescendants, leftFragmentEnd,
                rightFragmentEnd, new SequenceAnnotationInterval(fragmentStart, fragmentEnd));
    }

    private static class CircularFragmentGetter extends FragmentGetter {
        CircularFragmentGetter(URN urn, int documentIndex, List<RestrictionInformation> cutSites, NucleotideSequenceDocument document, boolean interestedInParentDescendants) {
            super(urn, documentIndex, cutSites, document, interestedInParentDescendants);
            // The sizes differ when some site has other than one cut position. The mismatch is
            // only logged.
            if (cutSites.size() != this.cutSites.size()) {
                Logger2.warning("EnzymeAndIndexGetter for circular sequence will probably crash soon: received restrictionInformationList size: " +
                        cutSites.size() + " but the class' restrictionInformationList size was: " + this.cutSites.size());
            }
        }

        @Override
        LigationFragment getFragment(int index) throws DocumentOperationException {
            // An index outside the cut list is logged together with every available site
            // description.
            if (index >= cutSites.size() || index < 0) {
                Logger2.error("Tried to get fragment " + index + ", but no restriction information available for that fragment. Available information: \n" +
                        cutSites.stream().map(cutSite -> cutSite.cutInformation.toString()).collect(Collectors.joining("\n")));
            }
            String parentEnzyme = cutSites.get(index).cutInformation.getEnzymeName();
            String childEnzyme = null;
            // The last fragment's right end is the first cut, because the circle closes there.
            if (index == cutSites.size() - 1) {
                childEnzyme = cutSites.get(0).cutInformation.getEnzymeName();
            }
            else {
                childEnzyme = cutSites.get(index + 1).cutInformation.getEnzymeName();
            }

            return createFragment(
                    index,
                    parentEnzyme,
                    childEnzyme,
                    cutPositionAt(cutSites, index) + 1,
                    (index == cutSites.size() - 1 ? document.getSequenceLength() + cutPositionAt(cutSites, 0) : cutPositionAt(cutSites, index + 1)));
        }
    }

    /**
     * Turns one flattened entry into its position by taking the entry's cut position from its
     * site.
     */
    private static int cutPositionAt(List<CutSite> cutSites, int index) {
        CutSite cutSite = cutSites.get(index);
        return cutSite.cutInformation.getCutPositions().get(cutSite.positionIndex).position;
    }
}
