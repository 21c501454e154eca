/*
 * Holds the shared, changing state of one read-mapping assembly run. The constructor derives mode
 * flags from the options, creates one ReadMapper per reference while summing the reference
 * lengths, and then reports initial progress. Matched and unmatched read counters are read under
 * countLock, and progress messages are built from an iteration prefix, a label and a match summary
 * drawn from those counters. Callers set the timing and iteration fields, which are turned into a
 * log line or an assembly report. Read matches and placements come from matchIndex and are shifted
 * back into original reference coordinates using each ReadMapper's shift.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.align.scores.Scores;
import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.MatchIndex;
import unnamed.BlastOutput;

class AssemblyState2 {
    AtomicBoolean cancelled = new AtomicBoolean(false);
    AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Read counters; methods here copy them while holding countLock so each snapshot is a
     * consistent pair.
     */
    long matchedReads = 0;
    long unmatchedReads = 0;

    ReadMapper[] referenceStates;
    final Object countLock = new Object();
    final Object progressLock = new Object();
    final AssemblerInput input;
    AssemblerInput.Reads reads;
    long mappedCount = 0;
    public FastAssemblyOptions options;
    ProgressListener progressListener;
    long totalSequences;
    public BlastOutput matcher;
    public Assembler.Callback callback;
    boolean useAlternateMode = false;
    boolean useMode1 = false;
    boolean useMode2 = false;

    Scores scores;
    public long indexBuildTime;
    public long assemblyTime;
    public long mapReadsTime;
    public long collateTime;
    public long createDocumentTime;
    public long createSequencesTime;
    public long fineTuneTime;

    public String fineTuneDescription;
    public boolean generateContigs = false;
    public boolean saveUsedReads = false;
    public boolean saveUsedReadsIncludeMates = false;
    private long referenceLengthTotal = 0; // this is the sum of length of reference sequence analyzed
    public boolean fineTuneEnabled = true;
    public boolean keepAllMatches = true;

    public boolean reportIterations = false;

    public boolean fineTuned = false;
    public int iterationIndex = 0;
    public long firstIterationMatches;
    public long bestIterationMatches;
    /**
     * Owned by this state and released in disposeReferences together with the reference mappers.
     */
    public final MatchIndex matchIndex = new MatchIndex();
    public int maxIterations;
    public int iterationsPerformed;
    public byte[] referenceBytes;
    public boolean contigsSaved;
    public ReadStager currentResult;

    public AssemblyState2(AssemblerInput input, ProgressListener progressListener, BlastOutput matcher, FastAssemblyOptions options, Assembler.Callback callback) throws DocumentOperationException {
        this.callback = callback;
        this.matcher = matcher;
        // Both flags compare the option value against fixed choices, so an unrecognised value
        // leaves both false.
        useMode1 = options.getMultipleBestMatches().equals(FastAssemblyOptions.mapToAll);
        useMode2 = options.getMultipleBestMatches().equals(FastAssemblyOptions.mapToNone);
        this.options = options;
        this.saveUsedReads = input.isSaveUsedReads();
        // Mates are only saved when used reads are saved at all.
        this.saveUsedReadsIncludeMates = input.isSaveUsedReads() && input.isSaveUsedReadsIncludeMates();
        this.generateContigs = input.isGenerateContigs();
        totalSequences = input.getNumberOfReadSequences();
        scores = matcher.getScores();
        // On failure, any mappers already created are disposed before the exception is rethrown.
        try {
            this.input = input;
            this.reads = input.getReads();
            this.progressListener = progressListener;
            referenceStates = new ReadMapper[input.getNumberOfReferenceSequences()];
            for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
                int length = matcher.getReferenceSequence(i).length;
                // Summed over every reference; shouldBuildContigsOnDisk compares this total
                // against the builder's suggested minimum.
                referenceLengthTotal += length;
                boolean circular = matcher.isCircular(i);
                referenceStates[i] = new ReadMapper(i, length, circular, 0);
            }
        } catch (DocumentOperationException e) {
            disposeReferences();
            throw e;
        }
        // This passes maybeCancel as true, so a cancellation at this point aborts construction
        // with Canceled.
        reportInitialProgress();
    }

    public void logTimings() {
        // Logs only when the whole assembly took more than 1000 ms.
        if (assemblyTime > 1000) {
            DebugLog.log("Took %,d ms to assemble (%,d ms to build index; %,d ms to map reads; %,d ms to collate; %,d to fine tune (%s) %,d to create sequences; %,d to create document",
                    assemblyTime, indexBuildTime, mapReadsTime, collateTime, fineTuneTime, fineTuneDescription, createSequencesTime, createDocumentTime);
        }
    }

    public void disposeReferences() throws DocumentOperationException {
        // Covers a constructor failure that happens before the mapper array exists.
        if (referenceStates == null) return;
        // Entries can be null if construction failed partway through the loop.
        for (int i = 0; i < input.getNumberOfReferenceSequences(); i++) {
            if (referenceStates[i] != null)
                referenceStates[i].dispose();
        }
        matchIndex.dispose();
    }

    public boolean shouldBuildContigsOnDisk() {
        SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
        // Returns true only when the input asks for referenced documents on the contig and the
        // summed reference length is below the builder's suggested minimum.
        if (input.isSetReferencedDocumentsOnContig() && referenceLengthTotal < SequenceListOnDisk.Builder.getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk())
        {
            return true;
        }
        return false;
    }

    public boolean shouldSkipReference(ReadMapper readMapper) {
        // A reference is skipped when fine tuning is enabled and the reference is not circular.
        return options.isFineTuningEnabled() && !readMapper.circular;
    }

    public void reportInitialProgress() throws DocumentOperationException.Canceled {
        updateProgress("", true);
    }

    public void reportProgress(String label) throws DocumentOperationException.Canceled {
        updateProgress(label, false);
    }

    public String getIterationPrefix() {
        // Example: with maxIterations 5 and iterationIndex 0 this gives "Iteration 1 of up to 5:
        // ", and with maxIterations 3 it gives "Iteration 1 of 3: ".
        if (maxIterations > 1) {
            if (isLargeIterationCount()) {
                return String.format("Iteration %,d of up to %,d: ", iterationIndex + 1, maxIterations);
            } else {
                return String.format("Iteration %,d of %,d: ", iterationIndex + 1, maxIterations);
            }
        }
        return "";
    }

    private boolean isLargeIterationCount() {
        return maxIterations >= 5;
    }

    public void addAssemblyReport() {
        if (maxIterations <= 1) return; // don't bother reporting when there was only 1 iteration
        // Five or more iterations are reported as an upper bound, because fewer than maxIterations
        // may have been performed.
        String summary = isLargeIterationCount() ? String.format("Performed %,d of up to %,d iterations.", iterationsPerformed, maxIterations) : String.format("Performed %,d iterations.", iterationsPerformed);
        summary += String.format("<br>First iteration matched %,d reads.", firstIterationMatches);
         summary += String.format("<br>Best iteration matched %,d reads.", bestIterationMatches);
        callback.addAssemblyReportText(summary);
    }

    public String getMatchSummary() {
        final long unmatchedReads, matchedReads;
        // Both counters are copied under the same lock so the message does not mix values from two
        // different updates.
        synchronized (countLock) {
            unmatchedReads = this.unmatchedReads;
            matchedReads = this.matchedReads;
        }
        String tagLine = iterationIndex > 0 ? "This iteration matched" : "Matched";
        String randomMatch = String.format(tagLine + ": %,d. Unmatched: %,d.", unmatchedReads, matchedReads);

        // With several iterations, the first-iteration count is prepended once iterationIndex is
        // at least 1, and the best count is added as well from iterationIndex 2 onward.
        if (maxIterations > 1) {
            String firstIterationText = String.format("First iteration matched: %,d.", firstIterationMatches);
            String best = String.format("Best iteration matched: %,d.", bestIterationMatches);
            String mySpecial = "";
            if (iterationIndex > 0)
                mySpecial += " " + firstIterationText +"<br>";
            if (iterationIndex > 1)
                mySpecial += best + " ";
            mySpecial += randomMatch;
            return mySpecial;
        }
        return randomMatch;
    }

    public void updateProgress(String label, boolean maybeCancel) throws DocumentOperationException.Canceled {
        String result;
        // An empty label is replaced by a default that names the total number of reads.
        if (label.isEmpty())
            label = String.format("Mapping %,d sequences. ", this.totalSequences);
        result = getIterationPrefix() + label + getMatchSummary();
        progressListener.setMessage(result);
        if (maybeCancel) {
            final long matchedReads, unmatchedReads, totalSequences;
            synchronized (countLock) {
                unmatchedReads = this.unmatchedReads;
                matchedReads = this.matchedReads;
                totalSequences = this.totalSequences;
            }
            // Progress is (matched + unmatched) out of totalSequences; a true return means the
            // user cancelled, which becomes a Canceled exception.
            boolean cancelled = progressListener.setProgress(unmatchedReads + matchedReads, totalSequences);
            if (cancelled)
                throw new DocumentOperationException.Canceled();
        }
    }

    public boolean shouldGenerateContigs() {
        // Contigs are generated either when requested or whenever fine tuning is off.
        if (generateContigs || !fineTuneEnabled) return true;
        return false;
    }

    public List<BlastOutput.Match> getReadMatches(long readIndex) throws DocumentOperationException {
        List<BlastOutput.Match> rval = matchIndex.getMatches(readIndex);
        // A null or empty result is returned unchanged; otherwise a new list is built, so the
        // matches stored in matchIndex are never modified.
        if (rval != null && !rval.isEmpty()) {
            List<BlastOutput.Match> result = new ArrayList<BlastOutput.Match>();
            for (BlastOutput.Match match : rval) {
                BlastOutput.Match m2 = mapToOriginalPosition(match);
                result.add(m2);
            }
            return result;
        }
        return rval;
    }

    public List<BlastOutput.Placement> getPlacements(long readIndex) throws DocumentOperationException {
        List<BlastOutput.Placement> rval = matchIndex.getPlacements(readIndex);
        if (rval != null && !rval.isEmpty()) {
            List<BlastOutput.Placement> result = new ArrayList<BlastOutput.Placement>();
            for (BlastOutput.Placement placement : rval) {
                // Null placements are kept as null entries; both matches of a non-null placement
                // are shifted into a new Placement.
                if (placement != null)
                    placement = new BlastOutput.Placement(mapToOriginalPosition(placement.firstMatch), mapToOriginalPosition(placement.secondMatch), placement.firstValue, placement.secondValue);
                result.add(placement);
            }
            return result;
        }
        return rval;
    }

    // Undoes the reference's shift so the position refers to the original reference coordinates.
    private BlastOutput.Match mapToOriginalPosition(BlastOutput.Match match) {
        if (match != null) {
            ReadMapper readMapper = referenceStates[match.referenceIndex];
            int shift = readMapper.shift;
            // With no shift, the stored match object itself is returned; otherwise a copy is
            // adjusted.
            if (shift > 0) {
                match = new BlastOutput.Match(match);
                // Example: shift 10 on a reference of length 100 moves position 5 to -5, which
                // wraps to 95.
                match.position = match.position - shift;
                if (match.position < 0)
                    match.position += readMapper.length;
            }
        }
        return match;
    }
}
