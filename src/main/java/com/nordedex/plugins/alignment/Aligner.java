/*
 * Turns a list of sequences into aligned strings. alignSequences is the entry point: it either
 * pads the sequences to one length, or checks memory with the user and then calls runAlignment.
 * runAlignment uses Barton-Sternberg progressive alignment for more than two sequences, and
 * Needleman-Wunsch or Smith-Waterman pairwise alignment for two. For nucleotides whose direction
 * must be determined, the multiple path has orientSequences build a neighbour-joining tree over
 * every sequence and its reverse complement and swap in the reverse complements it picks. The
 * pairwise path instead aligns both orientations and keeps the better score. createOptions builds
 * the options object these steps read.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.logging.Logger;
import com.nordedex.geneious.common.talkback.geneious.OutOfMemoryReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.PairwiseAligner;
import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class Aligner {
    /**
     * Three or more sequences switch the options to multiple-alignment mode. The alphabet is read
     * from inputs[0], so the array must not be empty. useExisting only changes the label and the
     * flag passed to the options.
     */
    public static GeneiousAlignmentOptions createOptions(SequenceDocument[] inputs, boolean useExisting) {
        int sequenceCount = inputs.length;
        boolean alignmentMode = sequenceCount > 2;
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(inputs[0]);
        String alignTypeString = alignmentMode ? "multiple alignment" : "Pairwise alignment";
        if (useExisting) alignTypeString = alignmentMode ? "Rebuild or refine multiple alignment" : "Rebuild pairwise alignment";
        GeneiousAlignmentOptions options = new GeneiousAlignmentOptions(alphabet, alignmentMode, alignTypeString, useExisting, alignmentMode, false);
        // At 1000 or more sequences a warning label is added, with a hint toward assembly for
        // nucleotides; the options are still returned.
        if(sequenceCount >= 1000) {
            String label = String.format("You have selected %,d sequences. Geneious is unlikely to successfully align them.", sequenceCount);
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                label += " Maybe you should try assembling them instead.";
            }
            options.addLabel(label).setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
        }
        return options;
    }

    /**
     * Depth-first walk that never steps back toward from, so it gathers the taxa of every external
     * node reachable from n on the far side of the from–n link.
     */
    private static void collectTaxa(List<Taxon> taxa, Tree t, Node n, Node from) {
        if(t.isExternal(n)) {
            taxa.add(t.getTaxon(n));
        } else {
            for(Node adjacent : t.getAdjacencies(n)) {
                if(adjacent != from) collectTaxa(taxa, t, adjacent, n);
            }
        }
    }

    /**
     * Cutting the edge splits the tree in two; this returns the taxa on the side of the edge's
     * first node.
     */
    private static List<Taxon> getTaxaBelow(Tree t, Edge e) {
        List<Taxon> taxa = new ArrayList<Taxon>();
        Node[] adjacent = t.getNodes(e);
        collectTaxa(taxa, t, adjacent[0], adjacent[1]);
        return taxa;
    }

    /**
     *
     * @param aligner gaps and scoring to use
     * @param inputs input sequences.  The list must have at least 2 elements.
     * @param progressListener for updating the progress bar.
     * @param buildNeighbourJoiningTreeFirst if true, the sequences are aligned first and the neighbour-joining tree is
     * built from that alignment; otherwise the tree is built from pairwise alignment scores
     * @return An array of boolean flags, one for each sequence, with each flag value true if the result of the alignment
     * appears to be that the corresponding input sequence should be reversed
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          if something goes wrong
     */
    private static boolean[] orientSequences(BartonSternberg aligner, PairwiseAligner pairwiseAligner, List<Sequence> inputs, ProgressListener progressListener, boolean buildNeighbourJoiningTreeFirst) throws DocumentOperationException {
        final int SEQ_COUNT = inputs.size();
        // The working list holds the N inputs at indices 0..N-1, followed by their reverse
        // complements at N..2N-1, so index i always pairs with i+N.
        List<Sequence> alsoIncludeRevComs = new ArrayList<Sequence>(2 * SEQ_COUNT);
        alsoIncludeRevComs.addAll(inputs);
        for(Sequence input : inputs) {
            // The reverse complement's taxon is the input's taxon prefixed with *r, and this is
            // the sequence put into inputs if it is chosen.
            alsoIncludeRevComs.add(new BasicSequence(input.getSequenceType(), Taxon.getTaxon("*r" + input.getTaxon()), SequenceUtilities.reverseComplement(input.getString())));
        }

        Tree tree;
        if(!buildNeighbourJoiningTreeFirst) {
            // Leaves are renamed to their list index so the edge scan below can find the pair i
            // and i+N by name.
            List<Sequence> relabelled = new ArrayList<Sequence>(alsoIncludeRevComs.size());
            for(int i = 0; i < alsoIncludeRevComs.size(); i ++) {
                Sequence sequence = alsoIncludeRevComs.get(i);
                relabelled.add(new BasicSequence(
                        sequence.getSequenceType(),
                        Taxon.getTaxon(i + ""),
                        sequence.getString()
                ));
            }
            // In this branch the tree comes from pairwise alignment scores between all 2N
            // sequences, with no multiple alignment built first.
            AlignmentTreeBuilderFactory.Result treeResult = AlignmentTreeBuilderFactory.build(
                    relabelled,
                    TreeBuilderFactory.Method.NEIGHBOR_JOINING,
                    pairwiseAligner,
                    progressListener
            );
            // A cancel in this branch returns null rather than throwing.
            if(progressListener.isCanceled()) return null;
            tree = treeResult.tree;
        } else {
            // Progress is split into two equal parts: the multiple alignment, then the tree.
            CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
            String[] results;
            try {
                // results[i] is paired with working-list entry i below, so the aligner must return
                // one row per entry in the same order.
                results = aligner.align(alsoIncludeRevComs, subProgress, false, false);
            } catch (CannotBuildDistanceMatrixException e) {
                try {
                    // An interrupt only ends the pause before the question dialog early.
                    Thread.sleep(1500);
                } catch (InterruptedException e1) {
                    //ignore
                }
                boolean continueAnyway = Dialogs.showYesNoDialog("Cannot automatically determine sequence direction because at least two sequences do not overlap in the built alignment.  Do you wish to continue without reversing any sequences?", "Cannot automatically determine sequence direction", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                // Yes returns all-false flags and leaves inputs unchanged; No aborts with an
                // exception.
                if(continueAnyway) {
                    boolean[] results_old = new boolean[SEQ_COUNT];
                    for(int i = 0; i < SEQ_COUNT; i ++) {
                        results_old[i] = false;
                    }
                    return results_old;
                }
                throw new DocumentOperationException("Did not build an alignment");
            }
            if(progressListener.isCanceled()) return null;
            List<Sequence> relabelled = new ArrayList<Sequence>(results.length);
            for(int i = 0; i < alsoIncludeRevComs.size(); i ++) {
                Sequence sequence = alsoIncludeRevComs.get(i);
                relabelled.add(new BasicSequence(
                        sequence.getSequenceType(),
                        Taxon.getTaxon(i + ""),
                        results[i]
                ));
            }

            BasicAlignment alignment = new BasicAlignment(relabelled);
            subProgress.beginNextSubtask();
            // The tree is built from HKY distances on the aligned rows and reports to the second
            // subtask.
            AlignmentTreeBuilderFactory.Result treeResult = AlignmentTreeBuilderFactory.build(alignment, TreeBuilderFactory.Method.NEIGHBOR_JOINING, TreeBuilderFactory.DistanceModel.HKY, subProgress, true);
            if(progressListener.isCanceled()) throw new DocumentOperationException.Canceled();
            tree = treeResult.tree;
        }
        if(progressListener.isCanceled()) throw new DocumentOperationException.Canceled();

        List<Integer> bestReversals = new ArrayList<Integer>();
        // Each edge is scored by how many inputs it separates from their own reverse complement.
        // An entry is i+1 when the forward copy lies on the counted side and -(i+1) when the
        // reverse complement does; the offset keeps index 0 signed. With N=3 and a side holding
        // taxa 0, 1 and 5, inputs 0 and 1 give +1 and +2 and input 2 gives -3.
        for(Edge edge : tree.getEdges()) {
            List<Taxon> taxaBelow = getTaxaBelow(tree, edge);

            List<Integer> currentReversals = new ArrayList<Integer>();
            for(int i = 0; i < SEQ_COUNT; i ++) {
                boolean belowEdgeForward = taxaBelow.contains(Taxon.getTaxon(i + ""));
                boolean belowEdgeReverseComplement = taxaBelow.contains(Taxon.getTaxon((i + SEQ_COUNT) + ""));

                if(belowEdgeForward != belowEdgeReverseComplement) {
                    currentReversals.add(belowEdgeForward ? i + 1 : -(i  + 1));
                }
            }
            // Only a strictly larger count replaces the best, so ties keep the first edge met. An
            // edge that separates all N pairs cannot be beaten, so the scan stops there.
            if(bestReversals.size() < currentReversals.size()) {
                bestReversals = currentReversals;
                if(bestReversals.size() == SEQ_COUNT) break;
            }
        }

        int numPositive = 0;
        for(int i : bestReversals) if(i > 0) numPositive++;
        // With [1,2,-3], two of three entries are positive and 4 is not below 3, so nothing flips
        // and only input 2 is reversed. With [1,-2,-3] the signs flip to [-1,2,3] and only input 0
        // is reversed.
        if(numPositive * 2 < SEQ_COUNT) {
            //make sure no more than half of the sequences get reversed by flipping all the positive and negative identifiers
            for(int i = 0; i < bestReversals.size(); i ++) {
                bestReversals.set(i, -bestReversals.get(i));
            }
        }


        boolean[] reversals = new boolean[SEQ_COUNT];
        for(int i = 0; i < SEQ_COUNT; i ++) {
            // Inputs the best edge does not split never appear in the list and keep their
            // direction. A reversed input is replaced in the caller's own list, which is how the
            // caller sees the result.
            if(bestReversals.contains(-(i + 1))) {
                inputs.set(i, alsoIncludeRevComs.get(i + SEQ_COUNT));
                reversals[i] = true;
            } else {
                reversals[i] = false;
            }
        }
        return reversals;
    }

    /**
     * Aligns the sequences using the given options, or only pads them to the same length if the options ask for that.
     */
    public static List<CharSequence> alignSequences(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, Options options, ProgressListener progressListener) throws DocumentOperationException {
        // The cast requires the options to be GeneiousAlignmentOptions.
        GeneiousAlignmentOptions alignmentOptions = (GeneiousAlignmentOptions)options;
        if(alignmentOptions.isDontAlign()) {
            return padToSameLength(sequences);
        }
        // checkMemory throws Canceled if the user stops on low memory, and returns true when the
        // user chose to go on anyway. Only in that case is an out-of-memory error reported before
        // it is rethrown.
        boolean lowMemory = checkMemory(sequences, alphabet);
        try {
            String[] alignedStrings = runAlignment(alphabet, sequences, alignmentOptions, progressListener);
            // A canceled run yields null, not a partial list.
            if(progressListener.isCanceled()) {
                return null;
            }
            return toCharSequenceList(alignedStrings);
        } catch (OutOfMemoryError e) {
            if(lowMemory) {
                OutOfMemoryReporter.reportOutOfMemory();
            }
            throw e;
        }
    }

    /**
     * @param sequences the sequences to align.
     * @return An aligned version of sequences, with the gap characters inserted
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException if the alignment couldn't be built.
     */
    private static String[] runAlignment(SequenceDocument.Alphabet alphabet, List<CharSequence> sequences, GeneiousAlignmentOptions options, ProgressListener progressListener) throws DocumentOperationException {
        // Two or fewer sequences take the pairwise path, which reads only the first two.
        boolean useMultipleAlignment = sequences.size() > 2;

        Scores score = options.getScores(alphabet);
        float gapOpen = (float) options.getGapOpenPenalty();
        float gapExtend = (float) options.getGapExtensionPenalty();
        boolean endGaps = options.isFreeEndGaps();
        boolean localAlignment = options.isLocalAlignment();
        int iterationCount = options.getRefinementIterations();

        Logger.debug("=" + gapOpen + "," + gapExtend);

        String[] alignedStrings = null;
        //Add characters in the sequences that aren't in the score set.
        Set<Character> additionalChars = new HashSet<Character>();
        // Direction is tested only for nucleotide input with the option enabled.
        boolean mayNeedReverseComplement = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE && options.shouldDetermineDirection();
        // Every distinct character of the ungapped inputs is added to the score set, plus its
        // complement when a reverse complement may be aligned, so scoring never meets a character
        // the set lacks.
        for (CharSequence sequence : sequences) {
            CharSequence ungapped = SequenceUtilities.removeGaps(sequence);
            for (int i = 0; i < ungapped.length(); i++) {
                char c = ungapped.charAt(i);
                // The complement is looked up only the first time a character is seen.
                if (additionalChars.add(c)) {
                    if (mayNeedReverseComplement) {
                        additionalChars.add(Nucleotides.getComplementaryState(Nucleotides.getState(c)).getCode().charAt(0));
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Character character : additionalChars) {
            sb.append(character);
        }
        score = Scores.includeAdditionalCharacters(score, sb.toString());

        if (useMultipleAlignment) {
            // Sequences are wrapped as jebl sequences whose taxa are their indices.
            List<Sequence> sequences1 = toSequences(SequenceUtilities.getSequenceType(alphabet), sequences);
            if (mayNeedReverseComplement) {
                assert options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                // This aligner has zero refinement iterations and serves only orientation. The
                // fast-guide-tree flag also chooses how orientSequences builds its tree.
                BartonSternberg aligner = new BartonSternberg(score, gapOpen, gapExtend, 0, options.isFreeEndGaps(), options.isFastGuideTree());
                // Orientation takes two thirds of the progress bar and the final alignment the
                // last third.
                CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, new double[]{2, 1});
                // The returned flags are ignored: orientSequences reverses entries of sequences1
                // in place, and those entries are what get aligned next.
                orientSequences(aligner, new NeedlemanWunschLinearSpaceAffine(score, gapOpen, gapExtend, options.isFreeEndGaps()), sequences1, subProgress, options.isFastGuideTree());
                if (progressListener.isCanceled()) {
                    return null;
                }
                // Later alignment progress now reports into the second subtask.
                progressListener = subProgress;
                subProgress.beginNextSubtask();
            }
            BartonSternberg aligner = new BartonSternberg(score, gapOpen, gapExtend, iterationCount, endGaps, options.isFastGuideTree());
            try {
                // Refine-only mode comes from the options. A distance-matrix failure is rethrown
                // as a DocumentOperationException that keeps the cause.
                alignedStrings = aligner.align(sequences1, progressListener, options.isRefineOnly(), false);
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e); 
            }

            if (progressListener.isCanceled()) return null;
        } else {
            String[] match_forward = null;
            Double score_forward = 0.0;
            Double score_reverse = 0.0;
            // Half the progress goes to the forward round and half to the reverse-complement
            // round.
            double[] subtaskProportions = {0.5, 0.5};
            if(mayNeedReverseComplement) {
                progressListener = new CompositeProgressListener(progressListener, subtaskProportions);
            }

            // The first round aligns the inputs as given. A second round, run only when direction
            // is tested, reverse-complements the second sequence.
            for (int round = 0; round < (mayNeedReverseComplement ? 2 : 1); round++) {
                boolean reverse = round == 1;
                if (localAlignment) {
                    // Local alignment works on ungapped text, and Smith-Waterman returns only the
                    // matched region.
                    CharSequence a = SequenceUtilities.removeGaps(sequences.get(0));
                    CharSequence b = SequenceUtilities.removeGaps(sequences.get(1));
                    if (reverse) b = SequenceUtilities.reverseComplement(b);
                    SmithWatermanLinearSpaceAffine wat = new SmithWatermanLinearSpaceAffine(score, gapOpen, gapExtend);
                    String unalignedStrings[] = new String[] {a.toString(), b.toString()};

                    AlignmentIntervals alignmentIntervals = new AlignmentIntervals(unalignedStrings, progressListener, wat);
                    alignedStrings = alignmentIntervals.getAlignedSequences();
                } else {
                    // Global alignment uses the sequences as given, gaps included, with the
                    // end-gap setting from the options.
                    CharSequence a = sequences.get(0);
                    CharSequence b = sequences.get(1);
                    if (reverse) b = SequenceUtilities.reverseComplement(b);

                    NeedlemanWunschLinearSpaceAffine pairwiseAlignment = new NeedlemanWunschLinearSpaceAffine(score, gapOpen, gapExtend,
                            endGaps);
                    pairwiseAlignment.doAlignment(a.toString(), b.toString(), progressListener);
                    if (progressListener.isCanceled()) return null;
                    alignedStrings = pairwiseAlignment.getMatch();
                }

                assert !progressListener.isCanceled();

                // Both rounds are scored with the same penalties and end-gap setting, so their
                // scores compare directly.
                Double scoreThis = DefaultAlignmentDocument.calculateScore(score, alignedStrings, gapOpen, gapExtend, endGaps, false);
                if(mayNeedReverseComplement) {
                    // The cast below holds because the listener was wrapped above whenever this
                    // flag is set.
                    if(round == 0) {
                        match_forward = alignedStrings;
                        score_forward = scoreThis;

                        ((CompositeProgressListener)progressListener).beginNextSubtask();
                    } else {
                        score_reverse = scoreThis;

                        // keep the forward alignment if it scored better
                        if(score_forward > score_reverse) {
                            // Equal scores fail the strict test, so a tie keeps the
                            // reverse-complement result, whose second row is then the reverse
                            // complement of the input.
                            alignedStrings = match_forward;
                            scoreThis = score_forward;
                        }
                    }
                }
            }
        }
        return alignedStrings;
    }

    private static List<CharSequence> padToSameLength(List<CharSequence> original) {
        // Example: lengths 10 and 7 give maxLength 10, so the 7-long sequence gets 3 terminal gaps
        // and the other is kept as is. An empty list returns an empty list.
        int maxLength = 0;
        for (CharSequence s : original) {
            maxLength = Math.max(maxLength, s.length());
        }
        List<CharSequence> padded = new ArrayList<CharSequence>();
        for (CharSequence s : original) {
            CharSequence result = s;
            if(s.length() < maxLength) {
                result = SequenceCharSequence.withTerminalGaps(0, s, (maxLength - s.length()));
            }
            padded.add(result);
        }
        return padded;
    }

    private static List<CharSequence> toCharSequenceList(String[] alignedStrings) {
        List<CharSequence> sequences = new ArrayList<CharSequence>();
        for (int i = 0; i < alignedStrings.length; i++) {
            sequences.add(alignedStrings[i]);
        }
        return sequences;
    }


    /**
     * Taxa are the indices 0..n-1, so each row can be traced back to its input position.
     */
    private static List<Sequence> toSequences(SequenceType sequenceType, List<CharSequence> sequences) {
        List<Sequence> results = new ArrayList<Sequence>();
        for (int i = 0; i < sequences.size(); i++) {
            CharSequence sequence = sequences.get(i);
            //noinspection ObjectAllocationInLoop
            results.add(new BasicSequence(sequenceType, Taxon.getTaxon(i + ""), sequence));
        }
        return results;
    }

    private static boolean checkMemory(List<CharSequence> sequences, SequenceDocument.Alphabet alphabet) throws DocumentOperationException.Canceled {
        // Only the lengths, gaps included, feed the estimate.
        int[] lengths = new int[sequences.size()];
        for (int i = 0; i < lengths.length; i++) {
            CharSequence sequence = sequences.get(i);
            lengths[i] = sequence.length();
        }
        return checkMemoryForLengths(lengths, alphabet);
    }

    /**
     * Checks whether there is enough memory to align sequences of the given lengths.
     * @param lengths the lengths of the sequences
     * @param alphabet the alphabet of the sequences
     * @return true if there is not enough memory but the user chose to continue anyway
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled if the user chose to cancel
     */
    private static boolean checkMemoryForLengths(int[] lengths, SequenceDocument.Alphabet alphabet) throws DocumentOperationException.Canceled {
        // The estimate treats every sequence as being as long as the longest one.
        int maxLength = 0;
        for (int length : lengths) {
            maxLength = Math.max(maxLength, length);
        }
        final long numConsensus = lengths.length;
        final long profileCharacterMemory = getMemoryUsagePerProfileCharacter(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? Nucleotides.getStateCount() : AminoAcids.getStateCount());
        // numConsensus / 2 is integer division, so 3 sequences count as 1 and a single sequence as
        // 0. Example with maxLength 1000, 10 sequences and 102 bytes per profile character: 102 ×
        // 1000 × 5 = 510,000 bytes.
        final long consensusMemory = profileCharacterMemory * maxLength * (numConsensus / 2);

        //memory required for the Needleman-Wunsch pairwise alignment
        long pairwiseAlignmentMemory = 2L * maxLength * lengths.length * 4;

        // In the example, 2 × 1000 × 10 × 4 = 80,000 bytes, raised to the linear-space
        // Needleman-Wunsch need if that is larger; the sum of both parts is what gets checked.
        pairwiseAlignmentMemory = Math.max(pairwiseAlignmentMemory, NeedlemanWunschLinearSpaceAffine.getMemoryRequiredForAlignment(maxLength));
        Utils.Memory memoryAvailableForUse = Utils.checkAvailableMemory(consensusMemory + pairwiseAlignmentMemory, "complete " +
                "this alignment. You may want to consider using the 'De Novo Assembly' or 'Map to Reference' tool instead");
        // Cancel ends the operation; any other outcome returns, true only when memory is short and
        // the user continued.
        if(memoryAvailableForUse == Utils.Memory.InsufficientAndCancel) throw new DocumentOperationException.Canceled();
        return memoryAvailableForUse == Utils.Memory.InsufficientButContinueAnyway;
    }

    /** Bytes of one jebl ProfileCharacter: its fields plus a char[] and an int[] of one entry per state and the gap. */
    private static long getMemoryUsagePerProfileCharacter(int stateCount) {
        // With stateCount s the size is 72 + 6(s + 1) bytes, e.g. 102 for s = 4; the 1L keeps the
        // product in long arithmetic.
        return 40 + 2 * 16 + (2 + 4) * (stateCount + 1L);
    }
}
