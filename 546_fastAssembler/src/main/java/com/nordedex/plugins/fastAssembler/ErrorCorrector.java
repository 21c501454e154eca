/*
 * Runs rounds of read error correction. In each round every read is searched against the current
 * BlastOutput, its hits are fed to ConsensusBuilder2, and the consensus replaces the read when it
 * differs. After each round the corrected reads go into a new BlastOutput that replaces both the
 * local store and contigSet.scoreParams, and each read's ungappedLength is updated, so the next
 * round searches corrected data. Rounds stop early after a round that changes nothing. At the end
 * each document in contigSet.sequences is replaced by an immutable one holding the final bytes.
 * When referenceText is set, read names carrying source= and adjusted= text are used to sort each
 * outcome into CorrectionStatistics counts.
 */
package com.nordedex.plugins.fastAssembler;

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

import unnamed.BlastOutput;
import unnamed.DebugLog;

/**
 * Corrects each read using a consensus built from its hits against the other reads
 */
public class ErrorCorrector {
    /**
     * When non-null, each read's outcome is classified against this text, and lastStatistics is
     * published once correctErrors finishes.
     */
    public static String referenceText = null; // set this to non-null to enable error correction tracking
    public static CorrectionStatistics lastStatistics = null;

    private BlastOutput sequenceStore;
    private ContigRead[] contigs;
    private AssemblyState contigSet;
    private BlastOutput.SearchOptions forwardOptions;
    private BlastOutput.SearchOptions reverseOptions;
    private int searchWindow;
    private int seedLength;
    private int maxMismatches;
    private int minScore;
    /**
     * Filled in read order by correctSequence, one entry per read, then drained into the next
     * BlastOutput and cleared. Entry j must belong to read j, so every read has to be corrected in
     * order each round.
     */
    private List<byte[]> correctedSequences;

    /**
     * Outcome counters for a single correction round; only filled when referenceText is set, apart
     * from sequencesChanged.
     */
    public static class CorrectionStatistics {
        private int sequencesChanged;
        private int errorsUndetectable;
        private int correctSequencesStillCorrect;
        private int correctSequencesNowIncorrect;
        private int sequencesCorrected;
        private int incorrectSequencesStillIncorrectButUnchanged;
        private int incorrectSequencesStillIncorrectAndChanged;

        public int sequencesCorrectedByTrimming;
        public int sequencesCorrectedByExcessiveTrimming;
        public int sequencesCorrectedByExtensions;
        public int sequencesCorrectedByExcessiveExtensions;
        public int sequencesCorrectedByTrimmingAndExtension;
        public int correctedIntoDifferentRegionThatWasCloser;
        public int correctedIntoDifferentRegionThatWasNotCloser;
        public int correctedIntoDifferentRegionThatWasAsClose;

        @Override
        public String toString() {
            return "CorrectionStatistics{" +
                    " failures=" + getFailureCount() +
                    ", correctSequencesNowIncorrect=" + correctSequencesNowIncorrect +
                    ", incorrectSequencesStillIncorrectButUnchanged=" + incorrectSequencesStillIncorrectButUnchanged +
                    ", incorrectSequencesStillIncorrectAndChanged=" + incorrectSequencesStillIncorrectAndChanged +
                    ", correctSequencesStillCorrect=" + correctSequencesStillCorrect +
                    ", sequencesCorrected=" + sequencesCorrected +
                    ", sequencesCorrectedByTrimming=" + sequencesCorrectedByTrimming +
                    ", sequencesCorrectedByExcessiveTrimming=" + sequencesCorrectedByExcessiveTrimming +
                    ", sequencesCorrectedByExtensions=" + sequencesCorrectedByExtensions +
                    ", sequencesCorrectedByExcessiveExtensions=" + sequencesCorrectedByExcessiveExtensions +
                    ", sequencesCorrectedByTrimmingAndExtension=" + sequencesCorrectedByTrimmingAndExtension +
                    ", errorsUndetectable=" + errorsUndetectable +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasCloser=" + correctedIntoDifferentRegionThatWasCloser +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasNotCloser=" + correctedIntoDifferentRegionThatWasNotCloser +
                    ", sequencesCorrectedIntoSequenceDifferentRegionOfGenomeThatWasAsClose=" + correctedIntoDifferentRegionThatWasAsClose +
                    ", sequencesChanged=" + sequencesChanged +
                    '}';
        }

        /**
         * Sums the outcomes where correction introduced errors, left errors in place, trimmed or
         * extended more than 4 bases, or moved the read to a reference region that was not closer.
         */
        public int getFailureCount() {
            return correctSequencesNowIncorrect + incorrectSequencesStillIncorrectAndChanged + incorrectSequencesStillIncorrectButUnchanged + sequencesCorrectedByExcessiveTrimming + sequencesCorrectedByExcessiveExtensions + correctedIntoDifferentRegionThatWasNotCloser + correctedIntoDifferentRegionThatWasAsClose;
        }
    }

    public ErrorCorrector(BlastOutput sequenceStore, ContigRead[] reads, AssemblyState contigSet, BlastOutput.SearchOptions expectedOptions, int window, int seedLength, int maxMismatches, int minScore) {
        this.sequenceStore = sequenceStore;
        this.contigs = reads;
        this.contigSet = contigSet;
        this.forwardOptions = expectedOptions;
        // The reverse options are a copy of the supplied options with reversal set, and are used
        // only when a forward search finds nothing.
        this.reverseOptions = new BlastOutput.SearchOptions(expectedOptions);
        reverseOptions.setReversed(true);
        this.searchWindow = window;
        this.seedLength = seedLength;
        this.maxMismatches = maxMismatches;
        this.minScore = minScore;

        correctedSequences = new ArrayList<byte[]>(reads.length);
    }

    /**
     * iterations is an upper bound on the number of rounds; the returned store holds the final
     * reads.
     */
    public BlastOutput correctErrors(int iterations) throws DocumentOperationException {
        CorrectionStatistics[] stats = new CorrectionStatistics[iterations];
        for (int i = 0; i < iterations; i++) {
            DebugLog.log("Error correction iteration " + (i + 1) + " of up to " + iterations);
            CorrectionStatistics statistics = new CorrectionStatistics();
            stats[i] = statistics;
            boolean madeChanges = false;
            for (int j = 0; j < contigs.length; j++) {
                // Detailed failure logging is enabled from the fourth round on (i > 2).
                boolean corrected = correctSequence(j, statistics, i > 2);
                madeChanges |= corrected;
            }
            // The new store must be built before it replaces the old one, because the next round
            // searches it.
            BlastOutput newBlastOutput = new BlastOutput(sequenceStore);
            for (int j = 0; j < contigs.length; j++) {
                byte[] correctedSequence = correctedSequences.get(j);
                newBlastOutput.addSequence(correctedSequence, false, null);
                contigSet.reads[j].ungappedLength = correctedSequence.length;
            }
            correctedSequences.clear();
            newBlastOutput.build(ProgressListener.EMPTY);
            sequenceStore = newBlastOutput;
            contigSet.scoreParams = newBlastOutput;
            // The break comes after the swap, so a round with no changes still leaves its rebuilt
            // store in place.
            if (!madeChanges) {
                break;
            }
            DebugLog.log("Error Correction Iteration " + (i + 1) + ":" + statistics.toString());
        }

        int changes = 0;
        CorrectionStatistics lastStatistics = null;
        int i = 0;
        // Entries after an early break stay null, and i ends as the number of rounds run. Example:
        // 5 iterations with a break in round 3 leaves stats[3] null and i = 3.
        for (int length = stats.length; i < length; i++) {
            CorrectionStatistics statistics = stats[i];
            if (statistics == null) {
                // Didn't do all the iterations
                break;
            }
            lastStatistics = statistics;
            DebugLog.log("Error Correction Iteration " + (i + 1) + ":" + statistics.toString());
            changes += statistics.sequencesChanged;
        }

        for (int j = 0; j < contigs.length; j++) {
            NucleotideSequenceDocument documentAtIndex = contigSet.sequences.get(j);
            byte[] d = sequenceStore.getSequenceBytes(j);
            // Ensure the new sequence is immutable
            NucleotideSequenceDocument immutableCorrectedSequence = (NucleotideSequenceDocument) ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(documentAtIndex.getName(), new ByteBackedCharSequence(d)), true);
            contigSet.sequences.set(j, immutableCorrectedSequence);
        }

        DebugLog.log("Error Correction overall made sequence " + changes + " changes over " + i + " iterations");
        if (referenceText != null) {
            // The local lastStatistics shadows the static field; it is published only when
            // tracking is on.
            ErrorCorrector.lastStatistics = lastStatistics;
        }
        return sequenceStore;
    }

    private boolean correctSequence(int i, CorrectionStatistics stats, boolean log) throws DocumentOperationException {
        // Up to 1000 forward hits are requested; the reverse search runs only if the forward
        // search returns none.
        List<BlastOutput.Hit> r = sequenceStore.search(i, forwardOptions, 1000);
        if (r.isEmpty()) {
            r = sequenceStore.search(i, reverseOptions, 1000);
        }

        byte[] sequence = sequenceStore.getSequenceBytes(i);
        ConsensusBuilder2 builder = new ConsensusBuilder2(sequence, seedLength, searchWindow, maxMismatches, minScore, contigSet, i);
        for (BlastOutput.Hit hit : r) {
            builder.recordAlignment(buildHit(i, hit), sequenceStore.getSequenceBytes(hit.subjectIndex));
        }
        String bases = builder.getConsensus(50);
        String initialString = sequenceStore.getSequenceString(i);
        boolean result;
        // An unchanged read keeps its original byte array; a changed one is converted from the
        // consensus string.
        if (!bases.equals(initialString)) {
            correctedSequences.add(sequenceStore.toBytes(bases));
            result = true;
            stats.sequencesChanged++;
        } else {
            correctedSequences.add(sequence);
            result = false;
        }
        // Names are expected to hold "source=<true read>" followed by " adjusted=<read with
        // errors>". Example: "... source=ACGT adjusted=ACTT" gives source ACGT and adjusted ACTT.
        if (referenceText != null) {
            String name = contigSet.sequenceAt(i).getName();
            String sourceStart = "source=";
            String adjustedStart = " adjusted=";
            int sourceStartPos = name.indexOf(sourceStart);
            int adjustedStartPos = name.indexOf(adjustedStart);
            if (sourceStartPos >= 0 && adjustedStartPos > sourceStartPos) {
                String source = name.substring(sourceStartPos + sourceStart.length(), adjustedStartPos);
                String adjusted = name.substring(adjustedStartPos + adjustedStart.length());
                boolean showError = false;
                // Set when the correction made things worse or failed to fix them
                boolean failure = false;
                // An adjusted read equal to or inside its source had no errors, so the only good
                // outcome is a consensus equal to it.
                if (source.equals(adjusted) || source.contains(adjusted)) {
                    if (adjusted.equals(bases)) {
                        stats.correctSequencesStillCorrect++;
                    } else {
                        stats.correctSequencesNowIncorrect++;
                        showError = true;
                        log = true;
                        failure = true;
                        DebugLog.log("Introduced errors");
                    }
                } else if (!isInReference(adjusted)) {
                    if (source.equals(bases)) {
                        stats.sequencesCorrected++;
                    } else if (source.indexOf(bases) >= 0) {
                        if (bases.length() >= source.length() - 4) {
                            stats.sequencesCorrectedByTrimming++;
                        } else {
                            showError = true;
                            stats.sequencesCorrectedByExcessiveTrimming++;
                        }
                    } else if (bases.indexOf(source) >= 0) {
                        if (bases.length() >= source.length() + 4) {
                            showError = true;
                            stats.sequencesCorrectedByExcessiveExtensions++;
                        } else {
                            stats.sequencesCorrectedByExtensions++;
                        }
                    } else if (Math.abs(bases.length() - source.length()) <= 4 && source.indexOf(bases.substring(0, bases.length() - 4)) >= 0 && bases.indexOf(source.substring(4)) >= 0) {
                        stats.sequencesCorrectedByTrimmingAndExtension++;
                    } else if (Math.abs(bases.length() - source.length()) <= 4 && bases.indexOf(source.substring(0, source.length() - 4)) >= 0 && source.indexOf(bases.substring(4)) >= 0) {
                        stats.sequencesCorrectedByTrimmingAndExtension++;
                    } else if (source.indexOf(bases.substring(0, bases.length() - 4)) >= 0 && bases.indexOf(source.substring(4)) >= 0) {
                        // overlaps the source closely enough, not counted
                    } else {
                        showError = true;
                        // The consensus matches elsewhere in the reference. It counts as closer
                        // when it differs from the read at fewer columns than the true source
                        // does.
                        if (isInReference(bases)) {
                            // Correct but that doesn't match the source as the source is a bad read
                            logDifferences("adjusted", adjusted, "source", source);
                            logDifferences("adjusted", adjusted, "corrected", bases);

                            int sourceErrors = countDifferences(bases, adjusted);
                            int newErrors = countDifferences(source, adjusted);
                            if (sourceErrors < newErrors) {
                                stats.correctedIntoDifferentRegionThatWasCloser++;
                            } else {
                                failure = true;
                                if (log) {
                                    DebugLog.log("Failed to correct sequence " + i);
                                }
                                if (newErrors < sourceErrors) {
                                    stats.correctedIntoDifferentRegionThatWasNotCloser++;
                                } else {
                                    stats.correctedIntoDifferentRegionThatWasAsClose++;
                                }
                            }
                        } else {
                            if (adjusted.equals(bases)) {
                                if (log) DebugLog.log("Failed to correct sequence " + i);
                                stats.incorrectSequencesStillIncorrectButUnchanged++;
                            } else {
                                if (log) DebugLog.log("Made changes to sequence but didn't correct it " + i);
                                stats.incorrectSequencesStillIncorrectAndChanged++;
                            }
                        }
                    }
                } else {
                    // The errors made the read match another reference region; leaving it
                    // unchanged counts as undetectable.
                    if (adjusted.equals(bases)) {
                        stats.errorsUndetectable++;
                    } else {
                        stats.correctSequencesNowIncorrect++;
                        showError = true;
                        log = true;
                        failure = true;
                        DebugLog.log("Introduced errors");
                    }
                }

                // Diagnostics print only when both flags are set; log is forced on when errors
                // were introduced.
                if (showError && log) {
                    logDifferences("source", source, "with errors", adjusted, "corrected", bases, "beforeThis", initialString);
                    DebugLog.log("");
                    logDifferences("source", source, "corrected", bases);

                    builder.getBaseAt(5, 20);
                    if (failure) {
                        // Rebuilds up to the first 20 hits and formats their alignments. The
                        // assert below stops the run only when assertions are enabled.
                        for (int j = 0; j < Math.min(20, r.size()); j++) {
                            ContigBlastResult hit = buildHit(i, r.get(j));
                            DebugLog.log("Hit " + j + " vs " + contigSet.sequenceAt(hit.sequenceNumber).getName());
                            hit.formatAlignment(sequence, contigSet.scoreParams.getSequenceBytes(hit.sequenceNumber));
                        }
                        assert false;
                    }
                }
            }
        }
        return result;

    }

    /**
     * Converts a search hit into a ContigBlastResult for read j. Reverse hits have their gaps
     * moved left first, and every hit then has its gaps moved outwards.
     */
    private ContigBlastResult buildHit(int j, BlastOutput.Hit hspInfo) {
        ContigBlastResult hit;
        byte[] sequence = sequenceStore.getSequenceBytes(j);
        hit = new ContigBlastResult(hspInfo, contigSet, j);
        byte[] otherSequence = sequenceStore.getSequenceBytes(hit.sequenceNumber);
        if (hit.isReverseHit) {
            hit.moveGaps(sequence, otherSequence, ContigBlastResult.MoveGapsDirection.Left);
        }
        hit.moveGaps(sequence, otherSequence, ContigBlastResult.MoveGapsDirection.Outwards);
        return hit;
    }

    private static boolean isInReference(String o) {
        // Checks both strands of referenceText, which must be non-null.
        return referenceText.contains(o) || referenceText.contains(SequenceUtilities.reverseComplement(o).toString());
    }

    /**
     * Arguments alternate label, sequence. Labels are padded to a shared width of at least
     * "Differences", the sequences are aligned together, and a '*' marker line is logged above the
     * aligned rows.
     */
    private static void logDifferences(String... sequences) {
        List<String> rawSequences = new ArrayList<String>();
        String labelTitle = "Differences";
        List<String> labels = new ArrayList<String>();
        int maxLength = labelTitle.length();
        for (int i = 0; i < sequences.length; i += 2) {
            labels.add(sequences[i]);
            if (sequences[i].length() > maxLength) {
                maxLength = sequences[i].length();
            }
        }
        labelTitle = padRight(labelTitle, maxLength);
        for (int i = 0; i < labels.size(); i++) {
            labels.set(i, padRight(labels.get(i), maxLength));
        }
        for (int i = 1; i < sequences.length; i+=2) {
            rawSequences.add(sequences[i]);
        }

        List<String> aligned;
        try {
            aligned = com.nordedex.geneious.plugins.alignment.b.a(SequenceType.NUCLEOTIDE, true, rawSequences.toArray(new String[rawSequences.size()]));
        } catch (DocumentOperationException e) {
            throw new RuntimeException(e);
        }
        StringBuilder diff = markDifferences(aligned);
        DebugLog.log(labelTitle + "=" + diff);
        for (int i = 0; i < labels.size(); i++) {
            DebugLog.log(labels.get(i) + "=" + aligned.get(i));
        }
    }

    /**
     * Strings already at or beyond length are returned unchanged.
     */
    private static String padRight(String string, int length) {
        StringBuilder labelTitle = new StringBuilder(length);
        labelTitle.append(string);
        for (int i = 0; i < length - string.length(); i++) {
            labelTitle.append(' ');
        }
        return labelTitle.toString();
    }

    /**
     * Compares column by column without alignment, over the shortest length only: "ACGT" against
     * "AGGTA" gives 1.
     */
    private static int countDifferences(String... sequences) {
        int count = 0;
        for (char c : markDifferences(Arrays.asList(sequences)).toString().toCharArray()) {
            if (c == '*') count++;
        }
        return count;
    }

    /**
     * A column is marked '*' when any sequence differs from the first one there; columns past the
     * shortest sequence are ignored.
     */
    private static StringBuilder markDifferences(List<String> rawSequences) {
        int length = Integer.MAX_VALUE;
        for (String sequence : rawSequences) {
            if (sequence.length() < length) {
                length = sequence.length();
            }
        }
        StringBuilder superscript = new StringBuilder();
        for (int i = 0; i < length; i++) {
            boolean match = true;
            for (String rawSequence : rawSequences) {
                if (rawSequence.charAt(i) != rawSequences.get(0).charAt(i)) {
                    match = false;
                }
            }
            if (!match) {
                superscript.append('*');
            } else {
                superscript.append(' ');
            }
        }
        return superscript;
    }
}
