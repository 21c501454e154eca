/*
 * Static helpers for degenerate primers, which are primers written with IUPAC ambiguity codes.
 * createConsensusPrimer reads an alignment's ambiguity consensus over a template interval and
 * wraps it in a DegeneratePrimer, whose variant count comes from countDegenerateVariants.
 * resolveDegenerateBases takes such a primer and copies its largest ambiguities into a plain
 * primer until a variant budget is used up. countMatchingSequences checks the aligned sequences
 * one by one against a primer through PrimerSequenceUtilities.findMatchingOligos, and
 * countMismatches compares an annotation's stored sequence with the consensus it sits on.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusGenerator;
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
import com.nordedex.utilities.QualifierNames;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class DegeneratePrimerUtils {
    
    /**
     * Only static members, so instances are never needed.
     */
    private DegeneratePrimerUtils() {
    }

    /**
     * A degenerate primer sequence and the number of variants it stands for.
     */
    static class DegeneratePrimer {
        /**
         * The value 1 is always overwritten by the constructor.
         */
        long variantCount = 1;
        CharSequence sequence;
        DegeneratePrimer(CharSequence sequence) {
            this.sequence = sequence;
            // Computed once at construction, so later changes to the sequence are not reflected; a
            // non-nucleotide character makes construction throw IllegalStateException.
            this.variantCount = countDegenerateVariants(sequence);
        }
    }

    /**
     * @return  the number of combinations possible.
     * @throws IllegalStateException - seq contains non nucleotide characters
     */
    static long countDegenerateVariants(CharSequence seq) {
        // Product of the canonical base counts at each position, e.g. "ARN" gives 1*2*4 = 8; an
        // empty sequence gives 1; a long holds up to 31 positions of N (4^31).
        long variantCount = 1;

        for (int i = 0; i < seq.length(); i++) {
            char c = seq.charAt(i);
            NucleotideState nuc = Nucleotides.getState(c);
            if (nuc == null) throw new IllegalStateException("Degenerate primer contained unrecognizable character: " + c);
            variantCount *= nuc.getCanonicalStates().size();
        }

        return variantCount;
    }

    /**
     * Counts the aligned sequences whose part within <code>region</code> matches <code>primer</code> without mismatches.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled
     */
    static int countMatchingSequences(String primer, SequenceAnnotationInterval region, SequenceAlignmentDocument alignment) throws DocumentOperationException.Canceled {
        int seqWithDegenBindingSite = 0;

        for (SequenceDocument sequence : alignment.getSequences()) {
            // Region indices are 1-based and inclusive, so a region 5..24 becomes subSequence(4,
            // 24), 20 characters including any alignment gaps.
            CharSequence substring = sequence.getCharSequence().subSequence(region.getMinimumIndex() - 1, region.getMaximumIndex());

            if (region.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                // Reverse-strand regions are turned into the primer's own orientation before
                // comparing.
                substring = SequenceUtilities.reverseComplement(substring);
            }
            // The substring always has the region's length, so a region whose length differs from
            // the primer's makes every sequence skip and the result 0.
            if (substring.length() != primer.length()) continue;

            // no mismatches allowed
            List<PrimerSequenceUtilities.OligoMatch> oligoMatches = PrimerSequenceUtilities.findMatchingOligos(substring, primer, 0, 0, 0, ProgressListener.EMPTY, true);
            if (!oligoMatches.isEmpty()) {
                seqWithDegenBindingSite++;
            }
        }
        return seqWithDegenBindingSite;
    }


    /**
     * Counts the positions where the first interval of the annotation on <code>consensus</code> differs from the
     * annotation's sequence qualifier.  Gaps count as mismatches.
     */
    static int countMismatches(SequenceAnnotation alignmentAnnotation, SequenceDocument consensus) {
        // Only the first interval of the annotation is compared; any further intervals are
        // ignored.
        SequenceCharSequence allegedReverseMatchingSequence = SequenceExtractionUtilities.extractIntervals(consensus, new SequenceAnnotationInterval[]{alignmentAnnotation.getIntervals().get(0)}).getCharSequence();

        // The qualifier must be at least as long as the extracted region or charAt throws; an
        // unrecognized character gives a null state and fails below.
        String consensusSequence =  alignmentAnnotation.getQualifierValue(QualifierNames.SEQUENCE);
        int mismatches = 0;
        for (int i = 0; i < allegedReverseMatchingSequence.length(); i++) {
            NucleotideState alignedNucleotideState = Nucleotides.getState(allegedReverseMatchingSequence.charAt(i));
            NucleotideState consensusNucleotideState = Nucleotides.getState(consensusSequence.charAt(i));

            if (alignedNucleotideState == Nucleotides.GAP_STATE || consensusNucleotideState == Nucleotides.GAP_STATE) {
                mismatches++;
            } else {
                boolean match = false;
                // Two positions match when their canonical base sets share a base, e.g. R (A/G)
                // against A matches, R against Y (C/T) is a mismatch.
                for (State state1 : alignedNucleotideState.getCanonicalStates()) {
                    for (State state2 : consensusNucleotideState.getCanonicalStates()) {
                        if (state1.equals(state2)) {
                            match = true;
                        }
                    }
                }
                if (!match)  mismatches++;
            }
        }
        return mismatches;
    }

    /**
     * Returns the consensus of the alignment <code>alignmentHit</code> over <code>locationOnTemplate</code> as a degenerate primer.
     */
    static DegeneratePrimer createConsensusPrimer(AnnotatedPluginDocument alignmentHit, SequenceAnnotationInterval locationOnTemplate) throws DocumentOperationException {

            // Get the consensus sequence of the alignment
            ConsensusOptions alignmentConsensusOptions = new ConsensusOptions(new AnnotatedPluginDocument[] {alignmentHit});
            // Ambiguity codes with a 100% threshold turn a column that holds different bases into
            // an IUPAC code covering them, not the majority base.
            alignmentConsensusOptions.setUseAmbiguities(true);
            // Keeping gaps leaves the consensus in alignment coordinates, so locationOnTemplate
            // can index it directly.
            alignmentConsensusOptions.setValue("removeGaps", false);
            // Ignoring end gaps stops sequences that start or end early from putting gaps into the
            // consensus.
            alignmentConsensusOptions.setIgnoreEndGaps(true);
            alignmentConsensusOptions.setThresholdPercent(100);


            // Null when the document cannot be loaded, which is reported as a
            // DocumentOperationException below.
            PluginDocument alignment = alignmentHit.getDocumentOrNull();
            if (DocumentType.isAlignment(alignment)) {
                SequenceAlignmentDocument alignmentmDocument = (SequenceAlignmentDocument) alignment;
                SequenceDocument consensus = ConsensusGenerator.createConsensus(alignmentmDocument, alignmentConsensusOptions, ProgressListener.EMPTY);

                DefaultSequenceDocument insertionPrimer = SequenceExtractionUtilities.extractIntervals(consensus, new SequenceAnnotationInterval[] {locationOnTemplate});

                DegeneratePrimer consensusPrimer = new DegeneratePrimer(insertionPrimer.getCharSequence());
                return consensusPrimer;
            } else if (alignment == null) {
                throw new DocumentOperationException("Could not load alignment");
            } else {
                // Any loaded document that is not an alignment is treated as a programming error,
                // not a user-facing failure.
                throw new IllegalStateException("getPrimerThatBindsToAlignmnetRegion only operates on alignments");       
            }
    }

    /**
     * Copies ambiguous bases of <code>degeneratePrimer</code> into <code>ambiguousPrimer</code> at the same
     * positions, taking the largest ambiguities first, so that the result stands for at most
     * <code>maxVariations</code> sequences.
     *
     * @param ambiguousPrimer  must only contain dna chars
     * @param maxVariations the largest number of sequences the result may stand for
     */
    static String resolveDegenerateBases(String ambiguousPrimer, DegeneratePrimer degeneratePrimer, int maxVariations) {

        // Keys are the number of bases an ambiguity stands for, 2 to 4, so the greedy pass below
        // can walk from largest to smallest.
        Map<Integer, List<AmbiguityPosition>> ambiguitiesSortedBySizeDescending = new HashMap<Integer, List<AmbiguityPosition>>();
        for (int i = 4; i>= 2; i--) ambiguitiesSortedBySizeDescending.put(i, new ArrayList<AmbiguityPosition>());

        // Group ambiguous bases by the number of bases they stand for
        for (int i = 0, length = ambiguousPrimer.length(); i < length; i++) {
            
            // Reads the degenerate primer at the same indices as ambiguousPrimer, so it must be at
            // least as long.
            char c = degeneratePrimer.sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(c);
            if (state == null) throw new IllegalStateException("Primer contained non nucleotide state: " + c);

            if (!state.isAmbiguous()) continue;
            // Unambiguous bases are skipped, so only keys 2 to 4 are ever looked up.
            ambiguitiesSortedBySizeDescending.get(state.getCanonicalStates().size()).add(new AmbiguityPosition(i, state));
        }

        // Starting from the biggest ambiguity, add as many of those
        // ambiguities as possible to the list to expand
        int countOfAllExpansions = 1;
        List<AmbiguityPosition> ambiguitiesToExpand = new ArrayList<AmbiguityPosition>();
        // Greedy budget, e.g. positions N,N,R with maxVariations 12: the first N gives 4, the
        // second would give 16 and stops size 4, then R gives 8, which fits. The break ends only
        // the current size group, because further entries of that size would also exceed the
        // budget. A maxVariations below 2 copies nothing.
        for (int i = 4; i >= 2; i--) {

            ListIterator<AmbiguityPosition> subIt = ambiguitiesSortedBySizeDescending.get(i).listIterator();
            while (subIt.hasNext()) {
                AmbiguityPosition element = subIt.next();

                int tentativeNumberOfExpandedSequences = countOfAllExpansions * i;
                if (tentativeNumberOfExpandedSequences > maxVariations)
                    break;
                else {
                    countOfAllExpansions = tentativeNumberOfExpandedSequences;
                    ambiguitiesToExpand.add(element);
                }
            }
        }

        char[] updatedPrimer = ambiguousPrimer.toCharArray();
        for (AmbiguityPosition ambiguityPosition : ambiguitiesToExpand) {
            String canonicalBase = ambiguityPosition.state.getCode();
            // getCode of an ambiguous state is its IUPAC letter, so the chosen position takes the
            // degenerate letter while all other positions keep ambiguousPrimer's base.
            updatedPrimer[ambiguityPosition.position] = canonicalBase.charAt(0);
        }

        return new String(updatedPrimer);
    }

    /**
     * A 0-based primer index paired with its ambiguous state.
     */
    private static class AmbiguityPosition {
        int position;
        State state;
        private AmbiguityPosition(int position, State state) {
            this.position = position;  
            this.state = state;
        }
    }
}
