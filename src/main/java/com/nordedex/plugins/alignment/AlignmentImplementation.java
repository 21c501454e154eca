/*
 * Builds sequence alignments and the option sets that drive them. getAlignmentOptions picks a
 * dialog caption and mode from the input count. doAlignment aligns two sequences (local or global,
 * optionally trying the second one reverse-complemented) or three or more (progressive, optionally
 * reorienting sequences first via determineOrientation and a guide tree).
 * alignTwoAlignmentsViaProfile merges two existing alignments and reconnects each row to its
 * source document. The helpers cover gap stripping, leaf collection on one side of a tree edge, a
 * memory prompt sized from residue counts, and trimming a sequence to its locally aligned region.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

class AlignmentImplementation {

    /**
     * Counts inputs from sequences when given, else from documents, and reads the alphabet from
     * the first one, so at least one input must exist. More than two inputs selects multiple
     * alignment, which also fills the two boolean slots passed alongside it; alreadyAligned only
     * changes the caption wording and is passed through.
     */
    public static AlignmentOptions getAlignmentOptions(SequenceDocument[] sequences, AnnotatedPluginDocument[] documents, boolean alreadyAligned) throws DocumentOperationException {
        int numSequences = sequences == null ? documents.length : sequences.length;
        boolean multipleAlignment = numSequences > 2;
        SequenceDocument firstSequence = sequences != null && sequences[0] != null ? sequences[0] : (SequenceDocument)documents[0].getDocument();
        SequenceDocument.Alphabet alphabet = SequenceUtilities.getAlphabet(firstSequence);
        String caption;
        if(multipleAlignment) {
            caption = "multiple alignment";
            if(alreadyAligned) {
                caption = "Rebuild or refine multiple alignment";
            }
        }
        else {
            caption = "Pairwise alignment";
            if(alreadyAligned) {
                caption = "Rebuild pairwise alignment";
            }
        }
        return new AlignmentOptions(alphabet, multipleAlignment, caption, alreadyAligned, multipleAlignment, false);
    }

    /**
     * Strips only '-' characters, so any other gap symbol stays in the text.
     */
    private static String removeGaps(String text) {
        return text.replace("-", "");
    }

    /**
     * Depth-first walk that adds the taxon of every external node reachable from root without
     * stepping back to exclude. Each recursive call passes the current node as the new exclude, so
     * the walk never revisits its parent and ends once every branch reaches a leaf.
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
     * Returns the leaf taxa on the nodes[0] side of edge e; nodes[1] is excluded, so the walk
     * never crosses the edge itself.
     */
    private static List<Taxon> getTaxa(Tree t, Edge e) {
        List<Taxon> taxons = new ArrayList<Taxon>();
        Node[] nodes = t.getNodes(e);
        getTaxons(taxons, t, nodes[0], nodes[1]);
        return taxons;
    }

    // Work out the orientation of the sequences
    private static boolean[] determineOrientation(BartonSternberg algorithm, List<Sequence> seqs, ProgressListener progress) throws DocumentOperationException {
        // Works on a doubled list: indices 0..nSeqs-1 hold the inputs and nSeqs..2*nSeqs-1 hold
        // their reverse complements, so sequence n and its reverse always sit nSeqs apart.
        int nSeqs = seqs.size();
        List<Sequence> all = new ArrayList<Sequence>(2*nSeqs);
        all.addAll(seqs);
        for (Sequence s : seqs) {
            NucleotideState[] states = Nucleotides.toStateArray(s.getStateIndices());
            NucleotideState[] rstates = Utils.reverseComplement(states);
            // The "*r" prefix keeps each reverse complement's taxon apart from its forward taxon
            // during the alignment.
            BasicSequence rseq = new BasicSequence(s.getSequenceType(), Taxon.getTaxon("*r" + s.getTaxon()), rstates);
            all.add(rseq);
        }
        String[] alignedSeqs;
        try {
            // On failure the method waits briefly and then asks the user. A yes gives an all-false
            // array, so nothing is reversed; a no raises a DocumentOperationException.
            alignedSeqs = algorithm.align(all, progress, false, false);
        } catch (CannotBuildDistanceMatrixException e) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                // oh well, go on as best we can
            }
            boolean continueAlignment = Dialogs.showYesNoDialog(
                "Cannot automatically determine sequence direction because at least two " +
                    "sequences do not overlap in the built alignment.  Do you wish to " +
                    "continue without reversing any sequences?",
                    "Cannot automatically determine sequence direction",
                    GuiUtilities.getMainFrame(),
                    Dialogs.DialogIcon.QUESTION);

            if (continueAlignment) {
                boolean[] noneReversed = new boolean[nSeqs];
                for (int n=0; n<nSeqs; ++n) {
                    noneReversed[n] = false;
                }
                return noneReversed;
            }
            throw new DocumentOperationException("Did not build an alignment");
        }
        // Cancellation returns null before any tree is built, and seqs is left unchanged.
        if (progress.isCanceled()) return null;
        // now we need to build a tree - just use nj and HKY
        List<Sequence> aSeqs = new ArrayList<Sequence>(alignedSeqs.length);
        for(int i = 0; i < all.size(); i++) {
            Sequence sequence = all.get(i);
            // Rows are renamed to their list index as text ("0", "1", ...), so forward sequence n
            // is taxon "n" and its reverse is taxon "nSeqs+n"; the edge scan below relies on this
            // layout.
            aSeqs.add(new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon("" + i), alignedSeqs[i]));
        }

        BasicAlignment a = new BasicAlignment(aSeqs);

        AlignmentTreeBuilderFactory.Result rt = AlignmentTreeBuilderFactory.build(a,
                TreeBuilderFactory.Method.NEIGHBOR_JOINING, TreeBuilderFactory.DistanceModel.HKY, progress, true);

        Tree tree = rt.tree;

        // Find the edge that separates the most forward sequences from their reverse complements.
        // The sequences on one side define the forward direction, the rest are reversed.
        List<Integer> sep = new ArrayList<Integer>();
        // Each sequence on one side of an edge is encoded as +(n+1) if its forward copy is there
        // without its reverse, or as -(n+1) if only its reverse is there. The +1 keeps index 0
        // signed. Example with nSeqs=3: a side holding taxa {"0","4","2"} gives [1, -2, 3]. The
        // edge with the longest list wins, and the scan stops early when every sequence is split.
        for (Edge e : tree.getEdges()) {
            List<Taxon> taxa = getTaxa(tree, e);
            // okay, got a set of taxa - see which forward-sequences are in this set and see which
            // reverse-sequences are in this set.  If there is a difference then we have a separation.
            List<Integer> nsep = new ArrayList<Integer>();
            for (int n=0; n<nSeqs; ++n) {
                boolean forwardIn = taxa.contains(aSeqs.get(n).getTaxon());
                boolean reversedIn = taxa.contains(aSeqs.get(nSeqs+n).getTaxon());
                if (forwardIn != reversedIn) nsep.add(forwardIn ? 1+n : -(1+n));
            }
            // if this is the set with more separations, then take it
            if (sep.size() < nsep.size()) {
                // Only a strictly longer list replaces sep, so among tied edges the first one in
                // iteration order is kept.
                sep = nsep;
                // and if every sequence is separated, then we are done.
                if (nsep.size() == nSeqs) break;
            }
        }

        // count up how many are forwards
        int nForward = 0;
        for (int aSep : sep) {
            if (aSep > 0) ++nForward;
        }

        // if mostly reversed (i.e., nForward less than half) then reverse the sequence
        // change the signs
        if (nForward * 2 < nSeqs) {
            for (int n = 0; n < sep.size(); ++n) {
                sep.set(n, -sep.get(n));
            }
        }

        boolean[] rev = new boolean[nSeqs];
        for (int n = 0; n < nSeqs; ++n) {
            // seqs is changed in place: each sequence marked -(n+1) is replaced by its reverse
            // complement from the doubled list. Callers see the new orientation through the list
            // they passed in, not only through the returned flags.
            if (sep.contains(-(n + 1))) {
                seqs.set(n, all.get(n+nSeqs));
                rev[n] = true;
            } else {
                rev[n] = false;
            }
        }
        return rev;
    }

    /**
     * Three or more sequences go through a progressive Barton-Sternberg alignment; exactly two go
     * through Smith-Waterman (local) or Needleman-Wunsch (global). The result carries the aligned
     * strings, an options text, a score and, for local runs, the matched ranges. Returns null
     * whenever the progress listener reports cancellation. In the local case it also overwrites
     * entries of sequences and documents, so callers must not rely on those arrays afterwards.
     */
    public static DefaultAlignmentDocument doAlignment(SequenceDocument[] sequences, AnnotatedPluginDocument[] documents, int[] sequenceIndicesInReferencedSequenceListDocuments,
                                               ProgressListener progressListener, String alignmentName, AlignmentOptions options) throws DocumentOperationException {
        // Runs before any work, so a memory prompt appears before the alignment starts.
        checkForSufficientMemory(sequences);
        boolean multipleAlignment = sequences.length > 2;
        Scores oscores = options.getScores();
        float gapOpen = (float) options.getOpenGapPenalty();
        float gapExtend = (float) options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        boolean isLocal = options.isLocal();
        int refinementsIterations = options.getRefinementIterations();
        Logs.fine("=" + gapOpen + "," + gapExtend);
        String[] tempmatchResults = null;

        // include all characters used by the sequences in the scores
        Set<Character> characters = new HashSet<Character>();
        // Collects every distinct ungapped residue character from all inputs. The scoring matrix
        // is widened with them so that characters outside the chosen matrix can still be scored.
        // HashSet order is not fixed, so the order of the characters in the string varies.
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
        if (multipleAlignment) {

            // need to extract the sequence from the SequenceDocument
            List<Sequence> seqs = SequenceUtilities.asJeblSequences(sequences);

            // The assert only fires when assertions are on. Otherwise a non-nucleotide input
            // reaches reverse-complementing in determineOrientation unchecked.
            if (determineOrientation) {
                assert(options.alphabet == SequenceDocument.Alphabet.NUCLEOTIDE);

                // no refinement iterations and the fast guide tree for determining the orientation
                BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, 0, freeGapsAtEnds, true);
                // about 2/3 of the progress for determining the orientation and 1/3 for everything else
                CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[] {2, 1});
                // The return value is ignored: the reorientation takes effect because
                // determineOrientation replaces reversed entries of seqs, which the alignment
                // below then uses.
                determineOrientation(algorithm, seqs, compositeProgress);
                if (progressListener.isCanceled()) return null;
                compositeProgress.beginNextSubtask();
                // From here the second composite subtask stands in for the caller's listener, so
                // the final alignment fills the remaining third of the progress.
                progressListener = compositeProgress;
            }

            boolean fast = options.getFastGuide();

            BartonSternberg algorithm = new BartonSternberg(scores, gapOpen, gapExtend, refinementsIterations, freeGapsAtEnds, fast);
            try {
                tempmatchResults = algorithm.align(seqs, progressListener, options.isRefineAlignmentOnly(), options.getEstimateCosts());
            } catch (CannotBuildDistanceMatrixException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            if (progressListener.isCanceled()) {
                return null;
            }
            // Estimated scores are fetched only when cost estimation was requested; otherwise
            // estimatedScores stays null for options.toString.
            if(options.getEstimateCosts()) {
                estimatedScores = algorithm.getEstimatedScores();
            }
        } else {
            String[] saved_tempmatchResults = null;
            Double saved_score = 0.0;
            String saved_matchRegions = null;
            SequenceDocument[] newseqs = new SequenceDocument[2];
            SequenceDocument[] saved_newseqs = null;
            // With orientation detection, the forward and reversed attempts each get half of the
            // progress bar; otherwise a single pass uses the listener directly.
            double[] operationDuration = new double[] {0.5, 0.5};
            if (determineOrientation) {
                progressListener = new CompositeProgressListener(progressListener, operationDuration);
            }
            // Pass 0 aligns as given; pass 1, run only when orientation detection is on, aligns
            // the second sequence reverse-complemented. Only the second sequence is ever flipped.
            for (int nTimes=0; nTimes <(determineOrientation? 2:1); ++nTimes) {
                boolean reversed = (nTimes == 1);
                if (isLocal) {
                    // The local path starts from gap-free copies, so the offsets and trimmed
                    // sequences below refer to ungapped residue positions.
                    SequenceDocument sequence0 = SequenceExtractionUtilities.removeGaps(sequences[0]);
                    SequenceDocument sequence1 = SequenceExtractionUtilities.removeGaps(sequences[1]);
                    if (reversed) sequence1 = SequenceExtractionUtilities.reverseComplement(sequence1);
                    String sequenceString0 = sequence0.getSequenceString();
                    String sequenceString1 = sequence1.getSequenceString();
                    
                    SmithWatermanLinearSpaceAffine algorithm = new SmithWatermanLinearSpaceAffine(scores, gapOpen, gapExtend);
                    algorithm.doAlignment(sequenceString0, sequenceString1, progressListener);
                    if (progressListener.isCanceled()) {
                        return null;
                    }
                    tempmatchResults = algorithm.getMatch();
                    Logs.temp("algorithm score =" + algorithm.getScore());

                    String matchRegion0 = removeGaps(tempmatchResults[0]);
                    String matchRegion1 = removeGaps(tempmatchResults[1]);
                    // An empty match on either side means the local alignment found nothing to
                    // keep, and the run stops with an error instead of producing an empty
                    // interval.
                    if (matchRegion0.length() == 0 || matchRegion1.length() == 0) {
                        throw new DocumentOperationException("The sequences do not have any residues in common");
                    }
                    // Offsets come from the first occurrence of each ungapped match. Example:
                    // "ACGTTGCA" matching "TTG" gives offset 3, shown as "4-6", with the start
                    // moved to 1-based and the end inclusive.
                    int[] offsets = new int[] {sequenceString0.indexOf(matchRegion0), sequenceString1.indexOf(matchRegion1)};
                    // add one to all of the below to make them human readable
                    matchRegions = offsets[0] + 1 + "-" + (offsets[0] + matchRegion0.length()) + " (in " + sequences[0].getName() + ") " +
                            (offsets[1] + 1) + "-" + (offsets[1] + matchRegion1.length()) + " (in " + sequences[1].getName() + ")";

                    // Each input is trimmed to its matched region, and the document links are
                    // cleared because the trimmed sequences no longer match their source
                    // documents.
                    newseqs[0] = truncateOriginal(sequence0, tempmatchResults[0]);
                    newseqs[1] = truncateOriginal(sequence1, tempmatchResults[1]);
                    documents[0] = null;
                    documents[1] = null;
                } else {
                    // The global path uses the sequences as stored, gaps included, and no trimming
                    // or document changes take place.
                    String sequence1 = sequences[0].getSequenceString();
                    SequenceDocument s = sequences[1];
                    if (reversed) s = SequenceExtractionUtilities.reverseComplement(s);
                    String sequence2 = s.getSequenceString();
                    NeedlemanWunschLinearSpaceAffine algorithm = new NeedlemanWunschLinearSpaceAffine(scores, gapOpen, gapExtend, freeGapsAtEnds);
                    Logs.fine("originalSequences =" + sequence1 + "," + sequence2);
                    algorithm.doAlignment(sequence1, sequence2, progressListener);
                    if (progressListener.isCanceled()) {
                        return null;
                    }
                    tempmatchResults = algorithm.getMatch();
                    Logs.temp("algorithm score =" + algorithm.getScore());
                }
                assert !(progressListener.isCanceled());
                // work out the score
                score = DefaultAlignmentDocument.calculateScore(scores, tempmatchResults, gapOpen, gapExtend, freeGapsAtEnds, false);
                if (determineOrientation) {
                    if (nTimes == 0) {
                        // Pass 0's match strings, score, regions and trimmed sequences are saved,
                        // and newseqs gets a fresh array so pass 1 cannot overwrite the saved
                        // copies.
                        saved_tempmatchResults = tempmatchResults;
                        saved_score = score;
                        saved_matchRegions = matchRegions;
                        saved_newseqs = newseqs;
                        newseqs = new SequenceDocument[2];

                        // proceed to second alignment.
                        ((CompositeProgressListener)progressListener).beginNextSubtask();
                    }
                    else {
                        // now we have the second one.
                        // if the first score is higher then revert back to whatever we have saved.
                        if (saved_score > score) {
                            // The saved forward result wins only when its score is strictly
                            // higher; on a tie the reversed result from pass 1 is kept.
                            tempmatchResults = saved_tempmatchResults;
                            score = saved_score;
                            matchRegions = saved_matchRegions;
                            newseqs = saved_newseqs;
                        }
                    }
                }
            }
            
            if (isLocal) {
                // The trimmed sequences replace the caller's inputs so the document is built from
                // exactly the residues that the match strings align.
                sequences[0] = newseqs[0];
                sequences[1] = newseqs[1];
            }

        }
        // Checked once more after both branches, since the multiple path can end its orientation
        // step with the listener already cancelled.
        if (progressListener.isCanceled()) {
            return null;
        }

        String optionsText = options.toString(estimatedScores);

        // score stays null on the multiple-alignment path and matchRegions is non-null only after
        // a local pairwise run.
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(sequences,
                documents,
                sequenceIndicesInReferencedSequenceListDocuments,
                tempmatchResults,
                optionsText,
                score,
                alignmentName);

        result.setMatchRegions(matchRegions);

        result.setFreeEndGapAlignment(freeGapsAtEnds);

        return result;

    }

    /**
     * The memory estimate is twice the total residue count; three sequences of 1000 residues give
     * 6000.
     */
    private static void checkForSufficientMemory(SequenceDocument[] sequences) {
        long residuesInAlignment = 0;
        for (SequenceDocument document : sequences) {
            residuesInAlignment += document.getSequenceLength();
        }
        com.nordedex.utilities.Utils.promptAboutInsufficientMemory(residuesInAlignment * 2, "complete this alignment");
    }

    /**
     * Returns the part of the original sequence covered by a local alignment row. Gaps are removed
     * and both strings are upper-cased, so a case difference does not break the search, which uses
     * the first occurrence. Example: index 3 with a 3-residue match gives the 1-based interval
     * 4..6.
     */
    private static SequenceDocument truncateOriginal(SequenceDocument sequence, String alignmentResult) {
        String resultWithoutGaps = removeGaps(alignmentResult).toUpperCase();
        String originalString = sequence.getSequenceString().toUpperCase();
        int index = originalString.indexOf(resultWithoutGaps);
        // The index test comes first; an empty result gives index 0 and passes it, so the empty
        // case is caught by the next check.
        if(index < 0) {
            throw new IllegalArgumentException("the result of the local alignment is not a sequence of residues from the original sequence");
        }
        if (resultWithoutGaps.equals("")) {
            throw new IllegalArgumentException("subsequence contains only gaps, but we cannot construct and therefore cannot extract an empty interval");
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        intervals.add(new SequenceAnnotationInterval(index + 1, index + resultWithoutGaps.length(), SequenceAnnotationInterval.Direction.leftToRight));
        return SequenceExtractionUtilities.extractIntervals(sequence, sequence.getName(), null, 0, false, intervals, false, false);
    }

    /**
     * The duplicate-taxa check covers both alignments together. The first repeated taxon ends the
     * method with a message dialog and a null result instead of an exception. Null is also
     * returned when the profile alignment itself gives none.
     */
    public static DefaultAlignmentDocument alignTwoAlignmentsViaProfile(SequenceAlignmentDocument a1, SequenceAlignmentDocument a2, ProgressListener progress, AlignmentOptions options,
                                                                        String alignmentName) throws DocumentOperationException
    {     
        Alignment alignment1 = a1.asJeblAlignment(false);
        Alignment alignment2 = a2.asJeblAlignment(false);
        Set<Taxon> taxa = new HashSet<Taxon>();
        for(Sequence sequence : alignment1.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon,
                        "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);
        }
        for(Sequence sequence : alignment2.getSequenceList()) {
            Taxon taxon = sequence.getTaxon();
            if(taxa.contains(taxon)) {
                Dialogs.showMessageDialog("Alignments contain duplicate taxa - " + taxon,
                        "Alignment Failed", null, Dialogs.DialogIcon.INFORMATION);
                return null;
            }
            taxa.add(taxon);
        }

        // The key is the upper-cased sequence of the referenced document followed by the row name,
        // which lets each row of the merged result find its source again. Rows with no referenced
        // document are skipped, and a repeated key keeps the later document.
        Map<String, AnnotatedPluginDocument> originalDocumentMap = new HashMap<String, AnnotatedPluginDocument>();
        for(int i = 0; i < a1.getReferencedDocuments().size(); i++) {
            AnnotatedPluginDocument document = a1.getReferencedDocuments().get(i);
            if(document != null) {
                originalDocumentMap.put(((SequenceDocument)document.getDocument()).getSequenceString().toUpperCase() + a1.getSequence(i).getName(), document);
            }
        }
        for(int i = 0; i < a2.getReferencedDocuments().size(); i++) {
            AnnotatedPluginDocument document = a2.getReferencedDocuments().get(i);
            if(document != null) {
                originalDocumentMap.put(((SequenceDocument)document.getDocument()).getSequenceString().toUpperCase() + a2.getSequence(i).getName(), document);
            }
        }

        Scores scores = options.getScores();
        float gapStart = (float) options.getOpenGapPenalty();
        float gapExtension = (float) options.getExtendGapPenalty();
        boolean freeGapsAtEnds = options.isFreeGapAtEnds();
        int refinementsIterations = options.getRefinementIterations();
        // The last argument is false here, whereas doAlignment passes true for the orientation
        // pass and the user's fast-guide choice for the main pass.
        BartonSternberg algorithm = new BartonSternberg(scores, gapStart, gapExtension, refinementsIterations, freeGapsAtEnds, false);
        Alignment alignment;
        alignment = algorithm.doAlign(alignment1, alignment2, progress);
        if(alignment == null) {
            return null;
        }

        String optionsText = scores.toString() + " Gap costs: " + gapStart + "," + gapExtension;
        if(freeGapsAtEnds) {
            optionsText += " with free end gaps";
        }

        // Rows are listed as all of a1 followed by all of a2, and the aligned strings are paired
        // with them by position.
        List<SequenceDocument> origSeqs = new ArrayList<SequenceDocument>();
        origSeqs.addAll(a1.getSequences());
        origSeqs.addAll(a2.getSequences());

        SequenceDocument[] sequences = origSeqs.toArray(new SequenceDocument[0]);

        List<String> aligned = new ArrayList<String>();
        for(Sequence s : alignment.getSequenceList()) {
            aligned.add(s.getString());
        }

        DefaultAlignmentDocument document = new DefaultAlignmentDocument(sequences, null, aligned.toArray(new String[0]), optionsText, algorithm.getScore(), alignmentName);
        document.setFreeEndGapAlignment(freeGapsAtEnds);
        // Each merged row is matched by rebuilding the same key from its ungapped, upper-cased
        // residues plus its name. Nucleotide rows that do not match also try the reverse
        // complement. A row that finds neither gets a null referenced document.
        for(int i = 0; i < document.getSequences().size(); i++) {
            SequenceDocument sequenceDocument = document.getSequence(i);
            String sequence = CharSequenceUtilities.asUpperCase(SequenceUtilities.removeGaps(sequenceDocument.getCharSequence())).toString();
            AnnotatedPluginDocument orig = originalDocumentMap.get(sequence + sequenceDocument.getName());
            if(orig == null && sequenceDocument instanceof NucleotideSequenceDocument) {
                orig = originalDocumentMap.get(SequenceUtilities.reverseComplement(sequence).toString() + sequenceDocument.getName());
            }
            document.setReferencedDocument(i, orig);
        }

        return document;
    }

}
