/*
 * Builds an ordered list of sequence wrappers for a Golden Gate assembly and fills in the
 * overhangs that join neighbouring wrappers. assemble drives the work: collectWrappers fills the
 * shared wrappers list, then the deleted check, the optional enzyme update, clearing of
 * primer-extension overhangs, optional chain ordering, default overhang assignment and end
 * assignment run in that order, each reading and rewriting the same list. Neighbours are taken
 * cyclically, so the last and first wrappers count as adjacent, and the circularise flag decides
 * whether those outer ends may be joined. The result is an error message, or null when no wrapper
 * reports an error and no overhang end repeats.
 */
package com.nordedex.plugins.cloning.goldengate;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.d;
import com.nordedex.geneious.common.restrictionAnalysis.m;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.Tag;
import com.nordedex.options.a;
import com.nordedex.plugins.cloning.restrictionanalysis.digestion.Digester;
import com.nordedex.plugins.cloning.restrictionanalysis.options.RestrictionAnalysisOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps state between steps of one assemble call; collectWrappers clears the list each time, so an
 * instance only reflects its latest assembly.
 */
class GoldenGateAssembler {

    /**
     * Null when assemble got no selected document; otherwise orderWrappers moves this wrapper to
     * index 0, and extractChain never flips a chain that holds it.
     */
    private GoldenGateSequenceWrapper selected;

    /**
     * List containing <b>all</b> wrappers, including the selected one (if any).
     */
    private final List<GoldenGateSequenceWrapper> wrappers = new ArrayList<GoldenGateSequenceWrapper>();

    /**
     * Returns the first wrapper error description, a duplicate-overhang message, or null. With
     * sticky, every wrapper in the list, the selected one included, is switched to selectedEnzyme;
     * orderAndFlip turns on chain ordering; circularise lets the first wrapper's left end and the
     * last wrapper's right end be assigned.
     */
    public String assemble(AnnotatedPluginDocument selectedDocument, List<Tag> wrappersAndBackbone, m selectedEnzyme, boolean sticky, boolean orderAndFlip, boolean circularise) {
        //set the info we need
        collectWrappers(selectedDocument, wrappersAndBackbone, selectedEnzyme);

        // Check everything is still around
        if (!isAllValid(wrappers)) {
            // Returned before any overhang is touched, so a deleted document leaves every reaction
            // as it was.
            return "One of the documents has been deleted";
        }

        // Update enzymes if required
        if (sticky) {
            for (GoldenGateSequenceWrapper wrapper : wrappers) {
                wrapper.setEnzyme(selectedEnzyme);
            }
        }

        // Clear the overhangs of reactions that are new primer extensions
        clearOverhangs();

        // Sort into chains and pick the best chain
        if (orderAndFlip) {
            // Ordering must come before default assignment, because assignDefaultOverhangs copies
            // overhangs from each wrapper's list neighbours.
            orderWrappers();
        }

        // fill in default overhangs where none are set
        assignDefaultOverhangs(circularise);

        // Reads the overhangs set by assignDefaultOverhangs, so it has to run after it.
        assignEnds(circularise);

        return getErrorMessage();
    }

    /**
     * The selected document's wrapper goes first. An existing tag whose document is the very same
     * instance is reused; otherwise a new wrapper is built from the document and selectedEnzyme.
     * Every tag whose wrapper is not a backbone is then appended in tag order. Each tag is cast to
     * GoldenGateSequenceWrapper, so the list must hold only such objects or a ClassCastException
     * is thrown.
     */
    private void collectWrappers(AnnotatedPluginDocument selectedDocument, List<Tag> wrappersAndBackbone, m selectedEnzyme) {
        wrappers.clear();

        //first get selected wrapper even if backbone(default)
        if(selectedDocument != null){

            GoldenGateSequenceWrapper selectedWrapper = null;
            for(Tag tag : wrappersAndBackbone) {
                GoldenGateSequenceWrapper wrapper = (GoldenGateSequenceWrapper)tag;
                // Identity comparison: an equal but separate document object does not count as the
                // selected one.
                if(wrapper.getDocument() == selectedDocument) {
                    selectedWrapper = wrapper;
                    break;
                }
            }
            if (selectedWrapper == null) {
                selectedWrapper = new GoldenGateSequenceWrapper(selectedDocument, selectedEnzyme, true);
            }
            wrappers.add(selectedWrapper);
            selected = selectedWrapper;
        }
        else{
            selected = null;
        }

        //get other wrappers but don't include Backbone!
        for(Tag tag : wrappersAndBackbone){
            GoldenGateSequenceWrapper wrapper = (GoldenGateSequenceWrapper)tag;
            if(!wrapper.isBackbone()){
                wrappers.add(wrapper);
            }
        }
    }

    /**
     * Stops at the first wrapper whose status has the name Deleted; a null status counts as valid,
     * and an empty list is valid.
     */
    private boolean isAllValid(List<GoldenGateSequenceWrapper> wrappers) {
        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            if (wrapper.getStatus() != null && wrapper.getStatus().name.equals("Deleted"))
                return false;
        }
        return true;
    }

    /**
     * Nulls the overhang of every left or right reaction flagged as a new primer extension, so
     * assignDefaultOverhangs, which fills only null overhangs, recomputes them from the current
     * neighbours.
     */
    private void clearOverhangs() {
        for (GoldenGateSequenceWrapper wrapper : wrappers)
            for (GoldenGateReaction reaction : Arrays.asList(wrapper.getLeftReaction(), wrapper.getRightReaction()))
                if (reaction.isNewPrimerExtension())
                    reaction.setOverhang((Overhang) null);
    }

    /**
     * After linking, extractChain removes one chain at a time until wrappers is empty. The
     * selected wrapper's chain is set aside and the others are sorted largest first. The list is
     * rebuilt as the selected chain from the selected wrapper onward, then the other chains, then
     * the part of the selected chain before it. Example: chains [A,S,B] and [C,D] with S selected
     * give S,B,C,D,A.
     */
    private void orderWrappers(){
        //make sure they all match with their neighbours to connect chains.
        linkMatchingOverhangs();

        List<List<GoldenGateSequenceWrapper>> chains = new ArrayList<List<GoldenGateSequenceWrapper>>();

        while(wrappers.size() > 0) {
            int count = wrappers.size();
            chains.add(extractChain());
            // Guards against a pass that removes nothing; with assertions disabled the loop simply
            // stops collecting chains.
            if(count == wrappers.size()) {
                assert(false) : "Can't adjust the sequences";
                break;
            }
        }

        List<GoldenGateSequenceWrapper> firstChain = Collections.emptyList();

        int initialIndex = -1;
        if(selected != null) {
            for(List<GoldenGateSequenceWrapper> testChain : chains) {
                // initialIndex keeps the selected wrapper's position inside the chain that
                // contains it.
                if((initialIndex = testChain.indexOf(selected)) != -1) {
                    firstChain = testChain;
                    break;
                }
            }
            assert(initialIndex != -1);
            // Taken out so the sort below orders only the remaining chains.
            chains.remove(firstChain);
        }

        Collections.sort(chains, new Comparator<List<GoldenGateSequenceWrapper>>() {
            public int compare(List<GoldenGateSequenceWrapper> grouped, List<GoldenGateSequenceWrapper> grouped1) {
                // Descending by size. Collections.sort is stable, so chains of equal size keep
                // their extraction order.
                return grouped1.size() - grouped.size();
            }
        });

        if(selected != null) {
            // Both are views of firstChain, copied into wrappers by addAll below.
            List<GoldenGateSequenceWrapper> tail = firstChain.subList(initialIndex, firstChain.size());
            List<GoldenGateSequenceWrapper> head = firstChain.subList(0,initialIndex);
            assert(wrappers.size() == 0);
            wrappers.addAll(tail);

            for(List<GoldenGateSequenceWrapper> chain : chains) {
                wrappers.addAll(chain);
            }
            wrappers.addAll(head);
        } else {
            for(List<GoldenGateSequenceWrapper> chain : chains) {
                wrappers.addAll(chain);
            }
        }
    }

    //set selected overhangs to ones that match each other with not NO_MATCH
    private void linkMatchingOverhangs() {
        // Tries every ordered pair of distinct wrappers and every pair of their reaction
        // overhangs, so the work grows with the square of the wrapper count. Flips made inside
        // linkOverhangs change the wrappers that later pairs compare.
        for(int index1 = 0; index1 < wrappers.size(); index1++) {
            GoldenGateSequenceWrapper wrapper1 = wrappers.get(index1);
            for(int index2 = 0; index2 < wrappers.size(); index2++) {
                if(index1 == index2) continue;
                GoldenGateSequenceWrapper wrapper2 = wrappers.get(index2);

                for(Overhang end1 : wrapper1.getReactionOverhangs()) {
                    for(Overhang end2 : wrapper2.getReactionOverhangs()) {
                        linkOverhangs(wrapper1, end1, wrapper2, end2);
                    }
                }
            }
        }
    }

    /**
     * A forward match needs the two ends to face opposite directions, a reverse match needs the
     * same direction. On a reverse match wrapper2 is reverse complemented first and end2 is
     * replaced by its matching overhang on the flipped sequence. end1's direction picks the side:
     * LEFT_TO_RIGHT sets wrapper1's selected overhang, any other direction its selected right
     * overhang. Null ends are ignored.
     */
    private void linkOverhangs(GoldenGateSequenceWrapper wrapper1, Overhang end1, GoldenGateSequenceWrapper wrapper2, Overhang end2) {
        if(end1 == null || end2 == null) return;
        boolean isReverseMatch = end1.matchWith(end2) == Overhang.Matchedness.MATCHES_REVERSE;
        boolean isForwardMatch = end1.matchWith(end2) == Overhang.Matchedness.MATCHES_FORWARD;
        boolean sameDirection = end1.getDirection() == end2.getDirection();
        boolean match = (isForwardMatch && !sameDirection) || (isReverseMatch && sameDirection);
        if(match) {
            // a reverse match flips the partner wrapper before linking to its matching overhang
            if(end1.getDirection().equals(Overhang.Direction.LEFT_TO_RIGHT)) {
                if(isReverseMatch) end2 = flipWrapper(wrapper2).findMatchingOverhang(end2);
                wrapper1.setSelectedOverhang(end2);
            } else {
                if(isReverseMatch) end2 = flipWrapper(wrapper2).findMatchingOverhang(end2);
                wrapper1.setSelectedRightOverhang(end2);
            }
        }
    }

    /**
     * Reverse complements the sequence and swaps the two selected overhangs, so the links that
     * pointed one way now point the other; the same wrapper is returned for chained calls.
     */
    private GoldenGateSequenceWrapper flipWrapper(GoldenGateSequenceWrapper wrapper) {
        Overhang tmpEnd = wrapper.getSelectedRightOverhang();
        Overhang tmpStart = wrapper.getSelectedOverhang();
        wrapper.reverseComplementSequence();
        wrapper.setSelectedOverhang(tmpEnd);
        wrapper.setSelectedRightOverhang(tmpStart);
        return wrapper;
    }

    /**
     * Starts at the first remaining wrapper and follows selected overhangs back to the chain
     * start, stopping at a wrapper no longer in the list or already visited. It then walks
     * selected right overhangs forward, removing each wrapper from the list, until a wrapper is
     * missing. The start is always removed.
     */
    private List<GoldenGateSequenceWrapper> extractChain() {
        List<GoldenGateSequenceWrapper> resultChain = new ArrayList<GoldenGateSequenceWrapper>();
        List<GoldenGateSequenceWrapper> testUsedStarts = new ArrayList<GoldenGateSequenceWrapper>();
        GoldenGateSequenceWrapper chainStart = wrappers.get(0);
        int reverseFlippedSeqs = 0;

        //find start of chain
        while(chainStart.getSelectedOverhang() != null) {
            testUsedStarts.add(chainStart); //prevent infinite looping
            GoldenGateSequenceWrapper testNext = chainStart.getSelectedOverhang().getWrapper();
            if(wrappers.contains(testNext)) {
                chainStart = testNext;
            } else {
                break; // next wrapper is no longer in the list
            }

            if(testUsedStarts.contains(chainStart)) break;
        }

        //add all to chain
        resultChain.add(chainStart);
        wrappers.remove(chainStart);
        GoldenGateSequenceWrapper currentWrapper = chainStart;
        while(currentWrapper.getSelectedRightOverhang() != null) {
            // A wrapper is counted only when it has a selected right overhang, so the final
            // wrapper of a chain that simply ends is never counted.
            if(currentWrapper.isReversed()) reverseFlippedSeqs++;

            currentWrapper = currentWrapper.getSelectedRightOverhang().getWrapper();
            if(wrappers.remove(currentWrapper)) {
                resultChain.add(currentWrapper);
            } else {
                break;
            }
        }

        //If more than 50% of sequences are given to us in different orientation, flip whole chain,
        //unless the chain contains the selected wrapper.
        if(reverseFlippedSeqs * 2 > resultChain.size() && !resultChain.contains(selected)) {
            // Example: 3 reversed of 5 gives 6 > 5, so each wrapper is reverse complemented and
            // the order reversed by inserting at index 0; 2 reversed of 4 gives 4, which is not
            // above 4, so the chain stays.
            List<GoldenGateSequenceWrapper> reversedChain = new ArrayList<GoldenGateSequenceWrapper>();
            for(GoldenGateSequenceWrapper reverseWrapper : resultChain) {
                reverseWrapper.reverseComplementSequence();
                reversedChain.add(0, reverseWrapper);
            }
            resultChain = reversedChain;
        }

        return resultChain;
    }

    //assigns default overhangs to new primer extension reactions that have none
    private void assignDefaultOverhangs(boolean circularise) {
        // A missing overhang is taken, where possible, as a mirrored copy of the neighbour's
        // facing overhang; otherwise it is read from the reaction annotation's residues, its
        // Extension qualifier, or the sequence end when there is no annotation. Neighbours wrap
        // round, but the canAssign flags block the outer ends of a linear assembly.
        for(int wrapperIndex = 0; wrapperIndex< wrappers.size(); wrapperIndex++) {
            GoldenGateSequenceWrapper wrapper = wrappers.get(wrapperIndex);
            // With a single wrapper, previous and next are the wrapper itself.
            GoldenGateSequenceWrapper prevWrapper = wrapperIndex == 0 ? wrappers.get(wrappers.size()-1) : wrappers.get(wrapperIndex -1);
            GoldenGateSequenceWrapper nextWrapper = wrapperIndex == wrappers.size() -1 ? wrappers.get(0) : wrappers.get(wrapperIndex + 1);
            Overhang prevRightOverhang = prevWrapper.getRightReaction().getOverhang();
            Overhang nextLeftOverhang = nextWrapper.getLeftReaction().getOverhang();

            // Only the first entry of the enzyme's cut list is read, so that list must not be
            // empty; the absolute value taken from it sets how many bases each new overhang gets.
            d cut = (d) wrapper.getEnzyme().b().get(0);
            int overhangLength = Math.abs(cut.a().a());
            // Example: with 3 wrappers and circularise false, index 0 cannot take a left overhang
            // and index 2 cannot take a right one; with circularise true every end can.
            boolean canAssignLeft = wrapperIndex > 0 || circularise;
            boolean canAssignRight = wrapperIndex < (wrappers.size() - 1) || circularise;
            // wrappers for which validate returns true get no default overhangs
            if (wrapper.validate(canAssignLeft, canAssignRight)) {
                continue;
            }

            if(canAssignLeft && wrapper.getLeftReaction().isNewPrimerExtension() && (wrapper.getLeftReaction().getOverhang() == null)) {
                Overhang newLeftOverhang;
                if(prevRightOverhang != null) {
                    // Same sequence and cut range as the previous right overhang, with direction
                    // and forward flag inverted.
                    newLeftOverhang = new Overhang(wrapper, prevRightOverhang);
                } else {
                    SequenceAnnotation leftAnnotation = wrapper.getLeftReaction().getAnnotation();
                    String sequence;
                    if(leftAnnotation != null) {
                        String extension = leftAnnotation.getQualifierValue("Extension");
                        // An empty Extension means the overhang comes from the annotated residues;
                        // otherwise the Extension's first bases are used. Either source needs at
                        // least overhangLength characters, or subSequence or substring throws.
                        if(extension.equals("")) {
                            sequence = leftAnnotation.getInterval().getResidues(wrapper.getSequence().getCharSequence(), Integer.MAX_VALUE, true).subSequence(0, overhangLength).toString();
                        } else {
                            sequence = extension.substring(0,overhangLength);
                        }
                    } else {
                        // Without an annotation the first overhangLength bases of the sequence
                        // form the left overhang.
                        sequence =  wrapper.getSequence().getCharSequence().subSequence(0, overhangLength).toString();
                    }

                    newLeftOverhang = new Overhang(wrapper, sequence, cut, Overhang.Direction.LEFT_TO_RIGHT);
                }
                wrapper.getLeftReaction().setOverhang(newLeftOverhang);
            }

            // The right side is skipped when it is an outer end of a linear assembly, is not a new
            // primer extension, or already has an overhang.
            if(!canAssignRight || !wrapper.getRightReaction().isNewPrimerExtension() || wrapper.getRightReaction().getOverhang() != null) {
                continue;
            }
            // The next wrapper is checked with its left end assignable and its right end
            // assignable unless it is the last of a linear list; example: 4 wrappers at index 2
            // gives 2 < 2, false. If it validates, this right end gets no default.
            if(nextWrapper.validate(true, wrapperIndex < wrappers.size() - 2 || circularise)) continue;

            Overhang newRightOverhang;
            if(nextLeftOverhang != null) {
                newRightOverhang = new Overhang(wrapper, nextLeftOverhang);
                wrapper.getRightReaction().setOverhang(newRightOverhang);
                continue;
            }

            SequenceAnnotation rightAnnotation = wrapper.getRightReaction().getAnnotation();
            String sequence;
            if(rightAnnotation != null) {
                String extension = rightAnnotation.getQualifierValue("Extension");
                if(extension.equals("")) {
                    sequence = rightAnnotation.getInterval().getResidues(wrapper.getSequence().getCharSequence(), Integer.MAX_VALUE, true).subSequence(0, overhangLength).toString();
                } else {
                    sequence = extension.substring(0,overhangLength);
                }
                // The annotation-derived text is reverse complemented before use, while the
                // fallback below takes the sequence's last bases unchanged.
                sequence =  SequenceUtilities.reverseComplement(sequence).toString();
            } else {
                int length = wrapper.getSequence().getSequenceLength();
                // Example: length 100 and overhangLength 4 take the bases at indices 96 to 99.
                sequence =  wrapper.getSequence().getCharSequence().subSequence(length - overhangLength, length).toString();
            }
            newRightOverhang = new Overhang(wrapper,  sequence, cut, Overhang.Direction.RIGHT_TO_LEFT);
            wrapper.getRightReaction().setOverhang(newRightOverhang);
        }
    }

    /**
     * Each reaction gets its neighbour's facing overhang as partner, with true passed for the
     * outer ends of a linear assembly, and the wrapper is refreshed using the same end flags.
     */
    private void assignEnds(boolean circularise) {
        for(int wrapperIndex = 0; wrapperIndex< wrappers.size(); wrapperIndex++) {
            GoldenGateSequenceWrapper wrapper = wrappers.get(wrapperIndex);
            GoldenGateSequenceWrapper prevWrapper = wrapperIndex == 0 ? wrappers.get(wrappers.size()-1) : wrappers.get(wrapperIndex-1);
            GoldenGateSequenceWrapper nextWrapper = wrapperIndex == wrappers.size() -1 ? wrappers.get(0) : wrappers.get(wrapperIndex+1);
            Overhang prevRightOverhang = prevWrapper.getRightReaction().getOverhang();
            Overhang nextLeftOverhang = nextWrapper.getLeftReaction().getOverhang();

            boolean canLeftAssign = circularise || wrapperIndex > 0;
            wrapper.getLeftReaction().setPartnerOverhang(prevRightOverhang, !canLeftAssign);

            boolean canRightAssign = circularise || wrapperIndex < (wrappers.size() - 1);

            wrapper.getRightReaction().setPartnerOverhang(nextLeftOverhang, !canRightAssign);

            wrapper.refresh(!canLeftAssign, true, canLeftAssign, canRightAssign);
        }
    }

    /**
     * Wrapper errors win and are checked in list order; the duplicate check runs only when no
     * wrapper status is an error.
     */
    public String getErrorMessage() {
        for (GoldenGateSequenceWrapper wrapper : wrappers) {
            if (wrapper.getStatus() != null && wrapper.getStatus().isError) {
                return wrapper.getStatus().description;
            }
        }
        return findDuplicateOverhangError();
    }

    /**
     * Compares every ordered pair of distinct overhang objects and reports the first pair that
     * isSameEnd accepts, naming one document or two. Distinctness is by identity, so separate but
     * equal objects are still reported. Returns null when nothing repeats, including when there
     * are no overhangs.
     */
    public String findDuplicateOverhangError() {
        List<Overhang> overhangs = new ArrayList<Overhang>();
        for(GoldenGateSequenceWrapper wrapper : getWrappers()) {
            overhangs.addAll(wrapper.getAllOverhangs());
        }
        for(Overhang oh1 : overhangs) {
            for(Overhang oh2 : overhangs) {
                if(oh1 == oh2) continue;
                if(oh1.isSameEnd(oh2)) {
                    if(oh1.getWrapper() == oh2.getWrapper()) {
                        return String.format("Overhang %s appears twice on sequence %s", oh1.getDisplaySequence(), oh1.getWrapper().getDocumentName());
                    } else {
                        return String.format("Overhang %s appears on sequences %s and %s", oh1.getDisplaySequence(), oh1.getWrapper().getDocumentName(), oh2.getWrapper().getDocumentName());
                    }
                }
            }
        }        
        return null;
    }

    /**
     * Runs the digester for the single enzyme over the document and flattens the set values of the
     * returned map into one list sorted by the sites' natural order. The document must wrap a
     * NucleotideSequenceDocument; a DocumentOperationException is rethrown as
     * IllegalStateException.
     */
    static ArrayList<com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite> digestDocument(AnnotatedPluginDocument documentToDigest, m selectedEnzyme) {
        EnzymeSet enzymes = new EnzymeSet(selectedEnzyme.a(), new ArrayList<m>(Collections.singletonList(selectedEnzyme)));
        a range = new a(1, Integer.MAX_VALUE);
        Map digest;
        try {
            digest = Digester.findSites((NucleotideSequenceDocument) documentToDigest.getDocument(), enzymes, range, new RestrictionAnalysisOptions.TargetSettings(RestrictionAnalysisOptions.TargetType.NONE, null),false);
        } catch (DocumentOperationException e) {
            throw new IllegalStateException(e);
        }
        Collection hits = digest.values();
        ArrayList<com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite> sites = new ArrayList<com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite>();
        if (hits.size() >0 ) {
            for(Object hit : hits){
                for (Object o : (Set)hit) {
                    sites.add((com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSite) o);
                }
            }
        }
        Collections.sort(sites);
        return sites;
    }

    public GoldenGateSequenceWrapper getSelected() {
        return selected;
    }

    /**
     * A fresh copy without the first entry equal to the selected wrapper; changing it does not
     * affect the assembler.
     */
    public List<Tag> getOthers() {
        List<GoldenGateSequenceWrapper> others = new ArrayList<GoldenGateSequenceWrapper>(wrappers);
        others.remove(selected);
        return new ArrayList<Tag>(others);
    }

    /**
     * The live list, so callers see and can alter the assembler's state.
     */
    public List<GoldenGateSequenceWrapper> getWrappers() {
        return wrappers;
    }

}
