/*
 * Tracks read-mapping progress over a set of reference sequences and gathers junction evidence
 * (insertions, deletions or introns, rearrangements or fusions) from read matches. Stored matches
 * come out of matchStore shifted back by each reference's rotation. During mapping, recordMatch
 * and its list wrappers add insertions to readCounts and, while checkingJunctions, weighted hits
 * to supportCounts. buildJunctionIndex groups those counts per reference, filters them into
 * referenceJunctions and then empties both counters. createJunctionTracks turns the counts into
 * annotations on one uniquely named track per reference. Status text and progress come from
 * counters guarded by countLock, and the mode flags decide which counters are shown.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.BlastSettings;
import com.nordedex.blast.Counter;
import com.nordedex.blast.GeneiousBlast;
import com.nordedex.blast.JunctionList;
import com.nordedex.blast.JunctionList.Junction;
import com.nordedex.blast.ReadMatchStore;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.Scores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class JunctionAssembler {

    /**
     * Insertion wins over reference gap, so (true, true, false) gives "Insertion". Otherwise the
     * RNA flag picks the wording: (true, false, true) gives "Intron", and (false, false, false)
     * gives "Rearrangement".
     */
    public static String junctionTypeLabel(boolean isReferenceGap, boolean isInsertion, boolean useIntrons) {
        if (isInsertion) return INSERTION_JUNCTION_LABEL;
        if (isReferenceGap) return useIntrons ? "Intron" : "Deletion";
        return useIntrons ? "Fusion" : "Rearrangement";
    }

    /**
     * Qualifier names written onto junction annotations by addAnnotation; the intron/deletion and
     * fusion/rearrangement pairs are chosen by useIntrons.
     */
    public static final String INTRON_SIZE = "Intron Size";
    public static final String DELETION_SIZE = "Deletion Size";
    public static final String INSERTION_SIZE = "Insertion Size";
    public static final String INSERTION_TYPE = "Insertion";
    public static final String REARRANGEMENT_DISTANCE = "Rearrangement Distance";
    public static final String FUSION_DISTANCE = "Fusion Distance";

    /**
     * Both read-count qualifiers also key the colour scale set up in createTrack.
     */
    public static final String READS_USING = "Reads using";
    public static final String READS_SUPPORTING_DISCOVERY = "Reads supporting discovery";
    public static final String JUNCTION_TYPE = "Junction Type";

    /**
     * Returned by junctionTypeLabel for any insertion, whatever the other flags are.
     */
    public static final String INSERTION_JUNCTION_LABEL = "Insertion";
    /**
     * When iterationCount reaches this, status and report text say "of up to", e.g. a count of 5
     * gives "Iteration 1 of up to 5: ".
     */
    public static final int ITERATION_LIMIT_THRESHOLD = 5;

    private final int referenceSequenceCount;
    private final boolean useIntrons;

    AtomicBoolean mappingComplete = new AtomicBoolean(false);
    AtomicBoolean collationComplete = new AtomicBoolean(false);

    /**
     * Read and written under countLock; validateCounts requires their sum to stay at or below
     * readSequenceCount.
     */
    long unusedReadCount = 0L;
    long matchedReadCount = 0L;
    /**
     * One entry per reference, indexed by sequence index; adjustForReference reads rotation and
     * wrapLength from it, and recordMatch reads circular and length.
     */
    ReferenceContig[] referenceStates;

    /**
     * Guards the read counters so statusMessage and updateProgress see matched and unused totals
     * from one moment.
     */
    final Object countLock = new Object();
    final Object indexLock = new Object();

    final AssemblerInput assemblerInput;
    AssemblerInput.Reads reads;
    /**
     * Reported as the matched total, with zero unmatched, while analysing or checking junctions or
     * insertions.
     */
    long checkedReadCount = 0L;

    public FastAssemblyOptions options;

    ProgressListener progressListener;
    long readSequenceCount;
    public GeneiousBlast blast;
    public BlastSettings blastSettings;
    public Assembler.Callback callback;

    boolean hasPendingWork = false;
    boolean isInsertionMode = false;
    boolean isRearrangementMode = false;
    final boolean detectInsertions;
    Scores alignmentScores;

    public final int maxGapLength;

    /**
     * Timing totals in milliseconds; logTimings prints them only when assembleMillis is over one
     * second.
     */
    public long indexBuildMillis;
    public long assembleMillis;
    public long mapReadsMillis;
    public long collateMillis;
    public long createDocumentMillis;
    public long createSequencesMillis;
    public long fineTuneMillis;
    public String fineTuneName;

    public boolean generateContigs = false;
    public boolean saveUsedReads = false;
    public boolean saveUsedReadsWithMates = false;

    private long totalReferenceLength = 0;

    // Iteration management
    public boolean firstIteration = true;
    public boolean iterationEnabled = true;
    public boolean reportCompleted = false;

    /**
     * Zero-based; user-facing text shows iterationIndex + 1.
     */
    public int iterationIndex = 0;
    /**
     * Shown in status and report text only when iterationCount > 1 and junctions are off.
     */
    public long firstIterationMatches;
    public long bestIterationMatches;


    /**
     * Holds per-read matches looked up by read index; release disposes it.
     */
    public final ReadMatchStore matchStore = new ReadMatchStore();

    public int iterationCount;
    public int performedIterations;
    public byte[] scratchBytes;
    public boolean needsRemap;
    public JunctionIndex junctionIndex;

    /**
     * While true, iteration prefixes and reports are suppressed, shouldIterate returns false, and
     * recordMatch collects junction evidence.
     */
    public boolean junctionsEnabled = false;
    public boolean analyzingJunctions = false;      // Checking the input reads for possible junctions (rather than mapping reads)
    public boolean checkingJunctions = false;       // Checking reads that were matched previously to see if they match junction refs
    public boolean checkingInsertions = false;      // Checking reads that were matched previously to see if they span insertions

    public int progressStep = 0;

    /**
     * readCounts is keyed by resolved junctions and supportCounts by canonical ones; each is
     * locked on itself when written during mapping.
     */
    private final Counter<Junction> readCounts = new Counter<Junction>();
    private final Counter<Junction> supportCounts = new Counter<Junction>();

    /**
     * Per-reference filtered junctions, null when no junction was counted; single entries are null
     * for references with no left-side junction.
     */
    public JunctionList[] referenceJunctions;
    /**
     * Set by buildJunctionIndex when any kept junction has a positive insertion length.
     */
    private boolean hasSupportingReads;
    /**
     * Canonical-key totals captured when buildJunctionIndex runs in analyzing mode.
     */
    private Counter<Junction> analysisCounts;

    /**
     * Derives the mode flags from the multiple-best-matches option: allMapping sets insertion mode
     * and noMapping sets rearrangement mode, and any other value leaves both false. It then
     * creates one ReferenceContig per reference, summing lengths into totalReferenceLength.
     */
    public JunctionAssembler(AssemblerInput assemblerInput, ProgressListener progressListener, GeneiousBlast blast, FastAssemblyOptions options, Assembler.Callback callback) throws DocumentOperationException {
        this.callback = callback;
        this.blast = blast;
        isInsertionMode = options.getMultipleBestMatchesMode().equals(FastAssemblyOptions.allMapping);
        isRearrangementMode = options.getMultipleBestMatchesMode().equals(FastAssemblyOptions.noMapping);
        this.options = options;
        saveUsedReads = assemblerInput.isSaveUsedReads();
        // Saving reads with mates is only on when saving used reads is on too.
        saveUsedReadsWithMates = assemblerInput.isSaveUsedReads() && assemblerInput.isSaveUsedReadsIncludeMates();
        generateContigs = assemblerInput.isGenerateContigs();

        readSequenceCount = assemblerInput.getNumberOfReadSequences();

        this.detectInsertions = options.isTrimPairedOverhangs();
        this.alignmentScores = blast.getScores();

        this.useIntrons = options.isRnaSeq();
        this.maxGapLength = options.getMaxGapForAlignment();

        // If a reference lookup fails, release frees the contigs built so far (null slots are
        // skipped) before the exception is rethrown.
        try {
            this.assemblerInput = assemblerInput;
            this.reads = assemblerInput.getReads();
            this.progressListener = progressListener;
            this.referenceSequenceCount = assemblerInput.getNumberOfReferenceSequences();
            referenceStates = new ReferenceContig[referenceSequenceCount];
            for (int i = 0; i < referenceSequenceCount; ++i) {
                int length = blast.getReferenceSequence(i).length;
                totalReferenceLength += length;
                boolean isCircular = blast.isCircular(i);
                referenceStates[i] = new ReferenceContig(i, length, isCircular, 0);
            }
        } catch (DocumentOperationException e) {
            release();
            throw e;
        }
        // Publishes the first status message and checks cancellation, so construction itself can
        // throw Canceled.
        this.reportStatus();
    }

    public void logTimings() {
        if (assembleMillis > 1000) {
            DebugLog.logFormatted("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document",
                    new Object[]{assembleMillis, indexBuildMillis, mapReadsMillis, collateMillis, fineTuneMillis, fineTuneName, createSequencesMillis, createDocumentMillis});
        }
    }

    /**
     * Returns early when the contig array was never created; null slots are skipped, so a partly
     * filled array left by a constructor failure is handled.
     */
    public void release() throws DocumentOperationException {
        if (referenceStates == null) return;
        for (int i = 0; i < assemblerInput.getNumberOfReferenceSequences(); i++) {
            if (referenceStates[i] != null) referenceStates[i].release();
        }
        matchStore.dispose();
    }

    /**
     * True only when referenced documents are set on contigs and the summed reference length is
     * below the library's suggested minimum for on-disk contigs.
     */
    public boolean shouldStoreContigsOnDisk() {
        SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
        return assemblerInput.isSetReferencedDocumentsOnContig() && totalReferenceLength < SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
    }

    /**
     * Only non-circular contigs qualify, and only while fine tuning is active.
     */
    public boolean needsJunctionCheck(ReferenceContig contig) {
        return options.isFineTuningActive() && !contig.circular;
    }

    /**
     * Passing an empty message makes updateProgress use the default "Mapping N sequences." text
     * and perform the cancellation check.
     */
    public void reportStatus() throws DocumentOperationException.Canceled {
        updateProgress("", true);
    }

    /**
     * Updates the message only; progress and cancellation are left untouched.
     */
    public void setStatus(String status) throws DocumentOperationException.Canceled {
        updateProgress(status, false);
    }

    /**
     * Examples: index 0 of 3 gives "Iteration 1 of 3: ", and index 0 of 6 gives "Iteration 1 of up
     * to 6: ". With a single iteration or in junction mode the result is empty.
     */
    public String iterationPrefix() {
        if (iterationCount > 1 && !junctionsEnabled) {
            if (isLimitedIterations()) {
                return String.format("Iteration %,d of up to %,d: ", iterationIndex + 1, iterationCount);
            }
            return String.format("Iteration %,d of %,d: ", iterationIndex + 1, iterationCount);
        }
        return "";
    }

    private boolean isLimitedIterations() {
        return iterationCount >= ITERATION_LIMIT_THRESHOLD;
    }

    /**
     * Uses the same condition as iterationPrefix, and the sentences are joined with <br> for the
     * assembly report.
     */
    public void addReportText() {
        if (iterationCount > 1 && !junctionsEnabled) {
            String text;
            if (isLimitedIterations()) {
                text = String.format("Performed %,d of up to %,d iterations.", performedIterations, iterationCount);
            } else {
                text = String.format("Performed %,d iterations.", performedIterations);
            }
            text += String.format("<br>First iteration matched %,d reads.", firstIterationMatches);
            text += String.format("<br>Best iteration matched %,d reads.", bestIterationMatches);
            callback.addAssemblyReportText(text);
        }
    }

    /**
     * Counters are copied under countLock so the matched and unmatched figures are consistent with
     * each other; formatting happens outside the lock.
     */
    public String statusMessage() {
        long matched, unmatched;
        synchronized(countLock) {
            if (analyzingJunctions || checkingJunctions || checkingInsertions) {
                matched = checkedReadCount;
                unmatched = 0;
            } else {
                matched = matchedReadCount;
                unmatched = unusedReadCount;
            }
        }
        // Mode messages take precedence in this order: analyzing, then checking junctions, then
        // checking insertions.
        if (analyzingJunctions) {
            return String.format("Analyzed %,d reads for junctions.", matched);

        } else if (checkingJunctions) {
            return String.format("Checked %,d reads against potential junctions.", matched);

        } else if (checkingInsertions) {
            return String.format("Checked %,d reads against potential insertions.", matched);

        }
        String matchedText = "Matched";
        // From the second iteration on, the counts refer only to the current pass.
        if (iterationIndex > 0 && !junctionsEnabled) {
            matchedText = "This iteration matched";
        }
        String status = String.format(matchedText + ": %,d. Unmatched: %,d.", matched, unmatched);

        // From the second iteration the first-pass total is prepended; from the third the best
        // total is too. For example, at index 2: " First iteration matched: 10.<br>Best iteration
        // matched: 12. This iteration matched: ...".
        if (iterationCount > 1 && !junctionsEnabled) {
            String firstMatched = String.format("First iteration matched: %,d.", firstIterationMatches);
            String bestMatched = String.format("Best iteration matched: %,d.", bestIterationMatches);
            String prefix = "";
            if (iterationIndex > 0) {
                prefix += " " + firstMatched + "<br>";
            }
            if (iterationIndex > 1) {
                prefix += bestMatched + " ";
            }
            status = prefix + status;
        }
        return status;
    }

    /**
     * The final message is the iteration prefix, then the given or default text, then
     * statusMessage.
     */
    public void updateProgress(String statusMessage, boolean checkCanceled) throws DocumentOperationException.Canceled {
        if (statusMessage.isEmpty()) {
            statusMessage = String.format("Mapping %,d sequences. ", readSequenceCount);
        }
        statusMessage = iterationPrefix() + statusMessage + statusMessage();
        progressListener.setMessage(statusMessage);
        long numberOfUnusedReads;
        long numberOfMatchedReads;
        long numberOfReadSequences;
        // Progress is only reported when cancellation is checked. The fraction is (matched +
        // unused) / readSequenceCount, or checked / readSequenceCount in the checking modes.
        if (checkCanceled) {
            synchronized (countLock) {
                if (analyzingJunctions || checkingJunctions || checkingInsertions) {
                    numberOfMatchedReads = checkedReadCount;
                    numberOfUnusedReads = 0;
                } else {
                    // Throws IllegalStateException before reporting if the counts have overrun the
                    // read total.
                    validateCounts();
                    numberOfMatchedReads = matchedReadCount;
                    numberOfUnusedReads = unusedReadCount;
                }
                numberOfReadSequences = readSequenceCount;
            }
            // A true return from the listener means the user cancelled, which becomes Canceled.
            if (progressListener.setProgress(numberOfMatchedReads + numberOfUnusedReads, numberOfReadSequences)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    public void validateCounts() {
        if (unusedReadCount + matchedReadCount > readSequenceCount)
            throw new IllegalStateException("numberOfUnusedReads=" + unusedReadCount + " numberOfMatchedReads="
                    + matchedReadCount + " numberOfReadSequences=" + readSequenceCount);
    }

    /**
     * True when contigs are generated or once the first iteration is over.
     */
    public boolean hasJunctionSupport() {
        return generateContigs || !firstIteration;
    }

    /**
     * Null or empty results are returned as is; otherwise a new list holds each match shifted back
     * by its reference's rotation.
     */
    public List<GeneiousBlast.Match> getMatches(long readIndex) throws DocumentOperationException {
        List<GeneiousBlast.Match> matches = matchStore.getMatches(readIndex);
        if (matches != null && !matches.isEmpty()) {
            List<GeneiousBlast.Match> adjusted = new ArrayList<GeneiousBlast.Match>();
            for (GeneiousBlast.Match match : matches) {
                adjusted.add(adjustForReference(match));
            }
            return adjusted;
        }
        return matches;
    }

    /**
     * Null pair entries are kept as null so positions in the list still line up; each non-null
     * pair is rebuilt with both halves adjusted.
     */
    public List<GeneiousBlast.PairedMatch> getJunctionMatches(long readIndex) throws DocumentOperationException {
        List<GeneiousBlast.PairedMatch> matches = matchStore.getPairedMatches(readIndex);
        if (matches != null && !matches.isEmpty()) {
            List<GeneiousBlast.PairedMatch> adjusted = new ArrayList<GeneiousBlast.PairedMatch>();
            for (GeneiousBlast.PairedMatch match : matches) {
                if (match != null) match = new GeneiousBlast.PairedMatch(adjustForReference(match.first), adjustForReference(match.second), match.distance, match.orientation);
                adjusted.add(match);
            }
            return adjusted;
        }
        return matches;
    }

    /**
     * Rotation 0 returns the same object. Otherwise the shift is applied to a new Match built from
     * the stored one, and negative positions wrap: rotation 100, position 30, wrapLength 1000
     * gives -70, which becomes 930.
     */
    private GeneiousBlast.Match adjustForReference(GeneiousBlast.Match match) {
        if (match != null) {
            ReferenceContig refState = referenceStates[match.sequenceIndex];
            int adjust = refState.rotation;
            if (adjust > 0) {
                match = new GeneiousBlast.Match(match);
                match.position -= adjust;
                if (match.position < 0) match.position += refState.wrapLength;
            }
        }
        return match;
    }

    /**
     * Each junction is resolved against blast before counting; locking readCounts keeps concurrent
     * increments from being lost.
     */
    public void recordReads(List<Junction> reads) {
        if (!reads.isEmpty()) {
            synchronized (readCounts) {
                for (Junction read: reads) {
                    readCounts.increment(read.resolve(blast));
                }
            }
        }
    }

    /**
     * Hits are keyed canonically. A junction whose gap passes isGapWithin(50) adds weight 1, and
     * any other adds 2.
     */
    public void recordSupport(List<Junction> reads) {
        if (!reads.isEmpty()) {
            synchronized (supportCounts) {
                for (Junction read: reads) {
                    int weight = read.isGapWithin(50, blast) ? 1 : 2;
                    supportCounts.add(read.canonical(), weight);
                }
            }
        }
    }

    /**
     * Counts are regrouped by the reference of each junction's left vertex. Junctions spanning two
     * sequences are also counted reversed under the other sequence, so both references see them.
     */
    public void buildJunctionIndex() {
        hasSupportingReads = false;
        List<Counter<Junction>> junctions = new ArrayList<Counter<Junction>>();
        Counter<Junction> fineJunctions = new Counter<Junction>();
        for (Junction junction: readCounts.keySet()) {
            int count = readCounts.getCount(junction);
            Junction circular = junction.canonical();
            addJunctionCount(junctions, circular, count);
            if (!circular.isSameSequence()) {
                addJunctionCount(junctions, circular.reversed(), count);
            }
            // Totals per doubly canonical key are kept across all references for analyzing mode.
            fineJunctions.add(circular.canonical(), count);
        }

        // Discovery support only influences filtering while checkingJunctions; otherwise the
        // builder gets null.
        Counter<Junction> supportJunctions = checkingJunctions ? supportCounts : null;
        if (analyzingJunctions) {
            analysisCounts = fineJunctions;
        }
        referenceJunctions = null;
        if (junctions.size() > 0) {
            // Sized to every reference even when the grouped list is shorter, so references past
            // the last grouped index stay null.
            referenceJunctions = new JunctionList[referenceSequenceCount];
            int minCount = options.getMinimumJunctionSupport();
            for (int i = 0; i < junctions.size(); ++i) {
                Counter<Junction> refJunctions = junctions.get(i);
                if (refJunctions != null) {
                    JunctionList.Builder builder = new JunctionList.Builder();
                    for (Junction junction: refJunctions.keySet()) {
                        builder.add(junction, refJunctions.getCount(junction));
                    }
                    List<Junction> minimized = builder.build(minCount, 10, supportJunctions, 9f);
                    for (Junction junction: minimized) {
                        if (junction.getInsertionLength() > 0) {
                            hasSupportingReads = true;
                        }
                    }
                    referenceJunctions[i] = new JunctionList(i, minimized);
                }
            }
        }
        // Both counters are emptied, so the next pass, and any later createJunctionTracks call,
        // sees only new recordings.
        readCounts.clear();
        supportCounts.clear();
    }

    public boolean hasJunctionSupportReads() {
        return hasSupportingReads;
    }

    /**
     * Pads the list with nulls up to the left vertex's sequence index and creates the counter
     * lazily; for example, an empty list and index 2 become [null, null, counter].
     */
    private void addJunctionCount(List<Counter<Junction>> junctions, Junction junction, int count) {
        int id = junction.getLeft().getSequenceIndex();
        while (junctions.size() <= id) {
            junctions.add(null);
        }
        Counter<Junction> readCounts = junctions.get(id);
        if (readCounts == null) {
            readCounts = new Counter<Junction>();
            junctions.set(id, readCounts);
        }
        readCounts.add(junction, count);
    }

    /**
     * The first half of each pair is recorded with corpusIndex and the second with
     * readSequenceIndex. The return value reports the checking mode even when junctions are off.
     */
    public boolean recordJunctionReads(List<GeneiousBlast.PairedMatch> matches, int corpusIndex, int readSequenceIndex) {
        if (junctionsEnabled) {
            if (matches != null) {
                for (GeneiousBlast.PairedMatch match: matches) {
                    if (match != null) {
                        recordMatch(match.first, corpusIndex);
                        recordMatch(match.second, readSequenceIndex);
                    }
                }
            }
        }
        return checkingJunctions || checkingInsertions;
    }

    public boolean recordMatches(List<GeneiousBlast.Match> matches, int corpusIndex) {
        if (junctionsEnabled) {
            if (matches != null) {
                for (GeneiousBlast.Match m: matches) {
                    recordMatch(m, corpusIndex);
                }
            }
        }
        return checkingJunctions || checkingInsertions;
    }

    /**
     * Serializes addSplit calls, since one Junction object can be reached from matches handled at
     * the same time.
     */
    private final Object insertionLock = new Object();
    /**
     * Used in isCountable both as the reference-gap threshold and as the insertion-length
     * threshold.
     */
    public static final int MIN_SUPPORT_READS = 3;

    /**
     * Recording happens in two modes. In insertion checking it walks the read with i while
     * tracking the reference position pos, which moves by inc (-1 on reversed matches), and
     * attaches split offsets to insertion junctions. In junction mode it gathers support and
     * insertion counts instead.
     */
    public boolean recordMatch(GeneiousBlast.Match match, int corpusIndex) {
        if (checkingInsertions && match != null) {
           // record all insertions
            int pos = match.position;
            int inc = match.reversed ? -1 : 1;
            int refId = match.sequenceIndex;
            int nextInsert = 0;
            int nextSplit = 0;
            for (int i = 0; i < match.getLength(); ++i) {
                if (nextSplit < match.splitStarts.length) {
                    // When i reaches a split start the split is skipped; with a start of 10 and
                    // length 4, i becomes 13 and the loop increment moves it to 14.
                    if (i == match.splitStarts[nextSplit]) {
                        i += match.splitLengths[nextSplit];
                        ++nextSplit;
                        --i;  // we will incr in the loop
                        continue;
                    }
                }
                if (nextInsert < match.jumps.length) {
                    // Jumps are expected in read order, each taking effect where pos reaches its
                    // left vertex.
                    if (match.jumps[nextInsert].getLeft().getPosition() == pos) {  // jump site
                        Junction insert = match.jumps[nextInsert];
                        if (insert.getLeft().getSequenceIndex() != refId) throw new IllegalStateException("Jump should match current ref-seq. Expect " + refId + " but got " + insert.getLeft().getSequenceIndex());
                        int insertSize = insert.getInsertionLength();
                        if (insertSize > 0) {
                            ++i;  // skip over anchor
                            // Splits falling inside the inserted stretch are recorded relative to
                            // the base after the anchor and then skipped along with it.
                            while (nextSplit < match.splitStarts.length && match.splitStarts[nextSplit] <= i + insertSize) {
                                // jump over any split
                                int splitOffset = match.splitStarts[nextSplit] - i;
                                int splitSize = match.splitLengths[nextSplit];
                                synchronized (insertionLock) {
                                    insert.addSplit(splitOffset, splitSize);
                                }
                                i += match.splitLengths[nextSplit];
                                ++nextSplit;
                            }
                            // The minus one offsets the loop increment, so reading resumes just
                            // past the inserted bases.
                            i += insertSize - 1;
                        }
                        // After a jump the walk continues from the right vertex, possibly on
                        // another sequence; an inverted jump reverses the walking direction.
                        refId = insert.getRight().getSequenceIndex();
                        pos = insert.getRight().getPosition();
                        if (insert.isInverted()) inc *= -1;
                        ++nextInsert;
                    } else {
                        pos += inc;
                    }
                } else {
                    pos += inc;
                }
            }
        } else if (junctionsEnabled) {
            if (match != null) {
                if (checkingJunctions) {
                    if (referenceJunctions != null) {
                        for (GeneiousBlast.Match segment: match.getSegments(corpusIndex, blast, false)) {
                            JunctionList refJunctions = referenceJunctions[segment.sequenceIndex];
                            if (refJunctions != null) {
                                // windowing
                                int start = segment.position;
                                int end = start + segment.getLength();
                                if (segment.reversed) {
                                    end = segment.position+1;
                                    start = end - segment.getLength();
                                }
                                // On circular references the window is retried shifted by -2 to +2
                                // reference lengths and clamped to [0, length]. With length 1000
                                // and window [1950, 2050), the shifts by -2 and -1 yield [0, 50)
                                // and [950, 1000).
                                if (referenceStates[segment.sequenceIndex].circular) {
                                    int refLength = referenceStates[segment.sequenceIndex].length;
                                    for (int i = -2; i <= 2; ++i) {
                                        recordSupport(refJunctions.getJunctionsInRange(Math.max(0, start + (i * refLength)), Math.min(end + (i * refLength), refLength)));
                                    }
                                } else {
                                    recordSupport(refJunctions.getJunctionsInRange(Math.max(0, start), end));
                                }
                            }
                        }
                    }
                }
                // Runs whether or not junction support is being checked, so insertions carried on
                // a match are always counted in junction mode.
                Junction[] insertions = match.insertions;
                // record all insertions
                if (insertions != null && insertions.length > 0) {
                    recordReads(Arrays.asList(insertions));
                }
            }
            
        }
        return checkingJunctions || checkingInsertions;
    }

    /**
     * Keys and their reversed forms are sorted, and each countable key gets the next id from 1. A
     * junction and its reverse share one id, claimed by whichever sorts first, so ids depend on
     * readCounts at call time.
     */
    private Map<Junction, Integer> assignJunctionIds() {
        Map<Junction, Integer> ids = new HashMap<Junction, Integer>();
        java.util.List<Junction> keys = new ArrayList<Junction>(readCounts.keySet());
        for (Junction key: readCounts.keySet()) {
            keys.add(key.reversed());
        }
        Collections.sort(keys);
        int nextJunctionId = 1;
        for (Junction key: keys) {
            if (isCountable(key)) {
                Integer id = ids.get(key);
                if (id == null) {
                    id = nextJunctionId++;
                    ids.put(key, id);
                    ids.put(key.reversed(), id);
                }
            }
        }
        return ids;
    }


    /**
     * Groups readCounts per reference like buildJunctionIndex, but without clearing them. The
     * track is then added to each reference that has countable junctions, and every changed
     * document is saved.
     */
    public void createJunctionTracks(AssemblerInput referenceInput, ProgressListener progress) throws DocumentOperationException {
        List<SequenceAnnotationQualifier> qualifiers = buildQualifiers(referenceInput, options);
        List<Counter<Junction>> junctions = new ArrayList<Counter<Junction>>();
        Map<Junction, Integer> junctionIds = assignJunctionIds();
        for (Junction junction: readCounts.keySet()) {
            int count = readCounts.getCount(junction);
            Junction circular = junction.canonical();
            addReadCount(junctions, circular, count);
            if (circular.getLeft().getSequenceIndex() != circular.getRight().getSequenceIndex()) {
                addReadCount(junctions, circular.reversed(), count);
            }
        }

        List<String> referenceNames = new ArrayList<String>();
        Set<AnnotatedPluginDocument> savedDocuments = new HashSet<AnnotatedPluginDocument>();

        List<SequenceTrack.Manager> trackManagers = new ArrayList<SequenceTrack.Manager>();
        List<PluginDocument> referencesForTrackManager = new ArrayList<PluginDocument>();
        String trackName = null;
        // The first pass collects reference names and track managers so one track name unique
        // across all managers can be chosen. The second pass, using that name, builds and adds the
        // tracks.
        for (boolean creatingJunctions : new boolean[]{true, false}) {
            // Bounded by the highest left-vertex reference index that has a junction, so later
            // references get no name and no track.
            for (int referenceIndex = 0; referenceIndex < junctions.size(); referenceIndex++) {
                Counter<Junction> referenceJunctions = junctions.get(referenceIndex);
                SequenceAlignmentDocument.ReferencedSequence ref = referenceInput.getReferenceSequenceReference(referenceIndex);
                String referenceName = null;
                if (ref != null) {
                    referencesForTrackManager.add(ref.getReferencedDocument().getDocument());
                    SequenceDocument refDoc = ref.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE);
                    if (refDoc != null) {
                        if (creatingJunctions) {
                            referenceName = refDoc.getName();
                        }
                        SequenceTrack.Manager manager = SequenceTrack.getTrackManager(refDoc, false);
                        if (manager != null) {
                            if (creatingJunctions) {
                                trackManagers.add(manager);
                            } else {
                                // The local counter shadows the field of the same name; for a
                                // reference with no junctions it is null, and buildAnnotations
                                // then returns an empty list.
                                List<SequenceAnnotation> trackAnnotations = this.buildAnnotations(referenceIndex, referenceJunctions, referenceNames, junctionIds);
                                if (!trackAnnotations.isEmpty()) {
                                    final SequenceTrack track = createTrack(trackName, trackAnnotations, qualifiers);
                                    // Default visibility follows each reference's contig state.
                                    track.setDocumentVisibleByDefaultOn(referenceStates[referenceIndex].isVisibleByDefault());
                                    manager.addTrack(track);
                                    savedDocuments.add(ref.getReferencedDocument());
                                }
                            }

                        }
                    }
                }
                // Names are appended once per reference in the first pass, so list positions match
                // reference indices; a reference without a nucleotide document falls back to its
                // sequence name.
                if (creatingJunctions) {
                    if (referenceName == null) {
                        referenceName = referenceInput.getReferenceSequence(referenceIndex, ProgressListener.EMPTY).getName();
                    }
                    referenceNames.add(referenceName);
                }
            }
            if (creatingJunctions) {
                String baseName = "Junctions";
                String sampleName = referenceInput.getSampleName();
                if (!sampleName.isEmpty()) {
                    baseName += " (" + sampleName + ")";
                }
                trackName = SequenceTrack.Manager.getUniqueTrackName(trackManagers, baseName);
            }
        }
        // One subtask per saved document, with cancellation checked before each save; the set
        // ensures each document is saved once.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, savedDocuments.size());
        for (AnnotatedPluginDocument document : savedDocuments) {
            compositeProgress.beginSubtask();
            if (compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
            document.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, compositeProgress);
        }
        DebugLog.log("Finished creating " + trackManagers.size() + " track managers " + trackManagers.hashCode() + "/" + referencesForTrackManager.hashCode());
    }

    /**
     * Shared by every track from one call. The maximum size reads "Unlimited" when structural
     * discovery is enabled, and the creation time is taken once, at this call.
     */
    private List<SequenceAnnotationQualifier> buildQualifiers(AssemblerInput referenceInput, FastAssemblyOptions options) {
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        qualifiers.add(new SequenceAnnotationQualifier("Sample Name", referenceInput.getSampleName()));
        qualifiers.add(new SequenceAnnotationQualifier("Sensitivity", options.getSensitivity().getLabel()));
        qualifiers.add(new SequenceAnnotationQualifier("Maximum " + (useIntrons ? "Intron" : "Deletion") + " Size",
                options.isStructuralDiscoveryEnabled() ? "Unlimited" : StringUtilities.commaFormat(options.getMaxNovelIntronOrDeletionSize())));
        qualifiers.add(new SequenceAnnotationQualifier("Creation Time", StringUtilities.formatDateNicely(new Date(), false)));
        return qualifiers;
    }

    /**
     * Annotations are coloured by discovery support, with two colour stops at values 1 and 5. The
     * LinkedHashMap keeps the stops in ascending order.
     */
    private SequenceTrack createTrack(String trackName, final List<SequenceAnnotation> trackAnnotations, final List<SequenceAnnotationQualifier> qualifiers) {
        final SequenceTrack track = new SequenceTrack(trackName);
        track.setQualifiers(qualifiers);
        track.setAnnotations(trackAnnotations);
        track.setAnnotationColoringQualifier(READS_SUPPORTING_DISCOVERY);
        Map<Double, Color> troughColors = new LinkedHashMap<Double, Color>();
        troughColors.put(1.0, new Color(0, 255, 255));
        troughColors.put(5.0, new Color(0, 255, 0));
        track.setAnnotationColoringQualifierColors(READS_SUPPORTING_DISCOVERY, troughColors);
        track.setAnnotationColoringQualifierColors(READS_USING, troughColors);
        return track;
    }


    /**
     * Non-insertions fail when their reference gap is within the threshold, and insertions fail
     * when shorter than it. An insertion exactly at the threshold also needs at least two
     * supporting reads: length 3 with support 1 is rejected, and length 4 with support 1 passes.
     */
    private boolean isCountable(Junction key) {
        if (!key.isInsertion()) {
            if (key.isReferenceGapWithin(MIN_SUPPORT_READS, blastSettings)) return false;
        } else {
            if (key.getInsertionLength() < MIN_SUPPORT_READS) return false;
        }
        int minSize = ReferenceContig.getSupportingReadCount(key.canonical());
        if (key.isInsertion() && key.getInsertionLength() == MIN_SUPPORT_READS) {
            if (minSize < 2) return false;
        }
        return true;
    }

    /**
     * Read counts add both orientations of the key. Insertions and gaps within the mode's maximum
     * give one annotation covering both edges, and any other junction gives two annotations, one
     * per side.
     */
    private List<SequenceAnnotation> buildAnnotations(int referenceIndex, Counter<Junction> readCounts, List<String> referenceNames, Map<Junction, Integer> junctionIds) {
        if (readCounts == null) return Collections.emptyList();
        java.util.List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (Junction key: readCounts.keySet()) {
            if (!isCountable(key)) continue;

            int readCount = readCounts.getCount(key);
            readCount += readCounts.getCount(key.reversed());

            int support = ReferenceContig.getSupportingReadCount(key.canonical());
            int junctionId = junctionIds.get(key);

            if (key.isInsertion() || key.isReferenceGapWithin(GeneiousBlast.getMaxGapSize(useIntrons), null)) {
                addAnnotation(annotations, referenceIndex, key, readCount, support, referenceNames, true, true, junctionId);
            }
            else {
                addAnnotation(annotations, referenceIndex, key, readCount, support, referenceNames, true, false, junctionId);
                addAnnotation(annotations, referenceIndex, key, readCount, support, referenceNames, false, true, junctionId);
            }

        }
        return annotations;
    }

    /**
     * The first flag asks for the left vertex's interval and the second for the right's; both
     * together mark edges as complete.
     */
    private void addAnnotation(List<SequenceAnnotation> annotations, int referenceIndex, Junction key, int readCount, int support, List<String> referenceNames, boolean firstIntervalSplitAE, boolean comple, int junctionId) {
        SequenceAnnotation annotation = new SequenceAnnotation("junction " + junctionId, "Junction");
        annotation.addQualifier(READS_USING, "" + readCount);
        annotation.addQualifier(READS_SUPPORTING_DISCOVERY, "" + support);

        boolean reference = key.isReferenceGapWithin(GeneiousBlast.getMaxGapSize(useIntrons), blastSettings);
        String junctionType = junctionTypeLabel(reference, key.isInsertion(), useIntrons);
        // Only same-sequence inverted rearrangements or fusions get the suffix, e.g.
        // "Rearrangement (inversion)".
        if (!key.isInsertion() && !reference) {
            if (key.isInverted() && key.isSameSequence()) {
                junctionType += INVERSION_SUFFIX;
            }
        }
        annotation.addQualifier(JUNCTION_TYPE, junctionType);

        if (key.isInsertion()) {
            annotation.addQualifier(INSERTION_SIZE, "" + key.getInsertionLength());
        } else if (reference) {
            annotation.addQualifier(useIntrons ? INTRON_SIZE : DELETION_SIZE, "" + key.getDistance(blastSettings));
        } else {
            annotation.addQualifier(useIntrons ? FUSION_DISTANCE : REARRANGEMENT_DISTANCE, "" + key.getDistance(blastSettings));
        }

        // flip the junction when its orientation is known to be reversed
        Boolean wasSwapped = key.getOrientation();
        // A false orientation flips the key before intervals are placed; a null orientation leaves
        // it as is.
        if (wasSwapped != null && !wasSwapped) {
            key = key.reversed();
        }
        if (key.isInsertion()) {
            // The insertion sits between the right vertex and the next base, spanning insertion
            // plus flank length. Its name becomes the inserted bases in upper case, while the
            // "junction N" name is kept as ID.
            int pos = key.getRight().getPosition() + 1;
            annotation.addInterval(SequenceAnnotationInterval.between(pos-1, pos, key.getInsertionLength()+key.getFlankLength()));
            String name = key.getInsertedSequence().toUpperCase();
            annotation.addQualifier(INSERTION_TYPE, name);
            annotation.addQualifier("ID", annotation.getName());
            annotation.setName(name);
        } else {
            // Deferred swapping happens only when the orientation is known.
            boolean deferSwap = key.getOrientation() != null;
            boolean invert = false;
            boolean complEdge = firstIntervalSplitAE && comple;
            // Only vertices on this reference produce intervals, so a side whose vertex lies on
            // another sequence adds nothing here.
            if (key.getLeft().getSequenceIndex() == referenceIndex && firstIntervalSplitAE) {
                annotation.addInterval(key.getLeft().toInterval(deferSwap, true, complEdge));
            }
            if (key.getRight().getSequenceIndex() == referenceIndex && comple) {
                annotation.addInterval(key.getRight().toInterval(deferSwap, false, complEdge));
                invert = wasSwapped == null && !firstIntervalSplitAE;
            }
            if (invert) {
                // without orientation information, only the second interval was added, so describe the flipped junction
                key = key.reversed();
            }

            JunctionList.addVertexQualifiers(annotation, referenceIndex, key.getLeft(), referenceNames, true);
            JunctionList.addVertexQualifiers(annotation, referenceIndex, key.getRight(), referenceNames, false);
            annotation.addQualifier("ID", annotation.getName());
        }

        // Annotations with no intervals on this reference are dropped, e.g. the right-side half
        // when the right vertex is on another sequence.
        if (annotation.getIntervals().size() > 0) {
            annotations.add(annotation);
        }
    }


    /**
     * Pads with nulls up to the left vertex's sequence index and creates each counter on first
     * use, as addJunctionCount does.
     */
    private void addReadCount(List<Counter<Junction>> junctions, Junction junction, int count) {
        int id = junction.getLeft().getSequenceIndex();
        while (junctions.size() <= id) {
            junctions.add(null);
        }
        Counter<Junction> readCounts = junctions.get(id);
        if (readCounts == null) {
            readCounts = new Counter<Junction>();
            junctions.set(id, readCounts);
        }
        readCounts.add(junction, count);
    }


    /**
     * Another pass is allowed only after the first iteration, with iteration enabled and junction
     * mode off.
     */
    public boolean shouldIterate() {
        return iterationEnabled && !firstIteration && !junctionsEnabled;
    }

    /**
     * Appended by addAnnotation to rearrangement or fusion labels.
     */
    public static final String INVERSION_SUFFIX = " (inversion)";
}
