/*
 * Helper routines for degenerate primers designed against sequence alignments. getDegeneracy
 * multiplies, over every base, the number of plain nucleotides each code stands for, and
 * DegeneratePrimer stores a sequence with that product. getConsensusPrimer builds a consensus of
 * the whole alignment and cuts a primer region out of it as a DegeneratePrimer, which
 * resolveAmbiguities then uses to copy chosen ambiguity codes into a concrete primer.
 * countBindingSites and countMismatches compare a primer with the aligned sequences, or with one
 * sequence, at the primer's annotated location.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class PrimerUtilities {
    /**
     * Pairs a sequence with its degeneracy, which is computed once in the constructor from the
     * sequence passed in.
     */
    static class DegeneratePrimer{
        long degeneracy = 1L;
        CharSequence sequence;
        DegeneratePrimer(CharSequence sequence) {
            this.sequence = sequence;
            degeneracy = getDegeneracy(sequence);
        }
    }
    /**
     * Example: "ARN" gives 1 x 2 x 4 = 8, since R stands for two bases and N for four, and an
     * empty sequence gives 1. Any character that Nucleotides does not recognise aborts with
     * IllegalStateException.
     */
    static long getDegeneracy(CharSequence sequence) {
        long degeneracy = 1L;
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) throw new IllegalStateException("Degenerate primer contained unrecognizable character: "+ c);
            degeneracy *= state.getCanonicalStates().size();
        }
        return degeneracy;
    }

    /**
     * Counts how many sequences of the alignment carry this primer at the given location, so the
     * result runs from 0 to the number of sequences.
     */
    static int countBindingSites(String primer, SequenceAnnotationInterval primerLocation, SequenceAlignmentDocument document) throws DocumentOperationException.Canceled {
        int count = 0;
        for(SequenceDocument seq : document.getSequences()) {
            // The interval is 1-based and inclusive, so min-1 to max is the matching 0-based
            // half-open range; for example 5..24 reads indices 4 to 23, which is 20 bases.
            CharSequence subSequence = seq.getCharSequence().subSequence(primerLocation.getMinimumIndex() - 1, primerLocation.getMaximumIndex());

            // A reverse-strand primer is compared against the reverse complement of the region, so
            // both are read in the primer's own direction.
            if(primerLocation.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                subSequence = SequenceUtilities.reverseComplement(subSequence);
            }

            // A region whose length differs from the primer's, for example when the interval spans
            // more columns than the primer has bases, is never counted.
            if(subSequence.length() == primer.length() && !RegionFormatter.findMatches(subSequence,primer,0,0,0, ProgressListener.EMPTY,true).isEmpty()) count++;
        }
        return count;
    }

    // Gaps on either side, and positions whose canonical states share nothing, count as mismatches.
    static int countMismatches(SequenceAnnotation primer, SequenceDocument sequenceDocument) {
        // Only the first interval of the annotation is used, and the primer text is read in step
        // with it, so it needs at least as many characters as the extracted region.
        SequenceCharSequence targetSequence = SequenceExtractionUtilities.extractIntervals(sequenceDocument, new SequenceAnnotationInterval[]{primer.getIntervals().get(0)}).getCharSequence();
        String primerSequence = primer.getQualifierValue(C.h);
        int mismatches = 0;
        for(int i=0; i < targetSequence.length(); i++) {
            NucleotideState targetState = Nucleotides.getState(targetSequence.charAt(i));
            NucleotideState primerState = Nucleotides.getState(primerSequence.charAt(i));
            if(targetState == Nucleotides.GAP_STATE || primerState == Nucleotides.GAP_STATE) {
                mismatches++;
            }else {
                boolean statesOverlap = false;
                // Ambiguous codes match when they share any base: target R (A or G) against primer
                // A is a match, while Y (C or T) against A is a mismatch.
                for(State targetCanonicalState : targetState.getCanonicalStates()) {
                    for(State primerCanonicalState : primerState.getCanonicalStates()) {
                        if(targetCanonicalState.equals(primerCanonicalState)) statesOverlap = true;
                    }
                }

                if(!statesOverlap) mismatches++;
            }
        }
        return mismatches;
    }

    /**
     * Throws DocumentOperationException when the document cannot be loaded, and
     * IllegalStateException when it loads but is not an alignment.
     */
    static DegeneratePrimer getConsensusPrimer(AnnotatedPluginDocument alignmentDocument, SequenceAnnotationInterval location) throws DocumentOperationException {
        ConsensusOptions consensusOptions = new ConsensusOptions(new AnnotatedPluginDocument[]{alignmentDocument});
        consensusOptions.d(true);
        // Gaps are left in the consensus, so its positions stay in step with the alignment columns
        // that location refers to.
        consensusOptions.setValue("removeGaps", false);
        consensusOptions.e(true);
        consensusOptions.a(100);
        PluginDocument document = alignmentDocument.getDocumentOrNull();
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document;
            // The consensus covers the whole alignment, and location is then cut out of it, so
            // location is read in consensus coordinates.
            DefaultSequenceDocument consensus = SequenceExtractionUtilities.extractIntervals(com.nordedex.geneious.common.consensusSequence.c.a(alignment, consensusOptions, ProgressListener.EMPTY), new SequenceAnnotationInterval[]{location});
            return new DegeneratePrimer(consensus.getCharSequence());
        }else if(document == null) {
            throw new DocumentOperationException("Could not load alignment");
        }else {
            throw new IllegalStateException("getPrimerThatBindsToAlignmnetRegion only operates on alignments");
        }
    }

    /**
     * Records one ambiguous consensus position: its index within the primer and the ambiguity
     * state found there.
     */
    private static class AmbiguousPosition {
        int position;
        State state;

        private AmbiguousPosition(int pos, State state){
            position = pos;
            this.state = state;
        }
    }

    // Copies ambiguity codes from the consensus into the primer, most degenerate first, while the total degeneracy stays within maxDegeneracy.
    static String resolveAmbiguities(String originalPrimer, DegeneratePrimer consensus, int maxDegeneracy) {
        // Buckets are keyed by how many bases a code stands for (4, 3 or 2), so the loop below can
        // visit the most degenerate codes first.
        Map<Integer, List<AmbiguousPosition>> degeneracyMap = new HashMap<Integer, List<AmbiguousPosition>>();
        for(int i=4; i>= 2; i--) {
            degeneracyMap.put(i, new ArrayList<AmbiguousPosition>());
        }
        int primerLength = originalPrimer.length();
        // Reads the consensus only up to the primer's length, so the consensus must be at least
        // that long.
        for(int i=0; i < primerLength; i++) {
            char c = consensus.sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) throw new IllegalStateException("Primer contained non nucleotide state: " + c);
            if(state.isAmbiguous()) {
                degeneracyMap.get(state.getCanonicalStates().size()).add(new AmbiguousPosition(i, state));
            }
        }
        int runningDegeneracy = 1;
        List<AmbiguousPosition> toResolve = new ArrayList<AmbiguousPosition>();
        // The choice is greedy: a position that does not fit is skipped but the scan goes on, so
        // smaller codes can still be taken. With maxDegeneracy 10 and positions N, N, R, the first
        // N gives 4, the second N would give 16 and is skipped, and R then gives 8.
        for(int i=4; i >= 2; i--) {
            for(AmbiguousPosition position : degeneracyMap.get(i)) {
                int newDegeneracy = runningDegeneracy * i;
                if(newDegeneracy <= maxDegeneracy) {
                    toResolve.add(position);
                    runningDegeneracy = newDegeneracy;
                }
            }
        }
        char[] primerChars = originalPrimer.toCharArray();
        for(AmbiguousPosition position : toResolve) {
            // Writes the consensus ambiguity code at that index, while every other base of the
            // original primer is kept.
            primerChars[position.position] = position.state.getCode().charAt(0);
        }
        return new String(primerChars);
    }
}
