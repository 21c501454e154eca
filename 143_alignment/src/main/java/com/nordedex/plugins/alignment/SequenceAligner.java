/*
 * Aligns sequences, starting either from raw character sequences or from two existing alignments.
 * alignSequences pads rows to one length when pad-only is set; otherwise it checks memory and then
 * runAlignment chooses an algorithm. More than two sequences get Barton–Sternberg progressive
 * alignment; a pair gets Smith–Waterman through LocalAligner or Needleman–Wunsch. With orienting
 * on, a set of sequences first passes through orientSequences, which aligns each sequence with its
 * reverse complement, builds a neighbor-joining tree and reverses inputs according to the edge
 * that best separates forward from reversed copies; a pair is instead aligned both ways and the
 * better-scoring result kept. alignProfiles merges two alignments and reattaches their referenced
 * sequences by matching residues and names. Cancellation yields null throughout.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.GeneiousAlignmentOptions;
import com.nordedex.geneious.common.talkback.client.OutOfMemoryReporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument.ReferencedSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.MemoryChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.align.AlignmentTreeBuilderFactory;
import jebl.evolution.align.BartonSternberg;
import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.SmithWatermanLinearSpaceAffine;
import jebl.evolution.align.scores.Scores;
import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.distances.CannotBuildDistanceMatrixException;
import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Node;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Pairwise, multiple and profile alignment of sequences.
 */
public class SequenceAligner {
    /**
     * Recursively gathers the taxon of every external node reachable from node without stepping
     * back through except. Passing an edge's other end as except confines the walk to one side of
     * that edge. A leaf adds only its own taxon.
     */
    private static void collectTaxa(List<Taxon> taxa, Tree tree, Node node, Node except) {
        if (tree.isExternal(node)) taxa.add(tree.getTaxon(node));
        else for (Node adj : tree.getAdjacencies(node))
            if (adj != except)
                collectTaxa(taxa, tree, adj, node);
    }

    /**
     * Returns the taxa on the nodes[0] side of the edge. For an edge ending at a leaf, that is
     * either the leaf alone or all other taxa, depending on the order getNodes returns.
     */
    private static List<Taxon> getEdgeTaxa(Tree tree, Edge edge) {
        ArrayList<Taxon> taxa = new ArrayList<Taxon>();
        Node[] nodes = tree.getNodes(edge);
        collectTaxa(taxa, tree, nodes[0], nodes[1]);
        return taxa;
    }



    /**
     * Orient the input Sequences so that they are all on the same strand
     *
     * @param aligner   used to align the forward and inverted Sequences
     * @param sequences the sequences to orient
     * @return an array of booleans indicating whether the sequences were inverted
     */
    private static boolean[] orientSequences(
            final BartonSternberg aligner,
            final List<Sequence> sequences,
            final ProgressListener progress)
            throws DocumentOperationException {
        // Progress is split evenly between aligning the 2n sequences and building the tree from
        // that alignment.
        final CompositeProgressListener progressCopy = new CompositeProgressListener(progress, 2);
        final int n = sequences.size();
        // The first n entries are the inputs and entries n to 2n-1 their reverse complements,
        // named "*r" plus the original taxon. Sequence i and its inversion are therefore always n
        // positions apart.
        final List<Sequence> inversions = new ArrayList<Sequence>(2*n);
        inversions.addAll(sequences);
        for (final Sequence seq : sequences)
            inversions.add(new BasicSequence(
                    seq.getSequenceType(), Taxon.getTaxon("*r" + seq.getTaxon()),
                    SequenceUtilities.reverseComplement(seq.getString())));
        final String[] result;
        try {
            // All 2n sequences are aligned together; below, result[i] is read as the aligned form
            // of inversions.get(i).
            result = aligner.align(inversions, progressCopy, false, false);
        } catch (CannotBuildDistanceMatrixException e) {
            try {
                // On a distance-matrix failure it waits 1.5 seconds, ignoring any interrupt, then
                // asks the user. Declining throws; accepting returns an all-false array and leaves
                // sequences unchanged.
                Thread.sleep(1500);
            } catch (InterruptedException e1) {}

            if(!Dialogs.showYesNoDialog("Cannot automatically determine sequence direction because at least two sequences do not overlap in the built alignment.  Do you wish to continue without reversing any sequences?", "Cannot automatically determine sequence direction", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION)) {
                throw new DocumentOperationException("Did not build an alignment");
            }
            boolean[] dontReverse = new boolean[n];
            for (int i = 0; i < n; i++) dontReverse[i] = false;
            return dontReverse;
        }
        if(progress.isCanceled()) {
            return null;
        }
        final List<Sequence> seqs = new ArrayList<Sequence>(result.length);
        for (int i = 0; i < inversions.size(); i++) {
            final Sequence seq = inversions.get(i);
            // Aligned rows are renamed to their indices "0" to "2n-1", so taxa found in the tree
            // map straight back to positions in seqs.
            seqs.add(new BasicSequence(seq.getSequenceType(), Taxon.getTaxon("" + i), result[i]));
        }
        final Alignment aln = new BasicAlignment(seqs);
        progressCopy.beginNextSubtask();
        final Tree tree = AlignmentTreeBuilderFactory.build(
                aln, TreeBuilderFactory.Method.NEIGHBOR_JOINING, TreeBuilderFactory.DistanceModel.HKY, progressCopy, true).tree;

        List<Integer> currentlyBestEdges = new ArrayList<Integer>();

        // For each edge it lists the inputs whose forward and reverse copies fall on opposite
        // sides. Input i is recorded as +(i+1) when its forward copy is on the collected side and
        // as -(i+1) otherwise; the +1 keeps index 0 signed. The edge separating the most inputs
        // wins, with ties going to the earlier edge. The scan stops once an edge separates all n.
        for (final Edge edge : tree.getEdges()) {
            final List<Taxon> taxa = getEdgeTaxa(tree, edge);
            final List<Integer> currentEdges = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                final boolean a1 = taxa.contains(seqs.get(i).getTaxon());
                final boolean a2 = taxa.contains(seqs.get(n + i).getTaxon());
                if (a1 != a2) currentEdges.add(a1 ? 1 + i : -(1 + i));
            }
            if (currentlyBestEdges.size() < currentEdges.size()) {
                currentlyBestEdges = currentEdges;
                if (currentlyBestEdges.size() == n) break;
            }
        }

        int countPositive = 0;
        for (Integer i : currentlyBestEdges)
            if (i > 0)
                countPositive += 1;
        // When fewer than half of all n inputs have their forward copy on the collected side,
        // every sign is flipped. Example: n = 3 and best edge [-1, -2, 3] give countPositive 1;
        // since 2 < 3 the list becomes [1, 2, -3], and only input 2 is reversed.
        if (countPositive * 2 < n)
            for (int i = 0; i < currentlyBestEdges.size(); i++)
                currentlyBestEdges.set(i, -currentlyBestEdges.get(i));

        final boolean[] invert = new boolean[n];

        // Inputs marked negative are replaced in the caller's list by their reverse complements.
        // Inputs that are positive, or that the chosen edge does not split, stay as they were.
        for (int i = 0; i < n; i++)
            if (currentlyBestEdges.contains(-(1+i))) {
                sequences.set(i, inversions.get(i + n));
                invert[i] = true;
            } else invert[i] = false;

        return invert;
    }



    public static List<CharSequence> alignSequences(
            SequenceDocument.Alphabet alphabet,
            final List<CharSequence> sequences,
            final Options setOptions,
            final ProgressListener progress)  throws DocumentOperationException {
        // The options must be a GeneiousAlignmentOptions, since they are cast without a check.
        // Pad-only mode skips both the memory check and alignment.
        final GeneiousAlignmentOptions options = (GeneiousAlignmentOptions)setOptions;
        if (options.isPadOnly()) return padWithTerminalGaps(sequences);
        // This may throw Canceled before any work starts. Its result only decides whether an
        // OutOfMemoryError is reported before being rethrown.
        final boolean allowed = confirmAlignmentSize(sequences);
        try {
            final String[] result = runAlignment(alphabet, sequences, options, progress);
            if(progress.isCanceled()) {
                return null;
            }
            return toCharSequenceList(result);
        }
        catch(OutOfMemoryError e) {
            if(allowed) {
                OutOfMemoryReporter.report();
            }
            throw e;
        }
    }

    private static String[] runAlignment(final SequenceDocument.Alphabet alphabet, final List<CharSequence> sequences,
                                   final GeneiousAlignmentOptions options, final ProgressListener progress) throws DocumentOperationException {
        // More than two sequences take the progressive path. The pairwise path reads entries 0 and
        // 1, so at least two sequences are expected.
        final boolean isMultiple = sequences.size() > 2;
        String[] result = null;
        final Scores initialScores = options.getScores();
        final float gapOpenCost = (float)options.getGapOpenPenalty();
        final float gapExtensionCost = (float)options.getGapExtensionPenalty();
        DebugLog.debug("=" + gapOpenCost + "," + gapExtensionCost);
        final boolean freeEnds = options.isFreeEndGaps();
        final boolean localAlign = options.isLocalAlignment();
        final int range = options.getRange();

        // Extend the scores so that every character occurring in the ungapped sequences can be scored.
        final Set<Character> alphabet2 = new HashSet<Character>();
        for(CharSequence s: sequences) {
            final CharSequence unfinished = SequenceUtilities.removeGaps(s);
            for(int i=0; i<unfinished.length (); i++) {
                alphabet2.add(unfinished.charAt(i));
            }
        }

        final StringBuilder alphabetString = new StringBuilder();
        for(Character ch: alphabet2) alphabetString.append(ch);
        // The matrix gains every distinct ungapped character; for inputs "AC-G" and "ACN" the
        // extra string holds A, C, G and N, in hash-set order.
        final Scores scores = Scores.includeAdditionalCharacters(initialScores, alphabetString.toString());
        final boolean try_orienting = options.isTryOrienting();
        if (isMultiple) {
            final List<Sequence> seqs = toSequences(SequenceUtilities.getSequenceType(alphabet), sequences);
            BartonSternberg algorithm;
            ProgressListener tempProgressCopy = progress;
            if (try_orienting) {
                // Orienting is meant only for nucleotides, and this assertion checks that only
                // when assertions are enabled.
                assert options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                // This alignment is only used to orient the sequences.
                final double[] weights = {2, 1};
                // The orienting pass always uses range 0 and gap flipping on, whatever the user
                // chose. The final pass below uses the user's range and flip setting.
                algorithm = new BartonSternberg(scores, gapOpenCost, gapExtensionCost, 0, freeEnds, true);
                // Progress is weighted 2:1 between orienting and the final alignment.
                // orientSequences replaces entries of seqs in place; its returned flags are not
                // used here, and the final alignment runs on the replaced entries.
                final CompositeProgressListener progressCopy = new CompositeProgressListener(progress, weights);
                orientSequences(algorithm, seqs, progressCopy);
                if(progress.isCanceled()) {
                    return null;
                }
                tempProgressCopy = progressCopy;
                progressCopy.beginNextSubtask();
            }
            final boolean flipGaps = options.isFlipGaps();
            algorithm = new BartonSternberg(scores, gapOpenCost, gapExtensionCost, range, freeEnds, flipGaps);
            try {
                // The refine-only and tree-only options go straight to BartonSternberg. A failure
                // to build a distance matrix becomes a DocumentOperationException with the same
                // message.
                result = algorithm.align(seqs, tempProgressCopy, options.isRefineOnly(), options.isTreeOnly());
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            if(tempProgressCopy.isCanceled()) {
                return null;
            }
        } else {
            String[] attempt = null;
            Double score;
            String[] currentBest = null;
            Double currentBestScore = 0D;
            boolean aligned = true;
            double[] d = {1D/2, 1D/2};
            // When orienting, each of the two passes gets half of the progress. Otherwise
            // compositeCopy stays null, and every use of it is guarded by try_orienting.
            CompositeProgressListener compositeCopy = try_orienting ? new CompositeProgressListener(progress, d) : null;
            // the second pass, when orienting, aligns against the reverse complement of the second sequence
            for (int i = 0; i < (try_orienting ? 2 : 1); i++) {
                if (i == 1) {
                    aligned = false;
                }
                if (localAlign){
                    // The local branch strips gaps from both inputs before Smith–Waterman, while
                    // the global branch below passes the sequences as given.
                    final CharSequence first = SequenceUtilities.removeGaps(sequences.get(0));
                    CharSequence second = SequenceUtilities.removeGaps(sequences.get(1));
                    if (aligned == false) second = SequenceUtilities.reverseComplement(second);
                    SmithWatermanLinearSpaceAffine smithWaterman = new SmithWatermanLinearSpaceAffine(scores, gapOpenCost, gapExtensionCost);
                    final String[] sequencePair = {first.toString(), second.toString()};
                    attempt = new LocalAligner(sequencePair, try_orienting ? compositeCopy : progress, smithWaterman).align();
                } else {
                    final CharSequence first = sequences.get(0);
                    CharSequence second = sequences.get(1);
                    if (aligned == false) second = SequenceUtilities.reverseComplement(second);
                    NeedlemanWunschLinearSpaceAffine needleman = new NeedlemanWunschLinearSpaceAffine(
                        scores, gapOpenCost, gapExtensionCost, freeEnds);

                    needleman.doAlignment(first.toString(), second.toString(), try_orienting ? compositeCopy : progress);

                    if((try_orienting ? compositeCopy : progress).isCanceled()) return null;
                    attempt = needleman.getMatch();
                    DebugLog.trace("algorithm score =" +  needleman.getScore());
                }
                assert !(try_orienting ? compositeCopy : progress).isCanceled();
                // Both passes are scored by the same calculateScore call, so forward and
                // reverse-complement attempts are compared on equal terms.
                score = DefaultAlignmentDocument.calculateScore(scores, attempt, gapOpenCost, gapExtensionCost, freeEnds, false);
                if (try_orienting){
                    if (i==0) {
                        currentBest = attempt;
                        currentBestScore = score;
                        compositeCopy.beginNextSubtask();
                    } else if (currentBestScore > score){
                        attempt = currentBest;
                        score = currentBestScore;
                    }
                }
            }
            result = attempt;
        }
        return result;
    }

    private static List<CharSequence> padWithTerminalGaps(final List<CharSequence> sequences) {
        // Pads without aligning. Each sequence shorter than the longest gains maxLength minus its
        // length in terminal gaps; the others pass through unchanged. Lengths 5, 8 and 8 give the
        // first sequence 3 gaps. An empty list yields an empty list.
        int maxLength = 0;
        for(CharSequence sequence : sequences) {
            maxLength = Math.max(maxLength, sequence.length());
        }
        final List<CharSequence> result = new ArrayList<CharSequence>();
        for(CharSequence sequence : sequences) {
            if(sequence.length() < maxLength) {
                sequence = SequenceCharSequence.withTerminalGaps(0, sequence, maxLength - sequence.length());
            }
            result.add(sequence);
        }
        return result;
    }

    private static List<CharSequence> toCharSequenceList(final String[] result) {
        List<CharSequence> charSequences = new ArrayList<CharSequence>();
        for (int i = 0; i < result.length; i++)
            charSequences.add(result[i]);
        return charSequences;
    }

    private static List<Sequence> toSequences(final SequenceType type, final List<CharSequence> charSequences) {
        final List<Sequence> result = new ArrayList<Sequence>();
        // Taxa are the indices "0", "1" and so on, giving each sequence a distinct taxon tied to
        // its input position.
        for (int i = 0, size = charSequences.size(); i < size; i++) {
            CharSequence seq = charSequences.get(i);
            result.add(new BasicSequence(type, Taxon.getTaxon("" + i), seq));
        }
        return result;
    }

    private static boolean confirmAlignmentSize(final List<CharSequence> charSequences) throws DocumentOperationException.Canceled {
        int[] lengths = new int[charSequences.size()];
        for(int i=0; i<lengths.length; i++) {
            lengths[i] = charSequences.get(i).length();
        }
        return confirmMemoryUsage(lengths);
    }

    /**
     * The estimate is the larger of four times the total length and the linear-space
     * Needleman–Wunsch requirement for the longest sequence; lengths 1000 and 3000 give max(16000,
     * the requirement for 3000). A null reply maps to false, TRUE throws Canceled, and FALSE maps
     * to true.
     */
    private static boolean confirmMemoryUsage(int[] lengths) throws DocumentOperationException.Canceled {
        long totalSequenceLength = 0;
        int longestSequence = 0;
        for (int length : lengths) {
            totalSequenceLength += length;
            longestSequence = Math.max(longestSequence, length);
        }

        long allocationSize = NeedlemanWunschLinearSpaceAffine.getMemoryRequiredForAlignment(longestSequence);

        Boolean allowed = MemoryChecker.checkMemory(
                Math.max(totalSequenceLength * 4, allocationSize), "complete this alignment", true);

        if(allowed == null) {
            return false;
        }
        if(allowed) {
            throw new DocumentOperationException.Canceled();
        }

        return true;
    }


    /**
     * Run an alignment of two sequence or alignment documents against each other.
     *
     * @param refs1 The first of the alignment documents.
     * @param refs2 The second of the alignment documents.
     * @param progress A progress listener.
     * @param options Needed for information on type of sequence and the scoring matrix, etc.
     * @param name the name of the resulting alignment document.
     * @return An alignment document, or null if the inputs contain duplicate taxa or no alignment was built.
     *
     * @throws DocumentOperationException if the alignment doesn't go through.
     */
    @SuppressWarnings({"FeatureEnvy"})
    public static DefaultAlignmentDocument alignProfiles(
            SequenceAlignmentDocument refs1,    SequenceAlignmentDocument refs2, final ProgressListener progress,
            GeneiousAlignmentOptions options,   String name)      throws DocumentOperationException {
        final Alignment a1, a2;
        try {
            // An OutOfMemoryError while converting either document is rethrown as a
            // DocumentOperationException.
            a1 = refs1.asJeblAlignment(false);
            a2 = refs2.asJeblAlignment(false);
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }

        // check for duplicate taxa
        Set<Taxon> allTaxons = new HashSet<Taxon>();
        // A taxon repeated within either input, or shared by both, stops the method with an
        // information dialog and a null result before any alignment work.
        for (Sequence sequence : a1.getSequenceList()) {
            Taxon t = sequence.getTaxon();
            if (allTaxons.contains(t)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + t, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            } else {
                allTaxons.add(t);
            }
        }
        for (Sequence sequence : a2.getSequenceList()) {
            Taxon t = sequence.getTaxon();
            if (allTaxons.contains(t)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + t, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            } else {
                allTaxons.add(t);
            }
        }        

        // map each ungapped upper case sequence plus its name to its referenced sequence,
        // so the referenced sequences can be found again after the alignment, which may reverse complement them
        Map<String, ReferencedSequence> sequenceToOriginalReferencedSequenceMap = new HashMap<String, ReferencedSequence>();
        // Keys are the upper-cased ungapped residues followed by the sequence name. Rows without a
        // referenced sequence are skipped, and a later row with the same key replaces an earlier
        // one, so refs2 wins over refs1.
        for(int i = 0; i < refs1.getNumberOfSequences(); i++){
            ReferencedSequence refSeq = refs1.getReferencedSequence(i);
            if(refSeq != null){
                String seq = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(refs1.getSequence(i).getCharSequence())).toString();
                sequenceToOriginalReferencedSequenceMap.put(seq + refs1.getSequence(i).getName(), refSeq);
            }
        }
        for(int i = 0; i < refs2.getNumberOfSequences(); i++){
            ReferencedSequence refSeq = refs2.getReferencedSequence(i);
            if(refSeq != null){
                String seq = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(refs2.getSequence(i).getCharSequence())).toString();
                sequenceToOriginalReferencedSequenceMap.put(seq + refs2.getSequence(i).getName(), refSeq);
            }
        }
        final Scores scores = options.getScores();
        final float gapOpenCost = (float)options.getGapOpenPenalty();
        final float gapExtensionCost = (float)options.getGapExtensionPenalty();
        final boolean freeEnds = options.isFreeEndGaps();
        final int range = options.getRange();

        // The options' scores are used without adding extra characters, and gap flipping is off.
        final BartonSternberg aligner = new BartonSternberg(scores, gapOpenCost, gapExtensionCost, range, freeEnds, false);
        final Alignment sequences = aligner.doAlign(a1, a2, progress);
        if(sequences == null) {
            return null;
        }

        String description = scores.toString() + " Gap costs: " + gapOpenCost + "," + gapExtensionCost;
        if(freeEnds) {
            description += " with free end gaps";
        }
        final List<SequenceDocument> originalSequences = new ArrayList<SequenceDocument>();
        originalSequences.addAll(refs1.getSequences());
        originalSequences.addAll(refs2.getSequences());
        // The result pairs the i-th aligned row with the i-th of refs1's sequences followed by
        // refs2's, so doAlign's rows are taken to come in that order.
        final SequenceDocument[] sequences1 = originalSequences.toArray(new SequenceDocument[0]);

        List<CharSequence> alignedStrings = new ArrayList<CharSequence>();
        for (Sequence sequence : sequences.getSequenceList())
            alignedStrings.add(sequence.getString());

        final DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequences1, alignedStrings.toArray(new String[alignedStrings.size()]), description, aligner.getScore(), name, ProgressListener.EMPTY);
        result.setFreeEndGapAlignment(freeEnds);
        // setup referenced sequences
        for(int i = 0; i < result.getSequences().size(); i++){
            SequenceDocument seq = result.getSequence(i);
            String seqDocSequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(seq.getCharSequence())).toString();
            // The lookup first tries the residues as they stand. For nucleotide rows it then tries
            // the reverse complement, which finds a sequence the alignment flipped. A miss leaves
            // the referenced sequence null.
            ReferencedSequence refSeq = sequenceToOriginalReferencedSequenceMap.get(seqDocSequence + seq.getName());
            if(refSeq == null && seq instanceof NucleotideSequenceDocument){
                refSeq = sequenceToOriginalReferencedSequenceMap.get(SequenceUtilities.reverseComplement(seqDocSequence).toString() + seq.getName());
            }
            result.setReferencedSequence(i, refSeq);
        }
        return result;
    }
}
