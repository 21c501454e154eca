package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.sharedCloning.CloningAssembly;
import com.nordedex.plugins.cloning.sharedCloning.CloningOptions;
import com.nordedex.plugins.cloning.sharedCloning.CloningOverhang;
import com.nordedex.plugins.cloning.sharedCloning.CloningReaction;
import com.nordedex.plugins.cloning.sharedCloning.CloningTag;
import com.nordedex.plugins.cloning.sharedCloning.CloningUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Orders Golden Gate fragments into a chain by matching their overhangs, then assigns cut
 * positions and links neighbouring reactions.
 */
public class GoldenGateAssembly extends CloningAssembly<GoldenGateSequenceWrapper> {
    private int productCount;

    @Override
    public void initialise(List<CloningTag> tags, List<RestrictionEnzyme> enzymes, EnzymeSet enzymeSet, boolean circularAllowed,
                           boolean alwaysSynthesise, boolean synthesiseAndMutate, CloningOptions options) {
        super.initialise(tags, enzymes, enzymeSet, circularAllowed, alwaysSynthesise, synthesiseAndMutate, options);

        // Restriction-type reactions are re-enabled at the ends of every wrapper before the
        // product count and overhangs are computed.
        wrappers.forEach(w -> {
            if (w.getRightReaction().getType() == CloningReaction.Type.Restriction) {
                w.getRightReaction().setEnabled(true);
            }
            if (w.getLeftReaction().getType() == CloningReaction.Type.Restriction) {
                w.getLeftReaction().setEnabled(true);
            }
            w.refresh();
        });

        // The product count must be computed before the restriction overhangs are resolved,
        // because it is taken from each wrapper's valid sequence count.
        computeProductCount();
        resolveRestrictionOverhangs();
    }

    @Override
    protected void resolveRestrictionOverhangs() {
        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            if (!wrapper.isEligible()) {
                continue;
            }
            if (isRestrictionSite(wrapper)) {
                wrapper.setEnzymes(wrapper.getEnzymes());
                // A restriction wrapper with no fragment index defaults to fragment 1. A wrapper
                // without restriction ends has its enzymes and fragment index cleared.
                if (wrapper.getFragmentIndex() == null) {
                    wrapper.setFragmentIndex(1);
                }
            } else {
                wrapper.setEnzymes(Collections.emptyList());
                wrapper.setFragmentIndex(null);
            }
        }

        super.resolveRestrictionOverhangs();
    }

    private boolean isRestrictionSite(GoldenGateSequenceWrapper wrapper) {
        return wrapper.getLeftReaction().getType() == CloningReaction.Type.Restriction ||
                wrapper.getRightReaction().getType() == CloningReaction.Type.Restriction;
    }

    @Override
    public void applyOptions(CloningOptions options) {
        GoldenGateOptions ggOptions = (GoldenGateOptions) options;

        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            wrapper.resetLinks();
            // Wrappers with fixed synthesis keep their own setting instead of taking the option
            // value.
            if (!wrapper.hasFixedSynthesis()) {
                wrapper.setSynthesize(ggOptions.usesSynthesis());
            }
            wrapper.setScoringMatrix(options.getScoringMatrix());
        }
    }

    @Override
    protected void orderSequences() {
        matchOverhangs();
        List<List<GoldenGateSequenceWrapper>> subChains = new ArrayList<>();
        // Each buildChain call removes the wrappers it places from unassigned. If a pass removes
        // nothing, the loop stops so it cannot spin forever.
        ArrayList<GoldenGateSequenceWrapper> unassigned = new ArrayList<>(wrappers);
        while (unassigned.size() > 0) {
            final int unassignedSize = unassigned.size();
            List<GoldenGateSequenceWrapper> subChain = buildChain(unassigned);
            subChains.add(subChain);

            if (unassignedSize == unassigned.size()) {
                assert false : "Can't adjust the sequences";
                break;
            }
        }

        List<GoldenGateSequenceWrapper> firstChain = Collections.emptyList();
        int firstWrapperIndex = -1;
        if (getFirstWrapper() != null) {
            //find the chain with the first wrapper
            for (List<GoldenGateSequenceWrapper> subChain : subChains) {
                firstWrapperIndex = subChain.indexOf(getFirstWrapper());
                if (firstWrapperIndex != -1) {
                    firstChain = subChain;
                    break;
                }
            }
            assert firstWrapperIndex != -1;
            subChains.remove(firstChain);
        }

        //sort subchains by size descending
        subChains.sort((o1, o2) -> o2.size() - o1.size());

        assert unassigned.size() == 0;

        //now reform my chain
        GoldenGateSequenceWrapper firstWrapper = getFirstWrapper();
        wrappers.clear();
        if (firstWrapper != null) {
            // The chain holding the first wrapper is rotated so that wrapper comes first. Its
            // earlier part goes at the very end, after all the other chains.
            final List<GoldenGateSequenceWrapper> firstSubChain = firstChain.subList(firstWrapperIndex, firstChain.size());
            final List<GoldenGateSequenceWrapper> secondSubChain = firstChain.subList(0, firstWrapperIndex);
            wrappers.addAll(firstSubChain);

            for (List<GoldenGateSequenceWrapper> subChain : subChains) {
                wrappers.addAll(subChain);
            }

            wrappers.addAll(secondSubChain);
        } else {
            for (List<GoldenGateSequenceWrapper> subChain : subChains) {
                wrappers.addAll(subChain);
            }
        }
    }

    private void computeProductCount() {
        int product = 1;
        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            // The product count is the product of the per-wrapper counts. For example, counts 2, 3
            // and 1 give 6. A count of zero makes the whole product zero, and large inputs can
            // overflow an int.
            product *= wrapper.getValidSequenceCount();
        }
        this.productCount = product;
    }

    public int getProductCount() {
        return productCount;
    }

    private void matchOverhangs() {
        for (int i = 0; i < wrappers.size(); i++) {
            GoldenGateSequenceWrapper wrapperA = wrappers.get(i);

            for (int j = 0; j < wrappers.size(); j++) {
                if (i == j) {
                    continue;
                }
                GoldenGateSequenceWrapper wrapperB = wrappers.get(j);

                for (CloningOverhang overhangA : wrapperA.getOverhangs()) {
                    for (CloningOverhang overhangB : wrapperB.getOverhangs()) {
                        pairOverhangs(wrapperA, (GoldenGateOverhang) overhangA, wrapperB, (GoldenGateOverhang) overhangB);
                    }
                }
            }
        }
    }

    private void pairOverhangs(GoldenGateSequenceWrapper wrapperA, GoldenGateOverhang overhangA, GoldenGateSequenceWrapper wrapperB, GoldenGateOverhang overhangB) {
        if (overhangA == null || overhangB == null) {
            return;//nothing to do here
        }

        CloningOverhang.Matchedness matchedness = overhangA.getMatchedness(overhangB);
        boolean matchesReverse = matchedness == CloningOverhang.Matchedness.MATCHES_REVERSE;
        boolean matchesForward = matchedness == CloningOverhang.Matchedness.MATCHES_FORWARD;
        boolean sameDirection = overhangA.getDirection() == overhangB.getDirection();
        // A link is made when overhangs match forward in opposite directions, or match in reverse
        // in the same direction. In the reverse case B is flipped first so its overhang faces A.
        if ((matchesForward && !sameDirection) || (matchesReverse && sameDirection)) {
            if (overhangA.getDirection().equals(GoldenGateOverhang.Direction.LEFT_TO_RIGHT)) {
                if (matchesReverse) {
                    //reverse B
                    GoldenGateSequenceWrapper newWrapperB = flipOverhangs(wrapperB);
                    // After flipping, B's overhang object is looked up again, because reversing
                    // refreshes the wrapper's overhangs.
                    overhangB = newWrapperB.findOverhang(overhangB);
                }
                wrapperA.setLeftMatchedOverhang(overhangB);
            } else {
                if (matchesReverse) {
                    //reverse B
                    GoldenGateSequenceWrapper newWrapperB = flipOverhangs(wrapperB);
                    overhangB = newWrapperB.findOverhang(overhangB);
                }
                wrapperA.setRightMatchedOverhang(overhangB);
            }
        }
    }

    private GoldenGateSequenceWrapper flipOverhangs(GoldenGateSequenceWrapper wrapperB) {
        // The left and right matches are read swapped before reversing, because a flip exchanges
        // the wrapper's ends.
        GoldenGateOverhang oldLeftOverhang = wrapperB.getRightMatchedOverhang();
        GoldenGateOverhang oldRightOverhang = wrapperB.getLeftMatchedOverhang();

        wrapperB.reverseAndRefresh();

        wrapperB.setLeftMatchedOverhang(oldLeftOverhang);
        wrapperB.setRightMatchedOverhang(oldRightOverhang);
        return wrapperB;
    }

    private List<GoldenGateSequenceWrapper> buildChain(ArrayList<GoldenGateSequenceWrapper> unassignedWrappers) {
        //find left-most wrapper available
        List<GoldenGateSequenceWrapper> wrapperChain = new ArrayList<>();

        List<GoldenGateSequenceWrapper> alreadyVisited = new ArrayList<>();

        // The walk goes left from the first unassigned wrapper until it reaches a wrapper with no
        // left match, or one already assigned or visited. That wrapper becomes the chain start.
        GoldenGateSequenceWrapper currentWrapper = unassignedWrappers.get(0);
        while (true) {
            if (currentWrapper.getLeftMatchedOverhang() != null) {
                alreadyVisited.add(currentWrapper);
                GoldenGateSequenceWrapper nextWrapper = (GoldenGateSequenceWrapper) currentWrapper.getLeftMatchedOverhang().getWrapper();
                if (!unassignedWrappers.contains(nextWrapper)) {
                    break;
                }
                currentWrapper = nextWrapper;
                if (alreadyVisited.contains(currentWrapper)) {
                    //circular loop, lets break out here
                    break;
                }
            } else {
                break;
            }
        }
        int numRightShouldBeLeft = 0;

        wrapperChain.add(currentWrapper);
        unassignedWrappers.remove(currentWrapper);

        while (true) {
            if (currentWrapper.getRightMatchedOverhang() != null) {

                if (currentWrapper.isReversed()) {
                    numRightShouldBeLeft++;
                }

                currentWrapper = (GoldenGateSequenceWrapper) currentWrapper.getRightMatchedOverhang().getWrapper();
                if (unassignedWrappers.remove(currentWrapper)) {
                    wrapperChain.add(currentWrapper);
                } else {
                    break;
                }

            } else {
                break;
            }
        }


        // If more than half of the chain's steps came from reversed wrappers, the whole chain is
        // reversed and flipped. This is skipped when the chain holds the first wrapper, so that
        // wrapper keeps its orientation.
        if (numRightShouldBeLeft * 2 > wrapperChain.size()) {

            if (!wrapperChain.contains(getFirstWrapper())) {
                List<GoldenGateSequenceWrapper> newChain = new ArrayList<>();
                //we are more reversed than not - flip it around
                for (GoldenGateSequenceWrapper w : wrapperChain) {
                    w.reverseAndRefresh();
                    newChain.add(0, w);
                }

                wrapperChain = newChain;
            }
        }

        return wrapperChain;
    }

    @Override
    protected void assignCutPositions() {
        for (int i = 0; i < wrappers.size(); i++) {
            GoldenGateSequenceWrapper wrapper = wrappers.get(i);

            GoldenGateSequenceWrapper previous;
            // Neighbours wrap around at both ends. The first and last ends only get overhangs when
            // the construct is circular.
            if (i == 0) {
                previous = wrappers.get(wrappers.size() - 1);
            } else {
                previous = wrappers.get(i - 1);
            }

            GoldenGateSequenceWrapper next;
            if (i == wrappers.size() - 1) {
                next = wrappers.get(0);
            } else {
                next = wrappers.get(i + 1);
            }

            GoldenGateOverhang overhangToPrevious = (GoldenGateOverhang) previous.getRightReaction().getOverhang();
            GoldenGateOverhang overhangToNext = (GoldenGateOverhang) next.getLeftReaction().getOverhang();

            // Only the first cut position of the first enzyme sets the overhang length. Its
            // absolute value is used, so the cut direction does not matter.
            RestrictionEnzyme re = wrapper.getEnzymes().get(0);
            CutPosition cp = re.getCutPositions().get(0);
            int cutLength = Math.abs(cp.getCut().getLength());
            String enzymeID = cp.getEnzymeId();

            if (!wrapper.isSynthesize() && wrapper.isBoundary()) {
                continue;
            }

            CloningReaction leftReaction = wrapper.getLeftReaction();
            if ((i > 0 || circular) && leftReaction.needsOverhang()) {
                if (leftReaction.getOverhang() == null) {
                    if (overhangToPrevious != null) {

                        // An overhang that already exists on a neighbour is reused for this side,
                        // rather than computing a new one.
                        overhangToPrevious.setRightSide(false);

                        GoldenGateOverhang left = new GoldenGateOverhang(wrapper, overhangToPrevious, leftReaction.getAnnotation());
                        leftReaction.setOverhang(left);
                    } else {
                        createOverhang(false, wrapper, cutLength, enzymeID, leftReaction);
                    }
                }
            }

            CloningReaction rightReaction = wrapper.getRightReaction();
            if ((i < wrappers.size() - 1 || circular) && rightReaction.needsOverhang()) {
                if (rightReaction.getOverhang() == null) {
                    if (overhangToNext != null) {

                        overhangToNext.setRightSide(true);
                        GoldenGateOverhang right = new GoldenGateOverhang(wrapper, overhangToNext, rightReaction.getAnnotation());
                        rightReaction.setOverhang(right);
                    } else {
                        createOverhang(true, wrapper, cutLength, enzymeID, rightReaction);
                    }
                }
            }
        }
    }

    private void createOverhang(boolean rightSide, GoldenGateSequenceWrapper wrapper, int cutLength, String enzymeID, CloningReaction reaction) {


        String overhangString;
        SequenceAnnotation existingOverhang = reaction.getAnnotation();

        CutPosition pos;
        if (existingOverhang != null) {
            String extension = existingOverhang.getQualifierValue("Extension");
            int start = existingOverhang.getInterval().getFrom();
            CharSequence seq = existingOverhang.getInterval().getResidues(CloningUtils.getCharSequence(wrapper.getSequenceDocument()), Integer.MAX_VALUE, true);
            // With no extension, the overhang is read from the start of the annotated residues.
            // With an extension, it comes from the extension first, padded from the residues when
            // the extension is shorter than the cut.
            if (extension.equals("")) {
                overhangString = seq.subSequence(0, cutLength).toString();

                if (rightSide) {
                    pos = new CutPosition(start - cutLength, start, enzymeID);
                } else {
                    pos = new CutPosition(start - 1, start - 1 + cutLength, enzymeID);
                }
            } else {
                int n = Math.min(cutLength, extension.length());
                overhangString = extension.substring(0, n);
                if (n < cutLength) {
                    overhangString += seq.subSequence(0, cutLength - n);
                }
                if (rightSide) {
                    pos = new CutPosition(start + extension.length() - cutLength, start + extension.length(), enzymeID);
                } else {
                    pos = new CutPosition(start - 1 - extension.length(), start - 1 - extension.length() + cutLength, enzymeID);
                }
            }

            if (rightSide) {
                // Right-side overhangs are stored as the reverse complement, so both sides read in
                // the same direction.
                overhangString = SequenceUtilities.reverseComplement(overhangString).toString();
            }
        } else {

            // Without an annotation, a wrapper with fixed synthesis gets no overhang. Otherwise
            // the overhang is taken from the very start or end of the sequence.
            if (wrapper.hasFixedSynthesis()) {
                return;
            }

            if (rightSide) {

                int len = wrapper.getSequenceDocument().getSequenceLength();
                overhangString = wrapper.getSequenceDocument().getCharSequence().subSequence(len - cutLength, len).toString();
                pos = new CutPosition(len - cutLength - 1, len - 1);
            } else {
                overhangString = wrapper.getSequenceDocument().getCharSequence().subSequence(0, cutLength).toString();
                pos = new CutPosition(0, cutLength, enzymeID);
            }
        }

        reaction.setOverhang(new GoldenGateOverhang(wrapper, overhangString, pos, rightSide ? GoldenGateOverhang.Direction.RIGHT_TO_LEFT : GoldenGateOverhang.Direction.LEFT_TO_RIGHT));

    }


    @Override
    protected void linkReactions() {
        for (int i = 0; i < wrappers.size(); i++) {
            GoldenGateSequenceWrapper wrapperA = wrappers.get(i);
            GoldenGateSequenceWrapper wrapperB = wrappers.get((i + 1) % (wrappers.size()));

            // In a linear construct the last wrapper does not link back to the first. Those two
            // outer ends are cleared and disabled instead.
            boolean last = !circular && i == wrappers.size() - 1;

            CloningReaction rightA = wrapperA.getRightReaction();
            CloningReaction leftB = wrapperB.getLeftReaction();
            if (!last) {

                rightA.setLinkedOverhang(leftB.getOverhang(), false);
                leftB.setLinkedOverhang(rightA.getOverhang(), false);
            } else {
                clearLinks(wrapperB, wrapperA);
            }

            wrapperA.getRightReaction().setEnabled(!last);
            wrapperB.getLeftReaction().setEnabled(!last);
        }
    }

    private void clearLinks(GoldenGateSequenceWrapper wrapperA, GoldenGateSequenceWrapper wrapperB) {
        wrapperA.getLeftReaction().setLinkedOverhang(null, true);
        wrapperB.getRightReaction().setLinkedOverhang(null, true);
    }
}
