/*
 * Builds one gapped consensus per read mapper of an AssemblyInput, pairs it column by column with
 * the gapped reference, and runs in-place gap normalization so that matching gaps line up. The
 * constructor does the generation. It keeps a lone result in memory and streams several results to
 * a temporary file in mapper order. indexConsensuses must be called afterwards: it reads the
 * results back in that order, feeds the ungapped consensuses into the consensus index, replaces
 * the read mappers with gap-padded ones, and stores a hash that lets the next pass detect no
 * change. The static gap routines edit byte arrays in place and return the new used length.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.masking.RegionMask;
import com.nordedex.geneious.common.alignment.GapList;
import com.nordedex.geneious.common.alignment.GappedSequence;
import com.nordedex.geneious.common.alignment.PaddingAssembler;
import com.nordedex.geneious.common.logging.DebugLog;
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

/**
 * Generates a gapped consensus for each reference sequence from the reads mapped to it, normalizes the gaps between
 * consensus and reference so that they align, and indexes the consensuses.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "ForLoopWithMissingComponent"})
public class IterativeConsensusAssembler {
    // When set, the GappedConsensus constructor logs its rotated and normalized sequences and
    // indexConsensuses logs the gap lists it builds.
    static boolean debugLogging = false;
    static boolean traceEnabled = false;

    // Holds a reference and a consensus of equal gapped length in which no column is a gap in
    // both. For circular references the pair may be rotated so that neither its first nor its last
    // column holds a gap.
    private static class GappedConsensus {
        final SequenceCharSequence gappedReference;
        final SequenceCharSequence gappedConsensus;
        final boolean circular;
        /**
         * Number of ungapped reference letters that lie before the new origin after a circular
         * rotation; zero when no rotation happened.
         */
        final int originOffset;

        /**
         * Builds the pair in three stages: strip gap-gap columns into byte arrays, run
         * normalizeGaps, then rotate circular pairs whose ends hold gaps. Inputs of unequal length
         * throw IllegalArgumentException, and a failed allocation becomes a
         * DocumentOperationException.
         */
        private GappedConsensus(SequenceCharSequence gappedReference, SequenceCharSequence gappedConsensus, boolean circular) throws DocumentOperationException {
            int length = gappedReference.length();
            if (gappedConsensus.length() != length) {
                throw new IllegalArgumentException();
            }
            // gap-gap pairs are ignored, thus we first count them.
            int gapGapPairs = 0;
            for (int i = 0; i < length; i++) {
                if (gappedConsensus.charAt(i) == '-' && gappedReference.charAt(i) == '-') {
                    gapGapPairs++;
                }
            }
            // Counting first lets both arrays be sized exactly, so the second pass fills them
            // without growing.
            int nonEmptyLength = length - gapGapPairs;
            byte[] gappedCon = null;
            byte[] gappedRef = null;
            try {
                gappedCon = new byte[nonEmptyLength];
                gappedRef = new byte[nonEmptyLength];
            } catch (OutOfMemoryError e) {
                throw new DocumentOperationException(e);
            }

            int n = 0;
            for (int i = 0; i < length; i++) {
                char gappedConsensusChar = gappedConsensus.charAt(i);
                char gappedReferenceChar = gappedReference.charAt(i);
                if (gappedConsensusChar == '-' && gappedReferenceChar == '-') {
                    // gap-gap pairs are ignored
                    continue;
                }
                gappedCon[n] = (byte)gappedConsensusChar;
                gappedRef[n] = (byte)gappedReferenceChar;
                n++;
            }
            // Both passes must agree on the number of kept columns.
            if (n != gappedCon.length) {
                throw new IllegalStateException();
            }
            // normalizeGaps only shortens the used part of the arrays and leaves stale bytes past
            // normalizedLength, so copies are taken only when the length shrank.
            int normalizedLength = normalizeGaps(gappedRef, gappedCon, gappedRef.length);
            if (normalizedLength != gappedRef.length) {
                gappedCon = Arrays.copyOf(gappedCon, normalizedLength);
                gappedRef = Arrays.copyOf(gappedRef, normalizedLength);
            }
            int originOffset = 0;
            // Rotation is needed only for circular pairs with a gap in the first or last column of
            // either sequence. The emptiness checks keep index 0 and normalizedLength-1 valid.
            if (circular && gappedRef.length > 0 && gappedCon.length > 0 &&
                    (gappedCon[0] == '-' || gappedRef[0] == '-' || gappedCon[normalizedLength-1] == '-' || gappedRef[normalizedLength-1] == '-')) {
                // leading or trailing gaps in circular mapping: move the origin to a location where this can be done safely
                if (debugLogging) {
                    DebugLog.log("*** Leading or trailing gaps in circular mapping");
                }
                boolean foundNewOrigin = false;
                // Scans for the first column i where columns i-1 and i hold letters in both
                // sequences; originOffset counts the reference letters in the columns before i.
                // Example: ref -ACGT against cons GACG-. Column 2 is the first such column and one
                // reference letter (A) precedes it, so originOffset is 1. Rotation then gives ref
                // CGT-A and cons CG-GA.
                for (int i = 1; i < normalizedLength; i++) {
                    if (gappedRef[i-1] != '-') {
                        originOffset++;
                    }
                    // neither sequence may have a gap on either side of the new origin
                    if (gappedCon[i] != '-' && gappedRef[i] != '-' && gappedCon[i-1] != '-' && gappedRef[i-1] != '-') {
                        // this is a safe location to rotate.
                        if (debugLogging) {
                            DebugLog.log("Found new origin at " + i + " for " + originOffset);
                        }
                        if (debugLogging) {
                            DebugLog.log("cons was: " + SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon)));
                            DebugLog.log("ref  was: " + SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef)));
                        }
                        // Both arrays rotate by the same column count, so every column keeps its
                        // reference/consensus pairing.
                        gappedCon = rotateOrigin(gappedCon, i);
                        gappedRef = rotateOrigin(gappedRef, i);
                        foundNewOrigin = true;
                        break;
                    }
                }
                // If no such column exists, for example when every column has a gap in one of the
                // two sequences, the pair cannot be rotated and construction fails.
                if (!foundNewOrigin) {
                    throw new IllegalStateException("Failed to find new origin for '" + SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon)) + "' and '" + SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef)) + "'");
                }
            }
            this.originOffset = originOffset;
            this.gappedConsensus = SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedCon));
            this.gappedReference = SequenceCharSequence.valueOf(new ByteBackedCharSequence(gappedRef));
            this.circular = circular;
            if (debugLogging) {
                DebugLog.log("gappedRef1=" + gappedReference);
                DebugLog.log("gappedCon1=" + gappedConsensus);
                DebugLog.log("gappedRef2=" + this.gappedReference);
                DebugLog.log("gappedCon2=" + this.gappedConsensus);
            }
        }

        /**
         * Writes the four fields in the order the stream constructor reads them back; a change on
         * one side must be matched on the other.
         */
        public void write(GeneiousObjectOutputStream out) throws IOException {
            gappedReference.writeObject(out, ProgressListener.EMPTY);
            gappedConsensus.writeObject(out, ProgressListener.EMPTY);
            out.writeBoolean(circular);
            out.writeInt(originOffset);
        }

        /**
         * Reads a pair stored by write, field by field in the same order; XML deserialization
         * errors are rethrown as IOException.
         */
        public GappedConsensus(GeneiousObjectInputStream in) throws IOException {
            try {
                gappedReference = SequenceCharSequence.readObject(in);
                gappedConsensus = SequenceCharSequence.readObject(in);
                circular = in.readBoolean();
                originOffset = in.readInt();
            } catch (XMLSerializationException e) {
                throw new IOException(e);
            }
        }

        /**
         * Drops the gap characters. The length of the result becomes the reference length of the
         * replacement ReadMapper in indexConsensuses.
         */
        public CharSequence getUngappedConsensus() {
            return SequenceUtilities.removeGaps(gappedConsensus);
        }

        /**
         * Turns the gaps of one side into a GapList of runs, taking the consensus when the flag is
         * true and the reference otherwise. Each run is keyed by how many letters of that same
         * side precede it, and gap-gap columns are skipped. Example: cons AC--GT over ref ACTTGT
         * gives one run of length 2 at offset 2 when the flag is true, and nothing when it is
         * false.
         */
        public GapList buildAlignment(boolean consensus) {
            GapList.Builder builder = new GapList.Builder();
            int offsetWithoutGaps = 0;
            int insertionCount = 0;
            for (int i = 0; i < gappedReference.length(); i++) {
                boolean insertionInReference = gappedReference.isGap(i);
                boolean insertionInConsensus = gappedConsensus.isGap(i);
                if (insertionInReference && insertionInConsensus) {
                    continue;
                }
                boolean insertion = consensus ? insertionInConsensus : insertionInReference;
                if (!insertion) {
                    if (insertionCount > 0) {
                        builder.add(offsetWithoutGaps, insertionCount);
                        insertionCount = 0;
                    }
                    offsetWithoutGaps++;
                } else {
                    insertionCount++;
                }
            }
            // A run still open at the end is kept only for the consensus of a circular pair.
            // Linear trailing runs and any trailing reference run are covered by trailingOffset
            // instead.
            if (insertionCount > 0 && consensus) {
                // for circular, we will get a trailing insertion.  This is because we may have been circular fixed
                // on a origin.
                if (circular) {
                    builder.add(offsetWithoutGaps, insertionCount);
                }
            }
            return builder.build();
        }

        /**
         * Counts gap columns at the end of the chosen side, skipping gap-gap columns and stopping
         * at that side's last letter; cons ACG-- gives 2. If the side has no letters, it returns
         * the number of columns that are not gap-gap.
         */
        public int trailingOffset(boolean consensus) {
            int trailingGaps = 0;
            for (int i = gappedReference.length() - 1; i >= 0; i--) {
                boolean insertionInReference = gappedReference.isGap(i);
                boolean insertionInConsensus = gappedConsensus.isGap(i);
                if (insertionInReference && insertionInConsensus) {
                    continue;
                }
                boolean insertion = consensus ? insertionInConsensus : insertionInReference;
                if (!insertion) {
                    return trailingGaps;
                }
                trailingGaps++;
            }
            return trailingGaps;
        }
    }

    // Set only when there is a single read mapper; with more mappers the results go to tempFile
    // and this stays null.
    private GappedConsensus singleConsensus;
    private File tempFile;

    // Returns a new array in which the byte at originOffset comes first and the bytes before it
    // wrap to the end; for example, ABCDE with 2 gives CDEAB. The offset must lie between 0 and
    // the array length.
    private static byte[] rotateOrigin(byte[] gappedSequence, int originOffset) throws DocumentOperationException {
        try {
            byte[] fixedGappedSequence = new byte[gappedSequence.length];
            System.arraycopy(gappedSequence, originOffset, fixedGappedSequence, 0, gappedSequence.length - originOffset);
            System.arraycopy(gappedSequence, 0, fixedGappedSequence, gappedSequence.length - originOffset, originOffset);
            gappedSequence = fixedGappedSequence;
            return gappedSequence;
        } catch (OutOfMemoryError e) {
            throw new DocumentOperationException(e);
        }
    }

    // Number of results produced by the constructor; indexConsensuses reads back exactly this
    // many, in mapper order.
    private int consensusCount = 0;

    // Generates one result per read mapper in array order. Each mapper takes two progress
    // subtasks, which is why the listener is sized total * 2 and why both branches below begin
    // two. combine is always false here.
    public IterativeConsensusAssembler(final AssemblyInput input, final ProgressListener progress) throws DocumentOperationException {
        boolean combine = false;
        boolean simple = isSmallAssembly(input);
        int total = input.readMappers.length;
        CompositeProgressListener cpl = new CompositeProgressListener(progress, total * 2);
        GeneiousObjectOutputStream out = null;
        try {
            // use a serialised temp file if we have multiple consensuses, otherwise keep the single one in memory.
            if (input.readMappers.length > 1) {
                // indexConsensuses deletes this file once it has read it back.
                tempFile = FileUtilities.createTempFile("iterativeAssemblyTempResults", ".dat", true);
                out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 100);
            }


            for (int current = 0; current < total; current++) {
                ReadMapper mapper = input.readMappers[current];
                if (cpl.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                GappedConsensus gappedConsensus;
                // Mappers with reads get a generated consensus; mappers without reads use the
                // reference itself.
                if (mapper.numReads > 0) {
                    if (mapper.referenceAssembler != null) {
                        mapper.referenceAssembler.clear();
                    }
                    String countMessage = total > 1 ? String.format("Generating consensus %,d of %,d", current + 1, total) : "Generating consensus";
                    cpl.beginSubtask("");
                    input.setMessage(countMessage + ". ");
                    mapper.consensusAssembler.clear();
                    SequenceDocument referenceSequence = input.referenceSource.getReferenceSequence(current, cpl);
                    mapper.checkReferenceUnchanged(referenceSequence);

                    if (cpl.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }

                    // First we build the alignment between the current top-level consensus and the reference, with trailing
                    //gaps removed if circular
                    cpl.beginSubtask("");
                    input.setMessage(countMessage + ". ");
                    // For circular references the trailing gaps of the alignment are cut off, and
                    // offset is set to the index where they began; that offset is handed to the
                    // consensus builder. offset takes this value even when the length check finds
                    // nothing to cut.
                    SequenceCharSequence alignment = mapper.buildAlignment(referenceSequence.getCharSequence()).getGappedSequence();
                    int offset = 0;
                    if (mapper.circular) {
                        int startOfTrailingGaps = alignment.getTrailingGapsStartIndex();
                        if(alignment.length() > startOfTrailingGaps) {
                            alignment = alignment.subSequence(0, startOfTrailingGaps);
                        }
                        offset = startOfTrailingGaps;
                    }
                    SequenceCharSequence consensus = generateConsensus(input, mapper, offset, cpl, combine, simple, alignment, null, countMessage + " ");
                    // GappedConsensus requires the (possibly shortened) alignment and the
                    // consensus to have the same length.
                    gappedConsensus = new GappedConsensus(alignment, consensus, mapper.circular);
                }
                else {
                    cpl.beginSubtask("");
                    SequenceDocument referenceSequence = input.referenceSource.getReferenceSequence(current, cpl);
                    if (cpl.isCanceled()) {
                        throw new DocumentOperationException.Canceled();
                    }
                    cpl.beginSubtask("");
                    SequenceCharSequence s = referenceSequence.getCharSequence();
                    // Without reads, the reference sequence serves as its own consensus.
                    gappedConsensus = new GappedConsensus(s, s, mapper.circular);
                }
                // Results are written in mapper order so that indexConsensuses can match the i-th
                // one it reads to readMappers[i].
                if (out != null) {
                    gappedConsensus.write(out);
                } else {
                    singleConsensus = gappedConsensus;
                }
                consensusCount++;
            }
            if (out != null) {
                // Closing flushes the buffered stream, so the whole file is written before
                // indexConsensuses opens it.
                out.close();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    // Chooses simple mode in three cases: at most 15 consensuses, a pass of 0 or less with depth 3
    // or more, or a pass of at most 1 with depth 5 or more. Example: 20 consensuses on pass 1 with
    // depth 4 gives false, while the same on pass 0 gives true.
    public static boolean isSmallAssembly(final AssemblyInput input) {
        boolean simple = input.consensusInfo.getCount() <= 15;
        simple = simple || (input.pass <= 0 && input.depth >= 3);
        simple = simple || (input.pass <= 1 && input.depth >= 5);
        return simple;
    }

    /**
     * Combines two gapped consensus sequences. Where both have a letter and they differ, the new letter is used.
     */
    private static SequenceCharSequence combineConsensus(SequenceCharSequence gappedSequence, SequenceCharSequence newGappedSequence) {
        if (gappedSequence.length() != newGappedSequence.length()) {
            throw new IllegalArgumentException();
        }
        int length = gappedSequence.getInternalSequenceLength();
        final StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char letter = gappedSequence.charAt(i);
            if (letter == '-') {
                sb.append(letter);
                continue;
            }
            char newLetter = newGappedSequence.charAt(i);
            if (newLetter == '-' || newLetter == letter) {
                sb.append(letter);
            } else {
                sb.append(newLetter);
            }
        }
        final SequenceCharSequence cs = SequenceBuilder.createCompactCharSequence(sb.toString(), false);
        gappedSequence = SequenceCharSequence.withTerminalGaps(gappedSequence.getLeadingGapsLength(), cs, gappedSequence.getTrailingGapsLength());
        if (gappedSequence.length() != newGappedSequence.length()) {
            throw new IllegalStateException();
        }
        return gappedSequence;
    }

    // Must run after the constructor. The first half of the progress covers reading back each
    // result and building its replacement ReadMapper; the second half builds the consensus index.
    // The temp file is deleted at the end, so an instance with several results can be indexed only
    // once.
    public void indexConsensuses(final AssemblyInput input, final ProgressListener progress) throws DocumentOperationException {
        CompositeProgressListener cpl = new CompositeProgressListener(progress, 2);
        CompositeProgressListener indexingProgress = new CompositeProgressListener(cpl, consensusCount);
        //index consensuses
        GeneiousObjectInputStream in = null;
        final ReadMapper[] indexedReadMapper = new ReadMapper[consensusCount];
        try {
            // Collects both gapped sequences of every result; the digest is compared with the one
            // from the previous pass to detect that nothing changed.
            ByteAccumulator hashBuilder = new ByteAccumulator();
            if (tempFile != null) {
                in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
            }
            for (int i = 0; i < consensusCount; i++) {
                // With a temp file the results are read in the order they were written; otherwise
                // there is at most one result and the in-memory one is used.
                final GappedConsensus gappedConsensus = in != null ? new GappedConsensus(in) : singleConsensus;

                String progressMessage = consensusCount == 1 ? "Indexing consensus. " : String.format("Indexing consensus %,d of %,d. ", i+1, consensusCount);
                indexingProgress.beginSubtask("");
                input.setMessage(progressMessage);
                CharSequence ungappedConsensus = gappedConsensus.getUngappedConsensus();
                hashBuilder.add(gappedConsensus.gappedConsensus);
                hashBuilder.add(gappedConsensus.gappedReference);
                ReadMapper mapper = input.readMappers[i];
                boolean circular = mapper.circular;
                // Sequences are added in mapper order, so entry i of consensusIndex corresponds to
                // readMappers[i].
                input.consensusIndex.addSequence(ungappedConsensus, circular, null);
                if (indexingProgress.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                // The replacement mapper uses the ungapped consensus as its reference and carries
                // the origin shift from any circular rotation. Its reference assembler is sized by
                // the real reference length instead.
                ReadMapper referenceMapper = new ReadMapper(i, ungappedConsensus.length(), circular, gappedConsensus.originOffset);
                referenceMapper.realReferenceLength = mapper.realReferenceLength;
                referenceMapper.referenceAssembler = new PaddingAssembler(mapper.realReferenceLength, false);
                referenceMapper.referenceAssembler.setCircular(mapper.circular);
                indexedReadMapper[i] = referenceMapper;

                referenceMapper.consensusMappingGaps = gappedConsensus.buildAlignment(true);
                referenceMapper.referenceMappingGaps = gappedConsensus.buildAlignment(false);
                if (debugLogging) {
                    DebugLog.log("consensusGaps=" + referenceMapper.consensusMappingGaps);
                    DebugLog.log("consensusMappingReferenceSequenceGaps=" + referenceMapper.referenceMappingGaps);
                }

                // register the consensus gaps as paddings
                GapList insertions = referenceMapper.getConsensusGapsWithCircularEnds();
                // A run at offset 0 of a linear consensus becomes leading terminal padding. Every
                // other run, including all runs of a circular consensus, is padded at its letter
                // offset.
                for (int j = 0; j < insertions.size(); j++) {
                    int offset = insertions.getOffset(j);
                    int length = insertions.getLength(j);
                    if (offset == 0 && !referenceMapper.circular) {
                        referenceMapper.consensusAssembler.addTerminalGaps(length, 0);
                    }
                    else {
                        referenceMapper.consensusAssembler.addGaps(offset, length, -1);
                    }
                }
                // Only linear consensuses get their trailing gap count as trailing terminal
                // padding; circular ones get none here.
                if (!referenceMapper.circular) {
                    int trailingConsensusOffset = gappedConsensus.trailingOffset(true);
                    referenceMapper.consensusAssembler.addTerminalGaps(0, trailingConsensusOffset);
                }

                // and the same for the reference gaps
                GapList mappingReferenceSequenceGaps = referenceMapper.referenceMappingGaps;
                // Reference gaps are padded in the reference assembler by the same offset-0 rule.
                for (int j = 0; j < mappingReferenceSequenceGaps.size(); j++) {
                    int offset = mappingReferenceSequenceGaps.getOffset(j);
                    int length = mappingReferenceSequenceGaps.getLength(j);
                    if (offset == 0 && !referenceMapper.circular) {
                        referenceMapper.referenceAssembler.addTerminalGaps(length, 0);
                    }
                    else {
                        referenceMapper.referenceAssembler.addGaps(offset, length, -1);
                    }
                }
                // Unlike the consensus side, the trailing reference gaps are added as terminal
                // padding whatever the topology.
                int trailingReferenceGaps = gappedConsensus.trailingOffset(false);
                referenceMapper.referenceAssembler.addTerminalGaps(0, trailingReferenceGaps);
            }
            // The result counts as unchanged only from pass 2 on, and only when a previous digest
            // exists and matches. In that case the new mappers are discarded and readMappers stays
            // as it was. The digest is stored either way for the next pass.
            byte[] currentHash = hashBuilder.getHash();
            input.unchanged = input.lastResult != null && Arrays.equals(currentHash, input.lastResult) && input.pass >= 2;
            if (!input.unchanged) {
                System.arraycopy(indexedReadMapper, 0, input.readMappers, 0, consensusCount);
            }
            input.lastResult = currentHash;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        } finally {
            // The stream is closed and the temp file removed on success and on failure alike.
            if (in != null) {
                GeneralUtilities.attemptClose(in);
            }
            if (tempFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
        }
        // Second half of the progress, where the index is built. A non-empty detail is prefixed
        // with a period and a space before it is passed on.
        cpl.beginNextSubtask("");
        input.setMessage("Indexing consensus. ");
        String key = input.getLabel() + "Indexing consensus";
        String detail = input.getDetail();
        if (detail.length() > 0) {
            detail = ". " + detail;
        }
        input.consensusIndex.build(cpl, key, detail);
    }

    // Streams every read of the mapper through a multi-threaded system. process aligns each read
    // to the mapper's gapped reference and prepares its contribution; finishedProcessing adds kept
    // contributions to one ConsensusBuilder. The consensus is then built against alignment. The
    // constructor only calls this for mappers with at least one read.
    private SequenceCharSequence generateConsensus(final AssemblyInput input, final ReadMapper mapper, final int offset,
            ProgressListener progress, boolean combine, boolean simple, SequenceCharSequence alignment,
            final RegionMask regionMask, String message) throws DocumentOperationException {
        int numReads = mapper.numReads;
        int untilNextUpdate = 1000;
        // A one-element array lets the anonymous subclass assign the builder. The builder is
        // created from the gapped length of the first aligned read, together with offset.
        final ConsensusBuilder[] consensus = new ConsensusBuilder[1];
        MultiThreadedProcessingSystem<MappedRead> system = new MultiThreadedProcessingSystem<MappedRead>("IterativeConsensus.", 2000, 100,
                Math.min(16, MultiThreadedTask.getNumberOfProcessorsSlightlyReducedIfLotsOfProcessors())) {
            @Override
            public void process(MappedRead read) throws DocumentOperationException {
                GappedSequence gappedSequence = FastReferenceSequenceAssembly.alignRead(mapper, read);
                if (consensus[0] == null) {
                    consensus[0] = new ConsensusBuilder(gappedSequence.length(), offset, regionMask != null);
                }
                if (regionMask != null) {
                    synchronized (regionMask) {
                        markRegions(regionMask, gappedSequence, read.leadingTrim, read.trailingTrim);
                    }
                }
                // Every aligned read must span the same gapped length as the builder.
                if (consensus[0].getGappedLength() != gappedSequence.length()) {
                    throw new IllegalStateException("consensus.getGappedLength()=" + consensus[0].getGappedLength()
                            + " but gappedSequence.length()=" + gappedSequence.length());
                }
                // Differences are the mismatches plus the number of insertion and deletion
                // entries. Example for the filter below: a 150-letter read allows 150*16/100 = 24
                // differences, so a read with 25 or more is dropped. Reads marked exempt are never
                // dropped by this check.
                int differences = read.mismatches + read.insertions.size() + read.deletions.size();
                // on the first pass with depth above 2, reads differing in more than 16% of their length are left out
                if (input.pass == 0 && input.depth > 2 && !read.isExemptFromFiltering() && differences > read.getLength() * 16 / 100) {
                    return;
                }
                // Filtered reads return before this line, so this method sets no contribution for
                // them.
                read.contribution = new ConsensusBuilder.Contribution(regionMask != null, offset, gappedSequence,
                        read.leadingTrim, read.trailingTrim, input.pass < 2, read.mismatches);
            }

            @Override
            public void finishedProcessing(MappedRead read) throws DocumentOperationException {
                // Reads without a contribution add nothing to the consensus.
                if (read.contribution != null) {
                    consensus[0].add(read.contribution);
                }
            }
        };
        // After the first thousand reads, progress is reported every 1001 reads, with the count
        // rounded down to a thousand; at read 2001, for example, the message says 2,000. A true
        // return from setProgress means cancellation was requested.
        for (int i = 0; i < numReads; i++) {
            if (untilNextUpdate-- <= 0) {
                input.setMessage(message + String.format("of %,d sequences. ", i - i % 1000));
                if (progress.setProgress(i, numReads)) {
                    throw new DocumentOperationException.Canceled();
                }
                untilNextUpdate = 1000;
            }
            system.add(mapper.nextRead());
        }
        // The mapper is told that reading is over before the wait, and buildConsensus runs only
        // after every queued read has finished.
        mapper.doneReading();
        system.waitForCompletion();
        return consensus[0].buildConsensus(combine, simple, alignment);
    }

    /**
     * Marks long insertions and the ends of reads that were trimmed by at least 10 residues.
     */
    private void markRegions(RegionMask regionMask, GappedSequence gappedSequence, int leadingTrim, int trailingTrim) {
        if (regionMask == null) {
            return;
        }
        // GapList offsets count letters only, so a run's column is the sequence start plus its
        // offset plus the lengths of all earlier runs. Example: with start 100 and runs of 12 at
        // offset 5 and 3 at offset 20, columns 105 to 117 are masked; the second run, at column
        // 132, is too short to mark.
        int insertedSoFar = 0;
        GapList gaps = gappedSequence.gaps;
        for (int i = 0; i < gaps.size(); i++) {
            int offset = gaps.getOffset(i);
            int length = gaps.getLength(i);
            if (length > 10) {
                int start = gappedSequence.getStart() + insertedSoFar + offset;
                regionMask.addRegion(start, start + length, false);
            }
            insertedSoFar += length;
        }
        int minTrim = 10;
        // Walks forward from the start over leadingTrim letters, skipping gap columns, and clips
        // just after the last one. With a trim of 10 and one gap among the first 11 columns, the
        // clip lands 11 columns past the start.
        if (leadingTrim >= minTrim) {
            int remaining = leadingTrim;
            int position = gappedSequence.getStart();
            while (remaining > 0) {
                if (gappedSequence.charAt(position) != '-') {
                    remaining--;
                }
                position++;
            }
            regionMask.addClipPoint(position, true);
        }
        // Mirrors the leading case: walks back from the end over trailingTrim letters and clips at
        // the last letter reached.
        if (trailingTrim >= minTrim) {
            int remaining = trailingTrim;
            int position = gappedSequence.getEnd();
            while (remaining > 0) {
                position--;
                if (gappedSequence.charAt(position) != '-') {
                    remaining--;
                }
            }
            regionMask.addClipPoint(position, false);
        }
    }

    private static int countConsensusSequences(final AssemblyInput input) {
        int total = input.readMappers.length;
        int result = 0;
        for (int current = 0; current < total; current++) {
            ReadMapper readMapper = input.readMappers[current];
            if (readMapper.numReads > 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Works down the alignment of these sequences (left to right) working out when two gaps are gap-gap mapped.
     * This is done by comparing if the pre-gap, post gap and actual gap stretches are identical (or similar). If
     * they are we just use equal length gaps for both sequences in this alignment.
     */
    static int normalizeGaps(byte[] seq1, byte[] seq2, int length) {
        // Repeats rounds until a round no longer shortens the arrays. Each round drops gap-gap
        // columns, pairs nearby gaps in opposite sequences and removes them, then tries to slide
        // gaps. A slide keeps the length, so the first two steps run again after any slide.
        int previousLength = -1;
        while (previousLength != length) {
            previousLength = length;
            length = removeDoubleGaps(seq1, seq2, length);
            length = alignGapShifts(seq1, seq2, length);
            boolean gapsShifted = tryShiftGaps(seq1, seq2, length);
            if (gapsShifted) {
                length = removeDoubleGaps(seq1, seq2, length);
                length = alignGapShifts(seq1, seq2, length);
            }
        }
        return length;
    }

    // Compacts in place: every column that is not a gap in both sequences is moved left by the
    // number of gap-gap columns skipped so far, and the kept count is returned. Example: A--C over
    // A-GC loses column 1, becoming A-C over AGC with length 3. Bytes past the returned length are
    // left as they were.
    static int removeDoubleGaps(byte[] seq1, byte[] seq2, int length) {
        int i = 0;
        int skipped = 0;
        int len = length;
        while (i < len) {
            // skip gap-gap columns
            while (i < len && seq1[i] == '-' && seq2[i] == '-') {
                i += 1;
                skipped += 1;
            }

            if (i < len) {
                seq1[i - skipped] = seq1[i];
                seq2[i - skipped] = seq2[i];
                i += 1;
            }
        }
        return i - skipped;
    }

    /**
     * Tries to shift gaps to match pre and post gap areas, once in each direction between the two sequences.
     *
     * If the area before a gap in one sequence matches the area around a nearby gap in the other sequence,
     * the two gaps are aligned.
     * @param seq1 sequence 1 to compare against
     * @param seq2 sequence 2 to compare against
     * @param length length of sequence we wish to compare
     * @return the new length of the sequences
     */
    static int alignGapShifts(byte[] seq1, byte[] seq2, int length) {
        length = findShiftableGaps(seq1, seq2, length);
        length = findShiftableGaps(seq2, seq1, length);
        return length;
    }

    // One left-to-right scan tracks the latest gap run in seq1 and the current run in seq2, using
    // half-open start/end bounds. i runs up to length inclusive, so a seq2 run that reaches the
    // end still gets closed. Removals are only collected during the scan and applied afterwards,
    // so the indices stay valid.
    private static int findShiftableGaps(byte[] seq1, byte[] seq2, int length) {
        IntList.Array changes1 = new IntList.Array(0);
        IntList.Array changes2 = new IntList.Array(0);
        int s1GapStart = -1;
        int s1GapEnd = 0;
        boolean s1Gap = false;
        int s2GapStart = -1;
        int s2GapEnd = 0;
        boolean s2Gap = false;
        for (int i = 0; i <= length; i++) {
            // gap in sequence two
            if (i < length && seq2[i] == '-') {
                if (!s2Gap) {
                    s2Gap = true;
                    s2GapStart = i;
                    s2GapEnd = i + 1;
                } else {
                    s2GapEnd++;
                }
            } else if (s2Gap) {
                // previously been in a gap and now not in one.  Compare the gap with the gap in the other sequence and pre and post gap areas
                s2Gap = false;
                // A seq2 run is compared only with a seq1 run seen before it, and s1GapStart is
                // reset afterwards so each seq1 run is used at most once. seq1 is updated after
                // seq2 at each column, so an open seq1 run here means the previous column was a
                // gap in both. That case is rejected, which is why removeDoubleGaps runs first.
                if (s1GapStart >= 0) {
                    if (s1Gap) {
                        throw new IllegalStateException();
                    }
                    boolean leadingOrTrailingGap = i == length || s1GapStart == 0;
                    // preGap is the number of columns between the end of the seq1 run and the
                    // start of the seq2 run; only the overlap of the two run lengths can be
                    // closed.
                    int preGap = s2GapStart - s1GapEnd;
                    int minGapLength = Math.min(s2GapEnd - s2GapStart, s1GapEnd - s1GapStart);
                    // only gaps close to each other are compared
                    if (preGap <= Math.max(10, minGapLength * 2)) {
                        // leadingEdgeDiff counts mismatches in the stretch between the runs as it
                        // stands. trailingEdgeDiff compares seq1 from the end of its run with seq2
                        // from the start of that run, previewing the pairing once both gaps close.
                        // Example: AC-GTA over ACG-TA gives preGap 0, minGapLength 1 and
                        // trailingEdgeDiff 0 against an allowance of 2. Column 2 of seq1 and
                        // column 3 of seq2 are removed, giving ACGTA twice.
                        int leadingEdgeDiff = countMismatches(seq1, seq2, s1GapEnd, s1GapEnd, preGap);
                        int trailingEdgeDiff = countMismatches(seq1, seq2, s1GapEnd, s1GapStart, preGap + minGapLength);
                        // The allowance is one minGapLength for terminal pairs and two otherwise,
                        // plus the mismatches already present between the runs.
                        int maxTrailingMismatches = minGapLength + (leadingOrTrailingGap ? 0 : minGapLength) + leadingEdgeDiff;
                        if (trailingEdgeDiff <= maxTrailingMismatches) {
                            // align this gap to other gap
                            for(int j = 0; j < minGapLength; j++) {
                                changes1.add(s1GapEnd - minGapLength + j);
                                changes2.add(s2GapStart + j);
                            }
                        }
                    }
                    s1GapStart = -1;
                }
            }

            if (i < length && seq1[i] == '-') {
                if (!s1Gap) {
                    s1Gap = true;
                    s1GapStart = i;
                    s1GapEnd = i + 1;
                } else {
                    s1GapEnd++;
                }
            } else if (s1Gap) {
                s1Gap = false;
            }
        }

        int count = changes2.size();
        if (count > 0) {
            // remove gaps
            removeGapsAt(seq1, changes1, length);
            removeGapsAt(seq2, changes2, length);
        }
        length -= count;
        return length;
    }

    private static int countMismatches (byte[] seq1, byte[] seq2, int i, int j, int count) {
        int mismatched = 0;
        for (int k = 0; k < count; k++) {
            if (seq1[i++] != seq2[j++]) {
                mismatched++;
            }
        }
        return mismatched;
    }

    // Compacts s in place by skipping the listed indices, which must be ascending and must hold
    // gaps, otherwise IllegalStateException is thrown. The first length - size bytes hold the
    // result.
    private static void removeGapsAt(byte[] s, IntList.Array gapsToRemove, int length) {
        int j = 0;
        int nextGap = 0;
        // shift sequence
        int filledIndex = length - gapsToRemove.size();
        for(int i = 0; i < filledIndex; i++) {
            while(nextGap < gapsToRemove.size() && gapsToRemove.get(nextGap) == j) {
                if (s[j] != '-') {
                    throw new IllegalStateException();
                }
                nextGap++;
                j++;
            }
            s[i] = s[j++];
        }
    }

    // Runs shiftGapsInRegion with each sequence in the moving role, scanning backward and then
    // forward, and reports whether any pass moved a gap. The length never changes here.
    static boolean tryShiftGaps(byte[] seq1, byte[] seq2, int length) {
        boolean modified = false;
        if (shiftGapsInRegion(seq1, seq2, length, -1)) {
            modified = true;
        }
        if (shiftGapsInRegion(seq2, seq1, length, -1)) {
            modified = true;
        }
        if (shiftGapsInRegion(seq1, seq2, length, 1)) {
            modified = true;
        }
        if (shiftGapsInRegion(seq2, seq1, length, 1)) {
            modified = true;
        }
        return modified;
    }


    // Slides gap runs of seq1 in the scan direction (forward from the start for shift 1, backward
    // from the end for -1). Per letter past the run, match drops by one if it matches seq2 in
    // place and rises by one if it matches seq2 in the gap column it would fill. It moves only if
    // it did not match in place, does match there, lies within maxGapDiff plus twice the letters
    // already counted, and the score is positive.
    static boolean shiftGapsInRegion(byte[] seq1, byte[] seq2, int length, final int shift) {
        boolean modified = false;
        int gapStart = -1;
        int gapLength = 0;
        int doubleGapLength = 0;
        int maxGapDiff = 1*50;
        int match = 0;
        int index = shift == 1 ? 0 : length - 1;
        for (int i = index; i >= 0 && i < length; i += shift) {
            int alignedGapStart = -1;
            if (seq1[i] == '-') {
                // When another seq1 gap follows some letters: within range and with a non-negative
                // score, the letters counted so far are moved. A negative score abandons the run
                // and the new gap starts fresh. Beyond the range, the gap is counted in
                // doubleGapLength so the move loop can step over it.
                if (gapStart > 0 && gapLength > 0) {
                    // gap continues
                    if (Math.abs(gapStart - i) <= maxGapDiff + gapLength * 2) {
                        if (match >= 0) {
                            alignedGapStart = i - shift;
                        } else {
                            gapStart = -1;
                        }
                    } else {
                        doubleGapLength++;
                    }
                }
                if (gapStart == -1) {
                    gapStart = i;
                    gapLength = 0;
                    doubleGapLength = 0;
                    match = 0;
                }
            } else if (gapStart >= 0) {
                int gapEnd = gapStart + (gapLength * shift);
                // Runs whose start column is 0 or length - 1 are abandoned, so gaps at either end
                // stay in place.
                if (gapStart > 0 && gapStart < length - 1) {
                    // still in gap or even more matches than equal / non-gap
                    boolean aligned = true;
                    if (seq1[i] == seq2[i]) {
                        match--;
                    }
                    if (seq2[gapEnd] == seq1[i]) {
                        match++;
                    }
                    if (seq1[i] == seq2[i] || seq2[gapEnd] != seq1[i] || Math.abs(gapStart - i) > maxGapDiff + gapLength * 2 || match < 1) {
                        aligned = false;
                    }
                    gapLength++;
                    if (aligned) {
                        alignedGapStart = i;
                    }
                } else {
                    gapStart = -1;
                }
            }
            if (alignedGapStart >= 0) {
                modified = true;
                // Moves the counted letters into the gap columns from gapStart on and writes gaps
                // where they were, so the run slides by gapLength columns. Gaps counted in
                // doubleGapLength are stepped over; meeting more gaps than counted throws
                // IllegalStateException. Example, forward: A-CT over ACTT gives AC-T, since C did
                // not match T in place but matches C in the gap column.
                int jStart = alignedGapStart + shift * (1 - (gapLength + doubleGapLength));
                int jEnd = gapStart;
                for (int j = 0; j < gapLength; j++) {
                    // find next gap
                    while (seq1[jStart] == '-') {
                        if (doubleGapLength > 0) {
                            doubleGapLength--;
                        } else {
                            throw new IllegalStateException();
                        }
                        jStart += shift;
                    }
                    seq1[jEnd] = seq1[jStart];
                    seq1[jStart] = '-';
                    jStart += shift;
                    jEnd += shift;
                }
                // adjust accounting to move gaps down through sequence
                gapStart += shift * gapLength + doubleGapLength;
                gapLength = 0;
                match = 0;
                doubleGapLength = 0;
            }
        }
        return modified;
    }
}
