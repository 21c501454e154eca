/*
 * Builds sequence alignments with the jebl aligners. More than two sequences are aligned with the
 * progressive BartonSternberg aligner. Two sequences get a global Needleman-Wunsch alignment, or a
 * local Smith-Waterman one. Two existing alignments can also be merged profile against profile.
 * getAlignmentOptions makes the AlignmentOptions that doAlignment later reads for scores, gap
 * costs and flags. With auto orientation on, the multiple path first picks a strand for each
 * sequence from a neighbor-joining tree, and the pairwise path tries both strands of the second
 * sequence and keeps the better score.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.AlignmentUtilities;

import java.util.ArrayList;
import java.util.Arrays;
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
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AlignmentImplementation {

    /**
     * sequences[0] supplies the alphabet, so the array must not be empty. More than two sequences
     * selects multiple alignment, and the caption comes from that flag and alreadyAligned; for
     * example, three already-aligned sequences give "Rebuild or refine multiple alignment".
     */
    public static AlignmentOptions getAlignmentOptions(SequenceDocument[] sequences, boolean alreadyAligned) {
        int numSequences = sequences.length;

        boolean multipleAlignment = numSequences > 2;
        SequenceDocument firstSequence = sequences[0];
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstSequence);
        String caption;
        if (multipleAlignment) {
            caption = "multiple alignment";
            if (alreadyAligned) {
                caption = "Rebuild or refine multiple alignment";
            }
        } else {
            caption = "Pairwise alignment";
            if (alreadyAligned) {
                caption = "Rebuild pairwise alignment";
            }
        }
        return new AlignmentOptions(alphabet, multipleAlignment, caption, alreadyAligned, multipleAlignment, false);
    }

    /**
     * Strips only '-' characters, which turns an aligned row back into its residues so it can be
     * searched for in the unaligned sequence.
     */
    private static String removeGaps(String text) {
        return text.replace("-", "");
    }

    

    /**
     * Depth-first walk that collects the taxon of every external node reachable from root. It
     * never steps back into exclude, the node it came from, so on a tree stored as adjacencies it
     * explores only one side.
     */
    private static void getTaxons(List<Taxon> taxons, Tree t, Node root, Node exclude) {
        if (t.isExternal(root)) {
            taxons.add(t.getTaxon(root));
        } else {
            for (Node n : t.getAdjacencies(root)) {
                if (n != exclude) {
                    getTaxons(taxons, t, n, root);
                }
            }
        }
    }

    /**
     * Returns the taxa on the nodes[0] side of edge e, which is one half of the split that cutting
     * the edge makes.
     */
    private static List<Taxon> getTaxa(Tree t, Edge e) {
        List<Taxon> taxons = new ArrayList<Taxon>();
        Node[] nodes = t.getNodes(e);
        getTaxons(taxons, t, nodes[0], nodes[1]);
        return taxons;
    }

    /**
     * Appends a reverse complement of each sequence, so forward n sits at index n and reverse n at
     * nSeqs+n, and aligns all 2n together. It builds a tree and picks the edge that puts the most
     * forward/reverse pairs on opposite sides. Sequences on the minority side are replaced in seqs
     * by their reverse complement. Returns one flag per sequence, or null if canceled.
     */
    private static boolean[] determineOrientation(BartonSternberg algorithm, List<Sequence> seqs, ProgressListener progress) throws DocumentOperationException {
        int nSeqs = seqs.size();
        List<Sequence> all = new ArrayList<Sequence>(2 * nSeqs);
        all.addAll(seqs);
        for (Sequence s : seqs) {
            NucleotideState[] states = Nucleotides.toStateArray(s.getStateIndices());
            NucleotideState[] rstates = Utils.reverseComplement(states);
            // The "*r" prefix gives the reverse copy a taxon distinct from its forward sequence.
            Sequence rseq = new BasicSequence(s.getSequenceType(), Taxon.getTaxon("*r" + s.getTaxon()), (State[]) rstates);
            all.add(rseq);
        }
        String[] alignedSeqs;
        try {
            alignedSeqs = algorithm.align(all, progress, false, false);
        }
        catch (CannotBuildDistanceMatrixException e) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                //ignore
            }
            // When no distance matrix can be built, the user chooses. Yes returns all-false flags
            // and leaves seqs untouched; no aborts with an exception.
            boolean continueAlignment = Dialogs.showYesNoDialog("Cannot automatically determine sequence direction because at least two sequences do not overlap in the built alignment.  Do you wish to continue without reversing any sequences?",
                "Cannot automatically determine sequence direction", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
            if(continueAlignment) {
                // Java already fills a new boolean array with false; the loop only makes that
                // explicit.
                boolean[] noneReversed = new boolean[nSeqs];
                for (int n = 0; n < nSeqs; n++) {
                    noneReversed[n] = false;
                }
                return noneReversed;
            }
            throw new DocumentOperationException("Did not build an alignment");
        }
        if (progress.isCanceled()) {
            return null;
        }
        // Each aligned row is renamed to its index in all, so tree taxa map back to positions:
        // taxon "n" is forward sequence n and taxon "nSeqs+n" its reverse.
        List<Sequence> aSeqs = new ArrayList<Sequence>(alignedSeqs.length);
        for (int i = 0; i < all.size(); i++) {
            Sequence sequence = all.get(i);
            aSeqs.add(new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon("" + i), alignedSeqs[i]));
        }
        BasicAlignment alignment = new BasicAlignment(aSeqs);
        // Neighbor-joining tree on HKY distances over the 2n aligned rows.
        AlignmentTreeBuilderFactory.Result rt = AlignmentTreeBuilderFactory.build(alignment, TreeBuilderFactory.Method.NEIGHBOR_JOINING, TreeBuilderFactory.DistanceModel.HKY, progress, true);
        Tree tree = rt.tree;
        List<Integer> sep = new ArrayList<Integer>();
        for (Edge e : tree.getEdges()) {
            List<Taxon> taxa = getTaxa(tree, e);
            List<Integer> nsep = new ArrayList<Integer>();
            // A sequence counts for this edge only when exactly one of its two copies lies on the
            // collected side. The entry is +(n+1) if the forward copy is there and -(n+1) if the
            // reverse copy is, 1-based so sequence 0 keeps a sign. Example, nSeqs=3, side {0, 1,
            // r2}: nsep=[1, 2, -3].
            for (int n = 0; n < nSeqs; n++) {
                boolean forwardIn = taxa.contains(aSeqs.get(n).getTaxon());
                boolean reversedIn = taxa.contains(aSeqs.get(nSeqs + n).getTaxon());
                if (forwardIn != reversedIn) {
                    nsep.add(forwardIn ? (1 + n) : -(1 + n));
                }
            }
            // Only a strictly larger split replaces the current best, so ties keep the earlier
            // edge. The search stops early once every sequence is separated.
            if (sep.size() < nsep.size()) {
                sep = nsep;
                if (sep.size() == nSeqs) {
                    break;
                }
            }
        }

        // The side holding the forward copies of most sequences stays forward, and if fewer than
        // half of nSeqs are positive the signs flip. Example with nSeqs=3, sep=[1,-2,-3]:
        // nForward=1, 2<3, so sep becomes [-1,2,3] and only sequence 0 is reversed.
        int nForward = 0;
        for (int aSep : sep) {
            if (aSep > 0) {
                nForward++;
            }
        }
        if (nForward * 2 < nSeqs) {
            for (int n = 0; n < sep.size(); n++) {
                sep.set(n, -sep.get(n));
            }
        }

        // Negative entries mark sequences to reverse. Their element in seqs is replaced by the
        // reverse complement built above, not the renamed aligned row. Sequences absent from sep
        // stay forward.
        boolean[] rev = new boolean[nSeqs];
        for (int n = 0; n < nSeqs; n++) {
            if (sep.contains(-(n + 1))) {
                seqs.set(n, all.get(n + nSeqs));
                rev[n] = true;
            } else {
                rev[n] = false;
            }
        }

        return rev;
    }

    /**
     * Performs an alignment with the given options using an algorithm based on the number of sequences.
     *
     *
     * @param sequences             The sequences to align. (if we are doing a local pairwise alignment, the sequences in this list will be modified)
     * @param referencedSequences   The referenced sequences for the alignment
     * @param progressListener      Receives progress and cancellation
     * @param alignmentName         The name for the resulting alignment document
     * @param options               The options to use for the alignment
     * @return The resulting alignment, or null if canceled.
     * @throws DocumentOperationException      if the alignment could not be built
     */
    public static DefaultAlignmentDocument doAlignment(List<SequenceDocument> sequences, List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences,
                                                       ProgressListener progressListener, String alignmentName, AlignmentOptions options) throws DocumentOperationException
    {
        // Runs before any alignment work, so the memory prompt comes first.
        checkForSufficientMemory(sequences);

        boolean multipleAlignment = sequences.size() > 2;
        Scores oscores = options.getScores();
        float gapOpen = (float) options.getOpenGapPenalty();
        float gapExtend = (float) options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        boolean isLocal = options.isLocal();
        int refinementsIterations = options.getRefinementIterations();

        Logs.fine("=" + gapOpen + "," + gapExtend);
        String[] tempmatchResults = null;
        // Collects every distinct non-gap character in the inputs so the scoring matrix can be
        // widened to score all of them. HashSet order makes the order of charactersUsed
        // unspecified.
        Set<Character> characters = new HashSet<Character>();
        for (SequenceDocument sequence : sequences) {
            CharSequence charSequence = SequenceUtilities.removeGaps(sequence.getCharSequence());
            for (int i = 0; i < charSequence.length(); i++) {
                characters.add(charSequence.charAt(i));
            }
        }
        StringBuilder builder = new StringBuilder();
        for (Character character : characters) {
            builder.append(character);
        }
        String charactersUsed = builder.toString();
        String matchRegions = null;
        Scores scores = Scores.includeAdditionalCharacters(oscores, charactersUsed);

        Double score = null;
        
        Scores estimatedScores = null;

        boolean determineOrientation = options.getAutoOrientation();
        if(multipleAlignment) {
            List<Sequence> seqs = SequenceUtilities.asJeblSequences(sequences);


            if (determineOrientation) {
                assert options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                // By the argument order at the main aligner below, this orientation pass runs with
                // zero refinement iterations and the fast guide option.
                BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, 0, freeGapsAtEnds, true);
                // Orientation takes two thirds of the progress and the main alignment one third.
                // The listener is swapped for the composite so the later align call reports into
                // the second subtask.
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[] { 2.0, 1.0 });
                // seqs is reoriented in place, so the align call below works on the chosen
                // strands.
                determineOrientation(algorithm, seqs, compositeProgress);
                if(progressListener.isCanceled()) return null;
                compositeProgress.beginNextSubtask();
                progressListener = compositeProgress;
            }

            boolean fast = options.getFastGuide();
            BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, refinementsIterations, freeGapsAtEnds, fast);
            try {
                // estimatedScores is read only when cost estimation was requested, and it later
                // feeds options.toString for the options text.
                tempmatchResults = algorithm.align(seqs, progressListener, options.isRefineAlignmentOnly(), options.getEstimateCosts());
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            if(progressListener.isCanceled()) return null;
            if(options.getEstimateCosts()) {
                estimatedScores = algorithm.getEstimatedScores();
            }
        }
        else
        {
            // The saved_ values hold the pass-0 (forward strand) result while pass 1 runs on the
            // reverse complement.
            String[] saved_tempmatchResults = null;
            Double saved_score = 0.0;
            String saved_matchRegions = null;
            SequenceDocument[] newseqs = new SequenceDocument[2];
            SequenceDocument[] saved_newseqs = null;

            // The two strand passes get equal halves of the progress, but only when both passes
            // run.
            double[] operationDuration = new double[] {0.5,0.5};
            if (determineOrientation) {
                progressListener = new CompositeProgressListener(progressListener, operationDuration);
            }

            // Runs once, or twice when orienting. Pass 0 uses the second sequence as given, pass 1
            // its reverse complement; the first sequence is never reversed.
            for (int nTimes = 0; nTimes < (determineOrientation ? 2 : 1); nTimes++) {
                boolean reversed = nTimes == 1;
                if (isLocal) {
                    // The local path strips gaps from both inputs before Smith-Waterman looks for
                    // the best-scoring local region.
                    SequenceDocument sequence0 = SequenceExtractionUtilities.removeGaps(sequences.get(0));
                    SequenceDocument sequence1 = SequenceExtractionUtilities.removeGaps(sequences.get(1));

                    if (reversed) {
                        sequence1 = SequenceExtractionUtilities.reverseComplement(sequence1);
                    }

                    String sequenceString0 = sequence0.getSequenceString();
                    String sequenceString1 = sequence1.getSequenceString();

                    SmithWatermanLinearSpaceAffine algorithm = new SmithWatermanLinearSpaceAffine(scores, gapOpen, gapExtend);
                    algorithm.doAlignment(sequenceString0, sequenceString1, progressListener);
                    if(progressListener.isCanceled()) return null;
                    tempmatchResults = algorithm.getMatch();
                    Logs.temp("algorithm score =" + algorithm.getScore());

                    String matchRegion0 = removeGaps(tempmatchResults[0]);
                    String matchRegion1 = removeGaps(tempmatchResults[1]);
                    // An empty matched region on either side means nothing scored positively, so
                    // no local alignment exists.
                    if(matchRegion0.length() == 0 || matchRegion1.length() == 0) {
                        throw new DocumentOperationException("The sequences do not have any residues in common");
                    }
                    // indexOf finds the first occurrence of the gap-free match. Offsets are
                    // 0-based and reported 1-based inclusive: "AACGTT" matched on "CGT" gives
                    // offset 2 and "3-5". In pass 1 the second range is measured on the reverse
                    // complement.
                    int[] offsets = new int[]{sequenceString0.indexOf(matchRegion0), sequenceString1.indexOf(matchRegion1)};
                    matchRegions = (offsets[0] + 1) + "-" + (offsets[0] + matchRegion0.length()) + " (in " + sequences.get(0).getName() + ") " + (offsets[1] + 1) + "-" + (offsets[1] + matchRegion1.length()) + " (in " + sequences.get(1).getName() + ")";

                    // Both sequences are cut down to their matched regions. The referenced
                    // sequences become two nulls because the truncated documents no longer stand
                    // for whole originals.
                    newseqs[0] = truncateOriginal(sequence0, tempmatchResults[0]);
                    newseqs[1] = truncateOriginal(sequence1, tempmatchResults[1]);
                    referencedSequences = Arrays.asList(null, null);
                }
                else
                {
                    String sequence1 = sequences.get(0).getSequenceString();
                    SequenceDocument s = sequences.get(1);
                    if (reversed) {
                        s = SequenceExtractionUtilities.reverseComplement(s);
                    }
                    String sequence2 = s.getSequenceString();
                    NeedlemanWunschLinearSpaceAffine algorithm = new NeedlemanWunschLinearSpaceAffine(scores, gapOpen, gapExtend, freeGapsAtEnds);
                    Logs.fine("originalSequences =" + sequence1 + "," + sequence2);
                    algorithm.doAlignment(sequence1, sequence2, progressListener);
                    if(progressListener.isCanceled()) return null;
                    tempmatchResults = algorithm.getMatch();
                    Logs.temp("algorithm score =" + algorithm.getScore());
                }

                assert !progressListener.isCanceled();

                // The score is recomputed from the matched rows by the same routine in both
                // passes, so the forward and reverse results are compared on equal terms.
                score = DefaultAlignmentDocument.calculateScore(scores, tempmatchResults, gapOpen, gapExtend, freeGapsAtEnds, false);

                if (determineOrientation) {
                    // A fresh newseqs array keeps pass 1 from overwriting the saved pass-0
                    // documents.
                    if (nTimes == 0) {
                        saved_tempmatchResults = tempmatchResults;
                        saved_score = score;
                        saved_matchRegions = matchRegions;
                        saved_newseqs = newseqs;
                        newseqs = new SequenceDocument[2];
                        ((CompositeProgressListener)progressListener).beginNextSubtask();
                    } else {
                        // The forward result wins only if strictly better, so a tie keeps the
                        // reverse result. For example, 120 against 120 keeps the reverse.
                        if (saved_score > score) {
                            tempmatchResults = saved_tempmatchResults;
                            score = saved_score;
                            matchRegions = saved_matchRegions;
                            newseqs = saved_newseqs;
                        }
                    }
                }
            }

            // Only the local path writes into the caller's list; in global mode the list is left
            // as it was.
            if (isLocal) {
                sequences.set(0, newseqs[0]);
                sequences.set(1, newseqs[1]);
            }
        }


        if(progressListener.isCanceled()) return null;
        String optionsText = options.toString(estimatedScores);
        SequenceDocument[] sequenceList = sequences.toArray(new SequenceDocument[sequences.size()]);
        // Referenced sequences are pruned against the final sequences before the document is
        // built; matchRegions stays null unless the alignment was local.
        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequences, sequenceList);
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequenceList, referencedSequences,
                tempmatchResults, optionsText, score, alignmentName, ProgressListener.EMPTY);

        result.setMatchRegions(matchRegions);
        result.setFreeEndGapAlignment(freeGapsAtEnds);
        return result;
    }

    // this should get more robust and report how many residues are in the alignment
    private static void checkForSufficientMemory(List<SequenceDocument> sequences) {
        // Lengths are summed into a long, so large totals do not overflow an int before being
        // doubled.
        long residuesInAlignment = 0;
        for(SequenceDocument document : sequences) {
            residuesInAlignment += document.getSequenceLength();
        }
        // estimate twice the total residue count
        com.nordedex.utilities.Utils.promptAboutInsufficientMemory(residuesInAlignment * 2, "complete this alignment");
    }

    /**
     * Finds the gap-free aligned residues in the original, ignoring case, and extracts that span
     * as a new document under the original name. Example: original "acgtac", row "-CG-T" gives
     * "CGT" at index 1, so the interval is 2-4.
     */
    private static SequenceDocument truncateOriginal(SequenceDocument sequence, String alignmentResult) {
        String resultWithoutGaps = removeGaps(alignmentResult).toUpperCase();
        String originalString = sequence.getSequenceString().toUpperCase();
        int index = originalString.indexOf(resultWithoutGaps);
        if(index < 0 ){
            throw new IllegalArgumentException("the result of the local alignment is not a sequence of residues from the original sequence");
        }
        // An empty string is found at index 0, so it passes the check above and is rejected only
        // here.
        if(resultWithoutGaps.equals("")){
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval");
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        intervals.add(new SequenceAnnotationInterval(index+1, index+resultWithoutGaps.length(), SequenceAnnotationInterval.Direction.leftToRight));
        return SequenceExtractionUtilities.extractIntervals(sequence, sequence.getName(), null, 0, false, intervals, false, false);
    }


    /**
     * Merges two alignments with BartonSternberg profile alignment, rejecting duplicate taxa.
     * Referenced sequences are restored by matching each result row against its inputs by residues
     * and name. Returns null after a duplicate warning or on cancel.
     */
    public static DefaultAlignmentDocument alignTwoAlignmentsViaProfile(SequenceAlignmentDocument a1, SequenceAlignmentDocument a2, ProgressListener progress, AlignmentOptions options, String alignmentName) throws DocumentOperationException {

        Alignment alignment1 = a1.asJeblAlignment(false);
        Alignment alignment2 = a2.asJeblAlignment(false);

        // One set spans both alignments, so a taxon repeated within either alignment or shared
        // between them stops the merge.
        Set<Taxon> taxa = new HashSet<Taxon>();
        for (Sequence sequence : alignment1.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);
        }
        for (Sequence sequence : alignment2.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon, "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);
        }

        // Keys are upper-case gap-free residues followed by the sequence name. A later entry with
        // the same key replaces an earlier one, so a2 wins over a1.
        Map<String, SequenceAlignmentDocument.ReferencedSequence> originalDocumentMap = new HashMap<String, SequenceAlignmentDocument.ReferencedSequence>();
        for(int i=0; i<a1.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = a1.getReferencedSequence(i);
            if(referencedSequence != null) {
                String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a1.getSequence(i).getCharSequence())).toString();
                originalDocumentMap.put(sequence + a1.getSequence(i).getName(), referencedSequence);
            }
        }
        for(int i=0; i<a2.getNumberOfSequences(); i++) {
            SequenceAlignmentDocument.ReferencedSequence referencedSequence = a2.getReferencedSequence(i);
            if(referencedSequence != null) {
                String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(a2.getSequence(i).getCharSequence())).toString();
                originalDocumentMap.put(sequence + a2.getSequence(i).getName(), referencedSequence);
            }
        }

        Scores scores = options.getScores();
        float gapStart = (float)options.getOpenGapPenalty();
        float gapExtension = (float)options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        int refinementsIterations = options.getRefinementIterations();
        BartonSternberg algorithm = new BartonSternberg(scores, gapStart, gapExtension, refinementsIterations, freeGapsAtEnds, false);

        Alignment alignment = algorithm.doAlign(alignment1, alignment2, progress);

        if(alignment == null) {
            return null; // canceled
        }
        // Built here from scores and gap costs, not from options.toString, so the text carries no
        // estimated costs.
        String optionsText = scores.toString() + " Gap costs: " + gapStart + "," + gapExtension;        if(freeGapsAtEnds) {
            optionsText += " with free end gaps";
        }
        // Result rows are paired by position with the sequences of a1 followed by those of a2.
        List<SequenceDocument> origSeqs = new ArrayList<SequenceDocument>();
        origSeqs.addAll(a1.getSequences());
        origSeqs.addAll(a2.getSequences());
        SequenceDocument[] sequences = origSeqs.toArray(new SequenceDocument[0]);
        List<String> aligned = new ArrayList<String>();
        for(Sequence s : alignment.getSequenceList()) {
            aligned.add(s.getString());
        }
        DefaultAlignmentDocument document = new DefaultAlignmentDocument(sequences, aligned.toArray(new String[0]), optionsText,
                algorithm.getScore(), alignmentName, ProgressListener.EMPTY);

        document.setFreeEndGapAlignment(freeGapsAtEnds);
        // Each row is looked up by the same key used to build the map. Nucleotide rows with no
        // match are retried as their reverse complement, so a row whose strand was flipped still
        // finds its original.
        for(int i=0; i<document.getSequences().size(); i++) {
            final SequenceDocument sequenceDocument = document.getSequence(i);
            String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence())).toString();
            SequenceAlignmentDocument.ReferencedSequence orig = originalDocumentMap.get(sequence + sequenceDocument.getName());
            if(orig == null && sequenceDocument instanceof NucleotideSequenceDocument) {
                orig = originalDocumentMap.get(SequenceUtilities.reverseComplement(sequence).toString() + sequenceDocument.getName());
            }
            document.setReferencedSequence(i, orig);
        }
        return document;
    }
}
