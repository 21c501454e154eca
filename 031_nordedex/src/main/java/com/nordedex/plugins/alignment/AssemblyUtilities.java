/*
 * Static helpers for sequence assembly: reverse-complementing an alignment, choosing trim bounds
 * from base qualities or ambiguity counts, testing whether two aligned rows overlap well enough,
 * checking whether a sequence already sits in an alignment, reordering contig rows by leading
 * gaps, and cutting low-quality annotated regions out of a sequence. The methods share no state
 * and work only on their arguments. Both bound finders return a pair of (bases trimmed before the
 * kept run, bases trimmed after it). phredToErrorProbabilities turns integer qualities into the
 * per-base error rates that the quality finder scores.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator.SelectionRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

public class AssemblyUtilities {
    /**
     * Reverse complements each sequence in the alignment.
     * Does not align any sequences.
     *
     * @param alignment the alignment to be reverse complemented
     * @return reverse complemented alignment
     * @throws DocumentOperationException
     */
    public static SequenceAlignmentDocument reverseComplementAlignment(DefaultAlignmentDocument alignment) throws DocumentOperationException {
        // Each row contributes a gap-free copy to the residue list and its gapped string,
        // reverse-complemented with gaps kept, to the aligned array at the same index, so the two
        // stay paired for the constructor.
        List<SequenceDocument> empties = alignment.getSequences();
        List<SequenceDocument> ungappedSequences = new ArrayList<SequenceDocument>();
        String[] gappedSequences = new String[empties.size()];

        for (int i = 0; i < empties.size(); i++) {
            SequenceDocument sequence = empties.get(i);
            ungappedSequences.add(SequenceExtractionUtilities.removeGaps(sequence));
            gappedSequences[i] = Utils.reverseComplementWithGaps(sequence.getSequenceString());
        }

        // Options and score are read back from the source's fields and cast; the name and
        // referenced documents carry over.
        return new DefaultAlignmentDocument(ungappedSequences.toArray(new SequenceDocument[0]),
                alignment.getReferencedDocuments().toArray(new AnnotatedPluginDocument[0]),
                gappedSequences,
                (String)alignment.getFieldValue("alignment_options"),
                (Double)alignment.getFieldValue("alignment_score"),
                alignment.getName()
        );
    }

    /** Finds the subsequence from the sequence with qualities that best stays within the error threshold.
     * @param sequence the sequence (with qualities) to analyse
     * @param threshold probability of error to use as a quality threshold. e.g. 0.05 would trim anything worse
     *                  than phred score 13
     * @return A array with 2 elements. The first element contains the start position of the best subsequence,
     * the second contains the number of bases after its end.
     */
    public static int[] findQualityTrimBounds(NucleotideGraphSequenceDocument sequence, double threshold) {
        int[] qualities = sequence.getGraphQualities();
        int seqLength = qualities.length;

        assert seqLength == sequence.getSequenceString().length() : "Sequence and qualities not the same length";

        // Every start i and end j is tried, which is quadratic; a window sums (error probability
        // minus threshold), so its sum is at or below zero only when its mean error is at or under
        // the threshold.
        double[] errorProbabilities = phredToErrorProbabilities(qualities);

        // bestFrom = seqLength with bestTo = seqLength - 1 is the fallback when no window
        // qualifies, giving [seqLength, 0], so every base is trimmed.
        double bestScore = Double.MAX_VALUE;
        int bestFrom = seqLength;
        int bestTo = seqLength - 1;

        for (int i = 0; i <= seqLength; i++) {
            double netProb = 0;
            for(int j = i; j < seqLength;j++){
                netProb += errorProbabilities[j] - threshold;
                // Positive sums are skipped, and the kept window is the one with the lowest sum,
                // not the longest; because of <= a later window wins a tie.
                if(netProb > 0) continue;
                if(netProb <= bestScore){
                    bestScore = netProb;
                    bestFrom = i;
                    bestTo = j;
                }
            }
        }
        // Example with threshold 0.05 and qualities 10,30,30,10: the terms are 0.05, -0.049,
        // -0.049, 0.05, the lowest sum is -0.098 at i=1, j=2, and the result is [1, 1].
        return new int[] {bestFrom, seqLength -1 - bestTo};
    }

    /**
     * Finds the longest run of bases that contains no more than a certain number of ambiguous bases
     * @param sequence the sequence we are to manipulate
     * @param maxAmbigCount the maximum number of ambiguous bases
     * @return int[] where [0] is the number of bases before the run and [1] is the number of bases after it
     */
    public static int[] findLongestRunWithMaxAmbiguous(NucleotideSequenceDocument sequence, int maxAmbigCount) {
        char[] bases = sequence.getSequenceString().toCharArray();
        int seqLength = bases.length;
        int bestLength = 0;
        // An empty sequence or a negative limit records no run and yields [seqLength, 0].
        int bestFrom = seqLength;
        int bestTo = seqLength - 1;

        for (int i = 0; i <= seqLength; i++) {
            int ambigCount = 0;
            for(int j = i; j < seqLength; j++) {
                char char0 = bases[j];
                if(Nucleotides.getState(char0).isAmbiguous()) {
                    ambigCount++;
                }
                // Extension stops at the first base that pushes the count past the limit, so each
                // start contributes its longest allowed run.
                if(ambigCount > maxAmbigCount) {
                    break;
                }
                // Only a strictly longer run replaces the best, so among equal lengths the
                // earliest start wins; for "ANNA" with limit 1 the best run is 0..1, giving [0,
                // 2].
                if(j - i + 1 > bestLength){
                    bestLength = j - (i - 1);
                    bestFrom = i;
                    bestTo = j;
                }
            }
        }
        return new int[]{bestFrom, seqLength -1 - bestTo};
    }

    /**
     * Maps each Phred score Q to 10^(-Q/10), so Q=20 gives 0.01 and Q=0 gives 1.0; output keeps
     * input order and length.
     */
    public static double[] phredToErrorProbabilities(int[] phredQualities) {
        double[] errorProbabilities = new double[phredQualities.length];
        for (int i = 0; i < phredQualities.length; i++) {
            errorProbabilities[i] = Math.pow(10, phredQualities[i] / -10.0);
        }
        return errorProbabilities;
    }

    /**
     *
     * @param seq1
     * @param seq2
     * @param overlapLength
     * @param overlapIdentity
     * @return if we have at least overlapLength bases overlap with an identity of at least overlapIdentity.
     * Note that this is calculated over at the core overlap of seq1 and seq 2 and that the overlap may have
     * more than length overlapLength
     */
    public static boolean meetsOverlapCriteria(String seq1, String seq2, int overlapLength, int overlapIdentity) {
        // Both strings are columns of one alignment, and at least one column is needed because
        // charAt(0) is read before any check.
        assert seq1.length() == seq2.length();
        int i = 0;
        int j = seq1.length() - 1;
        // Leading columns with a gap in either row are skipped; if every column has one, there is
        // no overlap and the result is true only when both criteria are zero.
        while(seq1.charAt(i) == '-' || seq2.charAt(i) == '-') {
            if(i == j) {
                return overlapLength == 0 && overlapIdentity == 0;
            }
            i++;
        }
        // Trailing gap columns are trimmed too, leaving the core i..j; interior gaps stay and
        // count as a match only where both rows hold '-'.
        while(j > i && (seq1.charAt(j) == '-' || seq2.charAt(j) == '-')) {
            j--;
        }

        if((j+1 - i) < overlapLength) {
            return false;
        }
        // overlapIdentity is a percentage and the target is rounded: a 10-column core at 85 needs
        // round(8.5) = 9 matches.
        int target = Math.round((j+1 - i)*overlapIdentity/100F);
        int matchCount = 0;
        for (int k = i; k <= j; k++) {
            char char1 = seq1.charAt(k);
            char char2 = seq2.charAt(k);
            if(Character.toUpperCase(char1) == Character.toUpperCase(char2)) {
                    matchCount++;
            }
            // Returns as soon as the target is reached, so a target of zero passes at the first
            // column.
            if(matchCount >= target) {
               return true;
            }
        }
        return false;
    }

    public static boolean isNewSequenceInExactlyOne(SequenceAlignmentDocument alignment1, SequenceAlignmentDocument alignment2,
                                                    SequenceDocument seq1, SequenceDocument seq2) {
        if(alignment1 == null && alignment2 == null) {
            return false;
        }

        //otherwise one of them must be non-null
        boolean isNew1 = alignment1 != null;
        boolean isNew2 = alignment2 != null;
        if(alignment1 != null) {
            isNew1 = isNewSequence(alignment1, seq1);
        }
        if(alignment2 != null) {
            isNew2 = isNewSequence(alignment2, seq2);
        }
        // A null alignment counts as not new, so the result is true only when exactly one non-null
        // alignment lacks its sequence; alignment1 null and seq2 absent from alignment2 gives
        // false ^ true = true.
        return isNew1 ^ isNew2;

    }

    private static boolean isNewSequence(SequenceAlignmentDocument alignment, SequenceDocument seq) {

        // Only '-' is stripped and case is ignored, so a row differing from the candidate only in
        // gaps or case counts as present.
        String candidate = seq.getSequenceString().replaceAll("-", "");
        for (SequenceDocument inAlignment : alignment.getSequences()) {
            String in = inAlignment.getSequenceString().replaceAll("-", "");
            if(in.equalsIgnoreCase(candidate)) {
                return false;
            }
        }
        return true;
    }

    public static void sortByLeadingGaps(SequenceAlignmentDocument contig, final boolean keepReferenceFirst) {
        final Integer[] indices = new Integer[contig.getNumberOfSequences()];
        final Integer[] gapCount = new Integer[contig.getNumberOfSequences()];

        //find gap count and index
        for (int i = 0; i < indices.length; i++) {
            // Each row's leading '-' count is stored against its original index, and sorting the
            // boxed indices by that count gives the new order.
            indices[i] = i;
            gapCount[i] = 0;
            final char[] bases = contig.getSequence(i).getSequenceString().toCharArray();
            for (int j = 0; j < bases.length && bases[j] == '-'; j++) {
                gapCount[i]++;
            }
        }

        //keep the reference sequence first
        if (keepReferenceFirst) {
            // -1 is below any real count, so row 0 sorts first.
            gapCount[0] = -1;
        }

        // Arrays.sort on objects is stable, so rows with equal leading gaps keep their relative
        // order.
        Arrays.sort(indices, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
               return gapCount[a].compareTo(gapCount[b]);
            }
        });

        int[] indicesAsInts = new int[indices.length];
        for (int i = 0; i < indices.length; i++) {
            indicesAsInts[i] = indices[i];
        }

        contig.reorderSequences(indicesAsInts);

    }

    /**
     * Returns the edited document, or null when there is nothing to cut and no old low-quality
     * annotation to drop.
     */
    public static SequenceDocument removeLowQualityRegions(boolean generateLowQualityTrimAnnotations,
                                                           AnnotatedPluginDocument doc, TrimAnnotationGenerator.TrimOptions options) throws DocumentOperationException {
        List<SequenceAnnotation> oldLowQualityAnnotations = new ArrayList<SequenceAnnotation>();
        // Edits in this method go to this editable document, not to doc.
        EditableSequenceDocument docCopy = (EditableSequenceDocument) SequenceCreation.a(doc).getDocument();
        final List<SequenceAnnotation> newLowQualityAnnotations;
        // With generation on, fresh annotations over the full range become the regions to cut and
        // existing "low quality" ones are only collected for removal; with it off, the existing
        // ones are cut.
        if(generateLowQualityTrimAnnotations) {
            newLowQualityAnnotations = new TrimAnnotationGenerator().generateAnnotations(new AnnotatedPluginDocument[]{doc},
                    new SelectionRange(0, 0, 0, docCopy.getSequenceString().length()), ProgressListener.EMPTY, options).get(0);
            for (SequenceAnnotation annotation : docCopy.getSequenceAnnotations()) {
                if(annotation.getType().equals("low quality")) oldLowQualityAnnotations.add(annotation);
            }
        } else {
            newLowQualityAnnotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : docCopy.getSequenceAnnotations()) {
                if(annotation.getType().equals("low quality")) newLowQualityAnnotations.add(annotation);
            }
        }

        // With nothing to cut, stale annotations are still dropped if present; otherwise null
        // means no change.
        if(newLowQualityAnnotations.size() == 0) {
            if(oldLowQualityAnnotations.size() != 0) {
                List<SequenceAnnotation> allAnnotations = docCopy.getSequenceAnnotations();
                allAnnotations.removeAll(oldLowQualityAnnotations);
                docCopy.setSequenceStringAndAnnotations(docCopy.getSequenceString(), allAnnotations);
                return docCopy;
            } else {
                return null;
            }
        }

        StringBuilder trimmed = new StringBuilder();
        List<Integer> graphQualities = new ArrayList<Integer>();
        List<Integer> graphSitePositions = new ArrayList<Integer>();
        char[] sequence1Bases = docCopy.getSequenceString().toCharArray();

        final int[] qualities1;
        final int[] sitePositions1;

        if(docCopy instanceof NucleotideGraph) {
            qualities1 = ((NucleotideGraph) docCopy).getGraphQualities();
            sitePositions1 = ((NucleotideGraph) docCopy).getGraphSitePositions();
        } else {
            // Plain sequences get zero-filled arrays so the copy loop can index them like graph
            // data.
            qualities1 = new int[sequence1Bases.length];
            sitePositions1 = new int[sequence1Bases.length];
        }

        for (int i = 0; i < sequence1Bases.length; i++) {
            char base = sequence1Bases[i];
            boolean keep = true;
            for (SequenceAnnotation annotation : newLowQualityAnnotations) {
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    // Intervals are 1-based, hence i+1; with length 10 and one interval 1..3,
                    // bases 3..9 (0-based) and their graph values are kept.
                    if(interval.contains(i+1)) {
                        keep = false;
                    }
                    if(!keep) break;
                }
                if(!keep) break;
            }
            if(keep) {
                trimmed.append(base);
                // A graph may report null qualities, so they are copied only when present; site
                // positions are copied for every kept base.
                if(qualities1 != null) {
                    graphQualities.add(qualities1[i]);
                }
                graphSitePositions.add(sitePositions1[i]);
            }
        }


        // Cut regions and old low-quality annotations are removed before the shortened string is
        // set.
        List<SequenceAnnotation> allAnnotations = docCopy.getSequenceAnnotations();
        allAnnotations.removeAll(newLowQualityAnnotations);
        allAnnotations.removeAll(oldLowQualityAnnotations);
        docCopy.setSequenceStringAndAnnotations(trimmed.toString(), allAnnotations);
        
        // The rebuilt arrays match the trimmed string index for index and are written back only
        // for DefaultNucleotideGraphSequence.
        if (docCopy instanceof DefaultNucleotideGraphSequence) {
            int[] gq = new int[graphQualities.size()];
            int[] gsp = new int[graphSitePositions.size()];
            for (int i = 0; i < graphSitePositions.size(); i++) {
                if (qualities1 != null) {
                    gq[i] = graphQualities.get(i);
                }
                gsp[i] = graphSitePositions.get(i);
            }
            if (qualities1 != null) {
                ((DefaultNucleotideGraphSequence) docCopy).setGraphQualities(gq);
            }
            ((DefaultNucleotideGraphSequence) docCopy).setGraphSitePositions(gsp);
        }
        return docCopy;
    }

    /**
     * Gets the Alignment Options used in creating this Alignment

     * @param doc The Alignment to get the options from
     * @return The Alignment options
     */ 
    public static String getAlignmentOptions(DefaultAlignmentDocument doc) {
        // Null when the field is missing or holds a non-String value.
        String alignmentOptions = null;
        Object options = doc.getFieldValue("alignment_options");
        if (options instanceof String) {
            alignmentOptions = (String) options;
        }
        return alignmentOptions;
    }
}
