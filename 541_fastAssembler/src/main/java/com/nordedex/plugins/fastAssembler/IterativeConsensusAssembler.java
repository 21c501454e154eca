/*
 * Turns the reads mapped to each reference into a consensus and rebuilds the reference trackers
 * around those consensuses. The constructor calls a consensus for every ReadMapper in
 * run.referenceTrackers and pairs it column by column with the mapped reference in a
 * ConsensusMapping. With one reference that mapping stays in memory; with several, they are
 * written in order to a temporary file. buildConsensusIndex must follow, once: it reads the
 * mappings back in that order, stores each ungapped consensus, builds gap maps between consensus
 * and old reference, deletes the file and indexes the new sequences. Static helpers tidy pairs of
 * aligned byte arrays by removing, sliding and cancelling gaps.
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

import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;
import unnamed.GappedSequence;
import unnamed.GapList;
import unnamed.GapMapBuilder;
import unnamed.GapRegions;

public class IterativeConsensusAssembler {

    /**
     * DEBUG gates the DebugLog calls in this class.
     */
    static boolean DEBUG = false, TRACE = false;

    /**
     * Holds the only mapping when the run has a single reference; it stays null when mappings go
     * to tempFile instead.
     */
    private ConsensusMapping singleConsensus;
    /**
     * Holds one serialized ConsensusMapping per reference when there is more than one reference;
     * buildConsensusIndex deletes it.
     */
    private File tempFile;

    /**
     * Pairwise alignment of one consensus against its reference. Double gaps are removed, gaps are
     * tidied by collapseGaps and, for circular references, the origin is moved so neither sequence
     * starts or ends with a gap.
     */
    private static class ConsensusMapping {

        final SequenceCharSequence gappedReference, gappedConsensus;
        final boolean circular;
        /**
         * Number of reference bases moved from the front to the end when the circular origin was
         * rotated; zero when no rotation happened.
         */
        final int originOffset;

        /**
         * Both inputs must be gapped to the same length, otherwise IllegalArgumentException is
         * thrown. Columns where both have a gap are dropped first so the arrays are sized exactly,
         * then collapseGaps may shorten them further.
         */
        private ConsensusMapping(SequenceCharSequence gappedRef1, SequenceCharSequence gappedCons1, boolean circular) throws DocumentOperationException {
            final int gappedLength1 = gappedRef1.length();
            if(gappedCons1.length() != gappedLength1) {
                throw new IllegalArgumentException();
            }

            // Counted up front so the compacted arrays can be allocated at their final size in one
            // go.
            int gapGaps = 0;
            for(int i=0; i<gappedLength1; ++i) {
                if(gappedCons1.charAt(i) == '-' && gappedRef1.charAt(i) == '-') {
                    ++gapGaps;
                }
            }

            final int gappedLength2;
            byte[] gappedCon2, gappedRef2;

            // Allocation failure on very long sequences is reported as a
            // DocumentOperationException rather than an Error.
            try {
                gappedLength2 = gappedLength1 - gapGaps;
                gappedCon2 = new byte[gappedLength2];
                gappedRef2 = new byte[gappedLength2];
            } catch(OutOfMemoryError e) {
                throw new DocumentOperationException(e);
            }

            int length2 = 0;
            for(int i=0; i<gappedLength1; ++i) {
                char c = gappedCons1.charAt(i);
                char r = gappedRef1.charAt(i);
                if(c == '-' && r == '-') {
                    // skip double gap
                }
                else {
                    // The cast keeps only the low byte of each character.
                    gappedCon2[length2] = (byte)c;
                    gappedRef2[length2] = (byte)r;
                    ++length2;
                }
            }
            // Checks that exactly gappedLength2 columns survived the copy.
            if(length2 != gappedCon2.length) throw new IllegalStateException();

            // collapseGaps edits both arrays in place and returns how many leading entries are
            // still valid; the arrays are trimmed to that length only when it shrank.
            int actualLength = IterativeConsensusAssembler.collapseGaps(gappedRef2, gappedCon2, gappedRef2.length);
            if(actualLength != gappedRef2.length) {
                gappedRef2 = Arrays.copyOf(gappedRef2, actualLength);
                gappedCon2 = Arrays.copyOf(gappedCon2, actualLength);
            }

            int originOffset = 0;

            if(circular && gappedRef2.length > 0 && gappedCon2.length > 0) {
                // A gap in the first or last column of either sequence would sit across the origin
                // of a circular sequence. Both sequences are therefore rotated to a column
                // boundary that has bases on both sides in both sequences.
                if(gappedCon2[0] == '-' || gappedRef2[0] == '-' || gappedCon2[actualLength-1] == '-' || gappedRef2[actualLength-1] == '-') {
                    // We hit a leading or trailing gap.
                    if(DEBUG) DebugLog.log("*** Leading or trailing gaps in circular mapping");

                    // Find a split location with no gaps on either side in both consensus and reference
                    int newOrigin = 1;
                    // Tries each boundary between column newOrigin-1 and newOrigin from 1 upwards,
                    // counting the reference bases before it. Example: ref "-ACGT", cons "AACGT":
                    // boundary 1 fails because ref[0] is a gap; boundary 2 passes with
                    // originOffset 1; rotation gives ref "CGT-A" and cons "CGTAA".
                    do {
                        if(gappedRef2[newOrigin-1] != '-') {
                            ++originOffset;
                        }
                        if(gappedCon2[newOrigin] != '-' && gappedRef2[newOrigin] != '-' && gappedCon2[newOrigin-1] != '-' && gappedRef2[newOrigin-1] != '-') {
                            // There are no gaps on either side of this split location, so use it as the new origin
                            break;
                        }
                    } while(++newOrigin < actualLength);
                    // Reached only when every boundary touches a gap; the message carries both
                    // sequences.
                    if(newOrigin >= actualLength) {
                        throw new IllegalStateException("Failed to find new origin for '"+SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon2))+"' and '"+SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef2))+"'");
                    }
                    if(DEBUG) DebugLog.log("Found new origin at "+newOrigin+" for "+originOffset);
                    if(DEBUG) DebugLog.log("cons was: "+SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon2)));
                    if(DEBUG) DebugLog.log("ref  was: "+SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef2)));

                    gappedCon2 = rotateOrigin(gappedCon2, newOrigin);
                    gappedRef2 = rotateOrigin(gappedRef2, newOrigin);
                }
            }

            this.originOffset = originOffset;
            // Both sequences are wrapped from the possibly rotated byte arrays, so all later
            // methods see the rotated coordinates.
            this.gappedConsensus = SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon2));
            this.gappedReference = SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef2));
            this.circular = circular;
            if(DEBUG) DebugLog.log("gappedRef1="+gappedRef1);
            if(DEBUG) DebugLog.log("gappedCon1="+gappedCons1);
            if(DEBUG) DebugLog.log("gappedRef2="+gappedReference);
            if(DEBUG) DebugLog.log("gappedCon2="+gappedConsensus);
        }

        /**
         * Field order here must match the reading constructor below: reference, consensus,
         * circular flag, origin offset.
         */
        public void writeTo(GeneiousObjectOutputStream stream) throws IOException {
            gappedReference.writeObject(stream, ProgressListener.EMPTY);
            gappedConsensus.writeObject(stream, ProgressListener.EMPTY);
            stream.writeBoolean(circular);
            stream.writeInt(originOffset);
        }

        /**
         * Reads one mapping written by writeTo; serialization errors surface as IOException.
         */
        public ConsensusMapping(GeneiousObjectInputStream stream) throws IOException {
            try {
                this.gappedReference = SequenceCharSequence.readObject(stream);
                this.gappedConsensus = SequenceCharSequence.readObject(stream);
                this.circular = stream.readBoolean();
                this.originOffset = stream.readInt();
            } catch(XMLSerializationException e) {
                throw new IOException(e);
            }
        }

        /**
         * The consensus with every gap removed; buildConsensusIndex stores it as the new reference
         * sequence.
         */
        public CharSequence getUngappedConsensus() {
            return SequenceUtilities.removeGaps(gappedConsensus);
        }

        /**
         * Returns runs of columns where one sequence has bases and the other a gap, positioned in
         * the coordinates of the sequence with the gap. With toReference true, positions count
         * consensus bases and lengths count reference bases missing from the consensus; false is
         * the mirror. Example: ref "ACGT", cons "A--T" gives one gap at 1 of length 2 when true,
         * and no gaps when false.
         */
        public GapList buildMapping(boolean toReference) {

            GapList.Builder builder = new GapList.Builder();
            int alignedSequenceIndex = 0;
            int currentGapLength = 0;

            for (int i = 0; i < gappedReference.length(); i++) {
                boolean refGap = gappedReference.isGap(i);
                boolean consensusGap = gappedConsensus.isGap(i);

                // Double-gap columns belong to neither sequence and are skipped without ending a
                // run.
                if (refGap && consensusGap) {
                    continue;
                } else if(toReference ? !consensusGap : !refGap) {
                    if (currentGapLength > 0) {
                        builder.addGap(alignedSequenceIndex, currentGapLength);
                        currentGapLength = 0;
                    }
                    alignedSequenceIndex++;
                } else {
                    currentGapLength++;
                }
            }

            // Trailing gaps are only kept for circular sequences
            if (currentGapLength > 0 && toReference && circular) {
                builder.addGap(alignedSequenceIndex, currentGapLength);
            }

            return builder.build();
        }

        /**
         * Counts columns from the right end, ignoring double gaps, up to the first column where
         * the chosen sequence has a base. With true this is the number of trailing consensus gaps;
         * with false, the trailing reference gaps. If that sequence is all gaps, every
         * non-double-gap column is counted.
         */
        public int countEdgeGaps(boolean countConsensusGaps) {
            int count = 0;
            for(int i=gappedReference.length()-1; i>=0; --i) {
                boolean refGap = gappedReference.isGap(i);
                boolean conGap = gappedConsensus.isGap(i);
                if(refGap && conGap) continue;

                if(countConsensusGaps ? !conGap : !refGap) {
                    return count;
                }
                ++count;
            }
            return count;
        }
    }

    /**
     * Returns a new array with the columns from newOrigin to the end first, followed by the
     * columns before newOrigin, so [a,b,c,d] with newOrigin 1 becomes [b,c,d,a]. Out-of-memory is
     * converted as in the constructor.
     */
    private static byte[] rotateOrigin(byte[] origSeq, int newOrigin) throws DocumentOperationException {
        final byte[] box;
        try {
            box = new byte[origSeq.length];
            System.arraycopy(origSeq, newOrigin, box, 0, origSeq.length-newOrigin);
            System.arraycopy(origSeq, 0, box, origSeq.length-newOrigin, newOrigin);
        } catch(OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
        return box;
    }

    /**
     * Number of mappings produced by the constructor, in reference order; buildConsensusIndex
     * reads exactly this many back.
     */
    private int consensusCount = 0;
    
    /**
     * Builds and stores one ConsensusMapping per reference tracker in index order, so mapping i
     * matches run.referenceTrackers[i]. Cancellation is checked before each reference and after
     * each reference sequence is loaded.
     */
    public IterativeConsensusAssembler(final AssemblyRun run, ProgressListener progress) throws DocumentOperationException {
        final boolean isSmallAssembly = isSmallAssembly(run);
        // A temp file is only needed with more than one reference; a single mapping is kept in
        // singleConsensus.
        final boolean tempFileRequired = run.referenceTrackers.length > 1;
        final int referenceCount = run.referenceTrackers.length;
        // Each reference gets two progress subtasks: loading the reference and building its
        // consensus.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, referenceCount*2);
        GeneiousObjectOutputStream tempFileStream = null;
        // Always false here, so generateConsensus always receives false for adding uncalled bases.
        final boolean addUncalledBases = false;
        try {
            if(tempFileRequired) {
                tempFile = FileUtilities.createTempFile("iterativeAssemblyTempResults", ".dat", true);
                tempFileStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
            }
            for(int i=0; i<referenceCount; i++) {
                final ReadMapper mapper = run.referenceTrackers[i];
                if(compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                ConsensusMapping consensus;
                // References with reads get a called consensus; the others fall through to the
                // else branch.
                if(mapper.numberOfSequences > 0) {
                    if(mapper.consensusBuilder != null) {
                        mapper.consensusBuilder.flush();
                    }
                    final String taskMessage = referenceCount > 1 ? String.format("Generating consensus %,d of %,d", i + 1, referenceCount) : "Generating consensus";
                    compositeProgress.beginSubtask("");
                    run.updateProgress(taskMessage+". ");
                    mapper.referenceBuilder.flush();
                    SequenceDocument referenceSequence = run.input.getReferenceSequence(i, compositeProgress);
                    if(compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                    compositeProgress.beginSubtask("");
                    run.updateProgress(taskMessage+". ");
                    SequenceCharSequence mappedReference;
                    // The mapped reference must end up with the same gapped length as the
                    // consensus, because ConsensusMapping rejects unequal lengths.
                    mappedReference = mapper.mapSequence(referenceSequence.getCharSequence()).getSequence();

                    int uncalledBasesPosition = 0;
                    // For circular references the trailing gaps are cut off and their start index
                    // is passed as uncalledBasesPosition; linear references pass 0.
                    if(mapper.circular) {
                        // Cut off the trailing gaps of circular references before calling the consensus
                        uncalledBasesPosition = mappedReference.getTrailingGapsStartIndex();
                        if(mappedReference.length() > uncalledBasesPosition) {
                            mappedReference = mappedReference.subSequence(0, uncalledBasesPosition);
                        }
                    }
                    // taskMessage becomes the prefix of the read-count progress text inside
                    // generateConsensus.
                    SequenceCharSequence sequence = generateConsensus(run, mapper, uncalledBasesPosition, compositeProgress, addUncalledBases, isSmallAssembly, mappedReference, null, taskMessage+" ");
                    consensus = new ConsensusMapping(mappedReference, sequence, mapper.circular);
                } else {
                    compositeProgress.beginSubtask("");
                    SequenceDocument referenceSequence = run.input.getReferenceSequence(i, compositeProgress);
                    if(compositeProgress.isCanceled()) throw new DocumentOperationException.Canceled();
                    compositeProgress.beginSubtask("");
                    final SequenceCharSequence charSequence = referenceSequence.getCharSequence();
                    consensus = new ConsensusMapping(charSequence, charSequence, mapper.circular);

                }
                // Mappings are written in the same order buildConsensusIndex reads them back.
                if(tempFileStream != null) consensus.writeTo(tempFileStream);
                else singleConsensus = consensus;
                ++consensusCount;
            }
            // Closed here on success so the file is complete before it is read back.
            if(tempFileStream != null) tempFileStream.close();
        } catch(IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * True when the assembly size option is 15 or less, or during the early iterations of a long
     * run: iteration 0 when at least 3 iterations are allowed, iterations 0 and 1 when at least 5
     * are. Example: with maxIterations 5, iteration 1 counts as small and iteration 2 does not,
     * unless the size is at most 15.
     */
    public static boolean isSmallAssembly(AssemblyRun run) {
        if(run.options.getAssemblySize() <= 15) {
            return true;
        }
        return run.iterationIndex <= 0 && run.maxIterations >= 3 || run.iterationIndex <= 1 && run.maxIterations >= 5;
    }

    /**
     * Combines two equal-length gapped sequences column by column. Gaps of sequence1 are kept;
     * where sequence1 has a base, the base of sequence2 wins unless sequence2 has a gap there. The
     * result gets sequence1's leading and trailing gap lengths and must come out at sequence1's
     * length.
     */
    private static SequenceCharSequence mergeGappedSequences(SequenceCharSequence sequence1, SequenceCharSequence sequence2) {
        if(sequence1.length() != sequence2.length()) {
            throw new IllegalArgumentException();
        }
        final int internalLength = sequence1.getInternalSequenceLength();
        StringBuilder output = new StringBuilder(internalLength);
        for(int i=0; i<internalLength; i++) {
            char base1 = sequence1.charAt(i);
            if(base1 == '-') {
                output.append(base1);
            } else {
                char base2 = sequence2.charAt(i);
                if(base2 == '-' || base2 == base1) {
                    output.append(base1);
                } else {
                    output.append(base2);
                }
            }
        }
        SequenceCharSequence charSequence = SequenceBuilder.createCompactCharSequence(output.toString(), false);
        SequenceCharSequence result = SequenceCharSequence.withTerminalGaps(sequence1.getLeadingGapsLength(), charSequence, sequence1.getTrailingGapsLength());
        if(result.length() != sequence1.length()) throw new IllegalStateException();
        return result;
    }

    /**
     * Must run after the constructor and only once, because it consumes singleConsensus or the
     * temp file and deletes the file. It first replaces the reference trackers from the stored
     * mappings, then builds the index over the new sequences.
     */
    public void buildConsensusIndex(final AssemblyRun run, ProgressListener progress) throws DocumentOperationException {

        // Two halves of progress: updating the mappings and building the index.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);

        // Update the mappings in run.referenceTrackers
        CompositeProgressListener indexProgress = new CompositeProgressListener(compositeProgress, consensusCount);
        GeneiousObjectInputStream tempFileStream = null;


        ReadMapper[] newRefTrackers = new ReadMapper[consensusCount];
        try {
            // Without a temp file the single in-memory mapping is used, and consensusCount is then
            // at most 1.
            if(tempFile != null) tempFileStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            // Accumulates every gapped consensus and reference so the digest can be compared with
            // the previous call's.
            SequenceDigest collator = new SequenceDigest();
            for(int i=0; i<consensusCount; i++) {
                // Mappings come back in the order the constructor wrote them, so mapping i belongs
                // to run.referenceTrackers[i].
                final ConsensusMapping consensusMapping = tempFileStream != null ? new ConsensusMapping(tempFileStream) : singleConsensus;
                
                final String taskMessage = consensusCount == 1 ? "Indexing consensus. " : String.format("Indexing consensus %,d of %,d. ", (i+1), consensusCount);
                indexProgress.beginSubtask("");
                run.updateProgress(taskMessage);

                final CharSequence sequence = consensusMapping.getUngappedConsensus();
                collator.add(consensusMapping.gappedConsensus);
                collator.add(consensusMapping.gappedReference);

                final ReadMapper originalReferenceTracker = run.referenceTrackers[i];
                final boolean isCircular = originalReferenceTracker.circular;
                // Store the consensus
                run.referenceStore.addSequence(sequence, isCircular, null);
                if(indexProgress.isCanceled()) throw new DocumentOperationException.Canceled();

                // Replace the original reference tracker with one created from the consensus
                ReadMapper newReferenceTracker = new ReadMapper(i, sequence.length(), isCircular, consensusMapping.originOffset);
                newReferenceTracker.realReferenceLength = originalReferenceTracker.realReferenceLength;

                // This builder is sized by the real reference length, not by the consensus length.
                newReferenceTracker.consensusBuilder = new GapMapBuilder(originalReferenceTracker.realReferenceLength, false);
                newReferenceTracker.consensusBuilder.setCircular(originalReferenceTracker.circular);
                newRefTrackers[i] = newReferenceTracker;

                // consensusGaps hold reference bases absent from the consensus, placed in
                // consensus coordinates; referenceGaps hold consensus bases absent from the
                // reference, placed in reference coordinates.
                newReferenceTracker.consensusGaps = consensusMapping.buildMapping(true);
                newReferenceTracker.referenceGaps = consensusMapping.buildMapping(false);
                if(DEBUG) DebugLog.log("consensusGaps="+newReferenceTracker.consensusGaps);
                if(DEBUG) DebugLog.log("consensusMappingReferenceSequenceGaps="+newReferenceTracker.referenceGaps);

                // Merged gaps go into referenceBuilder. On a linear sequence a gap at position 0
                // becomes leading terminal gaps; any other gap becomes an internal gap.
                GapList updatedReferenceGaps = newReferenceTracker.mergeCircularGaps();
                for(int j=0; j < updatedReferenceGaps.getGapCount(); j++) {
                    int gapRef = updatedReferenceGaps.getGapPosition(j);
                    int gapConsensus = updatedReferenceGaps.getGapLength(j);
                    if(gapRef == 0 && !newReferenceTracker.circular) {
                        // A gap at the start of a linear sequence is added as a leading gap
                        newReferenceTracker.referenceBuilder.addTerminalGaps(gapConsensus, 0);
                    } else {
                        newReferenceTracker.referenceBuilder.addGap(gapRef, gapConsensus, -1);
                    }
                }

                // Add the trailing gaps of linear sequences to the gap map
                if(!newReferenceTracker.circular) {
                    // Trailing columns where the consensus has a gap are reference bases past the
                    // end of the consensus, added as trailing terminal gaps; circular sequences
                    // skip this.
                    newReferenceTracker.referenceBuilder.addTerminalGaps(0, consensusMapping.countEdgeGaps(true));
                }

                // The reference-side gaps go into consensusBuilder the same way, but here trailing
                // terminal gaps are added for circular sequences too.
                GapList updatedConsensusGaps = newReferenceTracker.referenceGaps;
                for(int j=0; j < updatedConsensusGaps.getGapCount(); j++) {
                    int gapRef = updatedConsensusGaps.getGapPosition(j);
                    int gapConsensus = updatedConsensusGaps.getGapLength(j);
                    if(gapRef == 0 && !newReferenceTracker.circular) {
                        // A gap at the start of a linear sequence is added as a leading gap
                        newReferenceTracker.consensusBuilder.addTerminalGaps(gapConsensus, 0);
                    } else {
                        newReferenceTracker.consensusBuilder.addGap(gapRef, gapConsensus, -1);
                    }
                }
                newReferenceTracker.consensusBuilder.addTerminalGaps(0, consensusMapping.countEdgeGaps(false));
            }
            final byte[] digest = collator.digest();
            // The alignments count as unchanged when the digest equals the previous call's digest
            // on the third iteration or later. saveOnDisk is then set and the old trackers are
            // kept; otherwise the new trackers replace them.
            run.saveOnDisk = run.sequenceBytes != null && Arrays.equals(digest, run.sequenceBytes) && run.iterationIndex >= 2;
            if(!run.saveOnDisk) System.arraycopy(newRefTrackers, 0, run.referenceTrackers, 0, consensusCount);
            // Stored so the next call can compare against it.
            run.sequenceBytes = digest;
        } catch(IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The stream is closed and the temp file deleted even on failure, so the mappings
            // cannot be read a second time.
            if(tempFileStream != null) GeneralUtilities.attemptClose(tempFileStream);
            if(tempFile != null) tempFile.delete();
        }
        
        // Build the index for the new sequences in run.referenceTrackers
        compositeProgress.beginNextSubtask("");
        run.updateProgress("Indexing consensus. ");
        // The status combines the iteration label with the run's progress description, which gets
        // a ". " prefix only when non-empty.
        String overallStatus = run.iterationLabel() + "Indexing consensus";
        String progressMessage = run.describeProgress();
        if(progressMessage.length() > 0) {
            progressMessage = ". "+progressMessage;
        }
        // Indexes the sequences added to referenceStore in the loop above.
        run.referenceStore.buildIndex(compositeProgress, overallStatus, progressMessage);
    }

    /**
     * Streams every read of the mapper through a MultiThreadedProcessingSystem. b turns a read
     * into a ReadContribution, and a adds that contribution to one shared ConsensusAccumulator.
     * Once all reads are done, the accumulator calls the consensus against sequence. Cancelling
     * through progress throws DocumentOperationException.Canceled.
     */
    private SequenceCharSequence generateConsensus(final AssemblyRun run, final ReadMapper mapper, final int uncalledBasesPosition, final ProgressListener progress, final boolean addUncalledBases, final boolean isSmallAssembly, final SequenceCharSequence sequence, final GapRegions.Marker gapRuns, String progressPrefix) throws DocumentOperationException {
        
        final int totalSequenceCount = mapper.numberOfSequences;
        int countdownToReportProgress = 1000;

        // One-element array so the anonymous subclass can create the accumulator lazily from
        // inside b.
        final ConsensusAccumulator[] assemblies = new ConsensusAccumulator[1];

        // The last argument caps the count at 16 or the number of processors, whichever is
        // smaller.
        MultiThreadedProcessingSystem mtps = new MultiThreadedProcessingSystem<ReadMapping>("IterativeConsensus.", 2000, 100, Math.min(16, MultiThreadedTask.getNumberOfProcessors())) {
            
            public void b(ReadMapping rm) throws DocumentOperationException {
                // Compute the gapped sequence of the read against the reference
                GappedSequence consensus =
                        FastReferenceSequenceAssembly.computeGapPosition(mapper, rm);

                // The accumulator takes its gapped length from the first read that reaches this
                // point. It is created before the filter below, so it exists even if every read is
                // skipped; later reads with a different gapped length throw IllegalStateException.
                if(assemblies[0] == null) {
                    assemblies[0] = new ConsensusAccumulator(consensus.getLength(), uncalledBasesPosition, gapRuns != null);
                }

                if(gapRuns != null) {
                    // The marker is shared between calls, so marking is synchronized on it.
                    synchronized(gapRuns) {
                        markGapRuns(gapRuns, consensus, rm.refStart, rm.refEnd);
                    }
                }

                if(assemblies[0].getGappedLength() != consensus.getLength()) {
                    throw new IllegalStateException("consensus.getGappedLength()="+assemblies[0].getGappedLength()+" but gappedSequence.length()="+consensus.getLength());
                }

                // Clipped count plus the number of leading and trailing gap entries of the read.
                int gapsAtTheEdgesCount = rm.clippedCount+rm.leadingGaps.getGapCount()+rm.trailingGaps.getGapCount();

                // On iteration 0 of a run allowing more than 2 iterations, forward reads whose
                // edge count exceeds 16% of their length are skipped. Example: a 100-base read
                // with 17 is skipped and one with 16 is kept, since 100*16/100 is 16.
                if(run.iterationIndex == 0 && run.maxIterations > 2 && !rm.isReverse() && gapsAtTheEdgesCount > rm.sequenceLength()*16/100) {
                    // On the first iteration of a longer run, ignore these reads when building the consensus
                    return ;
                }
                rm.consensusResult = new ConsensusAccumulator.ReadContribution(gapRuns != null, uncalledBasesPosition, consensus, rm.refStart, rm.refEnd, run.iterationIndex < 2, rm.clippedCount);
            }

            public void a(ReadMapping rm) throws DocumentOperationException {
                // Skipped reads leave consensusResult null and add nothing.
                if(rm.consensusResult != null) {
                    assemblies[0].add(rm.consensusResult);
                }
            }
        };

        // Reads are pulled one by one from the mapper and queued. Progress is reported and
        // cancellation checked when the countdown runs out: first at read index 1000, then every
        // 1001 reads.
        for(int currentSequenceIndex=0; currentSequenceIndex < totalSequenceCount; currentSequenceIndex++) {
            if(countdownToReportProgress-- <= 0) {
                // The count shown is rounded down to a multiple of 1000, so index 2001 shows as
                // 2,000.
                run.updateProgress(progressPrefix+String.format("of %,d sequences. ", currentSequenceIndex-currentSequenceIndex%1000));
                if(progress.setProgress(currentSequenceIndex, totalSequenceCount)) {
                    throw new DocumentOperationException.Canceled();
                }
                countdownToReportProgress = 1000;
            }

            ReadMapping input1 = mapper.readNextRead();
            mtps.add(input1);
        }
        // The input is closed once all reads are queued, and waitForCompletion must return before
        // the accumulator is read.
        mapper.closeInput();
        mtps.waitForCompletion();

        return assemblies[0].buildConsensus(addUncalledBases, isSmallAssembly, sequence);
    }
    
    /**
     * Marks questionable regions of the sequence: runs of more than 10 inserted
     * gaps, and the edges of the read when at least 10 bases were trimmed from
     * the start or end.
     *
     * @param gapRuns the regions to mark, may be null
     * @param consensus the gapped sequence to check the gaps in
     * @param leadingTrim number of bases trimmed from the start
     * @param trailingTrim number of bases trimmed from the end
     */
    private void markGapRuns(GapRegions.Marker gapRuns, GappedSequence consensus, int leadingTrim, int trailingTrim) {
        if(gapRuns == null) return;

        // The code adds the lengths of all earlier gaps to each gap position to get a gapped
        // index. Example: gaps (5,3) and (20,12) with start index 100 mark 123 to 135, for the
        // second gap only.
        int internalPosition = 0;
        GapList gaps = consensus.gaps;
        for(int i=0; i<gaps.getGapCount(); i++) {
            int p = gaps.getGapPosition(i);
            int l = gaps.getGapLength(i);
            // Only runs longer than 10 are marked, but every gap advances internalPosition.
            if(l > 10) {
                int pos = consensus.getStartIndex() + internalPosition + p;
                gapRuns.markRange(pos, pos+l, false);
            }
            internalPosition += l;
        }

        final int MAX_TRIM = 10;

        int ungappedBasesRemaining;
        // Mark any excessively long leading gap as a region
        if(leadingTrim >= MAX_TRIM) {
            // Steps forward from the start until leadingTrim non-gap characters have been passed,
            // then marks the edge just after them.
            ungappedBasesRemaining = leadingTrim;
            int pos = consensus.getStartIndex();
            while(ungappedBasesRemaining > 0) {
                char c = consensus.getChar(pos);
                if(c != '-') ungappedBasesRemaining--;
                pos++;
            }
            gapRuns.markEdge(pos, true);
        }

        // Mark any excessively long trailing gap as a gap, in this case chaining backwards from the tail end.
        if(trailingTrim >= MAX_TRIM) {
            // Mirrors the leading case from the end: steps back over trailingTrim non-gap
            // characters and marks the edge at the last one passed.
            ungappedBasesRemaining = trailingTrim;
            int pos = consensus.getEndIndex();
            while(ungappedBasesRemaining > 0) {
                char c = consensus.getChar(--pos);
                if(c != '-') ungappedBasesRemaining--;
            }
            gapRuns.markEdge(pos, false);
        }
    }

    /**
     * Counts the reference trackers that received at least one read.
     */
    private static int countAlignedSequences(AssemblyRun run) {
        int alignedSequences = 0;
        for(ReadMapper mapper : run.referenceTrackers) {
            if(mapper.numberOfSequences > 0) alignedSequences++;
        }
        return alignedSequences;
    }

    /**
     * Try and find any double gaps and remove them.
     * Try and remove gaps that occur next to bases that match the same bases alignment position
     * in the other sequence.
     *
     * Any gaps changed must be in the other sequence.
     *
     * The passed in arrays will be modified in place.
     *
     * @return The length of the arrays after collapsing gaps
     */
    static int collapseGaps(byte[] sequence1, byte[] sequence2, int gappedLength2) {
        int oldLength = -1;
        while(oldLength != gappedLength2) {
            oldLength = gappedLength2;
            gappedLength2 = IterativeConsensusAssembler.removeDoubleGaps(sequence1, sequence2, gappedLength2);
            boolean collapsed = IterativeConsensusAssembler.slideGapsToMatch(sequence1, sequence2, gappedLength2);
            if(collapsed) {
                gappedLength2 = IterativeConsensusAssembler.removeDoubleGaps(sequence1, sequence2, gappedLength2);
            }
            gappedLength2 = IterativeConsensusAssembler.realignGaps(sequence1, sequence2, gappedLength2);
        }

        return gappedLength2;
    }

    /**
     * Compacts both arrays in place, dropping columns where both hold '-', and returns the new
     * column count; entries past that count keep old values. Example: "A-C" and "G-T" become "AC"
     * and "GT" with result 2.
     */
    static int removeDoubleGaps(byte[] sequence1, byte[] sequence2, int gappedLength2) {
        final byte gapChar = '-';
        int count = 0;
        for(int readIndex=0; readIndex < gappedLength2; ) {
            while(readIndex < gappedLength2 && sequence1[readIndex] == gapChar && sequence2[readIndex] == gapChar) {
                ++readIndex;
            }
            if(readIndex >= gappedLength2) break;
            sequence1[count] = sequence1[readIndex];
            sequence2[count] = sequence2[readIndex];
            ++readIndex;
            ++count;
        }
        return count;
    }

    /**
     * Runs shiftGapBlocks with sequence1's gaps leading, then with the roles swapped, feeding the
     * first pass's length into the second.
     */
    static int realignGaps(byte[] sequence1, byte[] sequence2, int gappedLength2) {
        return shiftGapBlocks(sequence2, sequence1, shiftGapBlocks(sequence1, sequence2, gappedLength2));
    }

    /**
     * Looks for a gap run in sequence1 followed closely by a gap run in sequence2. It cancels
     * min(l1,l2) gap columns from each when that does not add too many mismatches. Example:
     * "A-CGT" over "ACG-T" has distance 1, one mismatch as aligned and none after shifting. Column
     * 1 of the first and column 3 of the second are deleted, giving "ACGT" twice.
     */
    private static int shiftGapBlocks(byte[] sequence1, byte[] sequence2, int gappedLength2) {
        final byte gapChar = '-';
        IntList.Array columnsToDelete1 = new IntList.Array(0);
        IntList.Array columnsToDelete2 = new IntList.Array(0);
        // i1 and l1 track the latest gap run seen in sequence1, and i2 and l2 the current run in
        // sequence2; i1 is -1 when no sequence1 run is pending.
        int i1=-1, l1=0;
        boolean inGap1 = false;
        int i2=-1, l2=0;
        boolean inGap2 = false;
        // Runs one step past the end so a gap run reaching the last column is still closed.
        for(int i=0; i<=gappedLength2; ++i) {
            if(i < gappedLength2 && sequence2[i] == gapChar) {
                if(!inGap2) {
                    // opening tag position
                    inGap2 = true;
                    i2 = i;
                    l2 = 1;
                }
                else {
                    // continuing tag position
                    ++l2;
                }
            } else {
                boolean wasGap2 = inGap2;
                inGap2 = false;
                // A sequence2 run has just ended. This requires no double gaps, because a
                // sequence1 run still open here would have shared the previous column with this
                // run.
                if(wasGap2 && i1 >= 0) {
                    if(inGap1) throw new IllegalStateException();
                    boolean performTransforms;
                    // At an edge only one minLength of slack is allowed instead of two.
                    boolean isAtLeft = i == gappedLength2 || i1 == 0;
                    // Number of columns between the end of the sequence1 run and the start of the
                    // sequence2 run.
                    int gapDistance = i2 - (i1+l1);
                    int minLength = Math.min(l2, l1);
                    if(gapDistance <= Math.max(10, 2*minLength)) {
                        // mutations1 counts mismatches in those columns as aligned now. mutations2
                        // compares sequence1's bases after its gap with sequence2 from the start
                        // of that gap, over the distance plus minLength.
                        int mutations1 = countMutations(sequence1, sequence2, i1+l1, i1+l1, gapDistance);
                        int mutations2 = countMutations(sequence1, sequence2, i1+l1, i1, gapDistance+minLength);
                        performTransforms = mutations2 <= mutations1+minLength+(isAtLeft ? 0 : minLength);
                    } else {
                        performTransforms = false;
                    }
                    if(performTransforms) {
                        // Deletes the last minLength columns of the sequence1 run and the first
                        // minLength of the sequence2 run, the same number from each so both arrays
                        // stay equally long.
                        for(int j=0; j<minLength; j++) {
                            columnsToDelete1.add(i1 + l1 - minLength + j);
                            columnsToDelete2.add(i2 + j);
                        }
                    }
                    // Each sequence1 run is paired with at most one sequence2 run.
                    i1 = -1;
                }
            }

            if(i < gappedLength2 && sequence1[i] == gapChar) {
                if(!inGap1) {
                    // opening tag position
                    inGap1 = true;
                    i1 = i;
                    l1 = 1;
                }
                else {
                    // continuing tag position
                    ++l1;
                }
            } else {
                inGap1 = false;
            }
        }

        // Deletions are collected during the scan and applied afterwards, so the scan sees
        // unshifted columns.
        int removalCount = columnsToDelete2.size();
        if(removalCount > 0) {
            removeColumns(sequence1, columnsToDelete1, gappedLength2);
            removeColumns(sequence2, columnsToDelete2, gappedLength2);
        }
        gappedLength2 -= removalCount;
        return gappedLength2;
    }

    /**
     * Counts positions where the two arrays differ over maxLength steps from the two start
     * indexes; the caller must keep both ranges in bounds.
     */
    private static int countMutations(byte[] sequence1, byte[] sequence2, int index1, int index2, int maxLength) {
        int mutations = 0;
        for(int i=0; i<maxLength; i++) {
            if(sequence1[index1++] != sequence2[index2++]) {
                ++mutations;
            }
        }
        return mutations;
    }

    /**
     * Removes the specified gap columns of the sequence in place, shifting the remaining bases down.
     *
     * @param sequence the sequence to shorten
     * @param columnsToDelete sorted indexes of the columns to remove, which must all be gaps
     * @param gappedLength2 the length of the sequence before removal
     */
    private static void removeColumns(byte[] sequence, IntList.Array columnsToDelete, int gappedLength2) {
        final byte gapChar = '-';
        int index1 = 0;
        int index2 = 0;
        int newLength = gappedLength2 - columnsToDelete.size();
        for(int index = 0; index < newLength; index++) {
            while(index2 < columnsToDelete.size() && columnsToDelete.get(index2) == index1) {
                if(sequence[index1++] != gapChar) {
                    throw new IllegalStateException();
                }
                ++index2;
            }
            sequence[index] = sequence[index1++];
        }
    }

    /**
     * Used to find gaps that occur together or near to each other in the two
     * aligned sequences and moves them so that they don't. Once the gaps have
     * been moved the duplicate base pairs that were revealed by the move can be
     * removed.
     *
     * @param sequence1         aligned sequence 1 in an array.
     * @param sequence2         aligned sequence 2 in an array.
     * @param gappedLength2     number of columns in use in both arrays.
     * @return if any gaps were moved.
     */
    static boolean slideGapsToMatch(byte[] sequence1, byte[] sequence2, int gappedLength2) {
        boolean somethingHappened = false;
        if(slideGaps(sequence1, sequence2, gappedLength2, -1)) {
            somethingHappened = true;
        }
        if(slideGaps(sequence2, sequence1, gappedLength2, -1)) {
            somethingHappened = true;
        }
        if(slideGaps(sequence1, sequence2, gappedLength2, 1)) {
            somethingHappened = true;
        }
        if(slideGaps(sequence2, sequence1, gappedLength2, 1)) {
            somethingHappened = true;
        }
        return somethingHappened;
    }

    /**
     * @param sequence1            aligned sequence whose gaps are moved.
     * @param sequence2            aligned sequence to compare against.
     * @param gappedLength2        number of columns in use in both arrays.
     * @param direction positive for left to right, negative for right to left.
     * @return if any gaps were moved.
     */
    static boolean slideGaps(byte[] sequence1, byte[] sequence2, int gappedLength2, int direction) {
        boolean somethingHappened = false;
        final byte gapChar = '-';
        int gapStartIndex = -1;
        int gapLength = 0;
        int nestedGapCount = 0;
        int maxDistance = 10;
        // Starts at the end that the chosen direction walks from.
        int srcBegin=direction == 1 ? 0 : gappedLength2-1;
        for(int readIdx=srcBegin; 0 <=readIdx&&readIdx< gappedLength2; readIdx+=direction) {
            int gapPos = -1;
            if(sequence1[readIdx] != gapChar) {
                if(gapStartIndex >= 0) {
                    int destIdx = gapStartIndex + direction * gapLength;
                    // Is next to a gap
                    boolean inRange = gapStartIndex > 0 && gapStartIndex < gappedLength2 - 1;
                    boolean sequencesAgree = inRange && sequence2[destIdx] == sequence1[readIdx];
                    boolean sequencesDisagree = sequence1[readIdx] != sequence2[readIdx];
                    // The run is also dropped when the base neither matches sequence2 at the
                    // destination nor mismatches sequence2 in its own column.
                    if(!inRange || !(sequencesAgree || sequencesDisagree)) {
                        gapStartIndex = -1;
                    } else {
                        boolean foundMatch = false;
                        // A move needs the base to be out of place now and within maxDistance plus
                        // twice gapLength of the run start, for example 14 columns for gapLength
                        // 2.
                        if(sequencesDisagree && sequence2[destIdx] == sequence1[readIdx] && Math.abs(gapStartIndex - readIdx) <= maxDistance + gapLength*2) {
                            foundMatch = true; // We found a gap in the wrong place that we can shift left or right
                        }
                        gapLength++;
                        if(foundMatch) {
                            gapPos = readIdx;
                        }
                    }
                }
            } else {
                // Another gap after some bases: if it is close enough, the bases seen so far are
                // moved up to it; otherwise it is counted as a nested gap that the copy must step
                // over.
                if(gapStartIndex > 0 && gapLength > 0) {
                    if(Math.abs(gapStartIndex - readIdx) <= maxDistance + gapLength*2) {
                        gapPos = readIdx - direction;
                    }
                    else {
                        ++nestedGapCount;
                    }
                }
                if(gapStartIndex == -1) {
                    // First gap found.
                    gapStartIndex = readIdx;
                    gapLength = 0;
                    nestedGapCount = 0;
                }
            }
            if(gapPos >= 0) {
                somethingHappened = true;
                // The copy starts gapLength plus the nested gaps back from gapPos, writes from
                // gapStartIndex and leaves a gap in each source column.
                int writeIdx = gapPos + direction * (1 - (gapLength + nestedGapCount));
                int writeTarget = gapStartIndex;
                for(int i = 0; i < gapLength; i++) {
                    // Gap sources are skipped and use up one nested gap; reaching a gap with no
                    // nested gaps left throws IllegalStateException.
                    if(sequence1[writeIdx] == '-') {
                        if(nestedGapCount <= 0) throw new IllegalStateException();
                        --nestedGapCount;
                        writeIdx += direction;
                        --i;
                        continue;
                    }
                    sequence1[writeTarget] = sequence1[writeIdx];
                    sequence1[writeIdx] = gapChar;
                    writeIdx+=direction;
                    writeTarget+=direction;
                }
                // The run now starts past the moved bases, and the counters restart.
                gapStartIndex += direction * gapLength + nestedGapCount;
                gapLength = 0;
                nestedGapCount = 0;
            }
        }
        return somethingHappened;
    }
}
