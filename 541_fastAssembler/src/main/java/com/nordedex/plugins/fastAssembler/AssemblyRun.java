/*
 * Holds the state of one read-mapping run: read counters, one ReadMapper per reference sequence,
 * mode flags for ordinary, final, junction-analysis, junction-check and insertion-check passes,
 * and junction lists filled by concurrent callers. The constructor sizes the trackers from the
 * reference index and reports starting progress. During a final pass, alignments go through
 * applyAlignment, which records discovered junctions in pendingJunctions, records junctions
 * overlapping an alignment as potential ones, or records gaps inside insertions. buildJunctionSets
 * turns pending junctions into per-reference JunctionSets and clears both lists.
 * createJunctionDocuments turns pending junctions into annotation tracks on the reference
 * documents and saves them; it reads junctionCounts, which only a buildJunctionSets call during
 * junction analysis sets.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

import unnamed.AssemblyLog;
import unnamed.CountingSet;
import unnamed.JunctionScoring;
import unnamed.JunctionSet;
import unnamed.MappingStore;
import unnamed.ReferenceIndex;

/**
 * State and data associated with a particular assembly using the fast assembler.
 */
class AssemblyRun {

    /**
     * Maps the two flags to four labels: gap with intron gives "Intron", gap alone gives
     * "Deletion", intron alone gives "Fusion", neither gives "Rearrangement".
     * addJunctionAnnotation passes the run's intronMode as the second flag.
     */
    public static String describeJunction(boolean isGap, boolean isIntron) {
        if (isGap) {
            return isIntron ? "Intron" : "Deletion";
        }
        if (isIntron) {
            return "Fusion";
        } else {
            return "Rearrangement";
        }
    }

    /**
     * Qualifier names and type labels written onto the junction annotations and tracks built
     * below.
     */
    public static final String INTRON_SIZE_QUALIFIER = "Intron Size";
    public static final String DELETION_SIZE_QUALIFIER = "Deletion Size";
    public static final String INSERTION_SIZE_QUALIFIER = "Insertion Size";
    public static final String INSERTION_TYPE = "Insertion";
    /**
     * Number of reference sequences in the input; sizes both referenceTrackers and junctionSets.
     */
    private final int referenceCount;

    public static final String REARRANGEMENT_DISTANCE_QUALIFIER = "Rearrangement Distance";
    public static final String FUSION_DISTANCE_QUALIFIER = "Fusion Distance";

    public static final String READS_USING_QUALIFIER = "Reads using";
    public static final String READS_SUPPORTING_QUALIFIER = "Reads supporting discovery";

    public static final String JUNCTION_TYPE_QUALIFIER = "Junction Type";

    public static final String INSERTION_QUALIFIER = "Insertion";

    /**
     * Taken from the options; selects intron or deletion wording and the gap size passed to
     * ReferenceIndex.maxGapSize.
     */
    private final boolean intronMode;
    public static final String INVERSION_SUFFIX = " (inversion)";

    /**
     * Read once from options.maxIntrons() at construction.
     */
    public final int mappingLimit;

    /**
     * Atomic so different threads can read and set it without taking a lock.
     */
    AtomicBoolean finished = new AtomicBoolean(false);

    AtomicBoolean stopRequested = new AtomicBoolean(false);    
    /**
     * Both counters are read and written under countLock; checkReadCounts requires their sum to
     * stay at or below totalReadSequences.
     */
    long unusedReadCount = 0;
    long matchedReadCount = 0;
    /**
     * Indexed by reference index; adjustAlignment reads each tracker's circularOriginOffset and
     * applyAlignment reads its circular flag and length.
     */
    ReadMapper[] referenceTrackers;
    final Object countLock = new Object(); // lock for reading/updating unusedReadCount and matchedReadCount
    final Object bufferLock = new Object();
    final AssemblerInput input;
    AssemblerInput.Reads reads;
    /**
     * During junction analysis and check passes, progress reports this as the matched count, with
     * zero unmatched.
     */
    long currentReadTotal = 0;
        

    public FastAssemblyOptions options;
    ProgressListener progressListener;
    /**
     * Denominator for the progress fraction and the upper bound checked by checkReadCounts.
     */
    long totalReadSequences;
    public ReferenceIndex referenceStore;
    public JunctionScoring scoring;
    public Assembler.Callback callback;
    boolean started = false;
    boolean fastMode = false;
    boolean accurateMode = false;
    final boolean unlimited;
    Scores scores;

    public long indexBuildTime;
    public long assemblyTime;
    public long mapReadsTime;
    public long collateTime;
    public long createSequencesTime;
    public long createDocumentTime;
    public long fineTuneTime;
    public String fineTuneLabel;
    public boolean generateContigs = false;
    public boolean saveUsedReads = false;
    public boolean saveMates = false;
    private long totalReferenceLength = 0;
    public boolean useAllReads = true;
    public boolean keepUnmatched = true;
    public boolean freshInput = false;
    public int iterationIndex = 0;
    public long firstIterationMatches;
    public long bestIterationMatches;
    /**
     * Per-read mappings, looked up by read index in getAlignments and getEndAlignments and cleared
     * by releaseResources.
     */
    public final MappingStore readStore = new MappingStore();
    public int maxIterations;
    public int iterationsPerformed;
    public byte[] sequenceBytes;
    public boolean saveOnDisk;
    public IterationState iterationState;
    public boolean finalPass = false;
    /**
     * At most one of the three final-pass modes below is expected at a time; describeProgress
     * tests them in this order and reports the first one set.
     */
    public boolean junctionAnalysis = false; // final pass analyzing reads for junctions
    public boolean checkJunctions = false; // final pass checking reads against potential junctions
    public boolean checkInsertions = false; // final pass checking reads against potential insertions
    public int pendingTracks = 0;

    /**
     * addJunctions and addPotentialJunctions lock these lists, but buildJunctionSets,
     * buildJunctionRanks and createJunctionDocuments read and clear them without a lock, so they
     * must run only after every adding call has returned.
     */
    private final List<JunctionSet.Junction> pendingJunctions = new ArrayList<JunctionSet.Junction>();
    private final List<JunctionSet.Junction> potentialJunctions = new ArrayList<JunctionSet.Junction>();

    /**
     * One entry per reference index; an entry stays null when that reference has no junctions, and
     * the whole array is null when no junctions were pending.
     */
    public JunctionSet[] junctionSets;
    /**
     * Set by buildJunctionSets when any summarized junction has a positive insertion length.
     */
    private boolean hasMatches;
    /**
     * Junction counts collected during junction analysis
     */
    private CountingSet<JunctionSet.Junction> junctionCounts;

    /**
     * Reads mode flags from the options and input first, then allocates one ReadMapper per
     * reference inside the try. If fetching a reference fails partway, the catch disposes the
     * trackers already made before rethrowing. The last step sends a forced progress update, so a
     * run canceled at once fails here with Canceled.
     */
    public AssemblyRun(AssemblerInput input, ProgressListener progressListener, ReferenceIndex referenceStore, FastAssemblyOptions assemblyOptions, Assembler.Callback callback) throws DocumentOperationException {
        this.callback = callback;
        this.referenceStore = referenceStore;
        // Both flags stay false for any sensitivity other than the fast or accurate setting.
        fastMode = assemblyOptions.getSensitivity().equals(FastAssemblyOptions.FAST_SENSITIVITY);
        accurateMode = assemblyOptions.getSensitivity().equals(FastAssemblyOptions.ACCURATE_SENSITIVITY);
        options = assemblyOptions;
        saveUsedReads = input.isSaveUsedReads();
        // Mates are saved only when used reads are saved too.
        saveMates = input.isSaveUsedReads() && input.isSaveUsedReadsIncludeMates();
        generateContigs = input.isGenerateContigs();
        totalReadSequences = input.getNumberOfReadSequences();
        unlimited = options.getUnlimited();
        scores = referenceStore.getScores();
        intronMode = options.getIntronMode();
        mappingLimit = options.maxIntrons();
        // allocate and initialize reference trackers
        try {
            this.input = input;
            reads = input.getReads();
            this.progressListener = progressListener;
            referenceCount = input.getNumberOfReferenceSequences();
            referenceTrackers = new ReadMapper[referenceCount];
            for (int i = 0; i < referenceCount; i++) {
                int refLen = referenceStore.getReference(i).length;
                // Summed over all references so isSmallEnoughForMemory can compare it against the
                // on-disk threshold.
                totalReferenceLength += refLen;
                boolean circular = referenceStore.isCircular(i);
                referenceTrackers[i] = new ReadMapper(i, refLen, circular, 0);
            }
        }
        catch (DocumentOperationException ex) {
            // referenceTrackers is already allocated when getReference throws, so releaseResources
            // disposes the non-null entries made so far.
            releaseResources(); // release any allocated resources before rethrowing
            throw ex;
        }

        startProgress();
    }

    /**
     * Logs the breakdown only when the whole assembly took more than 1000 ms.
     */
    public void logTimings() {
        if (assemblyTime > 1000) {
            AssemblyLog.logFormat("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document", assemblyTime, indexBuildTime, mapReadsTime, collateTime, fineTuneTime, fineTuneLabel, createDocumentTime, createSequencesTime);
        }
    }

    /**
     * Returns at once if the trackers were never allocated; otherwise it disposes each non-null
     * tracker and empties the read store.
     */
    public void releaseResources() throws DocumentOperationException {
        if (referenceTrackers == null) {
            return;
        }
        for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
            if (referenceTrackers[i] != null) {
                referenceTrackers[i].dispose();
            }
        }
        readStore.clear();
    }

    public boolean isSmallEnoughForMemory() {
        SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
        // True only when the input keeps referenced documents on the contig and the summed
        // reference length is below the suggested on-disk minimum.
        return input.isSetReferencedDocumentsOnContig() && totalReferenceLength < SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
    }

    /**
     * Linear mapping applies only when the option is on and the reference is not circular.
     */
    public boolean isReferenceEligible(ReadMapper tracker) {
        return options.isLinearMappingEnabled() && !tracker.circular;
    }
    
    /**
     * An empty message makes updateProgress use the default mapping message, and forcing it also
     * checks the counts and sets the progress fraction.
     */
    public void startProgress() throws DocumentOperationException.Canceled {
        updateProgress("", true);
    }

    public void updateProgress(String message) throws DocumentOperationException.Canceled {
        updateProgress(message, false);
    }

    /**
     * Prefixes progress text during multi-iteration runs outside the final pass. For example,
     * maxIterations 5 and iterationIndex 1 give "Iteration 2 of up to 5: ", while maxIterations 3
     * gives "Iteration 2 of 3: ". A single iteration or the final pass gives an empty string.
     */
    public String iterationLabel() {
        if (maxIterations > 1 && !finalPass) {
            if (hasIterationCap()) {
                return String.format("Iteration %,d of up to %,d: ", iterationIndex + 1, maxIterations);
            }
            return String.format("Iteration %,d of %,d: ", iterationIndex + 1, maxIterations);
        }
        return "";
    }

    /**
     * A maximum of five or more is worded as an upper bound ("up to") in labels and reports, not
     * as an exact count.
     */
    private boolean hasIterationCap() {
        return maxIterations >= 5;
    }

    /**
     * Adds nothing for single-iteration runs; otherwise it reports iterations performed plus the
     * first and best iteration match counts, joined with HTML line breaks.
     */
    public void addAssemblyReport() {
        if (maxIterations <= 1) {
            return;
        }
        String notes = hasIterationCap()
                ? String.format("Performed %,d of up to %,d iterations.", iterationsPerformed, maxIterations)
                : String.format("Performed %,d iterations.", iterationsPerformed);
        notes += String.format("<br>First iteration matched %,d reads.", firstIterationMatches);
        notes += String.format("<br>Best iteration matched %,d reads.", bestIterationMatches);
        callback.addAssemblyReportText(notes);
    }

    /**
     * Takes both counts under countLock so the pair is consistent, then builds the text outside
     * the lock. Junction passes report currentReadTotal alone. Otherwise, with matched 800 and
     * unmatched 200, it reads "Matched: 800. Unmatched: 200.".
     */
    public String describeProgress() {
        long matchedReads, unmatchedReads;
        synchronized (countLock) {
            if (junctionAnalysis || checkJunctions || checkInsertions) {
                matchedReads = currentReadTotal;
                unmatchedReads = 0;
            }
            else {
                matchedReads = matchedReadCount;
                unmatchedReads = unusedReadCount;
            }
        }
        if (junctionAnalysis) {
            return String.format("Analyzed %,d reads for junctions.", matchedReads);
        }
        if (checkJunctions) {
            return String.format("Checked %,d reads against potential junctions.", matchedReads);
        }
        if (checkInsertions) {
            return String.format("Checked %,d reads against potential insertions.", matchedReads);
        }
        // After the first iteration the count covers only the current iteration, so the label says
        // so.
        String progressText1 = (iterationIndex > 0 && !finalPass) ? "This iteration matched" : "Matched";
        String progressText2 = String.format(progressText1 + ": %,d. Unmatched: %,d.", matchedReads, unmatchedReads);
        if (maxIterations > 1 && !finalPass) {
            String firstIterationText = String.format("First iteration matched: %,d.", firstIterationMatches);
            String bestIterationText = String.format("Best iteration matched: %,d.", bestIterationMatches);
            String text = "";
            // The first-iteration figure appears from the second iteration on; the best-iteration
            // figure appears only from the third.
            if (iterationIndex > 0) {
                text += " " + firstIterationText + "<br>";
            }
            if (iterationIndex > 1) {
                text += bestIterationText + " ";
            }
            return text + progressText2;
        }
        else {
            return progressText2;
        }
    }
    
    /**
     * Always sets the message, built from the iteration label, the given or default text and the
     * count description. Only a forced update checks counts and sets the fraction. checkReadCounts
     * may throw IllegalStateException here, and a true result from setProgress, meaning the user
     * canceled, becomes Canceled.
     */
    public void updateProgress(String message, boolean forceUpdate) throws DocumentOperationException.Canceled {
        if (message.isEmpty()) {
            // An empty message stands for the default "Mapping N sequences." text used by
            // startProgress.
            message = String.format("Mapping %,d sequences. ", totalReadSequences);
        }
        message = iterationLabel() + message + describeProgress();
        progressListener.setMessage(message);

        if (forceUpdate) {
            long matchedReads, unmatchedReads, totalReads;
            synchronized (countLock) {
                if (junctionAnalysis || checkJunctions || checkInsertions) {
                    matchedReads = currentReadTotal;
                    unmatchedReads = 0;
                }
                else {
                    checkReadCounts();                    
                    matchedReads = matchedReadCount;                    
                    unmatchedReads = unusedReadCount;
                }
                totalReads = totalReadSequences;
            }
            // For example, 600 matched and 200 unmatched of 1000 reads give progress 800 of 1000.
            if (progressListener.setProgress(matchedReads + unmatchedReads, totalReads)) {
                throw new DocumentOperationException.Canceled();
            }
        }
    }

    /**
     * Contigs are needed either when asked for or when only some reads are used, since the used
     * reads then come from contigs.
     */
    public boolean needsContigs() {
        return generateContigs || !useAllReads;
    }

    /**
     * Returns a null or empty mapping list as is. Otherwise it returns a new list with each
     * alignment shifted for its reference's circular origin offset.
     */
    public List<ReferenceIndex.Alignment> getAlignments(long readIndex) throws DocumentOperationException {
        List<ReferenceIndex.Alignment> mappings = readStore.getMappings(readIndex);
        if (mappings == null || mappings.isEmpty()) {
            return mappings;
        }
        List<ReferenceIndex.Alignment> adjusted = new ArrayList<ReferenceIndex.Alignment>();
        for (ReferenceIndex.Alignment mapping : mappings) {
            adjusted.add(adjustAlignment(mapping));
        }
        return adjusted;
    }

    /**
     * Null pairs are kept in place so positions in the returned list still line up with the stored
     * pairs; each non-null pair is rebuilt with both ends adjusted and its orientation and score
     * kept.
     */
    public List<ReferenceIndex.PairedAlignment> getEndAlignments(long readIndex) throws DocumentOperationException {
        List<ReferenceIndex.PairedAlignment> mappings = readStore.getPairedMappings(readIndex);
        if (mappings == null || mappings.isEmpty()) {
            return mappings;
        }
        List<ReferenceIndex.PairedAlignment> adjusted = new ArrayList<ReferenceIndex.PairedAlignment>();
        for (ReferenceIndex.PairedAlignment mapping : mappings) {
            if (mapping != null) {
                mapping = new ReferenceIndex.PairedAlignment(adjustAlignment(mapping.first), adjustAlignment(mapping.second), mapping.orientation, mapping.score);
            }
            adjusted.add(mapping);
        }
        return adjusted;
    }

    /**
     * Undoes a positive circular origin offset on the reference start, wrapping below zero by the
     * real reference length. For example, offset 100, start 40 and length 1000 give 40 − 100 =
     * −60, then 940. A new Alignment is built from the given one before shifting, and an offset of
     * zero returns the input unchanged.
     */
    private ReferenceIndex.Alignment adjustAlignment(ReferenceIndex.Alignment alignment) {
        if (alignment != null) {
            ReadMapper refTracker = referenceTrackers[alignment.referenceIndex];
            int offset = refTracker.circularOriginOffset;
            if (offset > 0) {
                // Remap alignment to shifted position
                alignment = new ReferenceIndex.Alignment(alignment);
                alignment.referenceStart -= offset;
                if (alignment.referenceStart < 0) {
                    alignment.referenceStart += refTracker.realReferenceLength;
                }
            }
        }
        return alignment;
    }

    /**
     * Collects junctions for junction analysis
     * @param junctions The junctions to be added
     */
    public void addJunctions(List<JunctionSet.Junction> junctions) {
        // Each junction is resolved against the reference index before storing. The list lock
        // keeps concurrent callers from corrupting it; an empty input skips taking the lock.
        if (!junctions.isEmpty()) {
            synchronized (pendingJunctions) {
                for (JunctionSet.Junction junction : junctions) {
                    pendingJunctions.add(junction.resolve(referenceStore));
                }
            }
        }
    }

    /**
     * Unlike addJunctions, these are stored exactly as given, without resolving.
     */
    public void addPotentialJunctions(List<JunctionSet.Junction> junctions) {
        if (!junctions.isEmpty()) {
            synchronized (potentialJunctions) {
                potentialJunctions.addAll(junctions);
            }
        }
    }

    /**
     * Build junction sets per reference sequence from the pending junctions, then clear the pending and potential junctions.
     */
    public void buildJunctionSets() {
        // Resets the insertion flag so foundMatches reflects only this build.
        hasMatches = false;        
        List<List<JunctionSet.Junction>> lengthJunctionSets = new ArrayList<List<JunctionSet.Junction>>();
        CountingSet<JunctionSet.Junction> junctionDatabase = new CountingSet<JunctionSet.Junction>();
        for (JunctionSet.Junction junction : pendingJunctions) {
            // Junctions are stored normalized and bucketed by left reference index; a
            // cross-reference junction is also stored reversed under its other reference, so each
            // reference's set sees it.
            junction = junction.normalized();
            addToLengthBucket(lengthJunctionSets, junction);
            if (!junction.isSameReference()) {
                // Also add the reversed junction so it is listed under its other reference sequence
                addToLengthBucket(lengthJunctionSets, junction.reversed());
            }
            // The discovery database counts each normalized junction once per pending entry, so
            // repeated discoveries raise its count.
            junctionDatabase.add(junction.normalized());
        }
        CountingSet<JunctionSet.Junction> potentialJunctionSet = null;
        // The potential-junction counts are built only in a check-junctions pass; otherwise
        // summarize receives null.
        if (checkJunctions) {
            potentialJunctionSet = new CountingSet<JunctionSet.Junction>();
            for (JunctionSet.Junction junction : potentialJunctions) {
                potentialJunctionSet.add(junction.normalized());
            }
        }
        // Kept only from the analysis pass; buildJunctionAnnotations later reads these counts as
        // the "Reads supporting discovery" figure.
        if (junctionAnalysis) {
            junctionCounts = junctionDatabase;
        }
        junctionSets = null;
        // The bucket list may be shorter than referenceCount, so references past its end keep null
        // junction sets.
        if (lengthJunctionSets.size() > 0) {
            junctionSets = new JunctionSet[referenceCount];
            int junctionLimit = options.getJunctionLimit();
            for (int i = 0; i < lengthJunctionSets.size(); i++) {
                List<JunctionSet.Junction> junctions = lengthJunctionSets.get(i);
                if (junctions == null) {
                    continue;
                }
                JunctionSet.Collector junctionFinder = new JunctionSet.Collector();                
                for (JunctionSet.Junction junction : junctions) {
                    junctionFinder.add(junction);
                }
                // Reduces each reference's raw junctions to summaries, limited by the configured
                // junction limit and weighed against the potential counts when present.
                List<JunctionSet.Junction> junctionSummaries = junctionFinder.summarize(junctionLimit, 10, potentialJunctionSet, 9);
                for (JunctionSet.Junction junction : junctionSummaries) {
                    if (junction.getInsertionLength() > 0) {
                        hasMatches = true;
                    }
                }
                junctionSets[i] = new JunctionSet(i, junctionSummaries);
            }
        }
        // Both lists are emptied even when no sets were built, so the next pass starts with no
        // pending or potential junctions.
        pendingJunctions.clear();
        potentialJunctions.clear();
    }

    /**
     * Reflects only the most recent buildJunctionSets call; it is false before any call.
     */
    public boolean foundMatches() {
        return hasMatches;
    }

    /**
     * Pads the list with nulls so the bucket index equals the left reference index. For example,
     * index 3 on an empty list adds four nulls and then puts a new bucket at position 3.
     */
    private void addToLengthBucket(List<List<JunctionSet.Junction>> lengthJunctionSets, JunctionSet.Junction junction) {
        int bucketIndex = junction.getLeft().getReferenceIndex();
        while (lengthJunctionSets.size() <= bucketIndex) {
            lengthJunctionSets.add(null);
        }
        List<JunctionSet.Junction> bucket = lengthJunctionSets.get(bucketIndex);
        if (bucket == null) {
            bucket = new ArrayList<JunctionSet.Junction>();
            lengthJunctionSets.set(bucketIndex, bucket);
        }
        bucket.add(junction);
    }

    /**
     * Outside the final pass, or with a null list, nothing is applied; null pairs are skipped. The
     * result tells the caller whether a junction or insertion check pass is running, the same
     * value applyAlignments and applyAlignment return.
     */
    public boolean applyEndAlignments(List<ReferenceIndex.PairedAlignment> alignmentPairs, int mappingsPerEnd, int readIndex) {
        if (finalPass && alignmentPairs != null) {
            for (ReferenceIndex.PairedAlignment alignmentPair : alignmentPairs) {
                if (alignmentPair != null) {
                    applyAlignment(alignmentPair.first, mappingsPerEnd);
                    applyAlignment(alignmentPair.second, readIndex);
                }
            }
        }
        return checkJunctions || checkInsertions;
    }

    public boolean applyAlignments(List<ReferenceIndex.Alignment> matches, int readIndex) {
        if (finalPass && matches != null) {
            for (ReferenceIndex.Alignment match : matches) {
                applyAlignment(match, readIndex);
            }
        }
        return checkJunctions || checkInsertions;
    }

    /**
     * Serializes addGap, since the same junction object can be reached from alignments handled by
     * different threads.
     */
    private final Object insertionLock = new Object();

    /**
     * Works in one of three modes. In an insertion check it walks the alignment and records gaps
     * inside insertions on their junctions. In another final pass it records junctions overlapping
     * the alignment as potential ones and adds the alignment's discovered junctions. Otherwise it
     * does nothing.
     */
    public boolean applyAlignment(ReferenceIndex.Alignment alignment, int readIndex) {
        if (checkInsertions && alignment != null) {
            // Collate gap information for the insertions along this alignment
            int referenceIndex = alignment.referenceStart;
            int referenceStep = alignment.reversed ? -1 : 1;
            int gapIndex = 0;
            int junctionIndex = 0;
            for (int readStep = 0; readStep < alignment.getLength(); readStep++) {
                // At a gap position the walk skips the gap's length without moving along the
                // reference.
                if (gapIndex < alignment.gapPositions.length && readStep == alignment.gapPositions[gapIndex]) {
                    readStep += alignment.gapLengths[gapIndex];
                    gapIndex++;
                    // Undoes the loop's own increment. For example, a gap at step 5 of length 3
                    // sets readStep to 7, and the increment then resumes at 8.
                    readStep--; // Back negate later increment
                }
                else {
                    // Junctions are met in order, and a junction applies when the reference
                    // position reaches its left breakpoint.
                    if (junctionIndex < alignment.junctions.length && alignment.junctions[junctionIndex].getLeft().getPosition() == referenceIndex) {
                        JunctionSet.Junction junction = alignment.junctions[junctionIndex];
                        int insertionSize = junction.getInsertionLength();
                        // For an insertion, the walk steps into the inserted bases and records
                        // each gap inside them on the junction, as a position relative to the
                        // current step plus its length.
                        if (insertionSize > 0) {
                            readStep++;
                            while (gapIndex < alignment.gapPositions.length && alignment.gapPositions[gapIndex] <= readStep + insertionSize) {
                                int pos = alignment.gapPositions[gapIndex] - readStep;
                                int len = alignment.gapLengths[gapIndex];
                                synchronized (insertionLock) {
                                    junction.addGap(pos, len);
                                }
                                readStep += alignment.gapLengths[gapIndex];
                                gapIndex++;
                            }
                            // Move to last part
                            readStep += insertionSize - 1;
                        }
                        junction.getRight().getReferenceIndex();
                        // Continues from the junction's right breakpoint; the increment below then
                        // moves one step past it in the possibly flipped direction.
                        referenceIndex = junction.getRight().getPosition();
                        if (junction.changesStrand()) {
                            referenceStep *= -1;
                        }
                        junctionIndex++;
                    }
                    referenceIndex += referenceStep;
                }
            }
        }
        else if (finalPass && alignment != null) {
            // Splits the alignment into per-reference parts and gathers each part's overlapping
            // junctions from that reference's set as potential junctions.
            if (checkJunctions && junctionSets != null) {                
                List<ReferenceIndex.Alignment> alignments = (List<ReferenceIndex.Alignment>) alignment.split(readIndex, referenceStore, false);
                for (ReferenceIndex.Alignment alignmentPart : alignments) {
                    JunctionSet junctionSet = junctionSets[alignmentPart.referenceIndex];
                    if (junctionSet != null) {
                        int refEnd, refStart;
                        refStart = alignmentPart.referenceStart;
                        refEnd = refStart + alignmentPart.getLength();
                        // A reversed part counts down from referenceStart, so its range is rebuilt
                        // to end just past the start. For example, start 99 and length 50 give
                        // range 50 to 100.
                        if (alignmentPart.reversed) {
                            refEnd = alignmentPart.referenceStart + 1;
                            refStart = refEnd - alignmentPart.getLength();
                        }
                        // On a circular reference the range may cross the origin, so it is shifted
                        // by −2 to +2 reference lengths and clamped to 0..len. For example, len
                        // 1000 and range 950..1050 query 950..1000 unshifted and 0..50 shifted by
                        // −1.
                        if (referenceTrackers[alignmentPart.referenceIndex].circular) {
                            int len = referenceTrackers[alignmentPart.referenceIndex].referenceLength;
                            for (int i = -2; i <= 2; i++) {
                                addPotentialJunctions(junctionSet.junctionsInRange(Math.max(0, refStart + i * len), Math.min(refEnd + i * len, len))); //cater circular shifts
                            }
                        } else
                            addPotentialJunctions(junctionSet.junctionsInRange(Math.max(0, refStart), refEnd));
                    }
                }
            }
            // Discovered junctions are collected in any final pass that reaches this branch;
            // insertion checks take the first branch and never get here.
            if(alignment.discoveredJunctions!=null && alignment.discoveredJunctions.length>0) {
                addJunctions(Arrays.asList(alignment.discoveredJunctions));       
            }
        }
        return checkJunctions || checkInsertions;
    }

    /**
     * Assigns a rank to each pending junction; a junction and its reversed form share the same rank.
     * @return the rank of each junction
     */
    private Map<JunctionSet.Junction, Integer> buildJunctionRanks() {
        // Sorts pending junctions together with their reversed forms and numbers them from 1 in
        // sorted order. The first of a junction and its reverse to appear gets the next rank, and
        // the other reuses it. Lookups depend on the junction type's equals, hashCode and
        // ordering.
        Map<JunctionSet.Junction, Integer> junctionRanks = new HashMap<JunctionSet.Junction, Integer>();
        List<JunctionSet.Junction> activeJunctions = new ArrayList<JunctionSet.Junction>(pendingJunctions);
        for (JunctionSet.Junction junction : pendingJunctions) {
            activeJunctions.add(junction.reversed());
        }
        Collections.sort(activeJunctions);
        int rank = 1;
        for (JunctionSet.Junction junction : activeJunctions) {
            Integer existingRank = junctionRanks.get(junction);
            if (existingRank == null) {
                existingRank = rank++;
                junctionRanks.put(junction, existingRank);
                junctionRanks.put(junction.reversed(), existingRank);
            }
        }
        return junctionRanks;
    }

    /**
     * Groups normalized pending junctions by reference, listing cross-reference junctions under
     * both, then makes two passes over those references. The first gathers names and track
     * managers; the second adds a track of annotations to each reference document with junctions.
     * Documents that got a track are then saved with progress and cancellation.
     */
    public void createJunctionDocuments(AssemblerInput assemblerInput, ProgressListener progressListener) throws DocumentOperationException {
        List<SequenceAnnotationQualifier> sampleQualifiers = buildSampleQualifiers(assemblerInput, options);
        List<CountingSet<JunctionSet.Junction>> referenceJunctionSets = new ArrayList<CountingSet<JunctionSet.Junction>>(); // indexed by reference sequence
        Map<JunctionSet.Junction, Integer> junctionRanks = buildJunctionRanks();
        for (JunctionSet.Junction junction : pendingJunctions) {
            JunctionSet.Junction strandJunction = junction.normalized();                                            
            addToJunctionSet(referenceJunctionSets, strandJunction);
            if (strandJunction.getLeft().getReferenceIndex() != strandJunction.getRight().getReferenceIndex()) {
                // Also add the reversed junction so it is listed under its other reference sequence
                addToJunctionSet(referenceJunctionSets, strandJunction.reversed());
            }
        }
        Set<AnnotatedPluginDocument> docsToSave = new HashSet<AnnotatedPluginDocument>();
        List<String> referenceNames = new ArrayList<String>();
        String trackName = null;
        List<SequenceTrack.Manager> trackManagers = new ArrayList<SequenceTrack.Manager>();
        List<Object> referencedDocs = new ArrayList<Object>();
        // Two passes are needed because the track name must be unique across every manager and
        // each annotation needs every reference name, and both are known only once the first pass
        // ends.
        for (boolean collectingNames : new boolean[] {true, false}) {
            // Only references up to the highest index that has junctions are visited, so
            // referenceNames can be shorter than the number of references.
            for (int i = 0; i < referenceJunctionSets.size(); i++) {
                CountingSet<JunctionSet.Junction> junctions = referenceJunctionSets.get(i);
                SequenceAlignmentDocument.ReferencedSequence rs = assemblerInput.getReferenceSequenceReference(i);
                String referenceName = null;
                if (rs != null) {
                    referencedDocs.add(rs.getReferencedDocument().getDocument());
                    SequenceDocument referenceDoc = rs.getSequenceDocument(SequenceDocument.Alphabet.NUCLEOTIDE);
                    if (referenceDoc != null) {
                        if (collectingNames) {
                            referenceName = referenceDoc.getName();
                        }
                        SequenceTrack.Manager trackManager = null;
                        if (referenceDoc instanceof SequenceTrack.Manager.Provider) {
                            SequenceTrack.Manager.Provider provider = (SequenceTrack.Manager.Provider)referenceDoc;
                            trackManager = provider.getTrackManager(false);
                        }
                        if (trackManager != null) {
                            if (collectingNames) {
                                trackManagers.add(trackManager);
                            }
                            else {
                                // Second pass, we have track names and managers, emit track                                
                                List<SequenceAnnotation> junctionAnnotations = buildJunctionAnnotations(i, junctions, referenceNames, junctionRanks);
                                // A reference whose junctions were all filtered out gets no track
                                // and its document is not saved.
                                if (!junctionAnnotations.isEmpty()) {
                                    SequenceTrack newTrack = createJunctionTrack(trackName, junctionAnnotations, sampleQualifiers);
                                    // The new track is visible by default on the document with
                                    // this reference tracker's URN.
                                    newTrack.setDocumentVisibleByDefaultOn(referenceTrackers[i].getUrn());
                                    trackManager.addTrack(newTrack);
                                    // The set holds each referenced document once, however many
                                    // references add tracks to it.
                                    docsToSave.add(rs.getReferencedDocument());
                                }
                            }
                        }
                    }
                }
                if (collectingNames) {
                    // Falls back to the input's reference sequence name when no referenced
                    // nucleotide document supplied one.
                    if (referenceName == null) {
                        referenceName = assemblerInput.getReferenceSequence(i, ProgressListener.EMPTY).getName();
                    }
                    referenceNames.add(referenceName);
                }
            }
            // The track is named "Junctions", with the sample name in parentheses when there is
            // one, then made unique among the managers collected in the first pass.
            if (collectingNames) {
                String baseTrackName = "Junctions";
                String prototypeName = assemblerInput.getSampleName();
                if (!prototypeName.isEmpty()) {
                    baseTrackName += " (" + prototypeName + ")";
                }
                trackName = SequenceTrack.Manager.getUniqueTrackName(trackManagers, baseTrackName);
            }
        }
        // Progress is split into one subtask per document, and cancellation is checked before each
        // save.
        CompositeProgressListener job = new CompositeProgressListener(progressListener, docsToSave.size());
        for (AnnotatedPluginDocument annotatedDoc : docsToSave) {
            job.beginSubtask();
            if (job.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            annotatedDoc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, job);
        }
        AssemblyLog.log("Finished creating " + trackManagers.size() + " track managers " + trackManagers.hashCode() + "/" + referencedDocs.hashCode());
    }

    /**
     * Qualifiers common to every junction track: sample name, sensitivity label, maximum intron or
     * deletion size (or "Unlimited") and creation time.
     */
    private List<SequenceAnnotationQualifier> buildSampleQualifiers(AssemblerInput assemblerInput, FastAssemblyOptions options) {
        List<SequenceAnnotationQualifier> sampleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
        sampleQualifiers.add(new SequenceAnnotationQualifier("Sample Name", assemblerInput.getSampleName()));
        sampleQualifiers.add(new SequenceAnnotationQualifier("Sensitivity", options.getSensitivityOption().getLabel()));
        sampleQualifiers.add(new SequenceAnnotationQualifier("Maximum " + (intronMode ? "Intron" : "Deletion") + " Size", options.isMaximumGapSizeUnlimited() ? "Unlimited" : StringUtilities.commaFormat(options.getMaximumGapSize())));
        sampleQualifiers.add(new SequenceAnnotationQualifier("Creation Time", StringUtilities.formatDateNicely(new Date(), false)));
        return sampleQualifiers;
    }

    /**
     * Annotations are colored by their supporting-read count, and the same value-to-color map,
     * with entries at 1 and 5, is set for the reads-using qualifier too.
     */
    private SequenceTrack createJunctionTrack(String trackName, List<SequenceAnnotation> junctionAnnotations, List<SequenceAnnotationQualifier> sampleQualifiers) {
        SequenceTrack newTrack = new SequenceTrack(trackName);
        newTrack.setQualifiers(sampleQualifiers);
        newTrack.setAnnotations(junctionAnnotations);
        newTrack.setAnnotationColoringQualifier(READS_SUPPORTING_QUALIFIER);
        Map<Double, Color> coloring = new LinkedHashMap<Double, Color>();
        coloring.put(1.0, new Color(0, 255, 255));
        coloring.put(5.0, new Color(0, 255, 0));
        newTrack.setAnnotationColoringQualifierColors(READS_SUPPORTING_QUALIFIER, coloring);
        newTrack.setAnnotationColoringQualifierColors(READS_USING_QUALIFIER, coloring);
        return newTrack;
    }

    /**
     * Turns one reference's counted junctions into annotations; a null set gives an empty list.
     */
    private List<SequenceAnnotation> buildJunctionAnnotations(int referenceIndex, CountingSet<JunctionSet.Junction> junctions, List<String> referenceNames, Map<JunctionSet.Junction, Integer> junctionRanks) {
        if (junctions == null) {
            return Collections.emptyList();
        }
        List<SequenceAnnotation> junctionAnnotations = new ArrayList<SequenceAnnotation>();
        for (JunctionSet.Junction junction : junctions.elements()) {
            // Since && binds tighter than ||, this skips non-insertion junctions whose gap is
            // within 3 under the scoring, and insertions of zero length.
            if (!junction.isInsertion() && junction.isGapWithin(3, scoring) || junction.isInsertion() && junction.getInsertionLength() < 1) {
                continue;
            }            
            // Reads using a junction count both its orientations in this reference's set;
            // discovery support comes from the counts kept during junction analysis.
            int usingTotal = junctions.count(junction) + junctions.count(junction.reversed());
            int discoveryTotal = junctionCounts.count(junction.normalized());
            int junctionRank = junctionRanks.get(junction);
            // Insertions and junctions whose gap fits the maximum gap size become one annotation
            // covering both sides; other junctions get separate left and right annotations sharing
            // one rank.
            if (junction.isInsertion() || junction.isGapWithin(ReferenceIndex.maxGapSize(intronMode), null)) {
                addJunctionAnnotation(junctionAnnotations, referenceIndex, junction, usingTotal, discoveryTotal, referenceNames, true, true, junctionRank);
            }
            else {

                // Add left side junction annotation
                addJunctionAnnotation(junctionAnnotations, referenceIndex, junction, usingTotal, discoveryTotal, referenceNames, true, false, junctionRank);

                // Add right side junction annotation
                addJunctionAnnotation(junctionAnnotations, referenceIndex, junction, usingTotal, discoveryTotal, referenceNames, false, true, junctionRank);
            }
        }
        return junctionAnnotations;
    }

    /**
     * Builds one annotation named after the junction rank, with read counts, a size or distance
     * qualifier and a type, then adds intervals for the requested sides. The annotation is kept
     * only if at least one interval was added.
     */
    private void addJunctionAnnotation(
            List<SequenceAnnotation> junctionAnnotations,
            int referenceIndex,
            JunctionSet.Junction junction,
            int usingTotal,
            int discoveryTotal,
            List<String> referenceNames,
            boolean addLeft,
            boolean addRight,
            int junctionRank) {
        SequenceAnnotation junctionAnnotation = new SequenceAnnotation("junction " + junctionRank, "Junction");
        junctionAnnotation.addQualifier(READS_USING_QUALIFIER, "" + usingTotal);
        junctionAnnotation.addQualifier(READS_SUPPORTING_QUALIFIER, "" + discoveryTotal);
        boolean isGapped = junction.isGapWithin(ReferenceIndex.maxGapSize(intronMode), scoring);
        JunctionSet.Junction safeJunction;
        // For example, a gapped junction in intron mode is typed "Intron", while an ungapped
        // same-reference junction that changes strand outside intron mode becomes "Rearrangement
        // (inversion)".
        String junctionType = junction.isInsertion() ? INSERTION_TYPE : describeJunction(isGapped, intronMode);
        if (junction.isInsertion()) {
            junctionAnnotation.addQualifier(INSERTION_SIZE_QUALIFIER, "" + junction.getInsertionLength());
        }
        else if (isGapped) {
            junctionAnnotation.addQualifier(intronMode ? INTRON_SIZE_QUALIFIER : DELETION_SIZE_QUALIFIER, "" + junction.getDistance(scoring));
        }
        else {
            junctionAnnotation.addQualifier(intronMode ? FUSION_DISTANCE_QUALIFIER : REARRANGEMENT_DISTANCE_QUALIFIER, "" + junction.getDistance(scoring));
            if (junction.changesStrand() && junction.isSameReference()) {
                junctionType += INVERSION_SUFFIX;
            }
        }
        junctionAnnotation.addQualifier(JUNCTION_TYPE_QUALIFIER, junctionType);
        // A null or true splice direction keeps the junction as is; false switches to its reversed
        // form before intervals and breakpoints are taken.
        Boolean reverseForward = junction.getSpliceForward();
        if (reverseForward == null || reverseForward) {
            safeJunction = junction;
        }
        else {
            safeJunction = junction.reversed();
        }
        boolean skipRightForReverse = false;
        if (safeJunction.isInsertion()) {

            // First add interval
            int insertionPosInclusive = safeJunction.getRight().getPosition() + 1;
            junctionAnnotation.addInterval(SequenceAnnotationInterval.between(insertionPosInclusive - 1, insertionPosInclusive, safeJunction.getInsertionLength() + safeJunction.getAdditionalLength()));

            // Then add insertion info
            String bases = safeJunction.getInsertedBases().toUpperCase();
            junctionAnnotation.addQualifier(INSERTION_QUALIFIER, bases);
            // Keeps the rank-based name as an ID before the name is replaced by the uppercase
            // inserted bases.
            junctionAnnotation.addQualifier("ID", junctionAnnotation.getName()); // keep the original name as ID
            junctionAnnotation.setName(bases);
        }
        else {

            boolean isSpliceJunction = safeJunction.getSpliceForward() != null;
            boolean addBoth = addLeft && addRight;
            // Only sides lying on this reference get intervals, so a cross-reference junction's
            // annotation on each reference carries only its local side.
            if (safeJunction.getLeft().getReferenceIndex() == referenceIndex && addLeft) {
                junctionAnnotation.addInterval(safeJunction.getLeft().toInterval(isSpliceJunction, true, addBoth));
            }
            if (safeJunction.getRight().getReferenceIndex() == referenceIndex && addRight) {
                junctionAnnotation.addInterval(safeJunction.getRight().toInterval(isSpliceJunction, false, addBoth));
                // With no splice direction and only the right side shown, the junction is reversed
                // so the breakpoint qualifiers below list that side first.
                if (reverseForward == null && !addLeft) {
                    skipRightForReverse = true;
                }
            }
            if (skipRightForReverse) {
                safeJunction = safeJunction.reversed();
            }

            // Add endpoint details for both sides of the junction
            JunctionSet.addBreakpointQualifiers(junctionAnnotation, referenceIndex, safeJunction.getLeft(), referenceNames, true);
            JunctionSet.addBreakpointQualifiers(junctionAnnotation, referenceIndex, safeJunction.getRight(), referenceNames,  false);
        }

        // Only keep annotations that have intervals
        if (junctionAnnotation.getIntervals().size() > 0) {
            junctionAnnotations.add(junctionAnnotation);
        }
    }

    /**
     * Same padding rule as addToLengthBucket, but the CountingSet also counts repeats, and
     * buildJunctionAnnotations uses those counts as reads-using totals.
     */
    private void addToJunctionSet(List<CountingSet<JunctionSet.Junction>> referenceJunctionSets, JunctionSet.Junction junction) {
        int bucketIndex = junction.getLeft().getReferenceIndex();
        while (referenceJunctionSets.size() <= bucketIndex) {
            referenceJunctionSets.add(null);
        }
        CountingSet<JunctionSet.Junction> junctions = referenceJunctionSets.get(bucketIndex);
        if (junctions == null) {
            junctions = new CountingSet<JunctionSet.Junction>();
            referenceJunctionSets.set(bucketIndex, junctions);
        }
        junctions.add(junction);
    }

    /**
     * Unmatched reads are reported only when kept, when only some reads are used, and outside the
     * final pass.
     */
    public boolean shouldReportUnmatched() {
        return keepUnmatched && !useAllReads && !finalPass;
    }

    /**
     * Runs under countLock from updateProgress. For example, 700 unused plus 400 matched against
     * 1000 reads throws IllegalStateException naming all three values.
     */
    public void checkReadCounts() {
        if (unusedReadCount + matchedReadCount > totalReadSequences) {
            throw new IllegalStateException("numberOfUnusedReads=" + unusedReadCount + " numberOfMatchedReads=" + matchedReadCount + " numberOfReadSequences=" + totalReadSequences);
        }
    }    
}
