/*
 * Builds alignment documents from sequence documents or from two existing alignments, using the
 * jebl pairwise and progressive aligners. createAlignmentOptions picks the option set from how
 * many sequences are selected. alignSequences then runs Needleman-Wunsch or Smith-Waterman for two
 * sequences and Barton-Sternberg for more. It can first try reverse complements through
 * alignAndOrient, whose guide-tree test relies on collectEdgeTaxa and collectTaxa. alignDocuments
 * merges two alignments profile to profile and reattaches the original referenced documents to the
 * merged rows.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.GuiUtils;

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
import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.Utils;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.Tree;
import jebl.evolution.trees.TreeBuilderFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds static helpers only and no fields, so calls share nothing but their arguments and the
 * options object passed in.
 */
@SuppressWarnings({"unchecked"})
public class AlignmentImplementation {


    public static AlignmentOptions createAlignmentOptions(final SequenceDocument[] sequenceDocuments, final AnnotatedPluginDocument[] annotatedDocuments, boolean isForExistingAlignment) {
        // More than two documents gives a progressive multiple alignment; two or fewer give a
        // pairwise one. The count comes from sequenceDocuments when it is given, else from
        // annotatedDocuments, so at least one of them must be non-null.
        boolean isMultiple = (sequenceDocuments == null ? annotatedDocuments.length : sequenceDocuments.length) > 2;
        // The alphabet is read from the first sequence only. When no first sequence document is at
        // hand, the first annotated document is loaded instead; the other inputs are not checked
        // against it.
        SequenceDocument.Alphabet alphabet = SequenceDocument.Utils.getAlphabet(sequenceDocuments != null && sequenceDocuments[0] != null ?
                sequenceDocuments[0] : (SequenceDocument) annotatedDocuments[0].getDocument());

        String alignmentName;
        if (isMultiple) {
            alignmentName = "multiple alignment";
            if (isForExistingAlignment) {
                alignmentName = "Rebuild or refine multiple alignment";
            }
        } else {
            alignmentName = "Pairwise alignment";
            if (isForExistingAlignment) {
                alignmentName = "Rebuild pairwise alignment";
            }
        }

        // Reordering rows is offered only for multiple alignments.
        boolean canReorder = isMultiple;
        return new AlignmentOptions(alphabet, isMultiple, alignmentName, isForExistingAlignment, canReorder, false);
    }


    // Strips only '-' characters and keeps every other symbol, which recovers the plain residues
    // behind a gapped match string.
    private static String removeGaps(String sequenceString) {
        final StringBuilder stripped = new StringBuilder();
        for (char c : sequenceString.toCharArray()) {
            if(c != '-') {
                stripped.append(c);
            }
        }
        return stripped.toString();
    }

    /**
     * Adds the taxa of all tips reachable from node without passing back through fromNode.
     */
    private static void collectTaxa(List taxa, Tree tree, Node node, Node fromNode) {
        // The recursion never steps back to fromNode, so in a tree each tip on this side is
        // reached exactly once.
        if (tree.isExternal(node)) {
            taxa.add(tree.getTaxon(node));
        } else {
            for (Node n : tree.getAdjacencies(node)) {
                if (n != fromNode) {
                    collectTaxa(taxa, tree, n, node);
                }
            }
        }
    }

    /**
     * Collects the taxa on one side of the given edge.
     */
    private static List collectEdgeTaxa(Tree tree, Edge edge) {
        List taxa = new ArrayList();

        Node[] nodes = tree.getNodes(edge);
        // Only the side holding nodes[0] is gathered, and the sign convention in alignAndOrient is
        // relative to that side.
        collectTaxa(taxa, tree, nodes[0], nodes[1]);

        return taxa;
    }


    /**
     * Try to align the 2N sequences provided (the N sequences plus their reverses).  Based on the resultant guide tree (using
     * NJ) determine cherries where only one sequence matches its reverse.  Where the majority of such cherries
     * contain the direct sequence, leave the orientations as is, otherwise revert all reversed sequences.
     *
     * @return for each sequence whether it was replaced by its reverse complement, or null if cancelled
     */
    private static boolean[] alignAndOrient(final BartonSternberg aligner, final List sequences, ProgressListener progressListener) throws DocumentOperationException {
        // n is the number of input sequences; in direct, index i holds sequence i and index i + n
        // holds its reverse complement.
        final int n = sequences.size();
        final List direct = new ArrayList(2 * n);
        direct.addAll(sequences);
        // add the reverses of the sequences on the end of the sequence list
        for (Object s : sequences) {
            Sequence sequence = (Sequence) s;
            NucleotideState[] reverseSeq = Utils.reverseComplement(Nucleotides.toStateArray(sequence.getStateIndices()));
            // The "*r" prefix gives each reverse copy a taxon distinct from its forward sequence.
            direct.add(new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon("*r" + sequence.getTaxon()), reverseSeq));
        }

        String[] seqResult;
        try {
            // Both orientations of every sequence go into one alignment so that the tree built
            // from it can show which orientation of each sequence groups with the others.
            seqResult = aligner.align(direct, progressListener, false, false);
        } catch (CannotBuildDistanceMatrixException e) {
            try {
                // Pauses for 1.5 seconds before asking the user whether to go on without
                // reorienting.
                Thread.sleep(1500);
            } catch (InterruptedException e1) {
                // ignore
            }
            String msg = "Cannot automatically determine sequence direction because at least two sequences do not overlap in the built alignment.  " +
                    "Do you wish to continue without reversing any sequences?";
            if (!Dialogs.showYesNoDialog(msg, "Cannot automatically determine sequence direction",
                    GuiUtils.getMainFrame(), 0)) {
                // Declining aborts the whole operation. Accepting returns all false, so the
                // sequence list is left as it was.
                throw new DocumentOperationException("Did not build an alignment");
            }
            // do not reverse any sequences
            boolean[] orientations = new boolean[n];
            for (int i = 0; i < orientations.length; i++) {
                orientations[i] = false;
            }
            return orientations;
        }

        // On cancellation null is returned and the caller's list is not modified.
        if (progressListener.isCanceled()) {
            return null;
        }

        // convert the alignment to sequences
        // rather than using the direct sequences, replace them with the aligned sequences ready for building the tree
        final List alignedSequences = new ArrayList(seqResult.length);
        for (int i = 0; i < direct.size(); i++) {
            Sequence s = (Sequence) direct.get(i);
            // Taxa are renamed to their index as a string, so taxon "i" is direct sequence i and
            // taxon "i+n" is its reverse. The split test below finds them through these aligned
            // sequences.
            alignedSequences.add(new BasicSequence(s.getSequenceType(), Taxon.getTaxon("" + i), seqResult[i]));
        }

        Tree tree;
        Alignment alignment = new BasicAlignment(alignedSequences);
        // Builds a neighbour-joining tree under the HKY distance model from the 2n aligned rows.
        tree = AlignmentTreeBuilderFactory.build(alignment, TreeBuilderFactory.Method.NEIGHBOR_JOINING,
                        TreeBuilderFactory.DistanceModel.HKY, progressListener).tree;
        List<Integer> numbers = new ArrayList<Integer>();
        // Each edge splits the tips in two. For every sequence whose forward and reverse copies
        // fall on different sides, the entry is +(i+1) if the forward copy is on the gathered side
        // and -(i+1) otherwise; numbering from 1 lets sequence 0 carry a sign. The edge that
        // separates the most sequences wins, and a tie keeps the edge found first.
        for (Edge e : tree.getEdges()) {
            List taxa = collectEdgeTaxa(tree, e);

            // work out if each cherry contains the direct sequence
            List<Integer> tmp = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                boolean directB = taxa.contains(((Sequence) alignedSequences.get(i)).getTaxon());
                boolean reverse = taxa.contains(((Sequence) alignedSequences.get(i + n)).getTaxon());
                if (directB != reverse) {
                    tmp.add(directB ? i + 1 : -(i + 1));
                }
            }
            if (numbers.size() < tmp.size()) {
                numbers = tmp;
                // All n sequences are separated, the most any edge can give, so the search stops
                // early.
                if (numbers.size() == n) {
                    // can't solve it any better!
                    break;
                }
            }
        }

        // how many of those cherries contain the direct sequence
        int count = 0;
        // Counts the separated sequences whose forward copy lies on the gathered side.
        for (Integer number : numbers) {
            if (number > 0) {
                count++;
            }
        }
        // do we reverse or not?
        if (count * 2 < n) {
            for (int i = 0; i < numbers.size(); i++) {
                numbers.set(i, -numbers.get(i));
            }
        }

        // now update the actual sequences
        boolean[] reverses = new boolean[n];
        // Each sequence with a negative entry is replaced in the caller's own list by its reverse
        // complement, so later alignment of that list uses the new orientation. A sequence the
        // chosen edge did not separate keeps its orientation.
        for (int i = 0; i < n; i++) {
            // we have numbered them from 1 for cherry testing, but now need indexes
            if (numbers.contains(-(i + 1))) {
                sequences.set(i, direct.get(i + n));
                reverses[i] = true;
            } else {
                reverses[i] = false;
            }
        }

        return reverses;
    }

    /**
     * Alignment method used for 'traditional' integrated alignment (without imported alignment input)
     */
    public static DefaultAlignmentDocument alignSequences(SequenceDocument[] sequenceDocuments, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
                                                          boolean refiningExisting, String alignmentName, AlignmentOptions options) throws DocumentOperationException {
        // Any missing sequence document is loaded from its annotated counterpart, and entries
        // already present are kept. A load that yields null stops the operation, reporting the
        // 1-based position and the name.
        if (annotatedDocuments != null) {
            if (sequenceDocuments == null) {
                sequenceDocuments = new SequenceDocument[annotatedDocuments.length];
            }
            for (int i = 0; i < sequenceDocuments.length; i++) {
                if (sequenceDocuments[i] == null) {
                    sequenceDocuments[i] = (SequenceDocument) annotatedDocuments[i].getDocument();
                    if (sequenceDocuments[i] == null) {
                        throw new DocumentOperationException("Failed to load sequence " + (i+1) + " of " + sequenceDocuments.length + ". name=" + annotatedDocuments[i].getName());
                    }
                }
            }
        }
        
        // The same more-than-two rule as createAlignmentOptions picks progressive or pairwise
        // alignment.
        boolean multiple = sequenceDocuments.length > 2;

        Scores matrix = options.getScores();
        float openCost = (float) options.getGapOpenCost();
        float extendCost = (float) options.getGapExtendCost();
        boolean freeEndGaps = options.isFreeEndGaps();
        boolean isLocal = options.isLocalAlignment();
        int iterations = options.getIterations();
        Logs.debug("="+openCost+","+extendCost);

        String[] matchedStrings = null;

        // make new scores that includes scores between all combinations of residues and gaps
        Set<Character> ss = new HashSet<Character>();
        for (SequenceDocument seqDoc : sequenceDocuments) {
            char[] chars = seqDoc.getSequenceString().toCharArray();
            for (char aChar : chars) {
                ss.add(aChar);
            }
        }
        // The distinct residues become a gap-free character string for the matrix extension.
        StringBuilder builder = new StringBuilder();
        for (Character s : ss) {
            if (s != '-') {
                builder.append(s);
            }
        }

        final String characters = builder.toString();
        String matchRegions = null;
        // Extends the user's matrix with every residue seen in the inputs; all aligners and the
        // score below use this augmented matrix.
        Scores augmentedMatrix = Scores.includeAdditionalCharacters(matrix, characters);

        Double unadjustedScore = null;

        Scores estimatedScores = null;

        // Direction detection means the alignAndOrient pre-pass for multiple alignments and a
        // second reverse-complement pass for pairwise ones.
        boolean useBartonSternberg = options.isDetermineDirection();

        if(multiple) {
            // alignAndOrient may rewrite this list in place, and the main alignment below then
            // uses the rewritten list.
            List<Sequence> list = SequenceDocument.Utils.asJeblSequence(sequenceDocuments);
            if(useBartonSternberg) {
                assert options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
                // This aligner requests zero refinement iterations, because it is used only to
                // decide orientation.
                final BartonSternberg aligner = new BartonSternberg(augmentedMatrix, openCost, extendCost, 0, freeEndGaps, true);
                // Progress is split so that the orientation pass and the main alignment each
                // report into their own subtask.
                CompositeProgressListener cpl = new CompositeProgressListener(progressListener, 2, 1);
                // The returned flags are not needed here because the reversals are already applied
                // to list.
                alignAndOrient(aligner, list, cpl);
                if(progressListener.isCanceled()) {
                    return null;
                }
                cpl.beginNextSubtask();
                // From here the main alignment reports into the second subtask.
                progressListener = cpl;
            }
            boolean extraIterations = options.isExtraIterations();
            BartonSternberg aligner = new BartonSternberg(augmentedMatrix, openCost, extendCost, iterations, freeEndGaps, extraIterations);

            // Refine-only is expected only when an existing alignment is being rebuilt.
            assert !options.isRefineOnly() || refiningExisting;

            try {
                // Returns one gapped string per sequence, in list order.
                matchedStrings = aligner.align(list, progressListener, options.isRefineOnly(), options.isEstimateScores());
            } catch (CannotBuildDistanceMatrixException e) {
                // If no distance matrix can be built, the alignment is retried with extra
                // iterations off. The guideTreeSkipped option it sets is what performOperation
                // checks before warning the user.
                aligner = new BartonSternberg(augmentedMatrix, openCost, extendCost, iterations, freeEndGaps, false);
                matchedStrings = aligner.align(list, progressListener, options.isRefineOnly(), options.isEstimateScores());
                options.addBooleanOption("guideTreeSkipped", "internal flag", true);
            }
            if (progressListener.isCanceled()) {
                return null;
            }
            if(options.isEstimateScores()) {
                // Estimated scores exist only when requested, so the score description otherwise
                // receives null.
                estimatedScores = aligner.getEstimatedScores();
            }
        }
        else {
            String[] algorithmString = null;
            Double unadjustedScoreAlgorithm = 0.0;
            String matchRegionsAlgorithm = null;
            SequenceDocument[] originalSequencesAlgorithm = new SequenceDocument[2];
            SequenceDocument[] originalSequencesCopy = null;
            double[] fractions = new double[] {0.5, 0.5};    // progress weights of the two passes
            if(useBartonSternberg) {
                progressListener = new CompositeProgressListener(progressListener, fractions);
            }
            // There is one pass normally. With direction detection, a second pass aligns against
            // the reverse complement of the second sequence, and the better-scoring pass is kept.
            for (int i = 0; i < (useBartonSternberg ? 2 : 1); i++) {
                boolean isReverse = i == 1;
                if (isLocal) {
                    // Local alignment runs on gap-free copies, so gaps from an existing alignment
                    // never reach Smith-Waterman.
                    SequenceDocument locallyOptimizedLeftSequence = SequenceExtractionUtilities.removeGaps(sequenceDocuments[0]);
                    SequenceDocument locallyOptimizedRightSequence = SequenceExtractionUtilities.removeGaps(sequenceDocuments[1]);

                    if(isReverse) {
                        locallyOptimizedRightSequence = SequenceExtractionUtilities.reverseComplement(locallyOptimizedRightSequence);
                    }

                    String seq1 = locallyOptimizedLeftSequence.getSequenceString();
                    String seq2 = locallyOptimizedRightSequence.getSequenceString();

                    SmithWatermanLinearSpaceAffine aligner = new SmithWatermanLinearSpaceAffine(augmentedMatrix, openCost, extendCost);

                    aligner.doAlignment(seq1, seq2, progressListener);

                    if (progressListener.isCanceled()) {
                        return null;
                    }

                    matchedStrings = aligner.getMatch();
                    Logs.info("algorithm score =" + aligner.getScore());

                    // Stripping gaps turns each matched string back into the run of residues it
                    // covers in its input.
                    String regionOfLeftSequenceMatched = removeGaps(matchedStrings[0]);
                    String regionOfRightSequenceMatched = removeGaps(matchedStrings[1]);

                    // If either side matched no residue, there is no region to report or cut out,
                    // so the operation stops.
                    if(regionOfLeftSequenceMatched.length() == 0 || regionOfRightSequenceMatched.length() == 0) {
                        throw new DocumentOperationException("The sequences do not have any residues in common");
                    }
                    // indexOf returns the first occurrence, so a region that repeats in a sequence
                    // is reported at its earliest copy.
                    int offsetLeft = seq1.indexOf(regionOfLeftSequenceMatched);
                    int offsetRight = seq2.indexOf(regionOfRightSequenceMatched);
                    int[] offsets = new int[]{offsetLeft, offsetRight};

                    // Regions are 1-based and inclusive. For example, seq1 "AACGTT" with match
                    // "CGT" has offset 2, which gives "3-5".
                    matchRegions = (offsets[0]+1) + "-" + (offsets[0]+regionOfLeftSequenceMatched.length()) + " (in " + sequenceDocuments[0].getName() + ") "
                                   + (offsets[1]+1) + "-" + (offsets[1]+regionOfRightSequenceMatched.length()) + " (in " + sequenceDocuments[1].getName() + ")";

                    // The input documents are trimmed to just the matched regions.
                    originalSequencesAlgorithm[0] = extractAlignedRegion(locallyOptimizedLeftSequence, matchedStrings[0]);
                    originalSequencesAlgorithm[1] = extractAlignedRegion(locallyOptimizedRightSequence, matchedStrings[1]);

                    annotatedDocuments[0] = null;
                    annotatedDocuments[1] = null; // force the SequenceDocuments from originalSequencesAlgorithm to be used
                } else {
                    // Unlike the local branch, gaps are not stripped here.
                    String seq1 = sequenceDocuments[0].getSequenceString();
                    SequenceDocument rightSequence = sequenceDocuments[1];
                    if(isReverse) {
                        rightSequence = SequenceExtractionUtilities.reverseComplement(rightSequence);
                    }
                    String seq2 = rightSequence.getSequenceString();

                    // freeEndGaps applies only to this global aligner; the Smith-Waterman one
                    // takes no such flag.
                    NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(augmentedMatrix, openCost, extendCost, freeEndGaps);

                    Logs.debug("originalSequences =" + seq1 + "," + seq2);

                    aligner.doAlignment(seq1, seq2, progressListener);

                    if (progressListener.isCanceled()) {
                        return null;
                    }

                    matchedStrings = aligner.getMatch();
                    Logs.info("algorithm score =" + aligner.getScore());
                }

                assert !progressListener.isCanceled();

                // The score is recomputed from the gapped strings with the same matrix and gap
                // costs, so the forward and reverse passes are compared on one scale.
                unadjustedScore = DefaultAlignmentDocument.calculateScore(augmentedMatrix, matchedStrings, openCost, extendCost, freeEndGaps, false);

                if(useBartonSternberg) {
                    // After the forward pass its strings, score, regions and trimmed documents are
                    // stashed, and a fresh array takes the reverse pass's documents. After the
                    // reverse pass the forward result is restored only if it scored strictly
                    // higher. For example, forward 150 against reverse 120 restores forward, while
                    // a tie keeps the reverse.
                    if(i == 0) {
                        algorithmString = matchedStrings;
                        unadjustedScoreAlgorithm = unadjustedScore;
                        matchRegionsAlgorithm = matchRegions;
                        originalSequencesCopy = originalSequencesAlgorithm;
                        originalSequencesAlgorithm = new SequenceDocument[2];
                        ((CompositeProgressListener) progressListener).beginNextSubtask();
                    }
                    else if(unadjustedScoreAlgorithm > unadjustedScore) {  // keep the forward result if it scored higher
                        matchedStrings = algorithmString;
                        unadjustedScore = unadjustedScoreAlgorithm;
                        matchRegions = matchRegionsAlgorithm;
                        originalSequencesAlgorithm = originalSequencesCopy;
                    }
                }
            }
            // After a local alignment the trimmed regions replace the inputs, so the document
            // holds only the matched parts.
            if(isLocal) {
                sequenceDocuments[0] = originalSequencesAlgorithm[0];
                sequenceDocuments[1] = originalSequencesAlgorithm[1];
            }
        }
        if (progressListener.isCanceled()) { // make sure we didn't cancel during the cleanup, an incomplete alignment may be created otherwise
            return null;
        }


        // gather scores
        String scoreString = options.getScoreDescription(estimatedScores);
        Logs.info("calculated score =" + unadjustedScore);

        // matchRegions stays null unless a local alignment ran.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(sequenceDocuments, annotatedDocuments, matchedStrings, scoreString, unadjustedScore, alignmentName);
        alignmentDocument.setMatchRegions(matchRegions);
        return alignmentDocument;
    }

    // Cuts out of the ungapped sequence the stretch of residues that a gapped local-alignment row
    // covers, as a new sequence document.
    private static SequenceDocument extractAlignedRegion(SequenceDocument unalignedSequence, String alignedRegion) {
        String sequenceWithoutGaps = removeGaps(alignedRegion).toUpperCase();
        // Matching ignores case and takes the first occurrence.
        int start = unalignedSequence.getSequenceString().toUpperCase().indexOf(sequenceWithoutGaps);
        if(start < 0) {
            throw new IllegalArgumentException("the result of the local alignment is not a sequence of residues from the original sequence");
        }
        // indexOf of an empty string is 0, so an all-gap row passes the previous check and is
        // rejected here.
        if(sequenceWithoutGaps.equals("")) {
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval");
        }

        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        // For example, unaligned "aacgtt" with aligned "C-GT" gives the stripped "CGT" at index 2,
        // which is the 1-based interval 3 to 5 read left to right.
        intervals.add(new SequenceAnnotationInterval(start+1, start+sequenceWithoutGaps.length(), SequenceAnnotationInterval.Direction.leftToRight));

        return SequenceExtractionUtilities.extractIntervals(unalignedSequence, unalignedSequence.getName(), null,
                               0, false, intervals, false, false);
    }

    /**
      * Alignment method for when you have an existing alignment as input and want to produce an alignment from them.
      */
     public static DefaultAlignmentDocument alignDocuments(SequenceAlignmentDocument seqAlnDoc,
                                                              SequenceAlignmentDocument seqAlnDoc1,
                                                              ProgressListener progressListener,
                                                              AlignmentOptions options,
                                                              String alignmentName) {
         Alignment alignmentA = seqAlnDoc.asJeblAlignment(false);
         Alignment alignmentB = seqAlnDoc1.asJeblAlignment(false);
         // Taxa must be unique within each alignment and across both. On the first repeat the user
         // is told and null is returned before any alignment work.
         Set<Taxon> taxa = new HashSet<Taxon>();
         for (Sequence sequence : alignmentA.getSequenceList()) {
             Taxon taxon = sequence.getTaxon();
             if (taxa.contains(taxon)) {
                 Dialogs.showMessageDialog(null,
                         "Alignments contain duplicate taxa - " + taxon, "Alignment Failed",
                         1);
                 return null;
             }
             taxa.add(taxon);
         }

         for (Sequence sequence : alignmentB.getSequenceList()) {
             Taxon taxon = sequence.getTaxon();
             if (taxa.contains(taxon)) {
                 Dialogs.showMessageDialog(null,
                         "Alignments contain duplicate taxa - " + taxon, "Alignment Failed",
                         1);
                 return null;
             }
             taxa.add(taxon);
         }

         // Referenced documents are keyed by their upper-cased residue string followed by the row
         // name, so each merged row can find its source document again.
         Map<String, AnnotatedPluginDocument> docMap = new HashMap<String, AnnotatedPluginDocument>();
         for (int i = 0; i < seqAlnDoc.getReferencedDocuments().size(); i++) {
             AnnotatedPluginDocument apd = seqAlnDoc.getReferencedDocuments().get(i);
             if (apd != null) {
                 String s = ((SequenceDocument) apd.getDocument()).getSequenceString();

                 docMap.put(s.toUpperCase() + seqAlnDoc.getSequence(i).getName(), apd);

             }

         }
         for (int i = 0; i < seqAlnDoc1.getReferencedDocuments().size(); i++) {
             AnnotatedPluginDocument apd = seqAlnDoc1.getReferencedDocuments().get(i);
             if (apd != null) {
                 String s = ((SequenceDocument) apd.getDocument()).getSequenceString();
                 docMap.put(s.toUpperCase() + seqAlnDoc1.getSequence(i).getName(), apd);
             }
         }


         //we are using the BartonSternberg alignment method by default
         Scores scores = options.getScores();
         float openCost = (float) options.getGapOpenCost();
         float extendCost = (float) options.getGapExtendCost();
         boolean freeEndGaps = options.isFreeEndGaps();
         int iterations = options.getIterations();

         // The user's matrix is used as is, without the residue augmentation done in
         // alignSequences, and extra iterations are off.
         BartonSternberg bs = new BartonSternberg(scores, openCost, extendCost, iterations, freeEndGaps, false);
         Alignment alignment = bs.doAlign(alignmentA, alignmentB, progressListener);
         if (alignment == null)
             return null;


         // The score text lists the matrix and both gap costs, with a suffix when end gaps are
         // free.
         String scoreString = scores.toString() + " Gap costs: " + openCost + "," + extendCost;


         if (freeEndGaps) {
             scoreString += " with free end gaps";
         }



         // The input documents are A's rows followed by B's, paired by position with the merged
         // alignment's rows.
         List<SequenceDocument> sequenceDocumentArrayList = new ArrayList<SequenceDocument>();
         sequenceDocumentArrayList.addAll(seqAlnDoc.getSequences());
         sequenceDocumentArrayList.addAll(seqAlnDoc1.getSequences());

         SequenceDocument[] inputSequenceDocuments = sequenceDocumentArrayList.toArray(new SequenceDocument[0]);
         // Referenced documents are attached afterwards, row by row, from docMap.
         AnnotatedPluginDocument[] annotatedDocuments = null;

         List<String> stringList = new ArrayList<String>();              
         for (Sequence sequence : alignment.getSequenceList()) {
             stringList.add(sequence.getString());
         }

         String[] alignedStrings = stringList.toArray(new String[0]);

         DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(inputSequenceDocuments, annotatedDocuments, alignedStrings, scoreString, bs.getScore(), alignmentName);

         for (int i = 0; i < alignmentDocument.getSequences().size(); i++) {
             SequenceDocument sequence = alignmentDocument.getSequence(i);
             // Gaps are stripped and case is raised to rebuild the key. If the forward key misses,
             // the reverse complement of the row is tried, and a row with no match gets null.
             String s = sequence.getSequenceString().replace("-", "").toUpperCase();
             AnnotatedPluginDocument apd = docMap.get(s + sequence.getName());
             if (apd==null){
                 apd = docMap.get(Utils.reverseComplementWithGaps(s)+ sequence.getName());
             }
             alignmentDocument.setReferencedDocument(i, apd);
         }         

         return alignmentDocument;
     }

}
