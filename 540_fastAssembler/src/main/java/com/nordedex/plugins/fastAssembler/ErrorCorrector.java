/*
 * Corrects reads by replacing each one with a consensus of its BLAST hits, repeating the pass over
 * all reads until a pass changes nothing or the round limit is reached. Each round searches every
 * read, aligns its hits with gap moves, and builds a consensus; then it queues the corrected bytes
 * in read order. A fresh GeneiousBlast is then built from that queue and replaces both blast and
 * assembly.blast, so the next round searches the corrected reads. After the last round, the
 * assembly's documents are replaced with immutable sequences of the final bytes. When the static
 * filterSequence is set, reads whose names carry source and adjusted sequences are graded into
 * CorrectionStatistics, and the last round's statistics are published in the static
 * lastStatistics.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logging.Logger;
import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Performs consensus based error correction on reads, possibly shifting gaps
 */
public class ErrorCorrector {
    /**
     * Shared by all instances; when non-null, correctSequence grades each read against it, and
     * matchesFilter requires it to be set.
     */
    public static String filterSequence = null;
    /**
     * Set at the end of correct() to the last round's statistics, only while filterSequence is
     * set.
     */
    public static CorrectionStatistics lastStatistics = null;
    /**
     * Replaced after every round by a database built from the corrected reads.
     */
    private GeneiousBlast blast;
    private AssemblyRead[] queries;
    private AssemblyContext assembly;
    private GeneiousBlast.Options options;
    /**
     * A copy of options with the strict flag set, used only when the normal search finds no hits.
     */
    private GeneiousBlast.Options strictOptions;
    /**
     * windowSize, margin, threshold and limit are passed unchanged to each ConsensusBuilder.
     */
    private int windowSize;
    private int margin;
    private int threshold;
    private int limit;
    /**
     * Holds exactly one entry per read for the current round, in read order. correct() reads entry
     * j as read j's result, then clears the list.
     */
    private List<byte[]> correctedSequences;

    /**
     * sequencesChanged is counted in every round. The other counters are counted only while
     * filterSequence is set and the read's name carries both markers.
     */
    public static class CorrectionStatistics {
        /**
         * Sequences changed by the correction
         */
        private int sequencesChanged;
        /**
         * Sequences with introduced errors that the correction left unchanged
         */
        private int incorrectUnchanged;
        /**
         * Sequences with introduced errors that the correction changed, but that still don't match the source sequence
         */
        private int incorrectChanged;
        /**
         * Sequences corrected into another region of the filter sequence, counted by whether that region is closer to
         * the sequence with errors than the source sequence, further from it or as close
         */
        public int differentRegionCloser, differentRegionNotCloser, differentRegionAsClose;
        /**
         * Sequences that were correct before and are incorrect after the correction
         */
        private int correctSequencesNowIncorrect;
        /**
         * Sequences whose corrected sequence matches the source sequence exactly
         */
        private int sequencesCorrected;
        /**
         * Corrected sequences contained in the source sequence and at most 4 bases shorter
         */
        public int sequencesCorrectedByTrimming;
        /**
         * Corrected sequences contained in the source sequence and more than 4 bases shorter
         */
        public int sequencesCorrectedByExcessiveTrimming;
        /**
         * Corrected sequences containing the source sequence and less than 4 bases longer
         */
        public int sequencesCorrectedByExtensions;
        /**
         * Corrected sequences containing the source sequence and at least 4 bases longer
         */
        public int sequencesCorrectedByExcessiveExtensions;
        /**
         * Corrected sequences trimmed at one end and extended at the other, each by up to 4 bases
         */
        public int sequencesCorrectedByTrimmingAndExtension;
        /**
         * Sequences whose introduced errors still give a sequence found in the filter sequence and which were left unchanged
         */
        private int errorsUndetectable;


        @Override
        public String toString() {
            return "CorrectionStatistics{" +
                    " failures=" + countFailures() +
                    ", correctSequencesNowIncorrect=" + correctSequencesNowIncorrect +
                    ", incorrectSequencesStillIncorrectButUnchanged=" + incorrectUnchanged +
                    ", incorrectSequencesStillIncorrectAndChanged=" + incorrectChanged +
                    ", correctSequencesStillCorrect=" + correctSequencesStillCorrect +
                    ", sequencesCorrected=" + sequencesCorrected +
                    ", sequencesCorrectedByTrimming=" + sequencesCorrectedByTrimming +
                    ", sequencesCorrectedByExcessiveTrimming=" + sequencesCorrectedByExcessiveTrimming +
                    ", sequencesCorrectedByExtensions=" + sequencesCorrectedByExtensions +
                    ", sequencesCorrectedByExcessiveExtensions=" + sequencesCorrectedByExcessiveExtensions +
                    ", sequencesCorrectedByTrimmingAndExtension=" + sequencesCorrectedByTrimmingAndExtension +
                    ", errorsUndetectable=" + errorsUndetectable +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasCloser=" + differentRegionCloser +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasNotCloser=" + differentRegionNotCloser +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasAsClose=" + differentRegionAsClose +
                    ", sequencesChanged=" + sequencesChanged +
                    '}';
        }

        /**
         * The sum of the categories treated as failures. Exact corrections, trimming or extension
         * within the limits, trimming-and-extension, undetectable errors, closer other-region
         * corrections, and still-correct reads are not included.
         */
        public int countFailures() {
            return correctSequencesNowIncorrect + incorrectChanged + incorrectUnchanged + sequencesCorrectedByExcessiveTrimming + sequencesCorrectedByExcessiveExtensions + differentRegionNotCloser + differentRegionAsClose;
        }
        /**
         * Reads without introduced errors whose consensus still equals the adjusted sequence.
         */
        private int correctSequencesStillCorrect;
    }

    public ErrorCorrector(GeneiousBlast blast, AssemblyRead[] queries, AssemblyContext assembly, GeneiousBlast.Options options, int windowSize, int margin, int threshold, int limit) {
        this.blast = blast;
        this.queries = queries;
        this.assembly = assembly;
        this.options = options;
        this.strictOptions = new GeneiousBlast.Options(options);
        strictOptions.setStrict(true);
        this.windowSize = windowSize;
        this.margin = margin;
        this.threshold = threshold;
        this.limit = limit;
        this.correctedSequences = new ArrayList<byte[]>(queries.length);
    }

    /**
     * Runs at most times rounds and returns the final database. Slots in statistics for rounds
     * that never ran stay null, which ends the summary loop.
     */
    public GeneiousBlast correct(int times) throws DocumentOperationException {
        CorrectionStatistics[] statistics = new CorrectionStatistics[times];

        for (int i = 0; i < times; i++) {
            Logger.log("Error correction iteration " + (i + 1) + " of up to " + times);
            boolean anyChanged = false;
            CorrectionStatistics iterationStats = new CorrectionStatistics();
            statistics[i] = iterationStats;
            for (int j = 0; j < queries.length; j++) {
                // Detailed failure logging is requested only from the fourth round onward (i is 3
                // or more), although the grading can switch it on for individual reads.
                boolean changed = correctSequence(j, iterationStats, i > 2);
                if (changed)
                    anyChanged = true;
            }

            // The rebuild also runs in the round that changed nothing, before the break, so blast
            // always holds the queued bytes of the last round.
            GeneiousBlast newBlast = new GeneiousBlast(blast);
            for (int j = 0; j < queries.length; j++) {
                byte[] correctedSequence = correctedSequences.get(j);
                newBlast.addQuery(correctedSequence, false, null);

                // Sets each read's offset to its corrected length.
                assembly.reads[j].offset = correctedSequence.length;
            }
            correctedSequences.clear();
            newBlast.run(ProgressListener.EMPTY);
            blast = newBlast;
            assembly.blast = blast;

            if (!anyChanged)
                break;

            Logger.log("Error Correction Iteration " + (i + 1) + ":" + iterationStats.toString());
        }

        // total sums sequencesChanged over the rounds that ran; iteration counts them.
        int total = 0;
        int iteration = 0;
        CorrectionStatistics last = null;
        for (CorrectionStatistics statistic : statistics) {
            if (statistic == null)
                break;
            last = statistic;
            Logger.log("Error Correction Iteration " + (iteration + 1) + ":" + statistic.toString());
            total += statistic.sequencesChanged;
            iteration++;
        }
        // Each document keeps its name but takes the read's current bytes from the final database.
        // When times is 0, these are the unchanged bytes.
        for (int i = 0; i < queries.length; i++) {
            NucleotideSequenceDocument document = assembly.documents.get(i);
            byte[] sequence = blast.getSequence(i);
            NucleotideSequenceDocument document2 = ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(document.getName(), new ByteBackedCharSequence(sequence)), true);
            assembly.documents.set(i, document2);
        }
        Logger.log("Error Correction overall made sequence " + total + " changes over " + iteration + " iterations");
        if (filterSequence != null)
            lastStatistics = last;

        return blast;
    }

    /**
     * Returns whether the consensus differs from the read. Either the consensus or the original
     * bytes are appended to correctedSequences before any early return, so each call adds exactly
     * one entry.
     */
    private boolean correctSequence(int j, CorrectionStatistics stats, boolean printUnknown) throws DocumentOperationException {
        // Up to 1000 hits are requested. An empty result triggers a second search with the strict
        // options.
        List<GeneiousBlast.Hit> list = blast.search(j, options, 1000, ProgressListener.EMPTY);
        if (list.isEmpty()) {
            list = blast.search(j, strictOptions, 1000, ProgressListener.EMPTY);
        }

        final byte[] sequenceBytes = blast.getSequence(j);
        ConsensusBuilder builder = new ConsensusBuilder(sequenceBytes, margin, windowSize, threshold, limit, assembly, j);
        // Each hit is aligned and its gaps are moved before its sequence is added to the
        // consensus.
        for (GeneiousBlast.Hit hit : list) {
            ContigBlastResult result = alignHit(j, hit);
            builder.addAlignment(result, blast.getSequence(hit.sequenceIndex));
        }
        String consensusString = builder.toConsensusString(50);
        String originalString = blast.getSequenceString(j);
        boolean changed = false;
        if (!consensusString.equals(originalString)) {
            correctedSequences.add(blast.encode(consensusString));
            changed = true;
            stats.sequencesChanged++;
        }
        else {
            correctedSequences.add(sequenceBytes);
        }

        // Grading only. It reads two sequences from the read's name and changes nothing but the
        // statistics and the logging.
        if (filterSequence != null) {
            String name2 = assembly.getDocument(j).getName();
            String search1 = "source=";
            String search2 = " adjusted=";
            int i = name2.indexOf(search1);
            int i2 = name2.indexOf(search2);
            // Names without "source=", or with " adjusted=" absent or placed before it, are not
            // graded.
            if (i < 0|| i2 <= i)
                return changed;
            // For example, "r1 source=ACGT adjusted=ACCT" gives source ACGT and adjusted ACCT.
            String sequence2 = name2.substring(i + search1.length(), i2);
            String sequence3 = name2.substring(i2 + search2.length());
            boolean foundFault = false;
            boolean printBuilder = false;

            // errors were introduced when the adjusted sequence is not part of the source sequence
            if (!sequence2.equals(sequence3) && !sequence2.contains(sequence3)) {
                // The adjusted sequence still occurs in the filter, in either orientation, so its
                // errors cannot be told apart from real sequence. Keeping it unchanged counts as
                // undetectable; changing it counts as a new error.
                if (matchesFilter(sequence3)) {
                    if (sequence3.equals(consensusString)) {
                        stats.errorsUndetectable++;
                    }
                    else {
                        stats.correctSequencesNowIncorrect++;
                        foundFault = true;
                        printUnknown = true;
                        printBuilder = true;
                        Logger.log("Introduced errors");
                    }
                }
                else {
                    if (sequence2.equals(consensusString)) {
                        stats.sequencesCorrected++;
                    }
                    else if (sequence2.indexOf(consensusString) >= 0) {
                        // The consensus lies inside the source. With a source of 100 bases, a
                        // 96-base consensus counts as trimming and a 95-base one counts as
                        // excessive.
                        if (consensusString.length() >= sequence2.length() - 4)
                            stats.sequencesCorrectedByTrimming++;
                        else {
                            foundFault = true;
                            stats.sequencesCorrectedByExcessiveTrimming++;
                        }
                    }
                    else if (consensusString.indexOf(sequence2) >= 0) {
                        // The source lies inside the consensus. With a source of 100 bases, 103
                        // counts as an extension and 104 or more as excessive.
                        if (consensusString.length() >= sequence2.length() + 4) {
                            foundFault = true;
                            stats.sequencesCorrectedByExcessiveExtensions++;
                        }
                        else
                            stats.sequencesCorrectedByExtensions++;
                        // correcting by extension
                    }
                    else if (Math.abs(consensusString.length() - sequence2.length()) <= 4 && sequence2.indexOf(consensusString.substring(0, consensusString.length() - 4)) >= 0 && consensusString.indexOf(sequence2.substring(4)) >= 0) {
                        stats.sequencesCorrectedByTrimmingAndExtension++;
                    }
                    else if (Math.abs(consensusString.length() - sequence2.length()) <= 4 && consensusString.indexOf(sequence2.substring(0, sequence2.length() - 4)) >= 0 && sequence2.indexOf(consensusString.substring(4)) >= 0) {
                        stats.sequencesCorrectedByTrimmingAndExtension++;
                    }
                    else if (sequence2.indexOf(consensusString.substring(0, consensusString.length() - 4)) < 0 || consensusString.indexOf(sequence2.substring(4)) < 0) {
                        foundFault = true;
                        // The consensus exists elsewhere in the filter. distanceOriginal is the
                        // consensus-to-adjusted mismatch count and distanceCorrected is the
                        // source-to-adjusted count, so differentRegionCloser means the consensus
                        // is nearer to the adjusted read than the source is.
                        if (matchesFilter(consensusString)) {
                            printDifferences("adjusted", sequence3, "source", sequence2);
                            printDifferences("adjusted", sequence3, "corrected", consensusString);
                            int distanceOriginal = countMismatches(consensusString, sequence3);
                            int distanceCorrected = countMismatches(sequence2, sequence3);
                            if (distanceOriginal < distanceCorrected) {
                                stats.differentRegionCloser++;
                            } else {
                                printBuilder = true;
                                if (printUnknown) {
                                    Logger.log("Failed to correct sequence " + j);
                                }
                                if (distanceCorrected < distanceOriginal) {
                                    stats.differentRegionNotCloser++;
                                } else {
                                    stats.differentRegionAsClose++;
                                }
                            }
                        } else {
                            // The consensus is not in the filter. The case is unchanged if the
                            // consensus still equals the adjusted sequence, and changed otherwise.
                            if (sequence3.equals(consensusString)) {
                                if (printUnknown) {
                                    Logger.log("Failed to correct sequence " + j);
                                }
                                stats.incorrectUnchanged++;
                            }
                            else {
                                if (printUnknown) {
                                    Logger.log("Made changes to sequence but didn't correct it " + j);
                                }
                                stats.incorrectChanged++;
                            }
                        }
                    }
                }
            }
            else {
                // No errors were introduced, so only an exact match with the adjusted sequence
                // counts as still correct.
                if (sequence3.equals(consensusString)) {
                    stats.correctSequencesStillCorrect++;
                }
                else {
                    stats.correctSequencesNowIncorrect++;
                    foundFault = true;
                    printUnknown = true;
                    Logger.log("Introduced errors");
                    printBuilder = true;
                }
            }

            if (foundFault && printUnknown) {
                printDifferences("source", sequence2, "with errors", sequence3, "corrected", consensusString, "beforeThis", originalString);
                Logger.log("");
                printDifferences("source", sequence2, "corrected", consensusString);
                builder.insertionBase(5, 20);

                if (printBuilder) {

                    // describe the alignments of the top hits
                    for (int i3 = 0; i3 < Math.min(20, list.size()); i3++) {
                        ContigBlastResult bestHit = alignHit(j, list.get(i3));
                        Logger.log("Hit " + i3 + " vs " + assembly.getDocument(bestHit.sequenceNumberOfBestHit).getName());
                        bestHit.describeAlignment(sequenceBytes, assembly.blast.getSequence(bestHit.sequenceNumberOfBestHit));
                    }

                    assert false;
               }
            }
        }
        return changed;
    }

    /**
     * Builds the result for read j against its hit. Reverse hits first get their gaps moved left,
     * then every hit gets its gaps moved outwards.
     */
    private ContigBlastResult alignHit(int j, GeneiousBlast.Hit hit) {
        byte[] sequence = blast.getSequence(j);
        ContigBlastResult result = new ContigBlastResult(hit, assembly, j);
        byte[] bytes = blast.getSequence(result.sequenceNumberOfBestHit);
        if (result.isReverseHit)
            result.moveGaps(sequence, bytes, ContigBlastResult.MoveGapsDirection.Left);
        result.moveGaps(sequence, bytes, ContigBlastResult.MoveGapsDirection.Outwards);
        return result;
    }

    /**
     * Matches when the sequence or its reverse complement occurs anywhere in filterSequence.
     */
    private static boolean matchesFilter(String sequence) {
        return filterSequence.contains(sequence) || filterSequence.contains(SequenceUtilities.reverseComplement(sequence).toString());
    }

    /**
     * Takes alternating name and sequence arguments. Names are padded to the longest name, and at
     * least to the length of "Differences", so that the rows line up. The sequences are aligned
     * together, then a mask line marks with '*' the columns where they differ. Alignment failures
     * are rethrown unchecked.
     */
    private static void printDifferences(String... nameSequencePairs) {
        List<String> sequences = new ArrayList<String>();
        String differencesString = "Differences";
        List<String> names = new ArrayList<String>();
        int maxLength = differencesString.length();
        for (int i = 0; i < nameSequencePairs.length; i+=2) {
            names.add(nameSequencePairs[i]);
            if (nameSequencePairs[i].length() > maxLength)
                maxLength = nameSequencePairs[i].length();
        }
        differencesString = padRight(differencesString, maxLength);
        for (int i = 0; i < names.size(); i++) {
            names.set(i, padRight(names.get(i), maxLength));
        }
        for (int i = 1; i < nameSequencePairs.length; i += 2) {
            sequences.add(nameSequencePairs[i]);
        }
        List<String> alignedSequences;
        try {
            alignedSequences = AlignmentUtilities.alignSequences(SequenceType.NUCLEOTIDE, true, sequences.toArray(new String[sequences.size()]));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        StringBuilder mask = conservedMask(alignedSequences);
        Logger.log(differencesString + "=" + mask);
        for (int i = 0; i < names.size(); i++) {
            Logger.log(names.get(i) + "=" + alignedSequences.get(i));
        }
    }

    /**
     * Appends spaces up to length. A string already that long is returned unchanged; for example,
     * "source" padded to 11 gains 5 spaces.
     */
    private static String padRight(String differencesString, int length) {
        StringBuilder differences = new StringBuilder(length);
        differences.append(differencesString);
        for (int i2 = 0; i2 < length - differencesString.length(); i2++) {
            differences.append(' ');
        }
        differencesString = differences.toString();
        return differencesString;
    }

    /**
     * Compares the strings position by position with no alignment, up to the shortest length. For
     * example, ACGT and ACCT give 1. A single shifted base can count as many mismatches.
     */
    private static int countMismatches(String... sequences) {
        int i = 0;
        StringBuilder mask = conservedMask(Arrays.asList(sequences));
        for (char c : mask.toString().toCharArray()) {
            if (c == '*')
                i++;
        }
        return i;
    }

    /**
     * Each column up to the shortest string's length is compared with the first string's character
     * at that column: ' ' marks agreement and '*' marks any difference.
     */
    private static StringBuilder conservedMask(List<String> alignedSequences) {
        int maxLength = Integer.MAX_VALUE;
        for (String sequence : alignedSequences) {
            if (sequence.length() < maxLength)
                maxLength = sequence.length();
        }
        StringBuilder mask = new StringBuilder();
        for (int i2 = 0; i2 < maxLength; i2++) {
            boolean conserved = true;
            for (String sequence : alignedSequences) {
                if (sequence.charAt(i2) != alignedSequences.get(0).charAt(i2)) {
                    conserved = false;
                }
            }
            if (!conserved)
                mask.append('*');
            else
                mask.append(' ');
            }
        return mask;
    }
}
