/*
 * Joins two reads of one antibody chain into a single sequence by estimating how many bases the
 * end of one shares with the start of the other. mergeOverlappingChains first derives that overlap
 * from V-gene reference hits shared by both reads, placing each read's V-region match on a
 * database sequence. If that finds nothing, it scores FR1 to FR4 frame annotations split across
 * the reads, trying both orders. joinWithOverlap then drops Ns at the junction and may realign the
 * junction. It builds a two-row alignment, passes it with consensus options to f.a, and marks the
 * junction with an Overlap or No Overlap annotation.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.align.NeedlemanWunschLinearSpaceAffine;
import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;

public class ChainOverlapper {

    /**
     * These are the annotation types that joinWithOverlap attaches at the junction and that
     * isOverlapAnnotation recognises.
     */
    public static final String OVERLAP = "Overlap";
    public static final String NO_OVERLAP = "No Overlap";

    /**
     * Returns null when neither strategy yields an overlap. A negative overlap places the reads
     * that many bases apart. The V-gene path throws IllegalStateException when the database
     * returns null, or when a read's matched bases are absent from its annotated reference.
     */
    public static SequenceDocument mergeOverlappingChains(NextgenBiologicsAnnotator.SequenceTask taskA, NextgenBiologicsAnnotator.SequenceTask taskB, BiologicsChain chain,
                                                          NextgenBiologicsDatabase database, ColumnStyle columnStyle) throws DocumentOperationException {

        // A null overlap means no estimate has been found yet. switchedSequences records whether
        // taskB's read goes on the left.
        Integer overlap = null;
        boolean switchedSequences = false;
        SequenceAnnotation a = findVRegionAnnotation(taskA);
        SequenceAnnotation b = findVRegionAnnotation(taskB);
        // This path is tried only when both reads have a V-REGION gene annotation and their
        // length-weighted Source-Identity is at least 80. For example, 90 over 300 bases and 70
        // over 100 bases give (27000+7000)/400 = 85.
        if (a != null && b != null && weightedSourceIdentity(a, b) >= 80) {
            List<SequenceAlignmentDocument> alignments1 = a.getAlignmentsFromHiddenQualifiers();
            List<SequenceAlignmentDocument> alignments2 = b.getAlignmentsFromHiddenQualifiers();
            outer:

            for (SequenceAlignmentDocument alignment1 : alignments1) {
                for (SequenceAlignmentDocument alignment2 : alignments2) {
                    // This is checked before each pair, so the first pair that produces an overlap
                    // wins and no later pair is examined.
                    if (overlap != null) {
                        break outer;
                    }
                    // Alignments are paired only when their names agree after cutting at ';' and
                    // '*'. The database is queried with the name cut only at ';'.
                    if (getAlignmentBaseName(alignment1, true).equals(getAlignmentBaseName(alignment2, true))) {

                        // Row 0 of each alignment is made gap-free and uppercase, then searched
                        // for verbatim in the annotated reference string.
                        String seq1 = alignment1.getSequence(0).getSequenceString().toUpperCase().replace("-", "");
                        String seq2 = alignment2.getSequence(0).getSequenceString().toUpperCase().replace("-", "");

                        String annotatedSequence1Name = getAlignmentBaseName(alignment1, false);
                        String annotatedSequence2Name = getAlignmentBaseName(alignment2, false);

                        String annotatedSequence1 = database.annotateSequence(annotatedSequence1Name, chain, "V-REGION", seq1);
                        String annotatedSequence2 = database.annotateSequence(annotatedSequence2Name, chain, "V-REGION", seq2);
                        if (annotatedSequence1 == null)
                            throw new IllegalStateException("Can't find database sequence " + annotatedSequence1Name + " containing " + seq1);
                        if (annotatedSequence2 == null)
                            throw new IllegalStateException("Can't find database sequence " + annotatedSequence2Name + " containing " + seq2);
                        // Only the shorter string gets padded. If neither of its ends matches
                        // closely, the lengths stay unequal and this pair is skipped without an
                        // estimate.
                        annotatedSequence1 = padToLength(annotatedSequence1, annotatedSequence2);
                        annotatedSequence2 = padToLength(annotatedSequence2, annotatedSequence1);
                        if (annotatedSequence1.length() == annotatedSequence2.length()) {
                            int pos1 = annotatedSequence1.indexOf(seq1);
                            int pos2 = annotatedSequence2.indexOf(seq2);
                            if (pos1 >= 0 && pos2 >= 0) {
                                int pos;
                                int remainder1;
                                int before1;
                                int before2;
                                int remainder2;
                                int after2;
                                // The read whose match starts earlier on the reference is placed
                                // first. before1 counts that read's bases after its V region, and
                                // before2 counts the other read's bases before its V region.
                                if (pos2 < pos1) {
                                    switchedSequences = true;
                                    pos = pos2;
                                    remainder1 = seq2.length();
                                    before1 = taskB.annotatedCopy.getSequenceLength() - b.getInterval().getMaximumIndex();
                                    before2 = a.getInterval().getMinimumIndex() - 1;
                                    remainder2 = seq1.length();
                                    after2 = annotatedSequence1.length() - (pos1 + seq1.length());
                                } else {
                                    switchedSequences = false;
                                    pos = pos1;
                                    remainder1 = seq1.length();
                                    before1 = taskA.annotatedCopy.getSequenceLength() - a.getInterval().getMaximumIndex();
                                    before2 = b.getInterval().getMinimumIndex() - 1;
                                    remainder2 = seq2.length();
                                    after2 = annotatedSequence2.length() - (pos2 + seq2.length());
                                }
                                // pos+remainder1+before1 is where the first read ends in reference
                                // coordinates. The length minus (before2+remainder2+after2) is
                                // where the second read begins, and the overlap is the difference.
                                // Example: with length 300, pos 10, remainder1 200 and before1 50,
                                // the first read ends at 260. With before2 20, remainder2 150 and
                                // after2 100, the second begins at 30, so the overlap is 230.
                                overlap = pos + remainder1 + before1 + (before2 + remainder2 + after2) - annotatedSequence1.length();
                            } else {
                                throw new IllegalStateException("Can't find database sequence " + annotatedSequence1Name + "/" + annotatedSequence2Name +
                                        " in " + annotatedSequence1 + "/" + annotatedSequence2 + " r1=" + seq1 + " r2=" + seq2);
                            }
                        }
                    }
                }

            }
        }

        if (overlap == null) {
            // Sometimes we can't call the V gene for one of the reads, so try to figure out the overlap based on the motif instead.
            Double bestScore = null;
            // Every order is tried with every frame FR1 to FR4. Strict > keeps the earliest
            // candidate on ties, so the unswitched order and lower frame numbers win.
            for (boolean switchSequences : new boolean[]{false, true}) {
                for (int frameNumber = 1; frameNumber <= 4; frameNumber++) {
                    OverlapScore score = scoreOverlap(switchSequences ? taskB.annotatedCopy : taskA.annotatedCopy,
                            switchSequences ? taskA.annotatedCopy : taskB.annotatedCopy, frameNumber, chain,
                            database, columnStyle);
                    if (score != null && (bestScore == null || score.score > bestScore)) {
                        bestScore = score.score;
                        // The candidate's position is its estimated overlap, not a coordinate.
                        overlap = score.position;
                        switchedSequences = switchSequences;
                    }
                }
            }
        }

        if (overlap != null) {
            // The oriented sequences, not the annotated copies, are joined, with the first-placed
            // read on the left.
            SequenceDocument document1 = (switchedSequences ? taskB : taskA).getOrientedSequence();
            SequenceDocument document2 = (switchedSequences ? taskA : taskB).getOrientedSequence();
            DefaultSequenceDocument overlapped = joinWithOverlap(document1, document2, overlap);
            overlapped.setName(NextgenBiologicsAnnotator.mergeSequenceNames(document1.getName(), document2.getName()));
            return overlapped;
        } else {
            return null;
        }
    }

    /**
     * Returns seq unchanged when it is already long enough. Otherwise it prepends gaps when seq
     * closely matches the tail of seqToMatch, or else appends them when it matches the head.
     * Example: a 95-base seq against 100 bases is compared with bases 6-100 first, then with bases
     * 1-95.
     */
    private static String padToLength(String seq, String seqToMatch) {
        if (seq.length() >= seqToMatch.length()) {
            return seq;
        }
        int extraNs = seqToMatch.length() - seq.length();
        String ns = SequenceCharSequence.withOnlyGaps(extraNs).toString();
        if (isSimilarSequence(seq, seqToMatch.substring(extraNs))) {
            return ns + seq;
        }
        if (isSimilarSequence(seq, seqToMatch.substring(0, seqToMatch.length() - extraNs))) {
            return seq + ns;
        }
        return seq;
    }

    /**
     * The comparison is case-insensitive. Unequal lengths throw IllegalArgumentException.
     */
    private static boolean isSimilarSequence(String seqA, String seqB) {
        int mismatches = 0;
        if (seqA.length() != seqB.length()) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < seqA.length(); i++) {
            if (Character.toUpperCase(seqA.charAt(i)) != Character.toUpperCase(seqB.charAt(i))) {
                mismatches++;
            }

        }
        // Up to a tenth of the length may mismatch, rounded down. So 25 bases tolerate 2
        // mismatches, and 9 bases tolerate none.
        return mismatches <= seqA.length() / 10;
    }

    /**
     * A separator at index 0 is ignored. Example: 'X*02;y' becomes 'X*02', or 'X' when
     * chopAfterStar is set.
     */
    private static String getAlignmentBaseName(SequenceAlignmentDocument alignment, boolean chopAfterStar) {
        String name = alignment.getName();
        int semicolon = name.indexOf(";");
        if (semicolon > 0) {
            name = name.substring(0, semicolon);
        }
        if (chopAfterStar) {
            int star = name.indexOf('*');
            if (star > 0) {
                name = name.substring(0, star);
            }
        }
        return name;
    }

    /**
     * Returns the first single-interval annotation of type gene, in any case, whose Region
     * qualifier is V-REGION, or null.
     */
    private static SequenceAnnotation findVRegionAnnotation(NextgenBiologicsAnnotator.SequenceTask task) {
        for (SequenceAnnotation annotation : task.annotations) {
            if (annotation.getType().equalsIgnoreCase("gene") && "V-REGION".equalsIgnoreCase(annotation.getQualifierValue("Region")) && annotation.getNumberOfIntervals() == 1) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Each Source-Identity qualifier must parse as a number once any trailing % is removed;
     * otherwise parseDouble throws.
     */
    private static double weightedSourceIdentity(SequenceAnnotation a, SequenceAnnotation b) {
        int len1 = a.getInterval().getLength();
        int len2 = b.getInterval().getLength();
        return (getSourceIdentity(a) *len1 + getSourceIdentity(b)*len2)/(len1 + len2);
    }

    private static double getSourceIdentity(SequenceAnnotation a) {
        return Double.parseDouble(StringUtils.removeEnd(a.getQualifierValue("Source-Identity"), "%"));
    }

    public static boolean isOverlapAnnotation(SequenceAnnotation a) {
        return a.getType().equals(OVERLAP) || a.getType().equals(NO_OVERLAP);
    }

    /**
     * Counts case-insensitive differences over the length of s1, skipping positions where either
     * base is N. s2 must be at least as long as s1.
     */
    private static int countMismatches(String s1, String s2) {
        int n = 'N';
        int mismatches = 0;
        for (int i = 0; i < s1.length(); i++) {
            char c1 = Character.toUpperCase(s1.charAt(i));
            char c2 = Character.toUpperCase(s2.charAt(i));
            if (c1 != c2 && c1 != n && c2 != n) {
                mismatches++;
            }
        }
        return mismatches;
    }

    /**
     * Non-nucleotide documents report 0, so their ends are never trimmed.
     */
    private static int countLeadingNs(SequenceDocument seq) {
        if (!(seq instanceof NucleotideSequenceDocument)) return 0;
        String s = seq.getSequenceString().toUpperCase();
        int i = 0;
        while (i < s.length() && s.charAt(i) == 'N') {
            i++;
        }
        return i;

    }

    private static int countTrailingNs(SequenceDocument seq) {
        if (!(seq instanceof NucleotideSequenceDocument)) return 0;
        String s = seq.getSequenceString().toUpperCase();
        int i = 0;
        while (i < s.length() && s.charAt(s.length() -1 - i) == 'N') {
            i ++;
        }
        return i;

    }

    /**
     * overlap is the number of bases shared by the end of document1 and the start of document2.
     * Zero or less places document2 that far past document1's end.
     */
    private static DefaultSequenceDocument joinWithOverlap(SequenceDocument document1, SequenceDocument document2, int overlap) throws DocumentOperationException {

        CharSequence oriented1 = null;
        CharSequence oriented2 = null;
        SequenceAnnotation annotation = null;
        int startTrim = 0;
        int endTrim = 0;



        // Ns at the junction were counted inside the overlap, so the overlap shrinks as they are
        // cut. For example, overlap 20 with 3 trailing Ns on document1 and 2 leading Ns on
        // document2 becomes 15.
        int trailingNs1 = countTrailingNs(document1);
        if (trailingNs1 > 0) {
            overlap -= trailingNs1;
            document1 = SequenceExtractionUtilities.extract(document1, new SequenceExtractionUtilities.ExtractionOptions(1, document1.getSequenceLength() - trailingNs1));
        }

        int leadingNs2 = countLeadingNs(document2);
        if (leadingNs2 > 0) {
            overlap -= leadingNs2;
            document2 = SequenceExtractionUtilities.extract(document2, new SequenceExtractionUtilities.ExtractionOptions(leadingNs2 + 1, document2.getSequenceLength()));
        }

        boolean aligned = false;

        // Gapped alignment is attempted only for an overlap above 3 bases between two nucleotide
        // sequences.
        if (overlap > 3 && (document1 instanceof NucleotideSequenceDocument) && (document2 instanceof NucleotideSequenceDocument)) {
            // Try to find a reasonable alignment between the two sequences by trying aligning some of the sequence either side of the overlap region

            int originalOverlap = overlap;
            int extraBasesAligned = 0;
            int mismatchesAtOriginalOverlap = 0;

            // When the overlap exceeds either read, no baseline mismatch count is taken and no
            // extra bases are added. The alignment below is then accepted without comparison.
            if (overlap > document1.getSequenceLength() || overlap > document2.getSequenceLength()) {
                //Skip step: mismatchesAtOriginalOverlap will be untouched
            } else {
                mismatchesAtOriginalOverlap = countMismatches(document1.getSequenceString().substring(document1.getSequenceLength() - overlap), document2.getSequenceString().substring(0, overlap));

                // For example, overlap 6 widens to 12 and overlap 40 to 50, capped at the longer
                // read's length.
                extraBasesAligned = Math.min(overlap, 10);
                overlap += extraBasesAligned; // Also align up to 10 bases beyond the expected overlap.
                int maxPossibleLength = Math.max(document1.getSequenceLength(), document2.getSequenceLength());
                if (overlap > maxPossibleLength) {
                    overlap = maxPossibleLength;
                }
            }


            // aligned1Start is where the aligned tail of document1 begins. aligned2End is how many
            // bases of document2 follow its aligned head. Both are clamped at 0 when the window
            // exceeds a read.
            int aligned1Start = document1.getSequenceLength() - overlap;
            int aligned2End = document2.getSequenceLength() - overlap;
            if (aligned1Start < 0) aligned1Start = 0;
            if (aligned2End < 0) aligned2End = 0;

            String seq1Part = document1.getSequenceString().substring(aligned1Start);
            String seq2Part = document2.getSequenceString().substring(0, document2.getSequenceLength() - aligned2End );
            List<String> alignedSubSeqs = alignSequences(seq1Part, seq2Part);

            aligned = true;
            if (extraBasesAligned > 0) {
                // Compare how well we aligned the bases originally thought to be overlap with how well we aligned the entire sequence
                // If we don't have an improvement then don't use the result
                if (countMismatches(alignedSubSeqs.get(0), alignedSubSeqs.get(1)) >= mismatchesAtOriginalOverlap) {
                    // Reverting sends the join down the ungapped path below, using the original
                    // overlap.
                    overlap = originalOverlap;
                    aligned = false;
                }
            }
            if (aligned) {
                // Both rows come out the same length. document1's unaligned prefix faces gaps in
                // row 2, and document2's unaligned suffix faces gaps in row 1.
                oriented1 = document1.getSequenceString().substring(0, aligned1Start) + alignedSubSeqs.get(0) + SequenceCharSequence.withOnlyGaps(aligned2End);
                oriented2 = SequenceCharSequence.withOnlyGaps(aligned1Start) + alignedSubSeqs.get(1) + document2.getSequenceString().substring(document2.getSequenceLength() - aligned2End);
                int start;
                int end;
                start = aligned1Start;
                end = aligned1Start + alignedSubSeqs.get(0).length();

                // endTrim starts at the full length, so the final 1-based extraction of
                // startTrim+1..endTrim keeps every column unless the window touches an end.
                endTrim = oriented1.length();
                if (start == 0) {
                    //Trim off leading gaps in overlap.  Might lose an aligned base from one sequence
                    while (startTrim < end && oriented1.charAt(startTrim) == '-') {
                        startTrim++;
                    }
                }
                if (end == oriented1.length()) {
                    //Same again for trailing gaps
                    while (endTrim > startTrim && oriented2.charAt(endTrim - 1) == '-') {
                        endTrim--;
                    }
                }
                // The block shrinks past columns holding only document1 at its start or only
                // document2 at its end. The annotation then runs from document2's first base to
                // document1's last base inside the window.
                while (start < end && oriented2.charAt(start) == '-') {
                    start++;
                }
                while (start < end && oriented1.charAt(end - 1) == '-') {
                    end--;
                }
                // The interval is 1-based and inclusive, hence start+1..end. The two hidden
                // qualifiers hold the gapped rows of that span.
                annotation = new SequenceAnnotation("", OVERLAP, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(start + 1, end, SequenceAnnotationInterval.Direction.none)});
                annotation.addQualifier(SequenceAnnotation.getAlignmentHiddenQualifierName(SequenceDocument.Alphabet.NUCLEOTIDE, false, OVERLAP, "1"), oriented1.subSequence(start, end).toString());
                annotation.addQualifier(SequenceAnnotation.getAlignmentHiddenQualifierName(SequenceDocument.Alphabet.NUCLEOTIDE, false, OVERLAP, "2"), oriented2.subSequence(start, end).toString());

            }
        }
        // Ungapped join: document2's first base is placed under position length-overlap of
        // document1.
        if (!aligned) {
            int aligned1Start = document1.getSequenceLength() - overlap;
            int aligned2End = document2.getSequenceLength() - overlap;
            oriented1 = SequenceCharSequence.withTerminalGaps(0, document1.getCharSequence(), aligned2End);
            oriented2 = SequenceCharSequence.withTerminalGaps(aligned1Start, document2.getCharSequence(), 0);
            endTrim = oriented1.length();
            if (overlap <= 0) {
                // For a negative overlap, the No Overlap interval covers the positions after
                // document1's end. For example, length 200 with overlap -5 gives 201..205.
                annotation = new SequenceAnnotation("", NO_OVERLAP, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(document1.getSequenceLength() + 1, document1.getSequenceLength() + -overlap, SequenceAnnotationInterval.Direction.none)});
            } else {
                // Otherwise the Overlap interval is the last overlap bases of document1, for
                // example 191..200 for length 200 and overlap 10.
                annotation = new SequenceAnnotation("", OVERLAP, new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(document1.getSequenceLength() - overlap + 1, document1.getSequenceLength(), SequenceAnnotationInterval.Direction.none)});
            }

        }

        // The copies built from the two gapped rows become the rows of an alignment. The f.a
        // result receives the junction annotation and is cut to columns startTrim+1..endTrim with
        // gaps removed. Any '-' that remains throws IllegalStateException.
        SequenceDocument copy1 = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(document1, oriented1);
        SequenceDocument copy2 = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(document2, oriented2);
        DefaultAlignmentDocument alignmentDoc = new DefaultAlignmentDocument("a", new SequenceDocument[]{copy1, copy2});
        ConsensusOptions options = new ConsensusOptions(true, true, true, false, true, ConsensusOptions.VisibilityAndEnabledness.NotVisible, false);
        options.j(false);
        options.b(ConsensusParameters.LowCoverageOrQualityCharacter.MaximumAmbiguity);
        DefaultSequenceDocument extracted = com.nordedex.geneious.common.consensusSequence.f.a(alignmentDoc, options, ProgressListener.EMPTY);
        extracted.addSequenceAnnotation(annotation);
        extracted = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(extracted, new SequenceExtractionUtilities.ExtractionOptions(startTrim + 1, endTrim).setMustGenerateDefaultSequenceDocument(true).setRemoveGaps(true));
        assert extracted != null;
        if (extracted.getSequenceString().contains("-")) {
            throw new IllegalStateException("Got " + extracted.getSequenceString());
        }
        return extracted;
    }

    /**
     * Runs a global affine-gap alignment of the two windows. getMatch yields the two gapped rows,
     * with subA's row first.
     */
    private static List<String> alignSequences(String subA, String subB) {
        jebl.evolution.align.scores.Scores nucleotideScores = new NucleotideScores(5f, -4f, 1f);
        NeedlemanWunschLinearSpaceAffine alignment = new NeedlemanWunschLinearSpaceAffine(nucleotideScores, 5, 7, true);
        alignment.doAlignment(subA, subB, ProgressListener.EMPTY);
        return Arrays.asList(alignment.getMatch());
    }

    /**
     * position carries the estimated overlap, which is negative for a gap. score is the value
     * compared across candidates.
     */
    private static class OverlapScore {

        public OverlapScore(int position, double score) {
            this.position = position;
            this.score = score;
        }

        final int position;
        final double score;
    }

    /**
     * Reads the Start or End Motif Score qualifier. An empty value counts as 0; any other value
     * must parse as a double.
     */
    private static double getMotifScore(SequenceAnnotation a, boolean startOrEnd) {
        String value = a.getQualifierValue(startOrEnd ? "Start Motif Score" : "End Motif Score");
        double extraScore;
        if (value.length() > 0) {
            extraScore = Double.parseDouble(value);
        } else {
            extraScore = 0;
        }
        return extraScore;
    }

    /**
     * Assumes the frame is split across the junction, starting in doc1 and ending in doc2.
     */
    private static OverlapScore scoreOverlap(SequenceDocument doc1, SequenceDocument doc2, int frameNumber, BiologicsChain chain,
                                             NextgenBiologicsDatabase database, ColumnStyle columnStyle ) {
        SequenceAnnotation frame1 = findFrameAnnotation(doc1, frameNumber);
        SequenceAnnotation frame2 = findFrameAnnotation(doc2, frameNumber);
        if (frame1 == null || frame2 == null) {
            return null;
        }
        if (frame1.getInterval().isTruncatedAtMinimumIndex() || frame2.getInterval().isTruncatedAtMaximumIndex()) {
            return null; // We can't tell based on this information if we have complete frame region.  Don't try for an overlap.
        }


        double score = 0;

        // Truncation on the junction side is allowed but costs 2 per read.
        if (frame1.getInterval().isTruncatedAtMaximumIndex()) {
            score -= 2;
        }
        if (frame2.getInterval().isTruncatedAtMinimumIndex()) {
            score -= 2;
        }

        score += getMotifScore(frame1, true);
        score += getMotifScore(frame1, false);
        score += getMotifScore(frame2, true);
        score += getMotifScore(frame2, false);

        // This sum exceeds the ideal frame length by exactly the shared bases. Example: doc1 is
        // 250 long and frame1 starts at 231, giving 20. frame2 ends at 60, giving 60. The sum of
        // 80 against an ideal 75 means an overlap of 5.
        int overlap = doc1.getSequenceLength() - frame1.getInterval().getMinimumIndex() + 1
                + frame2.getInterval().getMaximumIndex();

        // The ideal length is the chain's motif entry at index frameNumber-1. Add 3 bases for
        // every extra codon from the primary column style and from any secondary one.
        int regionLength = database.getMotifs().get(chain).get(frameNumber - 1).getIdealLength();
        boolean withMotif = false;
        FrameAddition frameAddition1 = columnStyle.primary.getFrameAddition(chain, withMotif);
        int offset = frameAddition1.getExtraCodons(frameNumber);
        if (columnStyle.secondary != null) {
            FrameAddition frameAddition2 = columnStyle.secondary.getFrameAddition(chain, withMotif);
            offset += frameAddition2.getExtraCodons(frameNumber);
        }
        regionLength += offset * 3;
        int regionError = overlap - regionLength;
        // The length penalty stays below 1 for errors under 10000 bases, so it only separates
        // candidates whose rounded motif scores tie.
        score = Math.round(score*1000) - Math.abs(regionError/10000d); // Score in thousandths, with the length error as a fractional penalty.
        return new OverlapScore(regionError, score);
    }

    /**
     * Returns the first single-interval FR annotation named FR plus the frame number, compared
     * case-insensitively, that has a biologics chain, or null.
     */
    private static SequenceAnnotation findFrameAnnotation(SequenceDocument document, int frameNumber) {
        for (SequenceAnnotation annotation : document.getSequenceAnnotations()) {
            if (AntibodyAnnotations.hasBiologicsChain(annotation) && annotation.getType().equalsIgnoreCase("FR")
                    && annotation.getName().equalsIgnoreCase("FR" + frameNumber) && annotation.getNumberOfIntervals() == 1) {
                return annotation;
            }
        }
        return null;
    }

}
