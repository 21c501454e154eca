/*
 * Builds a consensus for each reference from the reads mapped to it and pairs it, column by
 * column, with the gapped reference as a ConsensusMapping whose gaps are normalized. The
 * constructor does the building and keeps the single mapping in memory, or writes each mapping to
 * a temporary file when there are several references. indexConsensus must then be called once: it
 * reads the mappings back in the same order and adds each ungapped consensus to the matcher. It
 * also gives every reference a fresh ReadMapper with gap lists, and uses a digest of all mappings
 * to decide whether the consensus has stopped changing. The static gap helpers edit two
 * equal-length byte rows in place and return the new used length.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedProcessingSystem;
import com.nordedex.geneious.publicapi.utilities.MultiThreadedTask;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.ConsensusCounter;
import unnamed.DebugLog;
import unnamed.GapList;
import unnamed.GappedSequence;
import unnamed.PositionTracker;

/**
 * Builds a consensus sequence for each reference sequence and indexes the consensus sequences for the next iteration.
 */
public class IterativeConsensusBuilder {
    /**
     * This is true if diagnostics should be produced.
     */
    static boolean debugEnabled = false;

    /**
     * This is true if verbose diagnostics should be produced.
     */
    static boolean traceEnabled = false;

    /**
     * Contains the mapping between an ungapped consensus sequence and the gapped sequence. holds one mapping only. We don't
     * need a full File object if there's only one mapping.
     */
    private ConsensusMapping singleMapping;

    /**
     * Contains the mapping between an ungapped consensus sequence and the gapped sequence. Holds multiple mappings -- one
     * per reference.
     */
    private File tempFile;

    /**
     * Pairs a gapped reference row with a gapped consensus row of the same length, so that column
     * i of one is aligned with column i of the other. It also records whether the reference is
     * circular and where a circular pair was rotated.
     */
    private static class ConsensusMapping {
        /**
         * After construction this row and consensusGapped always have equal length and contain no
         * column that is gapped in both.
         */
        final SequenceCharSequence referenceGapped;
        final SequenceCharSequence consensusGapped;
        final boolean circular;

        /**
         * The number of reference bases before the new origin chosen for a circular mapping.
         */
        final int originOffset;
        /**
         * Null when position tracking is off and for any mapping rebuilt from a stream.
         */
        private final PositionTracker positionTracker;

        /**
         * Requires equal-length inputs. It first counts the columns gapped in both rows, so that
         * the byte arrays can be sized exactly, and then copies every other column. For a circular
         * pair with a gap at either end, the rows are rotated to start at a column where both the
         * column and the one before it are gap-free. For example, ref -ACG with cons TACG has its
         * origin found at column 2, giving CG-A and CGTA with originOffset 1.
         */
        private ConsensusMapping(SequenceCharSequence ref, SequenceCharSequence cons, boolean circular, PositionTracker tracker) throws DocumentOperationException {
            final int length = ref.length();
            if(cons.length() != length) {
                throw new IllegalArgumentException();
            }
            // Columns gapped in both rows carry no information for either side and are dropped
            // before normalization.
            int dubiousGapCount = 0;
            for (int i = 0; i < length; i++) {
                if(cons.charAt(i) == '-' && ref.charAt(i) == '-') {
                    ++dubiousGapCount;
                }
            }

            byte[] consBytes;
            byte[] refBytes;
            // Large references can exhaust memory here; the error is rethrown as a
            // DocumentOperationException so the operation fails instead of the JVM error
            // propagating.
            try {
                consBytes = new byte[length - dubiousGapCount];
                refBytes = new byte[length - dubiousGapCount];
            } catch (OutOfMemoryError noMemory) {
                throw new DocumentOperationException(noMemory);
            }
            int newIndex = 0;
            for (int i = 0; i < length; i++) {
                char consC = cons.charAt(i);
                char refC = ref.charAt(i);
                if(consC == '-' && refC == '-') {
                    // Columns where both sequences are gapped are skipped.
                    continue;
                }

                // The narrowing cast keeps only the low byte of each char, which holds the residue
                // and gap letters used here.
                consBytes[newIndex] = (byte)consC;
                refBytes[newIndex] = (byte)refC;
                ++newIndex;
            }
            // Checks that the copy pass kept exactly as many columns as the counting pass
            // predicted.
            if (newIndex != consBytes.length) {
                throw new IllegalStateException();
            }

            final int gappedLength1 = refBytes.length;
            // normalizeGaps works in place and returns how many leading entries are still valid;
            // the arrays are trimmed only if it shrank them.
            int gappedLength2 = IterativeConsensusBuilder.normalizeGaps(refBytes, consBytes, gappedLength1);
            if (gappedLength2 != gappedLength1) {
                consBytes = Arrays.copyOf(consBytes, gappedLength2);
                refBytes = Arrays.copyOf(refBytes, gappedLength2);
            }

            int originOffset = 0;
            // Rotation is only needed for circular references whose pair starts or ends with a gap
            // in either row, since a circular alignment has no real ends.
            if(circular && refBytes.length > 0 && consBytes.length > 0 &&
                    (consBytes[0] == '-' ||
                     refBytes[0] == '-' ||
                     consBytes[gappedLength2-1] == '-' ||
                     refBytes[gappedLength2-1] == '-')) {

                // We have leading or trailing gaps.
                if(debugEnabled) {
                    DebugLog.log("*** Leading or trailing gaps in circular mapping");
                }
                // Each step checks whether the column at newOrigin and the column before it are
                // gap-free in both rows. Meanwhile originOffset counts the non-gap reference bases
                // in the columns passed over, so it ends as the number of reference bases that
                // fall before the new origin.
                int newOrigin = 1;
                do{
                    if(refBytes[newOrigin-1] != '-') {
                        ++originOffset;
                    }
                    if(consBytes[newOrigin] != '-' && refBytes[newOrigin] != '-' &&
                            consBytes[newOrigin-1] != '-' && refBytes[newOrigin-1] != '-') {
                        if(debugEnabled) {
                            DebugLog.log("Found new origin at " + newOrigin + " for " + originOffset);
                        }
                        if(debugEnabled) {
                            DebugLog.log("cons was: " + SequenceCharSequence.valueOf(new ByteBackedCharSequence(consBytes)));
                            DebugLog.log("ref  was: " + SequenceCharSequence.valueOf(new ByteBackedCharSequence(refBytes)));
                        }
                        consBytes = rotateArray(consBytes, newOrigin);
                        refBytes = rotateArray(refBytes, newOrigin);
                        break;
                    }
                }while(++newOrigin < gappedLength2);

                // Reaching the end without a break means no pair of adjacent fully gap-free
                // columns exists, so no origin can be chosen.
                if(newOrigin >= gappedLength2){
                    throw new IllegalStateException("Failed to find new origin for '" + SequenceCharSequence.valueOf(new ByteBackedCharSequence(consBytes)) + "' and '" + SequenceCharSequence.valueOf(new ByteBackedCharSequence(refBytes)) + "'");
                }
            }
            this.originOffset = originOffset;

            consensusGapped = SequenceCharSequence.valueOf(new ByteBackedCharSequence(consBytes));
            referenceGapped = SequenceCharSequence.valueOf(new ByteBackedCharSequence(refBytes));
            this.circular = circular;
            this.positionTracker = tracker;

            if(debugEnabled) {
                DebugLog.log("gappedRef1=" + ref);
                DebugLog.log("gappedCon1=" + cons);
                DebugLog.log("gappedRef2=" + referenceGapped);
                DebugLog.log("gappedCon2=" + consensusGapped);
            }
        }

        /**
         * Writes the fields in the same order that the stream constructor reads them. The stream
         * format has no field for the position tracker, so a mapping that carries one throws
         * UnsupportedOperationException.
         */
        public void write(GeneiousObjectOutputStream output) throws IOException {
            referenceGapped.writeObject(output, ProgressListener.EMPTY);
            consensusGapped.writeObject(output, ProgressListener.EMPTY);
            output.writeBoolean(circular);
            output.writeInt(originOffset);

            if(positionTracker != null) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Reads the fields in write order. XMLSerializationException from the sequence reader is
         * wrapped so that callers only handle IOException.
         */
        public ConsensusMapping(GeneiousObjectInputStream input) throws IOException {
            try {
                referenceGapped = SequenceCharSequence.readObject(input);
                consensusGapped = SequenceCharSequence.readObject(input);
                circular = input.readBoolean();
                originOffset = input.readInt();
                positionTracker = null;
            } catch (XMLSerializationException e) {
                throw new IOException(e);
            }
        }

        public CharSequence getUngappedConsensus() {
            return SequenceUtilities.removeGaps(consensusGapped);
        }

        public PositionTracker getPositionTracker() {
            return positionTracker;
        }

        /**
         * Gets a gap list. If {@code consensusSide} is <code>true</code>, the gap list holds the gaps of the
         * consensus side, otherwise those of the reference side. Columns where both sides are gapped are ignored.
         */
        public GapList getGapList(boolean consensusSide) {
            // Walks the columns, skipping any gapped in both rows. currentRefIndex counts the
            // non-gap positions seen so far on the chosen side, and each gap run is recorded at
            // the index of the next base on that side. For example, on the consensus side with ref
            // ACGT and cons A--T, the result is one gap of length 2 at position 1.
            final GapList.Builder gapListBuilder = new GapList.Builder();
            int currentRefIndex = 0;
            int currentGapLength = 0;
            for (int i = 0; i < referenceGapped.length(); i++) {
                boolean curRefBp = referenceGapped.isGap(i);
                boolean curConBp = consensusGapped.isGap(i);

                if(!curRefBp || !curConBp) {
                    // The bp doesn't just consist of a dubious gap, so it counts.

                    if((consensusSide && !curConBp) || (!consensusSide && !curRefBp)) {
                        // It's a non-gapped position
                        if(currentGapLength > 0) {
                            // Record the gap
                            gapListBuilder.add(currentRefIndex, currentGapLength);
                            currentGapLength = 0;
                        }
                        ++currentRefIndex;
                    }else {
                        // hit a gap
                        ++currentGapLength    ;
                    }
                }
            }

            // Gaps after the last base are dropped on the reference side and for linear consensus
            // mappings; callers get those from countEdgeGaps instead.
            if(currentGapLength > 0 && consensusSide && circular) {
                // Trailing gaps are only recorded for the consensus side of a circular mapping.
                gapListBuilder.add(currentRefIndex, currentGapLength);
            }

            return gapListBuilder.build();
        }

        /**
         * Counts the number of gap characters at the end of the gapped consensus or gapped reference sequence.
         * @return the number of gap characters.
         */
        public int countEdgeGaps(boolean consensus){
            // Scans from the last column backwards, ignoring columns gapped in both rows, and
            // stops at the first column with a base on the chosen side. If that side has no base
            // at all, the total gap count is returned.
            int gapCount = 0;
            for (int i = referenceGapped.length()-1; i >= 0; i--) {
                boolean curRefBp = referenceGapped.isGap(i);
                boolean curConBp = consensusGapped.isGap(i);

                if(!curRefBp || !curConBp) {
                    // The bp doesn't just consist of a dubious gap, so it counts.

                    if((consensus && curConBp) || (!consensus && curRefBp)) {
                        // It's a gap
                        ++gapCount;
                    }else {
                        return gapCount;
                    }
                }
            }
            return gapCount;
        }
    }

    /**
     * Rotates left so that the element at newOrigin moves to index 0; for example, [a,b,c,d] with
     * origin 1 becomes [b,c,d,a]. Allocation failure is rethrown as a DocumentOperationException.
     */
    private static byte[] rotateArray(byte[] array, int newOrigin) throws DocumentOperationException {
        try{
            final byte[] newBytes = new byte[array.length];
            System.arraycopy(array, newOrigin, newBytes, 0, array.length - newOrigin);
            System.arraycopy(array, 0, newBytes, array.length-newOrigin, newOrigin);
            return newBytes;
        } catch (OutOfMemoryError error) {
            throw new DocumentOperationException(error);
        }
    }

    /**
     * The number of mappings the constructor produced, in reference order; indexConsensus reads
     * back exactly this many.
     */
    private int mappingCount = 0;

    /**
     *
     * @param state The current assembly state
     * @param debugMode Not used.
     * @param progress
     * @throws DocumentOperationException
     */
    public IterativeConsensusBuilder(final AssemblyState2 state, boolean debugMode, ProgressListener progress) throws DocumentOperationException {
        // Passed through to buildConsensus; consensus rows are always built with this set to
        // false.
        final boolean includeGaps = false;
        final boolean useFastConsensus = useFastConsensus(state);

        final int referenceCount = state.referenceStates.length;

        // Each reference takes two subtasks, one for loading its sequence and one for building its
        // consensus. The branch for references with no reads also begins two, so the count stays
        // consistent.
        final CompositeProgressListener progressListener = new CompositeProgressListener(progress, referenceCount * 2);

        GeneiousObjectOutputStream output = null;
        try {
            // With a single reference the mapping stays in singleMapping and no file is created;
            // indexConsensus relies on tempFile being null in that case.
            if(state.referenceStates.length > 1) {
                tempFile = FileUtilities.createTempFile("iterativeAssemblyTempResults", ".dat", true);
                output = new GeneiousObjectOutputStream(new BufferedOutputStream(new de.schlichtherle.io.FileOutputStream(tempFile)), 100);
            }

            for (int i = 0; i < referenceCount; ++i) {
                final ReadMapper ref = state.referenceStates[i];

                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                final ConsensusMapping consensusMapping;
                // A reference that has reads gets a consensus built from them. A reference without
                // reads is mapped to itself, so its next-iteration reference is unchanged.
                if(ref.readCount > 0) {

                    if (ref.consensusAssembly != null) {
                        ref.consensusAssembly.clear();
                    }

                    String consensusTaskName = referenceCount > 1 ?
                                                String.format("Generating consensus %,d of %,d", i + 1, referenceCount) :
                                                "Generating consensus";
                    progressListener.beginSubtask("");
                    state.reportProgress(consensusTaskName + ". ");
                    ref.referenceAssembly.clear();
                    final SequenceDocument referenceSequence = state.input.getReferenceSequence(i, progressListener);
                    if (progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    progressListener.beginSubtask("");
                    state.reportProgress(consensusTaskName + ". ");

                    // gappedConsensus1 is the reference after mapping, with gap columns inserted
                    // where reads have insertions. It serves as the reference row of the mapping
                    // and is the sequence handed to buildConsensus.
                    SequenceCharSequence gappedConsensus1 = ref.mapSequence(referenceSequence.getCharSequence()).getGappedConsensus();
                    int trailingGapsStart = 0;
                    // For circular references the trailing gaps are cut off, and their start index
                    // is passed as the reference length to assembleConsensus. For linear
                    // references that argument stays 0.
                    if(ref.circular) {
                        trailingGapsStart = gappedConsensus1.getTrailingGapsStartIndex();
                        if(gappedConsensus1.length() > trailingGapsStart) {
                            gappedConsensus1 = gappedConsensus1.subSequence(0, trailingGapsStart);
                        }
                    }

                    // A tracker builder exists only when the options ask for position tracking;
                    // every tracker step below is skipped otherwise.
                    final PositionTracker.Builder positionTracker = state.options.tracksPositions() ? new PositionTracker.Builder() : null;
                    SequenceCharSequence result = assembleConsensus(
                            state, ref, trailingGapsStart,
                            progressListener, includeGaps, useFastConsensus, gappedConsensus1, positionTracker, state.reportIterations, consensusTaskName + " ");

                    SequenceCharSequence mergedResult = result;

                    // When iterations are reported, the mapping pairs the reference with itself,
                    // so the reference stays fixed. The merged sequence is then used only to build
                    // the position tracker.
                    if(state.reportIterations) {
                            mergedResult = mergeConsensus(gappedConsensus1, result);

                            result = gappedConsensus1;
                    }


                    PositionTracker posTracker = null;
                    if(positionTracker != null) {
                        // Each position already held by the builder is reported back to it before
                        // the intermediate tracker is built.
                        for (Integer extraPositionToRemove : positionTracker.positions()) {
                            positionTracker.reportPosition(extraPositionToRemove.intValue());
                        }

                        PositionTracker intermediateTracker = positionTracker.build(500, null);

                        // Visit each entry of the built tracker
                        for (int j = 0; j < intermediateTracker.size(); j++) {
                            intermediateTracker.get(j);
                        }

                        // A builder tied to the final consensus row is built against the ungapped
                        // merged sequence, and the result becomes the tracker stored in the
                        // mapping.
                        PositionTracker.Builder posTrackerBuilder = positionTracker.withSequence(result);
                        for (Integer extraPositionToRemove : posTrackerBuilder.positions()) {
                        }

                        posTracker = posTrackerBuilder.build(500, SequenceUtilities.removeGaps(mergedResult));

                        // Visit each entry of the built tracker
                        for (int j = 0; j < posTracker.size(); j++) {
                            posTracker.get(j);
                        }
                    }

                    // The gapped reference and the consensus row have the same length here, as the
                    // mapping constructor requires.
                    consensusMapping = new ConsensusMapping(gappedConsensus1, result, ref.circular, posTracker);

                }else {
                    progressListener.beginSubtask("");
                    final SequenceDocument referenceSequence = state.input.getReferenceSequence(i, progressListener);
                    if (progressListener.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    progressListener.beginSubtask("");
                    SequenceCharSequence refSequence = referenceSequence.getCharSequence();
                    consensusMapping = new ConsensusMapping(refSequence, refSequence, ref.circular, null);
                }

                // Mappings are written in reference order so that indexConsensus can pair the i-th
                // record with referenceStates[i].
                if (output != null) {
                    consensusMapping.write(output);
                }else {
                    singleMapping = consensusMapping;
                }

                ++mappingCount;
            }
            // The stream must be closed, and so flushed, before indexConsensus opens the file for
            // reading.
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Because && binds tighter than ||, this is true when positions are not tracked and the
     * maximum gap length is at most 15, or in the first iteration when at least 3 are allowed, or
     * in the first two iterations when at least 5 are allowed. For example, with tracking on, a
     * maximum gap of 20 and iteration 1, it is false when maxIterations is 4 and true when it is
     * 5.
     */
    public static boolean useFastConsensus(AssemblyState2 state) {
        return !state.options.tracksPositions() && state.options.maxGapLength() <= 15 ||
                (state.iterationIndex <= 0 && state.maxIterations >= 3) ||
            (state.iterationIndex <= 1 && state.maxIterations >= 5);
    }

    /**
     * For each column, a reference gap is kept. Otherwise the consensus letter is used unless it
     * is a gap, in which case the reference letter is used; for example, ref A with cons G gives
     * G, and ref A with cons - gives A. The reference's leading and trailing gap lengths are then
     * put back around the merged letters, and the result must match the reference length.
     */
    private static SequenceCharSequence mergeConsensus(SequenceCharSequence gappedRefSeq, SequenceCharSequence ungappedCons) {
        if(gappedRefSeq.length() != ungappedCons.length()) {
            throw new IllegalArgumentException();
        }
        final int internalSequenceLength = gappedRefSeq.getInternalSequenceLength();
        final StringBuilder mergedCons = new StringBuilder(internalSequenceLength);

            for (int i = 0; i < internalSequenceLength; i++) {
                char refChar = gappedRefSeq.charAt(i);
                if (refChar != '-') {
                    final char newChar = ungappedCons.charAt(i);
                    if (newChar != '-' && newChar != refChar) {
                        mergedCons.append(newChar);
                    }else {
                        mergedCons.append(refChar);
                    }
                }else {
                    mergedCons.append(refChar);
                }
            }

        final SequenceCharSequence ungappedConsensus = SequenceBuilder.createCompactCharSequence(mergedCons.toString(), false);
        final SequenceCharSequence gappedConsensus = SequenceCharSequence.withTerminalGaps(gappedRefSeq.getLeadingGapsLength(), ungappedConsensus, gappedRefSeq.getTrailingGapsLength());
        if(gappedConsensus.length() != gappedRefSeq.length()) {
            throw new IllegalStateException();
        }

        return gappedConsensus;
    }

    /**
     * Must follow the constructor and can run only once, because the finally block deletes the
     * temporary file. The first half indexes each mapping; the second half lets the matcher finish
     * its index.
     */
    public void indexConsensus(final AssemblyState2 state, ProgressListener progressListener) throws DocumentOperationException {
        final CompositeProgressListener compositeListener = new CompositeProgressListener(progressListener, 2);
        final CompositeProgressListener indexingProgress = new CompositeProgressListener(compositeListener, mappingCount);

        GeneiousObjectInputStream input = null;
        final ReadMapper[] consensusMappings = new ReadMapper[mappingCount];

        try {
            if (tempFile != null) {
                input = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }

            // The digest covers the consensus and reference rows of every mapping in order, so an
            // unchanged digest means no mapping changed since the previous iteration.
            final ConsensusDigest digester = new ConsensusDigest();

            for (int i = 0; i < mappingCount; i++) {
                final ConsensusMapping currentMapping;
                if (input != null) {
                    currentMapping = new ConsensusMapping(input);
                }else {
                    currentMapping = singleMapping;
                }
                final String taskName = mappingCount == 1 ?
                        "Indexing consensus. " :
                        String.format("Indexing consensus %,d of %,d. ", i + 1, mappingCount);
                indexingProgress.beginSubtask("");
                state.reportProgress(taskName);

                final CharSequence consensusChars = currentMapping.getUngappedConsensus();
                digester.update(currentMapping.consensusGapped);
                digester.update(currentMapping.referenceGapped);

                // Trackers are passed to the matcher only from the second iteration on. Mappings
                // read back from the file never carry one.
                final PositionTracker posTracker = state.iterationIndex >= 1 ? currentMapping.getPositionTracker() : null;

                final ReadMapper originalReference = state.referenceStates[i];
                final boolean circular = originalReference.circular;
                state.matcher.addConsensus(consensusChars, circular, posTracker);

                if (indexingProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // The new reference is the ungapped consensus. It keeps the original reference's
                // real length and circularity, and takes the origin offset chosen when the mapping
                // was rotated.
                final ReadMapper newReference = new ReadMapper(i, consensusChars.length(), circular, currentMapping.originOffset);
                newReference.realReferenceLength = originalReference.realReferenceLength;
                newReference.consensusAssembly = new ConsensusCounter(originalReference.realReferenceLength, false);

                newReference.consensusAssembly.setCircular(originalReference.circular);
                consensusMappings[i] = newReference;

                newReference.consensusMappingConsensusGaps = currentMapping.getGapList(true);
                newReference.consensusMappingReferenceSequenceGaps = currentMapping.getGapList(false);

                if(debugEnabled) {
                    DebugLog.log("consensusGaps=" + newReference.consensusMappingConsensusGaps);
                    DebugLog.log("consensusMappingReferenceSequenceGaps=" + newReference.consensusMappingReferenceSequenceGaps);
                }

                // Gaps of the consensus relative to the reference are replayed into the new
                // referenceAssembly. For a linear reference, a gap at position 0 is added as
                // leading gaps instead of as a run.
                GapList circCons = newReference.getCircularConsensusGaps();
                for (int j = 0; j < circCons.size(); j++) {
                    int gapStart = circCons.getStart(j);
                    int gapLength = circCons.getLength(j);
                    if(gapStart == 0 && !newReference.circular) {
                        newReference.referenceAssembly.addGaps(gapLength, 0);
                    }else {
                        newReference.referenceAssembly.addGapRun(gapStart, gapLength, -1);
                    }
                }

                // Linear mappings drop trailing consensus gaps from their gap list, so those are
                // added here as trailing gaps; circular ones already carry them in the list.
                if(!newReference.circular) {
                    newReference.referenceAssembly.addGaps(0, currentMapping.countEdgeGaps(true));
                }

                // The reference-side gaps are replayed into the fresh consensus counter in the
                // same way. Trailing reference gaps are always added as trailing gaps, because
                // getGapList never records them for the reference side.
                GapList consMapRefSeqGaps = newReference.consensusMappingReferenceSequenceGaps;
                for (int j = 0; j < consMapRefSeqGaps.size(); j++) {
                    int gapStart = consMapRefSeqGaps.getStart(j);
                    int gapLength = consMapRefSeqGaps.getLength(j);
                    if(gapStart == 0 && !newReference.circular) {
                        newReference.consensusAssembly.addGaps(gapLength, 0);
                    }else {
                        newReference.consensusAssembly.addGapRun(gapStart, gapLength, -1);
                    }
                }
                newReference.consensusAssembly.addGaps(0, currentMapping.countEdgeGaps(false));
            }

            byte[] newDigest = digester.digest();

            // contigsSaved is set only when the digest equals the previous iteration's, the
            // iteration index is at least 3 with position tracking or at least 2 without, and
            // iterations are not being reported. In that case the existing reference states are
            // kept.
            state.contigsSaved = state.referenceBytes != null && Arrays.equals(newDigest, state.referenceBytes) && state.iterationIndex >= (state.options.tracksPositions() ? 3 : 2) && !state.reportIterations;

            if(!state.contigsSaved) {
                System.arraycopy(consensusMappings, 0, state.referenceStates, 0, mappingCount);
            }

            // Stored whether or not the references changed, so the next call compares against this
            // iteration.
            state.referenceBytes = newDigest;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            if (input != null) {
                GeneralUtilities.attemptClose(input);
            }

            // Runs even on failure, so the temporary file never outlives this call.
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        compositeListener.beginNextSubtask("");
        state.reportProgress("Indexing consensus. ");
        String alreadyDone = state.getIterationPrefix() + "Indexing consensus";
        String alreadyDoneSuffix = state.getMatchSummary();
        // The separator is added only when there is a summary, so an empty summary leaves no
        // trailing ". ".
        if(alreadyDoneSuffix.length() > 0) {
            alreadyDoneSuffix = ". " + alreadyDoneSuffix;
        }
        state.matcher.finish(compositeListener, alreadyDone, alreadyDoneSuffix);
    }

    /**
     * Streams every read of ref through a multithreaded system with at most 16 workers. For each
     * read, b checks its gapped sequence and prepares a ConsensusBuilder.ProfileOps, and a applies
     * that ops object to the single shared ConsensusBuilder. Only reads that went through b
     * without being skipped contribute. The refSequenceLength argument receives the trailing-gap
     * start index from the constructor.
     */
    private SequenceCharSequence assembleConsensus(final AssemblyState2 state, final ReadMapper ref, int refSequenceLength, ProgressListener progressListener,
                                                    final boolean includeGaps,
                                                    final boolean fast,
                                                    final SequenceCharSequence ungappedReferenceSequence,
                                                    final PositionTracker.Builder positionTracker,
                                                    final boolean recordSource,
                                                    final String taskNamePrefix) throws DocumentOperationException {
        final int readCount = ref.readCount;
        int sequenceProgressThreshold = 1000;

        // A one-element array lets the anonymous subclass create the builder lazily and share it.
        // It is sized from the first read's gapped length, which every later read must match.
        final ConsensusBuilder[] consensusArray = new ConsensusBuilder[1];

        final MultiThreadedProcessingSystem<AssemblySequencePosition> processingSystem = new MultiThreadedProcessingSystem<AssemblySequencePosition>(
                "IterativeConsensus.",
                2000, 100, Math.min(16, MultiThreadedTask.getNumberOfProcessors())) {

            public void b(AssemblySequencePosition assemblySequencePosition) throws DocumentOperationException {
                final GappedSequence gappedSequence = FastReferenceSequenceAssembly.a(ref, assemblySequencePosition);

                if(consensusArray[0] == null) {
                    consensusArray[0] = new ConsensusBuilder(gappedSequence.getGappedLength(), refSequenceLength, positionTracker != null);
                }

                {
                    if(positionTracker != null) {
                        synchronized (positionTracker) {
                            recordGapPositions(positionTracker, gappedSequence, assemblySequencePosition.trimEnd, assemblySequencePosition.leftOffset);
                        }
                    }

                    if(consensusArray[0].getSequenceLength() != gappedSequence.getGappedLength()) {
                        throw new IllegalStateException("consensus.getGappedLength()=" + consensusArray[0].getSequenceLength() + " but gappedSequence.length()=" + gappedSequence.getGappedLength());
                    }

                    int gapsCount = assemblySequencePosition.rightOffset + assemblySequencePosition.internalGaps.size() + assemblySequencePosition.refSeqGaps.size();
                    // Applies only in the first of more than two iterations to reads whose flagTwo
                    // is false. A read whose gap count exceeds 16% of its length is skipped, using
                    // integer division; for example, a read of length 100 is skipped with 17 gaps
                    // but kept with 16. A skipped read leaves alignmentStatus null, so a() ignores
                    // it.
                    if(state.iterationIndex == 0 && state.maxIterations > 2 && !assemblySequencePosition.flagTwo && gapsCount > assemblySequencePosition.getLength() * 16 / 100) {
                        // In the first iteration, skip sequences with too many gaps.
                        return;
                    }

                    assemblySequencePosition.alignmentStatus = new ConsensusBuilder.ProfileOps(positionTracker != null, refSequenceLength, gappedSequence, assemblySequencePosition.trimEnd, assemblySequencePosition.leftOffset, state.iterationIndex < 2, assemblySequencePosition.rightOffset);
                }
            }

            public void a(AssemblySequencePosition sequencePosition) throws DocumentOperationException {
                if(sequencePosition.alignmentStatus != null) {
                    consensusArray[0].applyOps(sequencePosition.alignmentStatus);
                }
            }
        };

        // The counter starts at 1000 and is decremented once per read, so progress is first
        // reported at read 1000 and then about every 1001 reads, with the shown count rounded down
        // to a multiple of 1000. A true return from setProgress means the user canceled.
        for (int i = 0; i < readCount; ++i) {
            if(sequenceProgressThreshold-- <= 0) {
                state.reportProgress(taskNamePrefix + String.format("of %,d sequences. ", i - (i % 1000)));
                if(progressListener.setProgress(i, readCount)) {
                    throw new DocumentOperationException.Canceled();
                }
                sequenceProgressThreshold = 1000;
            }

            final AssemblySequencePosition assemblySequencePosition = ref.readNext();
            processingSystem.add(assemblySequencePosition);
        }

        // All reads have been queued at this point; waitForCompletion must return before the
        // shared builder is read.
        ref.closeInput();
        processingSystem.waitForCompletion();

        // consensusArray[0] exists only if at least one read reached b; the constructor calls this
        // method only for references with reads.
        final SequenceCharSequence result = consensusArray[0].buildConsensus(includeGaps, fast, ungappedReferenceSequence);

        return result;
    }

    private void recordSequence(PositionTracker.Builder positionTracker, SequenceCharSequence sequence) {
    }

    /**
     * Gaps longer than 10 are marked as ranges. Each gap's position is offset by the total length
     * of the earlier gaps in the list; for example, with start 100 and gaps (5,12) and (20,3), the
     * range 105 to 117 is marked and the second gap is not. Trims of at least 10 bases mark an end
     * at the gapped column reached by stepping over that many non-gap bases from the matching end.
     */
    private void recordGapPositions(PositionTracker.Builder positionTracker, GappedSequence gappedSequence, int leftOffset, int rightOffset) {
        if(positionTracker == null) {
            return;
        }

        final int maxGapLength = 10;
        final int maxRecorded = 10;

        int gappedSequenceOffset = 0;
        GapList gapList = gappedSequence.gaps;
        for (int j = 0; j < gapList.size(); j++) {
            int curGapStart = gapList.getStart(j);
            int curGapLength = gapList.getLength(j);
            if (curGapLength > maxGapLength) {
                // Mark the range covered by a long gap.
                int start = gappedSequence.getStart() + gappedSequenceOffset + curGapStart;
                positionTracker.markRange(start, start + curGapLength, false);
            }
            gappedSequenceOffset += curGapLength;
        }

        if (leftOffset >= maxRecorded) {
            int ungappedTrimCount = leftOffset;
            int gappedTrimIndex = gappedSequence.getStart();
            // Walks forward from the sequence start, counting only non-gap bases, until leftOffset
            // bases have been passed.
            while (ungappedTrimCount > 0) {
                if (gappedSequence.getBaseAt(gappedTrimIndex) != '-') {
                    --ungappedTrimCount;
                }
                ++gappedTrimIndex;
            }

            positionTracker.markEnd(gappedTrimIndex, true);
        }
        if (rightOffset >= maxRecorded) {
            int ungappedTrimCount = rightOffset;
            int gappedTrimIndex = gappedSequence.getEnd();
            // Mirrors the left walk, stepping back from the end and stopping on the column holding
            // the last trimmed base.
            while (ungappedTrimCount > 0) {
                --gappedTrimIndex;
                if (gappedSequence.getBaseAt(gappedTrimIndex) != '-') {
                    --ungappedTrimCount;
                }
            }

            positionTracker.markEnd(gappedTrimIndex, false);
        }
    }

    /**
     * Counts the references that have at least one read.
     */
    private static int countActiveReferences(AssemblyState2 state) {
        int activeReferenceCount = 0;
        for(ReadMapper ref : state.referenceStates) {
            if(ref.readCount > 0) {
                ++activeReferenceCount;
            }
        }
        return activeReferenceCount;
    }

    /**
     * Repeats a round of dropping shared gap columns, shifting gaps both ways and collapsing
     * neighbouring gap runs until a round no longer shortens the rows. Both arrays are edited in
     * place, and entries past the returned length are leftovers that callers must ignore.
     */
    static int normalizeGaps(byte[] baseCaller1, byte[] baseCaller2, int length) {
        int oldLength = -1;
        while (oldLength != length) {
            oldLength = length;
            length = compactGaps(baseCaller1, baseCaller2, length);
            if (shiftGapsBothWays(baseCaller1, baseCaller2, length)) {
                length = compactGaps(baseCaller1, baseCaller2, length);
            }
            length = compactPair(baseCaller1, baseCaller2, length);
            
        }
        return length;
    }

    /**
     * Drops every column gapped in both rows while keeping the order of the rest; for example, A-C
     * over T-G becomes AC over TG with length 2.
     */
    static int compactGaps(byte[] baseCaller1, byte[] baseCaller2, int length) {
        final char gap = (byte)'-';
        int readIndex = 0;
        int writeIndex = 0;
        while (readIndex < length) {
            while (readIndex < length && baseCaller1[readIndex] == gap && baseCaller2[readIndex] == gap) {
                ++readIndex;
            }

            if (readIndex < length) {
                baseCaller1[writeIndex] = baseCaller1[readIndex];
                baseCaller2[writeIndex] = baseCaller2[readIndex];
                ++readIndex;
                ++writeIndex;
            }
        }
        return writeIndex;
    }
        /**
     * Removes columns that have overlapping gaps between the two basecallers.
     *
     * @param length The length of the current gapped sequence.
     * @return The length of the sequences after the columns were removed.
     */
    static int compactPair(byte[] baseCaller1, byte[] baseCaller2, int length) {
        // Runs the collapse with each row in turn as the one whose gap run comes first.
        length = compactRuns(baseCaller1, baseCaller2, length);
        length = compactRuns(baseCaller2, baseCaller1, length);
        return length;
    }

    /**
     * Requires that no column is gapped in both rows; the IllegalStateException fires on such a
     * column. When a gap run in baseCaller2 ends and a baseCaller1 gap run ended at most overlap
     * columns before it, where overlap is the shorter run length, overlap columns are removed from
     * each row: the last gaps of the first run and the first gaps of the second. For example, A-CG
     * over AC-G becomes ACG over ACG.
     */
    private static int compactRuns(byte[] baseCaller1, byte[] baseCaller2, int length) {
        final byte gap = (byte)'-';

        final IntList.Array baseCaller1Columns = new IntList.Array(0);
        final IntList.Array baseCaller2Columns = new IntList.Array(0);

        int caller1RunStart = -1;
        int caller1RunLength = 0;
        boolean caller1Run = false;

        int caller2RunStart = -1;
        int caller2RunLength = 0;
        boolean caller2Run = false;

        // Process consecutive runs of gaps together.
        for (int i = 0; i <= length; ++i) {
            if (i < length && baseCaller2[i] == gap) {
                // Add to current gap run
                if (!caller2Run) {
                    // Start gap run
                    caller2Run = true;
                    caller2RunStart = i;
                    caller2RunLength = 1;
                }else {
                    ++caller2RunLength;
                }
            }else {
                // Not gapped
                boolean wasCaller2Run = caller2Run;
                caller2Run = false;

                if (wasCaller2Run && caller1RunStart >= 0) {
                    if (caller1Run) {
                        throw new IllegalStateException();
                    }
                    // Multi-base gap for caller2
                    int distance = caller2RunStart - (caller1RunStart + caller1RunLength);
                    int overlap = Math.min(caller2RunLength, caller1RunLength);
                    if (distance <= overlap) {
                        // Remove columns
                        for (int j = 0; j < overlap; ++j) {
                            baseCaller1Columns.add(caller1RunStart + caller1RunLength - overlap + j);
                            baseCaller2Columns.add(caller2RunStart + j);
                        }
                        // Once a baseCaller1 run has been paired it is cleared, so it cannot be
                        // paired with a later baseCaller2 run.
                        caller1RunStart = -1;
                    }
                }
            }

            if (i < length && baseCaller1[i] == gap) {
                if (!caller1Run) {
                    // Start of gap run
                    caller1Run = true;
                    caller1RunStart = i;
                    caller1RunLength = 1;
                }else {
                    // Continuing gap run.
                    ++caller1RunLength;
                }
            }else {
                caller1Run = false;
            }
        }

        // Both rows lose the same number of columns, so they stay the same length. The column
        // lists are filled in increasing order, as removeGapColumns requires.
        int toRemove = baseCaller2Columns.size();
        if (toRemove > 0) {
            removeGapColumns(baseCaller1, baseCaller1Columns, length);
            removeGapColumns(baseCaller2, baseCaller2Columns, length);
        }

        length -= toRemove;
        return length;
    }

    /**
     * Expects column indices in increasing order, each naming a gap in this row. It copies every
     * other entry down over the removed ones.
     */
    private static void removeGapColumns(byte[] baseCaller1, IntList.Array baseCaller1Columns, int length) {
        final char gap = (byte)'-';
        
        int readIndex = 0;
        int gapColumnsIndex = 0;
        final int newLength = length - baseCaller1Columns.size();
        for (int writeIndex = 0; writeIndex < newLength; ++writeIndex) {
            // Skip over gap columns
            while (gapColumnsIndex < baseCaller1Columns.size() && baseCaller1Columns.get(gapColumnsIndex) == readIndex) {
                if (baseCaller1[readIndex] != gap) {
                    throw new IllegalStateException();
                }
                ++readIndex;
                ++gapColumnsIndex;
            }

            // Copy through sequence dropping gap columns.
            baseCaller1[writeIndex] = baseCaller1[readIndex++];
        }
    }

    /**
     * Shifts gaps in either direction.
     *
     * @return TRUE if the gaps were changed.
     */
    static boolean shiftGapsBothWays(byte[] baseCaller1, byte[] baseCaller2, int length) {
        // Runs four passes: leftward with each row in turn as the one whose gaps move, then
        // rightward the same way. It reports whether any pass moved a gap.
        boolean changed = false;

        if (shiftGapsDirectional(baseCaller1, baseCaller2, length, -1)) {
            changed = true;
        }
        if (shiftGapsDirectional(baseCaller2, baseCaller1, length, -1)) {
            changed = true;
        }
        if (shiftGapsDirectional(baseCaller1, baseCaller2, length, 1)) {
            changed = true;
        }
        if (shiftGapsDirectional(baseCaller2, baseCaller1, length, 1)) {
            changed = true;
        }

        return changed;
    }

    /**
     * Shifts gaps either left or right aligning with gaps in the other sequence.
     *
     * @return TRUE if the gaps were changed.
     */
    private static boolean shiftGapsDirectional(byte[] dUngapped, byte[] uDngapped, int length, int direction) {
        // Scans in the given direction and tracks a gap run in dUngapped that starts at gapStart,
        // together with the bases that follow it. A base joins the stretch if shifting it onto the
        // gap would match uDngapped, or if it already mismatches. When a joining base would gain a
        // match, or another gap is reached, the stretch is moved back over the gap. For example,
        // A-CT over AC-T becomes AC-T over AC-T, leaving a shared gap column for compactGaps to
        // remove.
        boolean changed = false;
        final byte gap = (byte)'-';
        int gapStart = -1;
        int nonGapCount = 0;

        int i = direction == 1 ? 0 : length - 1;
        while (i >=0 && i < length) {
            if (dUngapped[i] == gap) {
                // A second gap after collected bases merges the two gap runs by moving those bases
                // back onto the earlier gap.
                if (gapStart > 0 && nonGapCount > 0) {
                    // Move the run of nongap characters over the earlier gap.
                    changed = true;

                    int j = 0;
                    while (j < nonGapCount) {
                        int source = i - direction + direction * (-nonGapCount + 1 + j);
                        dUngapped[gapStart + direction * j] = dUngapped[source];
                        dUngapped[source] = gap;
                        ++j;
                    }

                    gapStart += direction * nonGapCount;
                    nonGapCount = 0;
                }

                if (gapStart == -1) {
                    // Start potential new gap run.
                    gapStart = i;
                    nonGapCount = 0;
                }
            }else {
                // We have a nucleotide
                if (gapStart >= 0) {
                    // We're already processing a gap

                    if (gapStart > 0 && gapStart < length - 1 && (uDngapped[gapStart + direction * nonGapCount] == dUngapped[i] || dUngapped[i] != uDngapped[i])) {
                        boolean addingMatch;
                        if (dUngapped[i] == uDngapped[i] || uDngapped[gapStart + direction * nonGapCount] != dUngapped[i]) { // down == up should imply that down != gap
                            addingMatch = false;
                        }else {
                            addingMatch = true;
                        }

                        // Extend the run of non-gaps
                        ++nonGapCount;

                        if (addingMatch) {
                            changed = true;
                            // Shift the run of matches over the gap.
                            int j = 0;
                            while (j < nonGapCount) {
                                // The last nonGapCount bases ending at i are copied onto the
                                // columns from gapStart onward and their old columns set to gaps.
                                // Overlapping copies work because each destination is written
                                // before its column is reused as a source.
                                dUngapped[gapStart + direction * j] = dUngapped[i + direction * (-nonGapCount + 1 + j)];
                                dUngapped[i + direction * (-nonGapCount + 1 + j)] = gap;
                                ++j;
                            }
                            // gapStart now points at the first gap after the moved bases, so
                            // tracking continues with the same run.
                            gapStart += direction * nonGapCount;
                            nonGapCount = 0;
                        }
                    }else {
                        gapStart = -1;
                    }
                }
            }

            i += direction;
        }
        return changed;
    }
}
