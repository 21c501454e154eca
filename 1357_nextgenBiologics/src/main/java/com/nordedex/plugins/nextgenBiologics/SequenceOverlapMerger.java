/*
 * Joins two partial sequences of one chain into a single sequence by estimating how many bases
 * they share and building a merged document from both. buildMergedSequence first tries V-gene
 * alignments: if both chains carry a single-interval V-REGION gene of high enough identity and a
 * shared reference gene name, it places both reads on the translated reference to derive the
 * overlap. Otherwise scoreOverlap tries framework regions FR1 to FR4 with each chain first and
 * keeps the best score. buildOverlapDocument then lines the sequences up at that overlap,
 * realigning the shared window when it exceeds three bases, and marks it with an Overlap or No
 * Overlap annotation.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.common.consensusSequence.ConsensusParameters;
import com.nordedex.geneious.common.consensusSequence.f;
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

public class SequenceOverlapMerger {
    private static final String OVERLAP = "Overlap";
    private static final String NO_OVERLAP = "No Overlap";

    public static SequenceDocument buildMergedSequence(NextgenBiologicsAnnotator.ChainResult r1, NextgenBiologicsAnnotator.ChainResult r2, BiologicsChain sampleChain, MotifBuilder motifBuilder) throws DocumentOperationException {
        Integer bestPosition = null;
        boolean r1is2 = false;
        SequenceAnnotation vGene1 = findVRegionGene(r1);
        SequenceAnnotation vGene2 = findVRegionGene(r2);
        // The length-weighted identity, parsed from the Source-Identity percentages, must reach 80
        // before the reference route is tried.
        if (vGene1 != null && vGene2 != null && weightedIdentity(vGene1, vGene2) >= 80) {
            List<SequenceAlignmentDocument> v1 = vGene1.getAlignmentsFromHiddenQualifiers();
            List<SequenceAlignmentDocument> v2 = vGene2.getAlignmentsFromHiddenQualifiers();
            for (SequenceAlignmentDocument alignment1 : v1) {
                for (SequenceAlignmentDocument alignment2 : v2) {
                    // Once a position is found, every remaining pair is skipped; this break only
                    // leaves the inner loop, but it fires at once on each later outer pass.
                    if (bestPosition != null) {
                        break;
                    }
                    // Pairs are matched on the gene name with everything from the first '*'
                    // removed, while the translation lookup below uses the name with that part
                    // kept.
                    if (getStrippedName(alignment1, true).equals(getStrippedName(alignment2, true))) {
                        String read1 = alignment1.getSequence(0).getSequenceString().toUpperCase().replace("-", "");
                        String read2 = alignment2.getSequence(0).getSequenceString().toUpperCase().replace("-", "");
                        String name1 = getStrippedName(alignment1, false);
                        String name2 = getStrippedName(alignment2, false);
                        // The reference returned here must contain the gap-free uppercase read,
                        // because the read's offset is found with indexOf further down.
                        String ref1 = motifBuilder.translateRegion(name1, sampleChain, "V-REGION", read1);
                        String ref2 = motifBuilder.translateRegion(name2, sampleChain, "V-REGION", read2);
                        if (ref1 == null) {
                            throw new IllegalStateException("Can't find database sequence " + name1 + " containing " + read1);
                        }
                        if (ref2 == null) {
                            throw new IllegalStateException("Can't find database sequence " + name2 + " containing " + read2);
                        }

                        // Pads the shorter reference with leading or trailing gaps so that both
                        // cover the same columns; if neither side fits, the lengths stay unequal
                        // and this pair is passed over.
                        ref1 = padWithGaps(ref1, ref2);
                        ref2 = padWithGaps(ref2, ref1);
                        if (ref1.length() == ref2.length()) {
                            int origin1 = ref1.indexOf(read1);
                            int origin2 = ref2.indexOf(read2);
                            if (origin1 >= 0 && origin2 >= 0) {
                                boolean r2FirstFrom2;
                                int r1first, r1before, r1after, r2first, r2before, r2after;
                                // The chain whose read starts earlier in the reference becomes the
                                // first piece, and r1is2 records when that chain is r2.
                                if (origin2 < origin1) {
                                    r2FirstFrom2 = true;
                                    r1first = origin2;
                                    r1before = read2.length();
                                    r1after = r2.document.getSequenceLength() - vGene2.getInterval().getMaximumIndex();
                                    r2first = vGene1.getInterval().getMinimumIndex() - 1;
                                    r2before = read1.length();
                                    r2after = ref1.length() - (origin1 + read1.length());
                                } else {
                                    r2FirstFrom2 = false;
                                    r1first = origin1;
                                    r1before = read1.length();
                                    r1after = r1.document.getSequenceLength() - vGene1.getInterval().getMaximumIndex();
                                    r2first = vGene2.getInterval().getMinimumIndex() - 1;
                                    r2before = read2.length();
                                    r2after = ref2.length() - (origin2 + read2.length());
                                }
                                // For the first piece, sums the read's reference offset, the read
                                // length and the document's bases after its V gene; for the
                                // second, the bases before its V gene, the read length and the
                                // reference bases after the read. Subtracting the reference length
                                // leaves the overlap, e.g. (0 + 150 + 100) + (40 + 200 + 0) - 300
                                // = 190.
                                bestPosition = (r1first + r1before + r1after) + (r2first + r2before + r2after) - ref1.length();
                                r1is2 = r2FirstFrom2;
                            } else {
                                throw new IllegalStateException("Can't find database sequence " + name1 + "/" + name2 + " in " + ref1 + "/" + ref2
                                        + " r1="+read1 + " r2=" + read2);
                            }
                        }
                    }
                }
            }
        }

        // Fallback over eight framework candidates; the strict comparison keeps the earlier
        // candidate on a tie, so r1 first and lower FR numbers win ties.
        if (bestPosition == null) {
            Double bestScore = null;
            for (boolean r1is2Iter : new boolean[]{false, true}) {
                for (int position = 1; position <= 4; position++) {
                    Candidate candidate = scoreOverlap(r1is2Iter ? r2.document : r1.document,
                            r1is2Iter ? r1.document : r2.document, position, sampleChain, motifBuilder);
                    if (candidate != null) {
                        if (bestScore == null || candidate.score > bestScore) {
                            bestPosition = candidate.position;
                            bestScore = candidate.score;
                            r1is2 = r1is2Iter;
                        }
                    }
                }
            }
        }

        if (bestPosition != null) {
            SequenceDocument seq1 = (r1is2 ? r2 : r1).getDocument();
            SequenceDocument seq2 = (r1is2 ? r1 : r2).getDocument();
            DefaultSequenceDocument mergedSequence = buildOverlapDocument(seq1, seq2, bestPosition);

            mergedSequence.setName(NextgenBiologicsAnnotator.mergeReversedNames(seq1.getName(), seq2.getName()));
            return mergedSequence;
        }
        // Null when neither route yields a position.
        return null;
    }

    /**
     * Returns s1 unchanged when it is not shorter. Example: s1 of 95 and s2 of 100 gives 5 gaps;
     * s1 is compared with the last 95 characters of s2 (gaps go in front), then with the first 95
     * (gaps go behind).
     */
    private static String padWithGaps(String s1, String s2) {
        if (s1.length() >= s2.length()) {
            return s1;
        }
        int numGaps = s2.length() - s1.length();
        String gaps = SequenceCharSequence.withOnlyGaps(numGaps).toString();
        if (isSimilar(s1, s2.substring(numGaps))) {
            return gaps + s1;
        } else if (isSimilar(s1, s2.substring(0, s2.length()-numGaps))) {
            return s1 + gaps;
        } else {
            return s1;
        }
    }

    private static boolean isSimilar(String s1, String s2) {
        if (s1.length() != s2.length()) {
            throw new IllegalArgumentException();
        }
        int differences = 0;
        for (int i=0; i<s1.length(); i++) {
            if (Character.toUpperCase(s1.charAt(i)) != Character.toUpperCase(s2.charAt(i))) {
                differences++;
            }
        }
        // Integer division: 95 characters allow up to 9 differences, and strings under 10
        // characters must match exactly.
        int tenPercent = s1.length() / 10;
        return differences <= tenPercent;
    }

    /**
     * Cuts the name at the first separator character and, if asked, also at the first '*'; a match
     * at index 0 is ignored and leaves the name whole.
     */
    private static String getStrippedName(SequenceAlignmentDocument alignment1, boolean stripWildcard) {
        String s1 = alignment1.getName();
        int i1 = s1.indexOf("\u003B");
        if (i1 > 0) {
            s1 = s1.substring(0, i1);
        }
        if (stripWildcard) {
            i1 = s1.indexOf('*');
            if (i1 > 0) {
                s1 = s1.substring(0, i1);
            }
        }
        return s1;
    }

    /**
     * Takes the first gene annotation whose Region qualifier is V-REGION, in any case, and that
     * has exactly one interval.
     */
    private static SequenceAnnotation findVRegionGene(NextgenBiologicsAnnotator.ChainResult r1) {
        for (SequenceAnnotation annotation : r1.annotations) {
            if (annotation.getType().equalsIgnoreCase("gene")
                    && "V-REGION".equalsIgnoreCase(annotation.getQualifierValue("Region")) && annotation.getNumberOfIntervals() == 1) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Length-weighted mean of both identities, e.g. 90% over 300 bases and 70% over 100 gives
     * (27000 + 7000) / 400 = 85.
     */
    private static double weightedIdentity(SequenceAnnotation vGene1, SequenceAnnotation vGene2) {
        int length1 = vGene1.getInterval().getLength();
        int length2 = vGene2.getInterval().getLength();
        return (getSourceIdentity(vGene1) * length1 +
                getSourceIdentity(vGene2) * length2) / (length1 + length2);
    }

    private static double getSourceIdentity(SequenceAnnotation annot) {
        // Accepts values such as "92.5%", dropping only a trailing percent sign.
        return Double.parseDouble(StringUtils.removeEnd(annot.getQualifierValue("Source-Identity"), "%"));
    }

    public static boolean isOverlapAnnotation(SequenceAnnotation annotation) {
        return annotation.getType().equals(OVERLAP) || annotation.getType().equals(NO_OVERLAP);
    }

    private static DefaultSequenceDocument buildOverlapDocument(SequenceDocument seq1, SequenceDocument seq2, int bestPosition) throws DocumentOperationException {
        CharSequence aligned1;
        CharSequence aligned2;
        int start;
        int end;
        SequenceAnnotation overlapAnnot;
        // Overlaps above three bases are realigned with a global aligner that may insert gaps;
        // smaller or non-positive ones are placed at the exact offset.
        if (bestPosition > 3) {
            // The window covers the overlap plus up to ten extra bases, capped by the longer
            // sequence. Example: overlap 15 with lengths 300 and 280 gives count 25, leftTrim 275
            // and rightTrim 255, so the last 25 bases of seq1 are aligned to the first 25 of seq2.
            int count = bestPosition + Math.min(bestPosition, 10);
            int len = Math.max(seq1.getSequenceLength(), seq2.getSequenceLength());
            if (count > len) {
                count = len;
            }
            int leftTrim = seq1.getSequenceLength() - count;
            int rightTrim = seq2.getSequenceLength() - count;
            if (leftTrim < 0) {
                leftTrim = 0;
            }
            if (rightTrim < 0) {
                rightTrim = 0;
            }
            List<String> alignedStrings = alignSequences(seq1.getSequenceString().substring(leftTrim), seq2.getSequenceString().substring(0, seq2.getSequenceLength()-rightTrim));
            // Both rows get the same length: seq1's untouched head, the aligned window and gaps
            // for seq2's tail, and the mirror image of that for seq2.
            aligned1 = seq1.getSequenceString().substring(0, leftTrim) + alignedStrings.get(0) + SequenceCharSequence.withOnlyGaps(rightTrim);
            aligned2 = SequenceCharSequence.withOnlyGaps(leftTrim) + alignedStrings.get(1) + seq2.getSequenceString().substring(seq2.getSequenceLength() - rightTrim);

            int overlapEnd1 = leftTrim;
            int overlapEnd2 = leftTrim + alignedStrings.get(0).length();
            start = 0;
            end = aligned1.length();

            // remove leading and trailing gaps
            if (overlapEnd1 == 0) {
                // Only when the window starts at seq1's first base can the first row begin with
                // aligner gaps, so only then are those columns left out of the extracted range.
                while (start < overlapEnd2 && aligned1.charAt(start) == '-') {
                    start++;
                }
            }
            if (overlapEnd2 == aligned1.length()) {
                // Likewise, only when seq2 ends inside the window are columns at the end where its
                // row has gaps dropped.
                while (end > start && aligned2.charAt(end-1) == '-') {
                    end--;
                }
            }

            // remove gaps from start and end of overlap region
            while (overlapEnd1 < overlapEnd2 && (aligned1.charAt(overlapEnd1) == '-' || aligned2.charAt(overlapEnd1) == '-')) {
                overlapEnd1++;
            }
            // Narrowing both ends makes the Overlap interval and its qualifiers start and end on
            // columns where both rows have a base.
            while (overlapEnd1 < overlapEnd2 && (aligned1.charAt(overlapEnd2-1) == '-' || aligned2.charAt(overlapEnd2-1) == '-')) {
                overlapEnd2--;
            }



            // The interval runs from overlapEnd1 + 1 to overlapEnd2 in 1-based alignment columns,
            // and the two hidden qualifiers store each row's aligned text for exactly that span.
            overlapAnnot = new SequenceAnnotation("", OVERLAP, new SequenceAnnotationInterval[]{
                    new SequenceAnnotationInterval(overlapEnd1 + 1, overlapEnd2, SequenceAnnotationInterval.Direction.none)});
            overlapAnnot.addQualifier(SequenceAnnotation.getAlignmentHiddenQualifierName(SequenceDocument.Alphabet.NUCLEOTIDE, false, OVERLAP, "1"), aligned1.subSequence(overlapEnd1, overlapEnd2).toString());
            overlapAnnot.addQualifier(SequenceAnnotation.getAlignmentHiddenQualifierName(SequenceDocument.Alphabet.NUCLEOTIDE, false, OVERLAP, "2"), aligned2.subSequence(overlapEnd1, overlapEnd2).toString());
        } else {
            // Offset placement makes both rows len1 + len2 - bestPosition long; e.g. lengths 100
            // and 80 with overlap 2 give 178 columns and an Overlap interval of 99 to 100.
            int leftTrim = seq1.getSequenceLength() - bestPosition;
            int rightTrim = seq2.getSequenceLength() - bestPosition;
            aligned1 = SequenceCharSequence.withTerminalGaps(0, seq1.getCharSequence(), rightTrim);
            aligned2 = SequenceCharSequence.withTerminalGaps(leftTrim, seq2.getCharSequence(), 0);

            start = 0;
            end = aligned1.length();
            // A zero or negative position means the pieces do not meet; the No Overlap interval
            // spans the -bestPosition columns after seq1, e.g. -5 gives seq1 length + 1 to seq1
            // length + 5.
            if (bestPosition <= 0) {
                overlapAnnot = new SequenceAnnotation("", NO_OVERLAP, new SequenceAnnotationInterval[]{
                        new SequenceAnnotationInterval(seq1.getSequenceLength() + 1, seq1.getSequenceLength() + -bestPosition, SequenceAnnotationInterval.Direction.none)
                });
            } else {
                overlapAnnot = new SequenceAnnotation("", OVERLAP, new SequenceAnnotationInterval[]{
                        new SequenceAnnotationInterval(seq1.getSequenceLength() - bestPosition + 1, seq1.getSequenceLength(), SequenceAnnotationInterval.Direction.none)
                });
            }
        }


        // Gapped copies of both documents become the two rows of an alignment, which is handed on
        // with the ConsensusOptions set below.
        SequenceDocument doc1 = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(seq1, aligned1);
        SequenceDocument doc2 = SequenceUtilities.createSequenceCopyAdjustedForGapInsertion(seq2, aligned2);
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument("a", new SequenceDocument[]{doc1, doc2});

        ConsensusOptions options = new ConsensusOptions(
                true, true, true, false, true,
                ConsensusOptions.VisibilityAndEnabledness.NotVisible,
                false);
        options.j(false);
        options.b(ConsensusParameters.LowCoverageOrQualityCharacter.MaximumAmbiguity);
        DefaultSequenceDocument consensus = f.a(alignment, options, ProgressListener.EMPTY);

        consensus.addSequenceAnnotation(overlapAnnot);

        // Extracts 1-based columns start + 1 to end, which leaves out the flanks trimmed above,
        // and removes gaps; any '-' still left afterwards raises IllegalStateException.
        DefaultSequenceDocument extracted = (DefaultSequenceDocument) SequenceExtractionUtilities.extract(consensus, new SequenceExtractionUtilities.ExtractionOptions(start+1, end)
                .setMustGenerateDefaultSequenceDocument(true)
                .setRemoveGaps(true));
        assert extracted != null;
        if (extracted.getSequenceString().contains("-")) {
            throw new IllegalStateException("Got "+extracted.getSequenceString());
        }
        return extracted;
    }


    private static List<String> alignSequences(String s1, String s2) {
        // Global affine alignment scoring +5 per nucleotide match and -4 per mismatch, with gap
        // parameters 5 and 7; the returned rows are used as the gapped forms of s1 and s2.
        NeedlemanWunschLinearSpaceAffine aligner = new NeedlemanWunschLinearSpaceAffine(new NucleotideScores(5, -4), 5.0f, 7.0f, true);
        aligner.doAlignment(s1, s2, ProgressListener.EMPTY);
        return Arrays.asList(aligner.getMatch());
    }

    private static class Candidate {
        final int position;
        final double score;

        public Candidate(int position, double score) {
            this.position = position;
            this.score = score;
        }
    }

    /**
     * An empty qualifier scores 0.
     */
    private static double getMotifScore(SequenceAnnotation annot, boolean start) {
        String motifScore = annot.getQualifierValue(start ? "Start Motif Score" : "End Motif Score");
        if (motifScore.length() > 0) {
            return Double.parseDouble(motifScore);
        } else {
            return 0;
        }
    }

    /**
     * Returns null when FRk is missing from either piece, or when d1's FRk is cut at its start or
     * d2's at its end. A cut on the other side costs 2 points each, and all four start and end
     * motif scores are added.
     */
    private static Candidate scoreOverlap(SequenceDocument d1, SequenceDocument d2, int k, BiologicsChain sampleChain, MotifBuilder motifBuilder) {
        SequenceAnnotation fr1 = findFrAnnotation(d1, k);
        SequenceAnnotation fr2 = findFrAnnotation(d2, k);

        if (fr1 != null && fr2 != null) {
            if (fr1.getInterval().isTruncatedAtMinimumIndex() || fr2.getInterval().isTruncatedAtMaximumIndex()) {
                return null;
            }
            double score = 0;
            if (fr1.getInterval().isTruncatedAtMaximumIndex()) {
                score -= 2;
            }
            if (fr2.getInterval().isTruncatedAtMinimumIndex()) {
                score -= 2;
            }
            score += getMotifScore(fr1, true);
            score += getMotifScore(fr1, false);
            score += getMotifScore(fr2, true);
            score += getMotifScore(fr2, false);

            // The overlap is d1before plus d2after minus the expected FR length. Example: d1 of
            // 200 bases with FRk starting at 181 gives d1before 20, FRk ending at 25 in d2 gives
            // d2after 25, and an expected length of 30 yields position 15.
            int d1before = d1.getSequenceLength() - fr1.getInterval().getMinimumIndex() + 1;
            int d2after = fr2.getInterval().getMaximumIndex();

            final AnnotationStyle style = findStyle(fr1);

            List<AminoAcidScores.SegmentInfo> segmentInfoList = motifBuilder.getMotifsByChain().get(sampleChain);
            int segmentLength = (segmentInfoList.get(k - 1)).getLength();

            StyleLayout layout = StyleLayout.forStyle(style);

            // The expected FR length is the chain's segment length for FRk (list index k - 1) plus
            // three times the difference between the style layout's two positions for FRk.
            int actualSegmentLength = segmentLength + 3*(layout.getPosition(k, false, sampleChain.isHeavy()) - layout.getPosition(k, true, sampleChain.isHeavy()));

            d1before -= actualSegmentLength;

            // The score is rounded to thousandths and scaled by 1000, then reduced by |position| /
            // 10000, so among equal motif scores the smaller overlap wins; e.g. score 1.5 at
            // position 15 gives 1499.9985.
            return new Candidate(d2after + d1before, (Math.round(score * 1000)) - Math.abs(d2after + d1before)/10000.0);
        } else {
            return null;
        }
    }

    /**
     * Matches the Style qualifier case-insensitively against each AnnotationStyle's annotation
     * type; any other value throws.
     */
    private static AnnotationStyle findStyle(SequenceAnnotation fr1) {
        String styleStr = fr1.getQualifierValue("Style");
        for (AnnotationStyle style : AnnotationStyle.values()) {
            if (style.getAnnotationType().equalsIgnoreCase(styleStr)) {
                return style;
            }
        }
        throw new IllegalArgumentException("Unknown annotation style: '" + styleStr+"'");
    }

    /**
     * Returns the first chain-bearing annotation of type FR named FRk, in any case, that has a
     * single interval.
     */
    private static SequenceAnnotation findFrAnnotation(SequenceDocument seq, int k) {
        for (SequenceAnnotation annotation : seq.getSequenceAnnotations()) {
            if (NextgenBiologicsAnnotator.hasChain(annotation)) {
                if (annotation.getType().equalsIgnoreCase("FR") && annotation.getName().equalsIgnoreCase("FR" + k) && annotation.getNumberOfIntervals() == 1) {
                    return annotation;
                }

            }
        }
        return null;
    }
}
