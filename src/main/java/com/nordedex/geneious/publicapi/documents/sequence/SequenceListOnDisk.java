/*
 * Stores lists of sequence documents in temporary files and assembles them, either as plain lists
 * or as gapped alignments with paired-read, end-gap and layout data. The Builder takes sequences
 * from caller threads and hands out consecutive indices under a lock. Each sequence is compacted
 * on one processing stage and written on a second. It is written either straight to a data file
 * with a per-sequence offset index, or, for alignments, into an external Sorter that later replays
 * the sequences ordered by leading gaps and internal length. toSequenceList may run only once,
 * after all additions: it drains both stages, closes the streams, and then either re-encodes named
 * sequences or compresses the offset index into block-based entries. AlignmentData bundles a
 * finished alignment list with its helper objects and round-trips them through XML elements.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.OutputStreamThatCountsBytesWritten;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Contains a list of SequenceDocuments stored on disk.
 * <p>
 * To create a SequenceListOnDisk use {@link Builder}.
 * </p>
 */
public abstract class SequenceListOnDisk<T extends SequenceDocument> extends AbstractList<T> implements SequenceListSummary.Provider {
    /**
     * When set, Sorter.writeSortedSequences takes the temp-file path even if the external sort
     * stayed in memory and enough memory is free; it is package-visible so code in this package
     * can force that route.
     */
    static boolean forceDiskSort = false;

    /**
     * Returns null for a null element. An element whose interlaced attribute is exactly "true"
     * becomes an interlaced list; any other value, or no attribute at all, yields a standard list.
     */
    public static SequenceListOnDisk fromXml(Element element) throws XMLSerializationException {
        if(element == null){
            return null;
        }
        String interlacedValue = element.getAttributeValue("interlaced");
        if("true".equals(interlacedValue)){
            return new SequenceListOnDiskInterlaced(element);
        }
        return new SequenceListOnDiskStandard(element);
    }

    /**
     * Produces the element that fromXml reads back; AlignmentData.toXML stores it under the name
     * sequences.
     */
    public abstract Element toXML(String elementName);

    /**
     * Use {@link Builder} to create {@link SequenceListOnDisk}s
     */
    SequenceListOnDisk() {
    }


    /**
     * A standard on-disk list whose files haven't been deleted is returned unchanged, so no data
     * is copied. Any other list, including a standard one whose files were deleted, is written
     * anew through the standard list's constructor with the given gap setting.
     */
    public static <T extends SequenceDocument> SequenceListOnDisk<T> create(List<T> sequences, boolean allowGaps, ProgressListener progressListener) throws DocumentOperationException {
        if(sequences instanceof SequenceListOnDiskStandard){
            if(!((SequenceListOnDiskStandard)sequences).sequenceData.filesDeleted) {
                return (SequenceListOnDisk)sequences;
            }
        }
        return new SequenceListOnDiskStandard<T>(sequences, allowGaps, false,  progressListener);
    }
    
    /**
     * Wraps two on-disk lists into one interlaced list; an IOException from that constructor
     * surfaces as a DocumentOperationException with the same message. The progress listener isn't
     * used.
     */
    public static <T extends SequenceDocument> SequenceListOnDisk<T> createInterlaced(SequenceListOnDisk<T> list1, SequenceListOnDisk<T> list2, ProgressListener progressListener) throws DocumentOperationException {
        try {
            return new SequenceListOnDiskInterlaced<T>(list1, list2);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }        
    }



    /**
     * Assists in building {@link SequenceListOnDisk}s and Alignments.
     *
     */
    public static class Builder<T extends SequenceDocument> {

        /**
         * Receives the start offset and byte size of every written sequence; its best block size
         * decides how finishSequenceList compresses the per-sequence index.
         */
        private BlockSizeChooser blockSizeChooser;
        /**
         * Set once finishSequenceList has closed the output streams; after that, name additions
         * and a second finish are refused.
         */
        private boolean sequenceListCreated = false;

        /**
         * Receives one 8-byte start offset per written sequence, in write order;
         * finishSequenceList may later rewrite it into block entries and 2-byte relative entries.
         */
        private DataOutputStream indexOutput;
        private DataOutputStream dataOutput;
        private BufferedOutputStream auxiliaryOutput;
        /**
         * Sits under dataOutput and counts the bytes reaching the data file, which gives each
         * sequence's start offset and size in writeSequenceData.
         */
        private OutputStreamThatCountsBytesWritten countingDataOutput;

        /**
         * When true, names are gathered so that sequences can be stored as compact immutable
         * copies.
         */
        private boolean storeNames;

        /**
         * Present only for alignments built by a non-intermediate builder. While it is non-null,
         * the write stage sends sequences into it instead of the data file; finishSequenceList
         * replays them in sorted order and then clears it.
         */
        private Sorter<T> sorter;
        /**
         * For plain lists it is made in the constructor and fed by the compact stage. For sorted
         * alignments, finishSequenceList replaces it with one sized to the final count before the
         * sorted replay queues each sequence.
         */
        private SequenceListSummary summary;

        private SequenceListOnDiskStandard.SequenceData<T> sequenceData;

        /**
         * These three are created lazily: the paired-read builder on the first sequence with a
         * mate, and the layout and end-gap builders on the sorted alignment path.
         */
        private PairedReadManager.Builder pairedReadBuilder;
        private AlignmentLayoutBuilder layoutBuilder;
        private EndGapsManager.Builder endGapsBuilder;


        /**
         * writtenCount numbers the calls to writeSequenceData and is the read number passed to
         * blockSizeChooser. addedCount numbers the calls to writePairedSequence and tells how many
         * mate-less entries to back-fill when the paired-read builder first appears.
         */
        private int writtenCount = 0, addedCount = 0;

        /**
         * Built in finishSequenceList, either from pairedReadBuilder or as a manager without pairs
         * sized to the sequence count.
         */
        private PairedReadManager pairedReadManager;

        /**
         * Read each time an AlignmentLayoutBuilder is created, so the package-visible setters only
         * matter before that happens.
         */
        private int blockSize = 10;
        private int maxBlockSize = 100;

        /**
         * Length of the circular sequence the alignment is laid out on, or 0 if it is not circular.
         */
        private int circularAlignmentLength = 0;

        /**
         * The length every sequence in an alignment must have. Taken from the reference sequence or the first sequence added.
         */
        private int referenceLength = -1;
        private SequenceListOnDiskStandard<T> sequenceList;
        /**
         * True for the nucleotide alphabet; any other alphabet makes the builder accept only amino
         * acid documents.
         */
        private final boolean nucleotide;
        /**
         * A negative value means no limit; otherwise nextSequenceIndex refuses any index at or
         * beyond this count.
         */
        private final int maxSequences;
        /**
         * Temp file holding the serialized reference sequence until toAlignmentDocument reads it
         * back and deletes it.
         */
        private File referenceFile;
        private SequenceCharSequence referenceCharSequence;
        private AlignmentData alignmentData;
        /**
         * True only for the builder that finishSequenceList creates to re-encode named sequences;
         * such a builder has no sorter and tolerates a summary count mismatch.
         */
        private final boolean intermediate;
        /**
         * Collects names, either from addNameOfSequence or from sequences written in plain-list
         * mode, and makes compact copies that use them.
         */
        private ImmutableSequence.Builder nameBuilder;
        /**
         * Number of names added before any sequence; sequences whose index is below it are stored
         * through nameBuilder.
         */
        private long nameCount = 0;

    /**
     * @return true if the alignment should be created on disk, false if it should be created in memory
     */
    public static boolean shouldCreateContigOnDisk(int sequenceCount, int referenceLength) {
        // Either threshold alone is enough. With the fallback values of 10000 and 100000, 5000
        // sequences over a 200000-long reference give true, and so do 10000 sequences over a
        // reference of length 50.
        return sequenceCount >= getMinimumSuggestedContigSizeForCreatingContigsOnDisk() ||
                referenceLength >= getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk();
    }

    public static int getMinimumSuggestedContigSizeForCreatingContigsOnDisk() {
        // Reads a user preference, with 10000 as the fallback.
        return UserEditablePreferences.getIntSettingIfNotPresent("ContigCreation.maxSequenceCountForContigInMemory", 10000);
    }

    public static int getMinimumSuggestedReferenceLengthForCreatingContigsOnDisk() {
        // Reads a user preference, with 100000 as the fallback.
        return UserEditablePreferences.getIntSettingIfNotPresent("ContigCreation.maxReferenceLengthForContigInMemory", 100000);
    }

    /**
     * Convenience form with no sequence limit and an empty progress listener.
     */
    public Builder(boolean storeNames, SequenceDocument.Alphabet alphabet, final boolean allowGaps) throws DocumentOperationException {
        this(storeNames, alphabet, allowGaps, ProgressListener.EMPTY, -1);
    }

    /**
     * @param maxSequences the maximum number of sequences that may be added, or a negative value for no limit
     */
        public Builder(boolean storeNames, SequenceDocument.Alphabet alphabet, boolean allowGaps, ProgressListener loadProgressListener, int maxSequences) throws DocumentOperationException {
            // Public builders are never intermediate, so gapped ones always get a Sorter.
            this(storeNames, alphabet, allowGaps, false, loadProgressListener, maxSequences);
        }

        /**
         * Creates three temp files (data, per-sequence index and auxiliary) and opens buffered
         * streams over them. A gapped, non-intermediate builder gets a Sorter bounded by
         * maxSequences, and a gapless one gets a summary with no fixed count. A null alphabet
         * throws NullPointerException before any file is made. An IOException while creating the
         * files becomes a DocumentOperationException.
         */
        private Builder(boolean storeNames, SequenceDocument.Alphabet alphabet, boolean allowGaps, boolean intermediate, ProgressListener loadProgressListener, int maxSequences) throws DocumentOperationException {
            this.intermediate = intermediate;
            if (alphabet == null) {
                throw new NullPointerException("alphabet can't be null");
            }
            nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
            this.maxSequences = maxSequences;
            try {
                this.storeNames = storeNames;

                sequenceData = new SequenceListOnDiskStandard.SequenceData();
                sequenceData.allowGaps = allowGaps;
                sequenceData.dataFile = FileUtilities.createTempFile("SequenceList", ".data", true);
                sequenceData.perSequenceIndexFile = FileUtilities.createTempFile("SequenceList", ".indexPerSequence", true);
                sequenceData.auxFile = FileUtilities.createTempFile("SequenceList", ".ax", true);
                countingDataOutput = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(sequenceData.dataFile)));
                auxiliaryOutput = new BufferedOutputStream(new FileOutputStream(sequenceData.auxFile));
                // Sends the sequence bytes through the counting stream and side data to the
                // auxiliary file.
                dataOutput = new DataOutputStreamWithAuxiliaryDataStream(countingDataOutput, auxiliaryOutput);
                indexOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sequenceData.perSequenceIndexFile)));


                blockSizeChooser = new BlockSizeChooser();

                // Only sorted alignments need a sorter; intermediate builders receive their input
                // already in final order.
                if (allowGaps && !intermediate){
                    this.sorter = new Sorter<T>(loadProgressListener, maxSequences);
                }
                if (!allowGaps) {
                    summary = new SequenceListSummary(alphabet, -1);
                }
            } catch (IOException ex) {
                throw new DocumentOperationException(ex.getMessage(), ex);
            }

        }
        
        /**
         * Names are accepted only before the first sequence index is handed out and only before
         * conversion. Sequences whose index falls below the number of names added are then stored
         * through nameBuilder. A checked error from queuing is rethrown unchecked, and the result
         * is true whenever the method returns.
         */
        public boolean addNameOfSequence(String name) {
            if(sequenceListCreated){
                throw new IllegalStateException("toSequenceList has already been called");
            }
            if(sequenceData.writeCount > 0) {
                throw new IllegalStateException("addSequence has already been called");
            }
            try {
                nameProcessor.add(name);
                return true;
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Counts each name and adds it to a lazily created name builder. enqueueSequence waits for
         * this stage before the first sequence, so nameCount is settled before any sequence is
         * compacted.
         */
        private ProcessingSystem<String> nameProcessor = new ProcessingSystem<String>("SequenceListOnDisk.NameProcessor.", processingThreads, 5000, 1) {
            @Override
            public void processItem(String name) throws DocumentOperationException {
                nameCount++;
                if(nameBuilder == null) {
                    nameBuilder = new ImmutableSequence.Builder();
                }
                nameBuilder.addName(name);
            }
        };

        /**
         * Package-visible tuning, read whenever an AlignmentLayoutBuilder is created.
         */
        void setBlockSize(int blockSize) {
            this.blockSize = blockSize;
        }

        void setMaxBlockSize(int maxBlockSize) {
            this.maxBlockSize = maxBlockSize;
        }


        /**
         * Adds a sequence that is known to be a paired read. Both documents will obviously be checked to make sure they are sequences
         * and that they are the correct type.
         * @param read a single read that is part of a paired read.
         * @param mate the mate for the first sequence.
         */
        public void addSequenceWithMate(SequenceDocument read, SequenceDocument mate, int readOffset, int mateOffset, ProgressListener loadProgressListener) throws DocumentOperationException {
            // Both documents are checked for alphabet, builder state and alignment length before
            // any index is taken.
            checkSequenceType(read);
            checkSequenceType(mate);
            boolean overlapsMate = false;

            SequenceCharSequence readChars = read.getCharSequence();
            SequenceCharSequence mateChars = mate.getCharSequence();
            int mateLeadingGaps = mateChars.getLeadingGapsLength();
            int mateTrailingGapsStart = mateChars.getTrailingGapsStartIndex();
            int readLeadingGaps = readChars.getLeadingGapsLength();
            int readTrailingGapsStart = readChars.getTrailingGapsStartIndex();
            // The read whose non-gap span starts first overlaps the other read when its span ends
            // at or past the other's start. Example: the read's leading gaps end at 10 and its
            // trailing gaps start at 110, while the mate spans 100 to 200. The read starts first
            // and 110 >= 100, so the two overlap.
            if(readLeadingGaps < mateLeadingGaps) {
                overlapsMate = readTrailingGapsStart >= mateLeadingGaps;
            } else {
                overlapsMate = mateTrailingGapsStart >= readLeadingGaps;
            }
            // Continuing the example, startTrim is 10 and length is 200 - 10 = 190, the span
            // covering both reads. With offsets 100 and -60 the limit is 100 * 3 = 300, so the
            // pair counts as near.
            int startTrim = Math.min(readLeadingGaps, mateLeadingGaps);
            int length = Math.max(readTrailingGapsStart, mateTrailingGapsStart) - startTrim;
            boolean nearMate = length <= Math.max(Math.abs(readOffset), Math.abs(mateOffset)) * 3;


            // Both indices are taken and both elements queued under one lock, so the pair gets
            // adjacent indices and no other addition can slip between them. Each read is queued
            // with its mate's gap bounds, not its own.
            synchronized(lock) {
                int readIndex;
                int mateIndex;
                readIndex = nextSequenceIndex();
                mateIndex = nextSequenceIndex();
                enqueueSequence(read, readIndex, mateIndex, readOffset, mateLeadingGaps, mateTrailingGapsStart, overlapsMate, nearMate, false);
                enqueueSequence(mate, mateIndex, readIndex, mateOffset, readLeadingGaps, readTrailingGapsStart, overlapsMate, nearMate, false);
            }
        }

        /**
         * Adds a sequence
         * @param sequence the sequence to add
         */
        public void addSequence(SequenceDocument sequence, ProgressListener loadProgressListener) throws DocumentOperationException {
            // Fails fast on the caller's thread for a wrong alphabet, a finished builder or a
            // mismatched alignment length.
            checkSequenceType(sequence);
            synchronized(lock) {
                // A mate index of -1 marks an unpaired sequence throughout the pipeline.
                int newIndex = nextSequenceIndex();
                enqueueSequence(sequence, newIndex, -1, 0, 0, 0, false, false, false);
            }
        }

        /**
         * Guards index allocation, the alignment length check and getNumberOfSequences across
         * caller threads.
         */
        private final Object lock = new Object();

        private int nextSequenceIndex() {
            // Example: with maxSequences 2, indices 0 and 1 are handed out and the third call
            // throws. writeCount counts indices handed out, not sequences already written.
            if(maxSequences >= 0 && sequenceData.writeCount >= maxSequences) {
                throw new IllegalStateException(maxSequences + " sequences have already been added");
            }
            int newIndex = sequenceData.writeCount++;
            return newIndex;
        }

        /**
         * Must be called once, before any other sequence, and only on a gapped builder. The
         * reference's length becomes referenceLength, so every later sequence is checked against
         * it. The document is serialized to a temp file, and its char sequence is kept for the
         * summary built in finishSequenceList.
         */
        public void addAlignmentReferenceSequence(SequenceDocument referenceSequenceDocument, ProgressListener progressListener) throws DocumentOperationException {
            if(referenceFile != null) {
                throw new IllegalStateException("A reference sequence has already been added");
            }
            if(sequenceData.size() > 0) {
                throw new IllegalStateException("A reference sequence must be added prior to other sequences");
            }
            if(!sequenceData.allowGaps) {
                throw new IllegalStateException("A reference sequence can't be added when not building an alignment (gaps aren't allowed)");
            }
            referenceLength = referenceSequenceDocument.getSequenceLength();
            try {
                referenceFile = FileUtilities.createTempFile("refSequence", "", true);
                GeneiousObjectOutputStream outputStream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(referenceFile)), 100);
                outputStream.writeSequence(referenceSequenceDocument, progressListener);
                outputStream.close();
                referenceCharSequence = referenceSequenceDocument.getCharSequence();
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Reads the reference back from its temp file and then deletes the file, so it can be read
         * only once.
         */
        private SequenceDocument readReferenceSequence() throws IOException {
            GeneiousObjectInputStream input = new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(referenceFile)));
            SequenceDocument ret = input.readSequence();
            input.close();
            referenceFile.delete();
            return ret;
        }

        /**
         * Valid only after finishSequenceList, which sets the manager in both of its branches.
         */
        PairedReadManager getPairedReadManager2() {
            if(!sequenceListCreated){
                throw new IllegalStateException("toSequenceList has not been called yet");
            }
            if(pairedReadManager == null){
                throw new IllegalStateException();
            }
            return pairedReadManager;
        }


        /**
         * Runs on the caller thread before any index is taken. It rejects a document of the wrong
         * alphabet and any addition after conversion, and for alignments it rejects a length that
         * differs from the reference.
         */
        private void checkSequenceType(SequenceDocument sequence) {
            if(nucleotide && !(sequence instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("This builder is for nucleotide sequences, but got a sequence of type " + sequence.getClass());
            } else if(!nucleotide && !(sequence instanceof AminoAcidSequenceDocument)){
                throw new IllegalArgumentException("This builder is for amino acid sequences, but got a sequence of type " + sequence.getClass());
            }
            if(sequenceListCreated || sequenceList != null){
                throw new IllegalStateException("toSequenceList has already been called");
            }
            checkAlignmentLength(sequence);
        }

        /**
         * A sequence covered by the names from addNameOfSequence becomes a nameBuilder copy.
         * Otherwise, in alignment mode with names stored, it becomes an immutable sequence. A null
         * result from either factory leaves the original document in place.
         */
        private SequenceDocument toStorableSequence(SequenceDocument sequence, int index) {
            SequenceDocument toAdd = sequence;
            if(index < nameCount) {
                ImmutableSequence withoutName = nameBuilder.createCopyOf(toAdd, false);
                if(withoutName != null) {
                    toAdd = withoutName;
                }
            } else if(sequenceData.allowGaps && storeNames) {
                ImmutableSequence immutableSequence = ImmutableSequence.createImmutableSequence(toAdd);
                if (immutableSequence != null) {
                    toAdd = immutableSequence;
                }
            }
            return toAdd;
        }

        /**
         * Carries one queued sequence and its mate data through the compact and write stages;
         * compactSequence starts as the original document and is replaced by the compact stage.
         */
        private static class ProcessingElement {
            SequenceDocument sequence;
            SequenceDocument compactSequence;
            int sequenceIndex;
            int mateIndex;
            int mateOffset;
            int leadingGaps;
            int trailingGaps;
            boolean overlapsMate;
            boolean nearMate;
            boolean sortedInput;

            private ProcessingElement(SequenceDocument sequence, int sequenceIndex, int mateIndex, int mateOffset, int leadingGaps, int trailingGaps, boolean overlapsMate, boolean nearMate, boolean sortedInput) {
                compactSequence = sequence;
                this.sequence = sequence;
                this.sequenceIndex = sequenceIndex;
                this.mateIndex = mateIndex;
                this.mateOffset = mateOffset;
                this.leadingGaps = leadingGaps;
                this.trailingGaps = trailingGaps;
                this.overlapsMate = overlapsMate;
                this.nearMate = nearMate;
                this.sortedInput = sortedInput;
            }
        }

        /**
         * Passed to the name stage's ProcessingSystem.
         */
        private static final int processingThreads = 3;
        /**
         * First stage: compacts each element, then in finishItem passes it to the write stage.
         * When a summary exists and no sorter is in use, it also queues the element into the
         * summary in both its compact and original forms.
         */
        private ProcessingSystem<ProcessingElement> compactProcessor = new ProcessingSystem<ProcessingElement>("SequenceListOnDisk.CompactSequences.", 50, 200, 8) {
            @Override
            public void processItem(ProcessingElement e) {
                e.compactSequence = toStorableSequence(e.sequence, e.sequenceIndex);
            }

            @Override
            public void finishItem(ProcessingElement element) throws DocumentOperationException {
                writeProcessor.add(element);
                if (summary != null && sorter == null) {
                    try {
                        summary.queueSequence(element.compactSequence, element.sequence, 1, element.sortedInput);
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
            }
        };
        /**
         * Second stage. For sorted alignments it lazily creates the layout builder, but only once
         * a paired sequence appears and sized by that sequence's length, and the end-gap builder,
         * then hands the element to the sorter. Otherwise it writes the sequence and its
         * paired-read entry at once. In plain-list mode, with names stored and none supplied up
         * front, it also records the name of each sequence an immutable copy could hold; this
         * later triggers re-encoding in finishSequenceList.
         */
        private ProcessingSystem<ProcessingElement> writeProcessor = new ProcessingSystem<ProcessingElement>("SequenceListOnDisk.WriteSequences.", 50, 200, 1) {
            @Override
            public void processItem(ProcessingElement element) throws DocumentOperationException {
                try {
                    if(sorter != null) {
                        if(layoutBuilder == null && element.mateIndex >= 0){
                            layoutBuilder = new AlignmentLayoutBuilder(element.sequence.getSequenceLength(), blockSize, maxBlockSize);
                        }
                        if(endGapsBuilder == null) {
                            endGapsBuilder = new EndGapsManager.Builder();
                        }
                        sorter.addSequence(element.compactSequence, element.mateIndex, element.mateOffset, element.leadingGaps, element.trailingGaps, element.overlapsMate, element.nearMate);
                    } else {
                        writeSequenceData(ProgressListener.EMPTY, element.compactSequence);
                        writePairedSequence(element.compactSequence, element.mateIndex, element.mateOffset, element.leadingGaps, element.trailingGaps, element.overlapsMate, element.nearMate);
                    }

                    // Counts the sequences that reached this stage; toSequenceList rejects a count
                    // of zero, and the count becomes the final size.
                    sequenceData.sequenceCount++;
                    if(!sequenceData.allowGaps && nameCount==0 && storeNames && isStorableAsImmutable(element.compactSequence)) {
                        if(nameBuilder == null) {
                            nameBuilder = new ImmutableSequence.Builder();
                        }
                        nameBuilder.addName(element.compactSequence.getName());
                    }
                } catch (IOException e) {
                    throw new DocumentOperationException(e.getMessage(), e);
                }
            }
        };

        /**
         * Index 0 is the first sequence. Waiting here ensures every name queued by
         * addNameOfSequence is in nameBuilder before any sequence is compacted, since no name can
         * be added once an index has been handed out.
         */
        private void enqueueSequence(SequenceDocument sequence, int index, int mateIndex, int mateOffset, int leadingGaps, int trailingGaps, boolean overlapsMate, boolean nearMate, boolean sortedInput) throws DocumentOperationException {
            if(index == 0) { // it is possible names were queued before the sequence
                nameProcessor.waitForCompletion();
            }
            compactProcessor.add(new ProcessingElement(sequence, index, mateIndex, mateOffset, leadingGaps, trailingGaps, overlapsMate, nearMate, sortedInput));
        }

        /**
         * Sequences that are already immutable are excluded, as are those holding information an
         * immutable copy can't store.
         */
        private static boolean isStorableAsImmutable(SequenceDocument toAdd) {
            return !(toAdd instanceof ImmutableSequence) && ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(toAdd);
        }

        /**
         * Gapless lists accept any lengths. For alignments, the first sequence sets
         * referenceLength unless a reference already did, and every sequence must match it
         * exactly. Example: a reference of length 5000 followed by a sequence of length 4999
         * throws IllegalArgumentException.
         */
        private void checkAlignmentLength(SequenceDocument sequence) {
            if (!sequenceData.allowGaps) {
                return;
            }
            int sequenceLength = sequence.getSequenceLength();
            synchronized (lock) {
                    if (referenceLength < 0) {
                        referenceLength = sequenceLength;
                    }
                    if (sequenceLength != referenceLength) {
                        throw new IllegalArgumentException("All sequences in an alignment must be the same length, but got " + referenceLength + " and " + sequence.getSequenceLength());
                    }
                }
            }


        /**
         * Appends the sequence to the data file, records its start offset as a long in the
         * per-sequence index, and reports its byte size to blockSizeChooser. Calls must arrive in
         * index order: the index is positional, and the chooser rejects out-of-order read numbers.
         */
        private void writeSequenceData(ProgressListener loadProgressListener, SequenceDocument sequence) throws IOException, DocumentOperationException {
            long startOffset = countingDataOutput.getBytesWritten();                
            DataInputOutputUtilities.writeSequence(dataOutput, sequence, loadProgressListener);
            indexOutput.writeLong(startOffset);
            blockSizeChooser.readAdded(writtenCount, startOffset, countingDataOutput.getBytesWritten() - startOffset);
            writtenCount++;
        }


        /**
         * Keeps the paired-read, layout, end-gap and summary entries aligned with the write order.
         * The paired-read builder appears with the first mate and is back-filled with one
         * mate-less entry per earlier sequence. Example: if two unpaired sequences came first, the
         * third one, which has a mate, produces two addSequenceWithoutMate calls and then its own
         * addSequenceWithMate.
         */
        private void writePairedSequence(SequenceDocument sequence, int mateIndex, int mateOffset, int leadingGaps, int trailingGaps, boolean overlapsMate, boolean nearMate) throws IOException, DocumentOperationException {
            if (pairedReadBuilder == null && mateIndex >= 0){
                pairedReadBuilder = new PairedReadManager.Builder();
                for (int i = 0; i < addedCount; i++) {
                    pairedReadBuilder.addSequenceWithoutMate();
                }
            }
            if (pairedReadBuilder != null) {
                if (mateIndex < 0) {
                    pairedReadBuilder.addSequenceWithoutMate();
                } else {
                    pairedReadBuilder.addSequenceWithMate(mateIndex, mateOffset);
                }
            }
            if(layoutBuilder != null) {
                layoutBuilder.addSequenceWithMate(sequence.getCharSequence(), mateIndex, leadingGaps, trailingGaps, overlapsMate, nearMate);
            }
            if(endGapsBuilder != null) {
                endGapsBuilder.addSequence(sequence.getCharSequence());
            }
            // On the sorted alignment path this runs during the replay in finishSequenceList,
            // after the summary there has been created.
            if(sequenceData.allowGaps) {
                summary.queueSequence(sequence, sequence, 1, false);
            }
            addedCount++;
        }

        /**
         * Converts this builder, can only be called once.
         * @return a SequenceListOnDisk built up by this Builder
         */
        public SequenceListOnDisk<T> toSequenceList(ProgressListener loadProgressListener) throws DocumentOperationException {
            // A second call is refused. The list object is created here and filled in later by
            // finishSequenceList.
            if(sequenceList != null) {
                throw new IllegalStateException("Have already converted to a sequenceList");
            }
            sequenceList = new SequenceListOnDiskStandard();
            // Both stages must drain before the counts and streams are read.
            waitForProcessing();

            // A builder with no sequences throws instead of yielding an empty list.
            if(sequenceData.sequenceCount == 0) {
                throw new IllegalStateException("No sequences were added. Converting to an empty alignment or sequence list is not supported");
            }
            if(sequenceData.allowGaps) {
                AlignmentLayout linkNoPairsLayout;
                AlignmentLayout linkedAllPairsLayout;
                AlignmentLayout linkedNearbyPairsLayout;
                // Split into four subtasks: finishing the list, the no-pairs layout, and then the
                // nearby-pairs and all-pairs layouts when paired reads exist.
                CompositeProgressListener subProgressListener = new CompositeProgressListener(loadProgressListener, 4);
                subProgressListener.beginSubtask();
                finishSequenceList(sequenceList, subProgressListener);
                subProgressListener.setMessage("Generating sequences by column table");
                EndGapsManager endGapsManager;
                try {
                    // The end-gap builder reads the finished list, so it has to run after
                    // finishSequenceList.
                    endGapsManager = endGapsBuilder.toEndGapsManager(sequenceList);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                subProgressListener.setMessage("");
                subProgressListener.beginSubtask();
                linkNoPairsLayout = layoutBuilder.getLinkNoPairsLayout(subProgressListener, 1, layoutBuilder.hasPairedReads() ? 9 : 3);
                linkedAllPairsLayout = null;
                linkedNearbyPairsLayout = null;
                if(layoutBuilder.hasPairedReads()) {
                    subProgressListener.beginSubtask();
                    linkedNearbyPairsLayout = layoutBuilder.getLinkNearbyPairsLayout(subProgressListener, 4, 9);
                    subProgressListener.beginSubtask();
                    linkedAllPairsLayout = layoutBuilder.getLinkAllPairsLayout(subProgressListener, 7, 9);
                }
                loadProgressListener.setMessage("");
                // Bundles the list, end gaps, paired reads and up to three layouts. Pair layouts
                // that weren't built stay null, and AlignmentData's getters then fall back to the
                // no-pairs layout.
                alignmentData = new AlignmentData(sequenceList, endGapsManager, getPairedReadManager2(), linkNoPairsLayout, linkedAllPairsLayout, linkedNearbyPairsLayout);
            } else {
                finishSequenceList(sequenceList, loadProgressListener);
            }
            return sequenceList;
        }

        /**
         * The compact stage is drained first because it feeds the write stage; waiting on the
         * writer first could return while elements were still on their way to it.
         */
        void waitForProcessing() throws DocumentOperationException {
            compactProcessor.waitForCompletion();
            writeProcessor.waitForCompletion();
        }

        /**
         * Throws until a conversion has run.
         */
        public SequenceListOnDisk<T> getSequenceList() {
            if(sequenceList == null) {
                throw new IllegalStateException("You must call toSequenceList, toSequenceListDocument or toAlignmentDocument first");
            }
            return sequenceList;
        }
        
        /**
         * Builds a sequence list document containing the sequences that were added to this builder, will only
         * work if allowGaps==false was passed to this builder's constructor.
         * @return a SequenceListDocument containing the non aligned sequences added to this builder
         */
        public DefaultSequenceListDocument toSequenceListDocument(ProgressListener loadProgressListener) throws DocumentOperationException {
            // A summary that allows gaps marks an alignment builder.
            if (summary.allowsGaps()) {
                throw new IllegalStateException("Shouldn't call toSequenceListDocument when allowGaps==true was passed to this Builder constructor");
            }
            
            // Builds the list and wraps it for either alphabet; paired reads are attached only to
            // nucleotide documents.
            DefaultSequenceListDocument sequenceListDocument = DefaultSequenceListDocument.forBothSequenceTypes(toSequenceList(loadProgressListener), ProgressListener.EMPTY);

            if(nucleotide) {
                sequenceListDocument.setPairedReadsManager(getPairedReadManager2());
            }
            return sequenceListDocument;
        }

        /**
         * @param circularAlignmentLength the length of the circular sequence the alignment built by
         *                                {@link #toAlignmentDocument(ProgressListener)} is laid out on, or 0 if it is not circular
         */
        public void setCircularAlignmentLength(int circularAlignmentLength) {
            this.circularAlignmentLength = circularAlignmentLength;
        }

        public DefaultAlignmentDocument toAlignmentDocument(ProgressListener loadProgressListener) throws DocumentOperationException {
            // Only gapped builders produce AlignmentData.
            if(!sequenceData.allowGaps) {
                throw new IllegalStateException("allowGaps==false");
            }
            // Fills alignmentData as a side effect.
            toSequenceList(loadProgressListener);
            DefaultAlignmentDocument document = new DefaultAlignmentDocument();
            document.setAlignmentDataForSequencesNotInMemory(alignmentData);
            if(circularAlignmentLength > 0) {
                document.setCircularLength(circularAlignmentLength);
            }
            // The reference document is read back from its temp file, which is then deleted.
            if(referenceFile != null) {
                try {
                    document.addContigReferenceSequence(readReferenceSequence());
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
            }
            return document;
        }

        /**
         * Finishes writing. It replays sorted alignments, builds the paired-read manager and
         * closes the streams. Then it either re-encodes named sequences or builds the block index
         * and finishes the summary, and finally points the list at this builder's data.
         */
        void finishSequenceList(SequenceListOnDiskStandard<T> sequenceList, ProgressListener loadProgressListener) throws DocumentOperationException {
            try {
                if(sequenceListCreated) {
                    throw new IllegalStateException("toSequenceList has already been called");
                }
                if(sorter != null) {

                    // Covers alignments with no paired sequence, for which the write stage never
                    // created a layout builder; this one is sized by referenceLength.
                    if(sequenceData.allowGaps && layoutBuilder == null) {
                        layoutBuilder = new AlignmentLayoutBuilder(referenceLength, blockSize, maxBlockSize);
                    }

                    // A new summary is sized to the final count and given the reference, if there
                    // is one, before the replay queues each sequence into it.
                    summary = new SequenceListSummary(nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, sequenceData.sequenceCount);
                    if(referenceCharSequence != null) {
                        summary.setReferenceSequence(referenceCharSequence);
                    }

                    // The replay takes the first of two subtasks; the rest of this method reports
                    // progress into the second.
                    CompositeProgressListener subLoadProgressListener = new CompositeProgressListener(loadProgressListener, 2);
                    sorter.writeSortedSequences(this, subLoadProgressListener);
                    subLoadProgressListener.beginNextSubtask();
                    loadProgressListener = subLoadProgressListener;
                    // Cleared so that the rest of the method treats the builder as unsorted.
                    sorter = null;
                }

                if(pairedReadBuilder != null) {
                    pairedReadManager = pairedReadBuilder.toPairedReadManager();
                } else {
                    // With no mate ever seen, every sequence counts as unpaired.
                    pairedReadManager = new PairedReadManager(sequenceData.sequenceCount);
                }
                // The streams are closed before the files are read back below.
                indexOutput.close();
                dataOutput.close();
                auxiliaryOutput.close();
                auxiliaryOutput = null;
                indexOutput = null;
                dataOutput = null;

                sequenceListCreated = true;
                // Plain lists whose names were gathered from the written sequences, with none
                // supplied up front, are rewritten so that each storable sequence becomes a
                // nameBuilder copy.
                if(nameBuilder != null && nameCount == 0 && !sequenceData.allowGaps) {
                    // Weights 7, 2 and 1 split progress among rewriting, finishing the
                    // intermediate list and finishing the summary.
                    CompositeProgressListener subLoadProgressListener = new CompositeProgressListener(loadProgressListener, new double[] {7, 2, 1});
                    SequenceDocument.Alphabet alphabet = summary.isNucleotide() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
                    // The intermediate builder stores no names, so its own finish takes the
                    // block-index branch. Its limit is the exact sequence count.
                    Builder newBuilder = new Builder(false, alphabet, summary.allowsGaps(), true, ProgressListener.EMPTY, sequenceData.sequenceCount);
                    newBuilder.summary = new SequenceListSummary(alphabet, summary.allowsGaps() ? sequenceData.sequenceCount : -1);
                    for(int i = 0; i < sequenceData.sequenceCount; i++) {
                        // Progress and cancellation are checked every 1024 sequences, at i = 0,
                        // 1024, 2048 and so on.
                        if((i&0x3FF) == 0) {
                            if(subLoadProgressListener.setProgress(i, sequenceData.sequenceCount)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        SequenceDocument sequence = sequenceData.get(i);
                        // Sequences an immutable copy can't hold are passed on unchanged.
                        ImmutableSequence immutableSequence = isStorableAsImmutable(sequence) ? nameBuilder.createCopyOf(sequence, true) : null;
                        if(immutableSequence != null) {
                            sequence = immutableSequence;
                        }
                        // Indices follow i in order, and sortedInput is set to true for the
                        // summary.
                        newBuilder.enqueueSequence(sequence, newBuilder.nextSequenceIndex(), -1, 0, 0, 0, false, false, true);
                    }
                    subLoadProgressListener.beginNextSubtask();
                    newBuilder.toSequenceList(subLoadProgressListener);
                    // The old files are deleted, and the intermediate builder's data takes their
                    // place in this builder's sequenceData.
                    sequenceData.deleteFiles();
                    sequenceData.filesDeleted = false;
                    sequenceData.copyFrom(newBuilder.sequenceData);
                    subLoadProgressListener.beginNextSubtask();
                    // The counts come from the intermediate summary, after which this summary is
                    // finished.
                    summary.copyCounts(newBuilder.summary);
                    summary.finishedAddingSequences(subLoadProgressListener);

                    sequenceList.sequenceData = this.sequenceData;
                    if(summary != null) {
                        sequenceList.summary = summary;
                    }
                } else {
                    // Zero means no candidate block size kept every block under 65536 bytes, in
                    // which case the long per-sequence index is kept as it is.
                    sequenceData.indexBlockSize = this.blockSizeChooser.getBestBlockSize();
                    CompositeProgressListener subLoadProgressListener = sorter != null ? new CompositeProgressListener(loadProgressListener, 3) : new CompositeProgressListener(loadProgressListener, 2);

                    if (sequenceData.indexBlockSize>0) {
                        File blockIndexFile;
                        File perSequenceIndexFile;
                        perSequenceIndexFile = FileUtilities.createTempFile("SequenceList", ".indexPerSequence", true);
                        blockIndexFile = FileUtilities.createTempFile("SequenceList", ".indexBlock", true);
                        DataOutputStream perSequenceIndexOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(perSequenceIndexFile)));
                        DataOutputStream blockIndexOutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(blockIndexFile)));
                        DataInputStream perSequenceIndexInput = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(sequenceData.perSequenceIndexFile)));
                        long firstInBlockOffset = 0;
                        // Block entries store block start offsets. 4-byte ints suffice when the
                        // largest start offset is below Integer.MAX_VALUE; otherwise 8-byte longs
                        // are used.
                        if (blockSizeChooser.maxOffset < Integer.MAX_VALUE) {
                            sequenceData.blockIndexEntrySize = 4;
                        } else {
                            sequenceData.blockIndexEntrySize = 8;
                        }
                        // At each block start, the sequence's 8-byte offset becomes a block index
                        // entry, and every sequence also gets a 2-byte offset relative to its
                        // block start. Example with block size 4 and offsets 0, 300, 700, 1200,
                        // 1500: the block index gets 0 and 1500, and the per-sequence file gets 0,
                        // 300, 700, 1200, 0.
                        for (int i=0; i<sequenceData.sequenceCount; i++) {
                            if (i % 1000 == 0) {
                                subLoadProgressListener.setMessage(String.format("Building Index. Done %,d of %,d", i, sequenceData.size()));
                                if (subLoadProgressListener.setProgress(i, sequenceData.sequenceCount)) {
                                    throw new DocumentOperationException.Canceled();
                                }
                            }
                            long offset = perSequenceIndexInput.readLong();
                            if ((i % sequenceData.indexBlockSize) == 0) {
                                if (sequenceData.blockIndexEntrySize == 4) {
                                    blockIndexOutput.writeInt((int)offset);
                                } else {
                                    blockIndexOutput.writeLong(offset);
                                }
                                firstInBlockOffset = offset;
                            }
                            // The cast to char holds because the chosen block size keeps each
                            // block's bytes under 65536, so relative offsets stay below that.
                            perSequenceIndexOutput.writeChar((int) (offset - firstInBlockOffset));
                        }
                        subLoadProgressListener.setMessage("");
                        perSequenceIndexOutput.close();
                        blockIndexOutput.close();
                        perSequenceIndexInput.close();
                        // The new short-entry file replaces the old long-entry file in
                        // sequenceData.
                        sequenceData.perSequenceIndexFile.delete(); // remove the long file, we now have the short file
                        sequenceData.blockIndexFile = blockIndexFile;
                        sequenceData.perSequenceIndexFile = perSequenceIndexFile;
                        sequenceData.perSequenceIndexEntrySize = 2;
                    }
                    subLoadProgressListener.beginNextSubtask();
                    // Gapless plain lists and sorted alignments have a summary. Its count must
                    // equal sequenceCount unless this builder is intermediate.
                    if(summary != null) {
                        summary.finishedAddingSequences(subLoadProgressListener);
                        if(summary.getNumberOfSequences() != sequenceData.sequenceCount) {
                            if(!intermediate) {
                                throw new IllegalStateException("summary has " + summary.getNumberOfSequences() + " but expected " + sequenceData.sequenceCount);
                            }
                        }
                    }

                    // The list shares this builder's data object rather than a copy of it.
                    sequenceList.sequenceData = this.sequenceData;
                    if(summary != null) {
                        sequenceList.summary = summary;
                    }

                }
            } catch (IOException ex) {
                throw new DocumentOperationException(ex.getMessage(), ex);
            }
        }

        /**
         * @return the number of sequences added so far.
         */
        public int getNumberOfSequences() {
            // Reports the indices handed out so far, which includes sequences still moving through
            // the stages.
            synchronized(lock) {
                return sequenceData.writeCount;
            }
        }


    }


    /**
     * Holds a finished on-disk alignment: its sequence list, end-gap manager, paired-read manager
     * and up to three layouts.
     */
    public static class AlignmentData {

        private SequenceListOnDisk<SequenceDocument> sequences;
        private EndGapsManager endGapsManager;
        private AlignmentLayout linkNoPairsLayout;
        private AlignmentLayout linkAllPairsLayout;
        private AlignmentLayout linkNearbyPairsLayout;
        private final PairedReadManager pairedReadManager;

        /**
         * Rejects an element without a version attribute. The layout children are optional.
         * Sequences are read before the end-gap manager because that manager is given them.
         */
        public AlignmentData(Element element) throws XMLSerializationException {
            if (element.getAttributeValue("version") == null) {
                throw new XMLSerializationException(
                        "Sorry, but unfortunately this document was created using the Geneious 5.4.0 Beta version and can no longer " +
                        "be viewed. Geneious 5.4.0 contained a bug during contig creation which caused some contigs to occasionally " +
                        "crash and also caused performance problems when viewing them. " +
                        "<br><br>" +
                        "You will need to reassemble the original data again. Alternatively, if you are unable to do this, you could " +
                        "downgrade to 5.4.0 and try exporting your contig to BAM format (which might fail due to the bug) and then " +
                        "import that BAM file into this version."
                );
            }

            linkNoPairsLayout = parseLayout(element.getChild("linkNoPairsLayout"));
            linkNearbyPairsLayout = parseLayout(element.getChild("linkNearbyPairsLayout"));
            linkAllPairsLayout = parseLayout(element.getChild("linkAllPairsLayout"));
            sequences = SequenceListOnDisk.fromXml(element.getChild("sequences"));
            pairedReadManager = new PairedReadManager(element.getChild("pairedReadManager"));
            endGapsManager = new EndGapsManager(element.getChild("endGapsManager"), sequences);
        }

        /**
         * A missing child yields null.
         */
        static AlignmentLayout parseLayout(Element element) throws XMLSerializationException {
            return element != null ? new AlignmentLayout(element) : null;
        }

        /**
         * Package-private; Builder.toSequenceList calls it once the list and its helpers are
         * finished.
         */
        AlignmentData(SequenceListOnDiskStandard<? extends SequenceDocument> sequences, EndGapsManager endGapsManager, PairedReadManager pairedReadManager, AlignmentLayout linkNoPairsLayout, AlignmentLayout linkAllPairsLayout, AlignmentLayout linkNearbyPairsLayout) {
            this.pairedReadManager = pairedReadManager;
            this.sequences = (SequenceListOnDisk<SequenceDocument>) sequences;
            this.endGapsManager = endGapsManager;
            this.linkNoPairsLayout = linkNoPairsLayout;
            this.linkAllPairsLayout = linkAllPairsLayout;
            this.linkNearbyPairsLayout = linkNearbyPairsLayout;
        }


        /**
         * Writes the sequences, the no-pairs layout, any pair layouts, the end gaps without their
         * sequences (those are already stored under sequences), the paired-read manager, and
         * version 2, which the reading constructor requires. A serialization error from the end
         * gaps is rethrown unchecked.
         */
        public Element toXML(String elementName) {
            Element element = new Element(elementName);
            element.addContent(sequences.toXML("sequences"));
            element.addContent(this.linkNoPairsLayout.toXML("linkNoPairsLayout"));
            if(linkNearbyPairsLayout != null) {
                element.addContent(this.linkNearbyPairsLayout.toXML("linkNearbyPairsLayout"));
            }
            if(this.linkAllPairsLayout != null) {
                element.addContent(this.linkAllPairsLayout.toXML("linkAllPairsLayout"));
            }
            try {
                element.addContent(this.endGapsManager.toXmlExcludingSequences("endGapsManager"));
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
            element.addContent(pairedReadManager.toXml("pairedReadManager"));
            element.setAttribute("version", "2");
            return element;
        }

        public SequenceListOnDisk<SequenceDocument> getSequences() {
            return sequences;
        }
        public EndGapsManager getEndGapsManager() {
            return endGapsManager;
        }

        public AlignmentLayout getLinkNoPairsLayout() {
            return linkNoPairsLayout;
        }

        public AlignmentLayout getLinkAllPairsLayout() {
            // Falls back to the no-pairs layout when no all-pairs layout was built.
            return linkAllPairsLayout != null ? linkAllPairsLayout : linkNoPairsLayout;
        }
        public AlignmentLayout getLinkNearbyPairsLayout() {
            // Falls back to the no-pairs layout when no nearby-pairs layout was built.
            return linkNearbyPairsLayout != null ? linkNearbyPairsLayout : linkNoPairsLayout;
        }
        public PairedReadManager getPairedReadManager() {
            return pairedReadManager;
        }
    }



    //Picks the largest number of reads per block for which no block of written sequence data reaches 65536 bytes.
    private static class BlockSizeChooser {
        /**
         * Candidate numbers of reads per block, in ascending order; getBestBlockSize scans from
         * the end, so the largest candidate still open wins.
         */
        private static int[] blockSizes = new int[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 20, 24, 28, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768};
        /**
         * Running byte total of the current block for each candidate. blockSizeOpen drops a
         * candidate for good once any of its blocks reaches 65536 bytes.
         */
        private int[] bytesPerBlockSize;
        private boolean[] blockSizeOpen;


        /**
         * Largest start offset seen; it decides between 4-byte and 8-byte block index entries.
         */
        private long maxOffset = 0;

        private BlockSizeChooser() {
            bytesPerBlockSize = new int[blockSizes.length];
            blockSizeOpen = new boolean[blockSizes.length];
            Arrays.fill(blockSizeOpen, true);
        }

        //it is assumed that read numbers will increase sequentially.
        private int nextReadNumber = 0;

        /**
         * Each candidate restarts its total whenever readNumber is a multiple of its block size.
         * Example with 1000-byte reads: size 64 peaks at 64000 and stays open, while size 80
         * reaches 66000 on the 66th read of its first block and closes, so 64 wins.
         */
        public void readAdded(int readNumber, long readStartLocation, long readBytesWritten) {
            if (readNumber != nextReadNumber) {
                throw new IllegalArgumentException("read numbers should be increasing. Got " + readNumber + " but expected " + nextReadNumber);
            }
            nextReadNumber = readNumber+1;
            if (readStartLocation > maxOffset) {
                maxOffset = readStartLocation;
            }
            for (int i=0, length = blockSizes.length; i<length; i++) {
                int blockSize = blockSizes[i];
                if (blockSizeOpen[i]) {
                    if (readNumber % blockSize == 0) {
                        bytesPerBlockSize[i] = (int)readBytesWritten;
                    } else {
                        bytesPerBlockSize[i] += readBytesWritten;
                    }
                    if (bytesPerBlockSize[i] >= 65536) {
                        blockSizeOpen[i] = false; // this block size is full.
                    }
                }
            }
        }

        /**
         * Returns 0 when even 2 reads per block overflow, for instance when reads of 40000 bytes
         * each bring a pair to 80000.
         */
        public int getBestBlockSize() {
            for (int i=blockSizes.length-1; i >= 0; i--) {
                if (blockSizeOpen[i]) {
                    return blockSizes[i];
                }
            }
            return 0; //this is the signal to not have a block index.
                    }
    }

    /**
     * Sorts the sequences by leading gaps length and then by internal length, keeping data on disk when it
     * doesn't all fit in memory.
     *
     */
    private static class Sorter<T extends SequenceDocument> {
        /**
         * Counts the added sequences and also serves as each one's original index.
         */
        private int sequenceCount;

        /**
         * Length of the first sequence; every later sequence must match it.
         */
        private int sequenceLength;

        /**
         * Orders sequences by leading gaps and then by internal length; it is set to null once
         * drained.
         */
        ExternalSort<SequenceAndInformation> externalSort;

        ExternalSort.Serializer<SequenceAndInformation> informationSerializer = new ExternalSort.Serializer<SequenceAndInformation>() {

            public void write(GeneiousObjectOutputStream output, SequenceAndInformation value) throws IOException {
                value.write(output);
            }

            public SequenceAndInformation read(GeneiousObjectInputStream input) throws IOException {
                return new SequenceAndInformation(input);

            }
        };
        /**
         * Example: leading gaps of 5 sort before 12, and at equal leading gaps an internal length
         * of 300 sorts before 450.
         */
        Comparator<SequenceAndInformation> informationComparator = new Comparator<SequenceAndInformation>() {

            public int compare(SequenceAndInformation o1, SequenceAndInformation o2) {
                int sortTypeDifference = o1.leadingGapsLength - o2.leadingGapsLength;
                if(sortTypeDifference != 0) {
                    return sortTypeDifference;
                }
                return o1.internalLength - o2.internalLength;
            }
        };
        /**
         * Orders by original mate index, so lookups in the converter arrive in increasing order.
         */
        static Comparator<SequenceAndMateIndex> byMateIndex = new Comparator<SequenceAndMateIndex>() {

            public int compare(SequenceAndMateIndex o1, SequenceAndMateIndex o2) {
                return o1.mateIndex - o2.mateIndex;
            }
        };
        static ExternalSort.Serializer<SequenceAndMateIndex> mateIndexSerializer = new ExternalSort.Serializer<SequenceAndMateIndex>() {

            public void write(GeneiousObjectOutputStream output, SequenceAndMateIndex value) throws IOException {
                value.write(output);
            }

            public SequenceAndMateIndex read(GeneiousObjectInputStream input) throws IOException {
                return new SequenceAndMateIndex(input);

            }
        };
        /**
         * Orders by new position, restoring sorted order after the mate indices have been
         * translated.
         */
        static Comparator<SequenceAndMateIndex> byPosition = new Comparator<SequenceAndMateIndex>() {

            public int compare(SequenceAndMateIndex o1, SequenceAndMateIndex o2) {
                return o1.sortIndex - o2.sortIndex;
            }
        };
        static ExternalSort.Serializer<SequenceAndOriginalIndex> originalIndexSerializer = new ExternalSort.Serializer<SequenceAndOriginalIndex>() {

            public void write(GeneiousObjectOutputStream output, SequenceAndOriginalIndex value) throws IOException {
                value.write(output);
            }

            public SequenceAndOriginalIndex read(GeneiousObjectInputStream input) throws IOException {
                return new SequenceAndOriginalIndex(input);

            }
        };
        /**
         * Used by the converter's on-disk path to put new positions into original-index order.
         */
        static Comparator<SequenceAndOriginalIndex> byOriginalIndex = new Comparator<SequenceAndOriginalIndex>() {

            public int compare(SequenceAndOriginalIndex o1, SequenceAndOriginalIndex o2) {
                return o1.originalIndex - o2.originalIndex;
            }
        };


        /**
         * maxSequenceCount is passed on to the external sort.
         */
        private Sorter(ProgressListener loadProgressListener, int maxSequenceCount) {
            externalSort = new ExternalSort<SequenceAndInformation>(informationSerializer, informationComparator, loadProgressListener, maxSequenceCount);
        }


        /**
         * Records the original index, the mate data and the sort keys, then adds the entry with an
         * estimated memory cost. Throws if the length differs from the first sequence's length.
         */
        public void addSequence(SequenceDocument sequence, int mateIndex, int mateOffset, int leadingGaps, int trailingGaps, boolean overlapsMate, boolean nearMate) throws IOException {
            SequenceAndInformation info = new SequenceAndInformation();
            info.originalIndex = sequenceCount;
            info.mateIndex = mateIndex;
            info.mateOffset = mateOffset;
            info.leadingGaps = leadingGaps;
            info.trailingGaps = trailingGaps;
            info.overlapsMate = overlapsMate;
            info.nearMate = nearMate;
            info.sequence = sequence;
            info.computeGapInfo();
            externalSort.add(info, info.getMemoryUsageUpperBound());
            if (sequenceCount == 0) {
                sequenceLength = sequence.getSequenceLength();
            } else {
                if (sequenceLength != sequence.getSequenceLength()) {
                    throw new IllegalArgumentException("sequence length = " + sequence.getSequenceLength() + " but expected all sequences to have same length of " + sequenceLength);
                }
            }
            sequenceCount++;
        }

        /**
         * Replays the sorted sequences into the builder in five parts. First it drains the main
         * sort, recording old-to-new positions and queuing (position, old mate index) pairs by
         * mate index. It then builds the converter, translates each mate index to its new position
         * and re-sorts by position. Finally it pairs each sequence with its translated mate and
         * hands it to two writer stages. Example: originals 0, 1, 2 sorted as 2, 0, 1 map 2 to 0,
         * 0 to 1 and 1 to 2, so a mate index of 1 becomes 2.
         */
        private void writeSortedSequences(Builder<T> builder, ProgressListener loadProgressListener) throws IOException, DocumentOperationException {
            loadProgressListener.setMessage("Sorting part 1 of 5");
            // Progress weights 7, 1, 1 and 1 go to the sorting passes, the mate sort, the
            // converter's sort and the position sort.
            List<ProgressListener> subProgresses = com.nordedex.utilities.Utils.createSplitProgress(loadProgressListener, new double[] {7, 1, 1, 1});
            ProgressListener progressListener = subProgresses.get(0);
            CompositeProgressListener sortingProgress = new CompositeProgressListener(progressListener, 5);


            ExternalSort<SequenceAndMateIndex> byMateExternalSort = new ExternalSort<SequenceAndMateIndex>(mateIndexSerializer, byMateIndex, subProgresses.get(1), sequenceCount);

            SequenceAndInformation[] sequences = null;
            AlignmentLayoutBuilder.TempGeneiousFileWriter data = null;
            // 100,000,000 bytes plus 8 per sequence, converted to megabytes below. For example,
            // 1,000,000 sequences need 108,000,000 bytes, about 102 MB.
            long additionalMemoryRequired = 100000000 + sequenceCount * 8L;
            OriginalIndexToNewIndexConverter indexConverter;
            // Sequences are kept in an array only if the main sort stayed in memory, that much
            // memory is free and disk sorting isn't forced; otherwise the sequence data goes to a
            // temp file.
            if(externalSort.isAllInMemory() && !SystemUtilities.isAvailableMemoryLessThan(additionalMemoryRequired/1024/1024) && !forceDiskSort){
                sequences = new SequenceAndInformation[sequenceCount];
                indexConverter = new OriginalIndexToNewIndexConverter(sequenceCount, true);
            } else {
                data = new AlignmentLayoutBuilder.TempGeneiousFileWriter("tempSequences");
                indexConverter = new OriginalIndexToNewIndexConverter(sequenceCount, false);
            }
            for (int i=0; i<sequenceCount; i++) {
                if (i % 1000 == 0) {
                    loadProgressListener.setMessage(String.format("Sorting part 2 of 5. Done %,d of %,d", i, sequenceCount));
                    if(sortingProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Each get returns the next sequence in sort order.
                SequenceAndInformation info = externalSort.get();
                indexConverter.addOriginalIndex(info.originalIndex);
                // From here on, originalIndex holds the sorted position i, which becomes the
                // sortIndex of the mate record.
                info.originalIndex = i;
                byMateExternalSort.add(new SequenceAndMateIndex(info.originalIndex, info.mateIndex), 32L);

                if(sequences != null) {
                    // Array slot i and the i-th record in the temp file both hold position i,
                    // matching the order in which the final pass reads them back.
                    sequences[i] = info;
                } else {
                    info.write(data.output);
                }
            }
            // Dropped once drained.
            externalSort = null;
            byMateExternalSort.isAllInMemory();

            sortingProgress.beginNextSubtask();
            indexConverter.buildCache(sortingProgress, subProgresses.get(2));
            ExternalSort<SequenceAndMateIndex> byPositionExternalSort = new ExternalSort<SequenceAndMateIndex>(mateIndexSerializer, byPosition, subProgresses.get(3), sequenceCount);
            sortingProgress.beginNextSubtask();
            for (int i=0; i<sequenceCount; i++) {
                if (i % 1000 == 0) {
                    sortingProgress.setMessage(String.format("Sorting part 5 of 5. Done %,d of %,d", i, sequenceCount));
                    if(sortingProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                SequenceAndMateIndex info = byMateExternalSort.get();
                // Unpaired entries keep -1. Because entries arrive sorted by old mate index,
                // lookups only increase, which the disk-backed converter requires.
                if(info.mateIndex >= 0) {
                    info.mateIndex = indexConverter.getNewIndex(info.mateIndex);
                }
                byPositionExternalSort.add(info, 32L);
            }
            // The converter's files are removed once every mate has been translated.
            indexConverter.delete();
            byMateExternalSort = null;
            sortingProgress.beginNextSubtask();
            GeneiousObjectInputStream input = null;
            // Closes the temp file and reopens it for reading from the start.
            if (data != null) {
                data.close();
                input = data.read();
            }
            // Sequence data and paired-read entries go to two separate stages, and both receive
            // the elements in position order.
            ProcessingSystem<SequenceAndInformation> sequenceWriter = createSequenceWriter(builder);
            ProcessingSystem<SequenceAndInformation> mateWriter = createMateWriter(builder);
            long sortStartTime = System.currentTimeMillis();
            for (int i=0; i<sequenceCount; i++) {
                if (i % 1000 == 0) {
                    sortingProgress.setMessage(String.format("Saving sequences. Done %,d of %,d", i, sequenceCount));
                    if (sortingProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                SequenceAndMateIndex mateInfo = byPositionExternalSort.get();
                SequenceAndInformation sequenceInfo;
                if (sequences != null) {
                    sequenceInfo = sequences[i];
                } else {
                    sequenceInfo = new SequenceAndInformation(input);
                }
                sequenceInfo.mateIndex = mateInfo.mateIndex;
                // Position i must match the index set in the first pass.
                assert sequenceInfo.originalIndex == i;
                sequenceWriter.add(sequenceInfo);
                mateWriter.add(sequenceInfo);
            }
            // Both stages must finish before the builder closes its streams.
            sequenceWriter.waitForCompletion();
            mateWriter.waitForCompletion();
            long sortDuration = System.currentTimeMillis() - sortStartTime;
            // Only saves that take longer than one second are logged.
            if(sortDuration > 1000) {
                GeneralUtilities.println("Took %,d milliseconds to save SequenceListOnDisk sequences", sortDuration);
            }
            loadProgressListener.setMessage("");
        }

        /**
         * Writes each sequence's data through the builder; an IOException becomes a
         * DocumentOperationException.
         */
        private ProcessingSystem<SequenceAndInformation> createSequenceWriter(final Builder<T> builder) {
            try {
                return new ProcessingSystem<SequenceAndInformation>("SequenceListOnDisk.SortWriteSequences.", 10, 1000, 1) {
                    @Override
                    public void processItem(SequenceAndInformation sequenceInfo) throws DocumentOperationException {
                        try {
                            builder.writeSequenceData(ProgressListener.EMPTY, sequenceInfo.sequence);
                        } catch (IOException e) {
                            throw new DocumentOperationException(e);
                        }
                    }
                };
            } catch (Throwable thrown) {
                // Any failure during construction is rethrown unchanged through sneakyThrow.
                throw sneakyThrow(thrown);
            }
        }
        /**
         * Feeds the paired-read, layout, end-gap and summary entries through the builder in
         * position order.
         */
        private ProcessingSystem<SequenceAndInformation> createMateWriter(final Builder<T> builder) {
            try {
                return new ProcessingSystem<SequenceAndInformation>("SequenceListOnDisk.SortWriteSequences2.", 10, 1000, 1) {
                    @Override
                    public void processItem(SequenceAndInformation sequenceInfo) throws DocumentOperationException {
                        try {
                            builder.writePairedSequence(sequenceInfo.sequence, sequenceInfo.mateIndex, sequenceInfo.mateOffset, sequenceInfo.leadingGaps, sequenceInfo.trailingGaps, sequenceInfo.overlapsMate, sequenceInfo.nearMate);
                        } catch (IOException e) {
                            throw new DocumentOperationException(e);
                        }
                    }
                };
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
            // The cast is unchecked and erased, so the original throwable propagates without being
            // declared. The RuntimeException return type lets callers write throw
            // sneakyThrow(...).
            throw (E) thrown;
        }

        /**
         * A sorted position paired with a mate index, serialized as two ints.
         */
        private static class SequenceAndMateIndex {
            int sortIndex, mateIndex;

            private SequenceAndMateIndex(int sortIndex, int mateIndex) {
                this.sortIndex = sortIndex;
                this.mateIndex = mateIndex;
            }

            private SequenceAndMateIndex(DataInput input) throws IOException {
                sortIndex = input.readInt();
                mateIndex = input.readInt();
            }

            public void write(GeneiousObjectOutputStream output) throws IOException {
                output.writeInt(sortIndex);
                output.writeInt(mateIndex);
            }
        }

        /**
         * A new position paired with an original position, stored on disk as two ints.
         */
        private static class SequenceAndOriginalIndex {
            int newIndex, originalIndex;

            private SequenceAndOriginalIndex(int newIndex, int originalIndex) {
                this.newIndex = newIndex;
                this.originalIndex = originalIndex;
            }

            private SequenceAndOriginalIndex(DataInput input) throws IOException {
                newIndex = input.readInt();
                originalIndex = input.readInt();
            }

            public void write(GeneiousObjectOutputStream output) throws IOException {
                output.writeInt(newIndex);
                output.writeInt(originalIndex);
            }
        }

        /**
         * One sequence with its mate data as held by the sort. The two gap-derived sort keys are
         * recomputed from the sequence rather than stored.
         */
        private static class SequenceAndInformation {
            int originalIndex;
            int mateIndex;
            int mateOffset;
            int leadingGaps;
            int trailingGaps;
            boolean overlapsMate;
            boolean nearMate;
            SequenceDocument sequence;
            int leadingGapsLength;
            int internalLength;


            /**
             * A rough byte cost for the external sort: 60, plus 4 per storage int for immutable
             * sequences; otherwise 1000, plus 2 per internal residue, plus 10000 per annotation.
             * Example: a plain sequence with 500 internal residues and 2 annotations costs 60 +
             * 1000 + 1000 + 20000 = 22060.
             */
            public int getMemoryUsageUpperBound(){
                int memoryUpperBound = 30 + 30;

                if(sequence instanceof ImmutableSequence) {
                    memoryUpperBound += ((ImmutableSequence)sequence).getNumberOfIntegersOfStorage() * 4;
                } else {
                    memoryUpperBound += 1000;
                    memoryUpperBound += sequence.getCharSequence().getInternalSequenceLength() * 2;
                    memoryUpperBound += sequence.getSequenceAnnotations().size() * 10000;
                }
                return memoryUpperBound;
            }

            private void computeGapInfo() {
                leadingGapsLength = sequence.getCharSequence().getLeadingGapsLength();
                internalLength = sequence.getCharSequence().getInternalSequenceLength();
            }

            private SequenceAndInformation() {
            }

            /**
             * Mirrors write: the mate fields are read only when mateIndex >= 0, and otherwise stay
             * 0 and false.
             */
            private SequenceAndInformation(GeneiousObjectInputStream input) throws IOException {
                originalIndex = input.readInt();
                mateIndex = input.readInt();
                if(mateIndex >= 0) {
                    mateOffset = input.readInt();
                    leadingGaps = input.readInt();
                    trailingGaps = input.readInt();
                    nearMate = input.readBoolean();
                    overlapsMate = input.readBoolean();
                }
                sequence = input.readSequence();
                computeGapInfo();
            }

            /**
             * nearMate is written before overlapsMate, matching the order the reader uses.
             */
            public void write(GeneiousObjectOutputStream output) throws IOException {
                output.writeInt(originalIndex);
                output.writeInt(mateIndex);
                if(mateIndex >= 0) {
                    output.writeInt(mateOffset);
                    output.writeInt(leadingGaps);
                    output.writeInt(trailingGaps);
                    output.writeBoolean(nearMate);
                    output.writeBoolean(overlapsMate);
                }
                output.writeSequence(sequence, ProgressListener.EMPTY);
            }

        }


        /**
         * Maps original indices to sorted positions, using an int array when in memory and
         * otherwise temp files plus an external sort.
         */
        private static class OriginalIndexToNewIndexConverter {
            int[] newIndexByOriginal;
            int addedCount = 0;
            AlignmentLayoutBuilder.TempFileWriter originalIndexWriter = null;
            DataInputStream newIndexReader = null;
            int readCount = 0;
            AlignmentLayoutBuilder.TempFileWriter newIndexWriter = null;
            private final int sequenceCount;

            private OriginalIndexToNewIndexConverter(int sequenceCount, boolean allInMemory) throws IOException {
                this.sequenceCount = sequenceCount;
                if(allInMemory) {
                    newIndexByOriginal = new int[sequenceCount];                    
                } else {
                    originalIndexWriter = new AlignmentLayoutBuilder.TempFileWriter("originalIndexFile");
                }
            }

            /**
             * Called once per sequence in sorted order, so addedCount is the new position.
             * Example: if the third call passes 7, original 7 maps to position 2.
             */
            public void addOriginalIndex(int originalIndex) throws IOException {
                if(newIndexByOriginal != null) {
                    newIndexByOriginal[originalIndex] = addedCount;
                } else {
                    originalIndexWriter.writeInt(originalIndex);
                }
                addedCount++;
            }

            /**
             * Valid only after every sequence has been added. On disk, lookups walk the file
             * forward, so each query must be greater than the previous one; entries skipped along
             * the way are read and discarded. Example: after reading through original 3, a query
             * for 6 reads entries 4, 5 and 6 and returns the last.
             */
            public int getNewIndex(int originalIndex) throws IOException {
                if(addedCount != sequenceCount) {
                    throw new IllegalStateException();
                }
                if(newIndexReader != null) {
                    if(readCount > originalIndex) {
                        throw new IllegalStateException();
                    }
                    int newIndex = -1;
                    while(readCount <= originalIndex) {
                        newIndex = newIndexReader.readInt();
                        readCount++;
                    }
                    return newIndex;
                }
                return newIndexByOriginal[originalIndex];
            }

            /**
             * In disk mode, it pairs each new position with its original, sorts the pairs by
             * original and writes the new positions in original-index order, so entry k of the
             * file is the position of original k. In memory it only advances the progress subtask.
             */
            public void buildCache(CompositeProgressListener detailedProgress, ProgressListener loadProgressListener) throws IOException, DocumentOperationException.Canceled{
                if(addedCount != sequenceCount) {
                    throw new IllegalStateException("sequencesSoFar=" +  addedCount + " but numberOfSequences=" + sequenceCount);
                }
                if(originalIndexWriter != null) {
                    originalIndexWriter.close();
                    DataInputStream originalIndexReader = originalIndexWriter.read();
                    ExternalSort<SequenceAndOriginalIndex> indexByOriginalExternalSort = new ExternalSort<SequenceAndOriginalIndex>(originalIndexSerializer, byOriginalIndex, loadProgressListener, sequenceCount);
                    for(int i = 0; i < addedCount; i++) {
                        if(i%1000 == 0){
                            detailedProgress.setMessage(String.format("Sorting part 3 of 5. Done %,d of %,d", i, sequenceCount));
                            if(detailedProgress.setProgress(i, sequenceCount)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        int originalIndex = originalIndexReader.readInt();
                        indexByOriginalExternalSort.add(new SequenceAndOriginalIndex(i, originalIndex), 40L);
                    }
                    originalIndexReader.close();
                    originalIndexWriter.delete();
                    newIndexWriter = new AlignmentLayoutBuilder.TempFileWriter("newIndexByOriginalIndexFile");
                    detailedProgress.beginNextSubtask();
                    for(int i = 0; i < addedCount; i++) {
                        if(i%1000 == 0){
                            detailedProgress.setMessage(String.format("Sorting part 4 of 5. Done %,d of %,d", i, sequenceCount));
                            if(detailedProgress.setProgress(i, sequenceCount)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        SequenceAndOriginalIndex withOriginalIndex = indexByOriginalExternalSort.get();
                        newIndexWriter.writeInt(withOriginalIndex.newIndex);
                    }
                    newIndexWriter.close();
                    newIndexReader = newIndexWriter.read();
                } else {
                    detailedProgress.beginNextSubtask();
                }
            }

            /**
             * Only disk mode has a reader to close and a file to remove.
             */
            public void delete() throws IOException {
                if(newIndexReader != null) {
                    newIndexReader.close();
                    newIndexWriter.delete();
                }
            }
        }
    }


    /**
     * 40 * 1024 = 40960 for aligned lists and 12 * 1024 = 12288 otherwise.
     */
    public static int getMaximumSequencesCached(boolean aligned) {
        if(aligned) {
            return 40 * 1024;
        } else {
            return 12 * 1024;
        }
    }

    /**
     * Fixed at 1,000,000.
     */
    public static int getMaximumCachedUnalignedSequenceLength() {
        return 1000000;
    }

    
    public abstract void cacheSequencesInMemory(ProgressListener progressListener) throws DocumentOperationException;

    public void invokeWhileHoldingLock(Runnable runnable) {
        // In this class it just runs the runnable on the calling thread without taking any lock;
        // the method isn't final, so subclasses can override it.
        runnable.run();
    }

}
