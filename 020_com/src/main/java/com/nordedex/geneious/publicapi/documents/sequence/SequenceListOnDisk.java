/*
 * Writes sequence documents to temporary files and serves them back as a read-only list, so large
 * sequence sets and alignments need not stay in memory. A Builder streams each sequence into a
 * data file, records its byte offset in a per-sequence index and, when the offsets allow, rewrites
 * that index as per-block absolute offsets plus 2-byte offsets within each block. For alignments
 * (gaps allowed), added sequences first go through an external sort by leading gap length and then
 * by internal length. Mate indices are remapped to the sorted positions, and end-gap, paired-read
 * and layout data are built as the sorted sequences are written. AlignmentData bundles the
 * finished list with those helpers and converts the bundle to and from XML.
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
 * Base for the standard and interlaced on-disk lists; fromXml picks between them, and both expose
 * their summary through SequenceListSummary.Provider.
 */
public abstract class SequenceListOnDisk<T extends SequenceDocument> extends AbstractList<T> implements SequenceListSummary.Provider {
    /**
     * Package-visible switch that makes Sorter.sortAndSave stage the sorted sequences in a
     * temporary file even when they would fit in memory.
     */
    static boolean forceDiskSort = false;

    /**
     * Returns null for a null element; otherwise the "interlaced" attribute selects the subclass.
     */
    public static SequenceListOnDisk fromXml(Element root) throws XMLSerializationException {
        if(root == null) {
            return null;
        }
        // Only the exact value "true" gives an interlaced list; a missing attribute or any other
        // value gives a standard list.
        return "true".equals(root.getAttributeValue("interlaced")) ? new SequenceListOnDiskInterlaced(root) : new SequenceListOnDiskStandard(root);
    }


    public abstract Element toXML(String tagName);

    SequenceListOnDisk() {}

    /**
     * An existing standard list is returned as is, with no copy, as long as its data files have
     * not been deleted; any other list is written out again through a new standard list.
     */
    public static <T extends SequenceDocument> SequenceListOnDisk<T> create(List<T> sequences, boolean storeImmutableSequences, ProgressListener progressListener) throws DocumentOperationException {
        if(sequences instanceof SequenceListOnDiskStandard && !((SequenceListOnDiskStandard) sequences).data.deleted) {
            return (SequenceListOnDisk) sequences;
        }
        return new SequenceListOnDiskStandard<T>(sequences, storeImmutableSequences, false, progressListener);
    }

    /**
     * Any IOException from building the interlaced view is rethrown as a
     * DocumentOperationException that carries the same message.
     */
    public static <T extends SequenceDocument> SequenceListOnDisk<T> createInterlaced(SequenceListOnDisk<T> first, SequenceListOnDisk<T> second, ProgressListener progressListener) throws DocumentOperationException {
        try {
            return new SequenceListOnDiskInterlaced<T>(first, second);
        }
        catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * Builds a list in a fixed order: optional names, an optional alignment reference, then
     * sequences, then exactly one of toSequenceList, toSequenceListDocument or
     * toAlignmentDocument. With gaps allowed the sequences are sorted before being written;
     * without gaps they are written as they arrive.
     */
    public static class Builder<T extends SequenceDocument> {
        /**
         * Holds names registered up front or collected while adding; finishSequenceList uses it to
         * rewrite the sequences as immutable copies.
         */
        private ImmutableSequence.Builder nameBuilder;
        /**
         * Count of names registered through addNameOfSequence; the first numberOfNames sequences
         * added are copied through nameBuilder.
         */
        private long numberOfNames=0;

        /**
         * Receives one 8-byte start offset per written sequence; finishSequenceList may later
         * replace this file with a block-based index.
         */
        private DataOutputStream indexPerSequenceStream;
        private DataOutputStream sequenceDataStream;
        private BufferedOutputStream auxiliaryStream;
        private BlockSizeChooser blockSizeChooser;

        /**
         * Counts the bytes written to the data file so that each sequence's start offset and size
         * can be measured.
         */
        private OutputStreamThatCountsBytesWritten countingStream;
        private boolean storeImmutableSequences;
        /**
         * Stays null for gapped builders until finishSequenceList, which creates it with the final
         * sequence count just before sorting.
         */
        private SequenceListSummary sequenceListSummary;
        /**
         * Holds the file handles and counters that the finished list takes over as its data.
         */
        private SequenceListOnDiskStandard.SequenceData<T> sequenceData;

        //alignment variables
        private PairedReadManager.Builder pairedReadBuilder;
        private AlignmentLayoutBuilder alignmentLayoutBuilder;
        private EndGapsManager.Builder endGapsBuilder;
        private int sequencesWritten = 0;
        private PairedReadManager pairedReadManager;
        /**
         * Block size and link window passed to the AlignmentLayoutBuilder that is created with the
         * first sorted sequence.
         */
        private int alignmentBlockSize = 10;
        private int linkWindowSize = 100;
        /**
         * Length that every gapped sequence must match; -1 until a reference sequence or the first
         * sequence sets it.
         */
        private int referenceLength = -1;


        private SequenceListOnDiskStandard<T> sequenceList;
        /**
         * Set by finishSequenceList once the streams are closed; after that, further adds and a
         * second finish throw.
         */
        private boolean toSequenceListCalled = false;
        /**
         * Present only for gapped builders that are not locked to memory; nulled once sortAndSave
         * has written everything to disk.
         */
        private Sorter<T> sorter;
        private final boolean isNucleotide;
        /**
         * A negative value means no limit on how many sequences may be added.
         */
        private final int maxSequences;
        private File referenceSequenceFile;
        private SequenceCharSequence referenceCharSequence;
        private AlignmentData alignmentData;

        /**
         * @return the number of sequences (from the user preferences) from which contigs should be created on disk
         */
        public static int getMinimumSuggestedContigSizeForCreatingContigsOnDisk() {
            // Reads the user preference for the contig size threshold, passing 10000 as the
            // default.
            return UserEditablePreferences.getIntSettingIfNotPresent("ContigCreation.maxSequenceCountForContigInMemory", 10000);
        }

        /**
         * Uses an empty progress listener and no limit on the number of sequences.
         */
        public Builder(boolean storeImmutableSequences, SequenceDocument.Alphabet alphabet, boolean allowGaps) throws DocumentOperationException {
            this(storeImmutableSequences, alphabet, allowGaps, ProgressListener.EMPTY, -1);
        }

        /**
         * @param maxSequences the maximum number of sequences that may be added, or a negative value for no limit
         */
        public Builder(boolean storeImmutableSequences, SequenceDocument.Alphabet alphabet, boolean allowGaps, ProgressListener progressListener, int maxSequences) throws DocumentOperationException {
            this(storeImmutableSequences, alphabet, allowGaps, false, progressListener, maxSequences);
        }

        /**
         * lockToMemory suppresses the Sorter even when gaps are allowed; the copy builder inside
         * finishSequenceList passes true so that its sequences are written directly in the order
         * given.
         */
        private Builder(boolean storeImmutableSequences, SequenceDocument.Alphabet alphabet, boolean allowGaps, boolean lockToMemory, ProgressListener progressListener, int maxSequences) throws DocumentOperationException {
            if(alphabet == null) {
                throw new NullPointerException("alphabet can't be null");
            }
            // Any alphabet other than NUCLEOTIDE is treated as protein, and each added sequence is
            // type-checked against this flag.
            this.isNucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
            this.maxSequences = maxSequences;
            try {
                this.storeImmutableSequences = storeImmutableSequences;

                sequenceData = new SequenceListOnDiskStandard.SequenceData<T>();

                sequenceData.allowGaps = allowGaps;

                // Three temporary files hold the sequence bytes, the per-sequence offsets and the
                // auxiliary data.
                sequenceData.dataFile = FileUtilities.createTempFile("SequenceList", ".data", true);
                sequenceData.perSequenceIndexFile = FileUtilities.createTempFile("SequenceList", ".indexPerSequence", true);
                sequenceData.auxFile = FileUtilities.createTempFile("SequenceList", ".ax", true);

                countingStream = new OutputStreamThatCountsBytesWritten(new BufferedOutputStream(new FileOutputStream(sequenceData.dataFile)));
                auxiliaryStream = new BufferedOutputStream(new FileOutputStream(sequenceData.auxFile));
                // Sequences are written through this stream; offsets are taken from
                // countingStream, which wraps the data file only.
                sequenceDataStream = new DataOutputStreamWithAuxiliaryDataStream(countingStream, auxiliaryStream);
                indexPerSequenceStream =new DataOutputStream(new BufferedOutputStream(new FileOutputStream(sequenceData.perSequenceIndexFile)));
                blockSizeChooser = new BlockSizeChooser();
                // Gapped input must be sorted before writing, so those builders collect it in a
                // Sorter first.
                if(allowGaps && !lockToMemory) {
                    sorter = new Sorter<T>(progressListener, maxSequences);
                }

                // Ungapped lists build their summary while sequences arrive; gapped lists wait
                // until the count is known at finish time.
                if(!allowGaps) {
                    sequenceListSummary = new SequenceListSummary(alphabet, - 1);
                }
            }
            catch(IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Adds the name of a sequence that will be added later. Must be called before any sequence is added.
         * @param name to add
         * @return the result of adding the name to the name builder
         */
        public boolean addNameOfSequence(String name) {
            // Names may only be registered before the first sequence and before the list is
            // finished.
            if(toSequenceListCalled) {
                throw new IllegalStateException("toSequenceList has already been called");
            }
            if(sequenceData.sequenceCount > 0) {
                throw new IllegalStateException("addSequence has already been called");
            }
            // The count grows even when addNameChecked rejects a name, so the returned flag is the
            // only sign that a name was refused.
            numberOfNames++;
            if(nameBuilder == null) {
                this.nameBuilder = new ImmutableSequence.Builder();
            }
            return nameBuilder.addNameChecked(name);
        }

        /**
         * Adds two reads as a pair, storing the sequence at the current count and the mate
         * directly after it, so each is handed the other's position. For example, with 10
         * sequences already added, the sequence goes to 10 with mate index 11 and the mate goes to
         * 11 with mate index 10.
         */
        public void addSequenceWithMate(SequenceDocument sequence, SequenceDocument mate, int sequenceOffsetFromMate, int mateOffsetFromSequence, ProgressListener progressListener) throws DocumentOperationException {
            int mateIndex = sequenceData.sequenceCount;
            int sequenceIndex = sequenceData.sequenceCount + 1;
            boolean leadingGapMate = false;
            SequenceCharSequence sequenceCharSequence = sequence.getCharSequence();
            SequenceCharSequence mateCharSequence = mate.getCharSequence();
            // The flag is set when the later-starting read begins no later than the
            // earlier-starting read's trailing gaps start, meaning the two spans overlap or touch.
            // Both reads receive the same flag.
            if(sequenceCharSequence.getLeadingGapsLength() < mateCharSequence.getLeadingGapsLength()) {
                if(sequenceCharSequence.getTrailingGapsStartIndex() >= mateCharSequence.getLeadingGapsLength()) {
                    leadingGapMate = true;
                }
            }
            else {
                if(mateCharSequence.getTrailingGapsStartIndex() >= sequenceCharSequence.getLeadingGapsLength()) {
                    leadingGapMate = true;
                }
            }
            // Spans from the earlier start of the two reads to the later end.
            int lastLeadingGapsStart = Math.min(sequenceCharSequence.getLeadingGapsLength(), mateCharSequence.getLeadingGapsLength());
            int lastTrailingGapsEnd = Math.max(sequenceCharSequence.getTrailingGapsStartIndex(), mateCharSequence.getTrailingGapsStartIndex());
            // True when the pair's combined span is at most three times the larger absolute
            // offset. For example, starts 100 and 400, ends 300 and 600 and offsets of ±300 give a
            // span of 500, which is at most 900, so the flag is true.
            boolean multipleMates = (lastTrailingGapsEnd - lastLeadingGapsStart) <= Math.max(Math.abs(sequenceOffsetFromMate), Math.abs(mateOffsetFromSequence)) * 3;
            // Each read is passed its partner's leading gap length and trailing gap start, not its
            // own.
            addSequenceInternal(sequence, progressListener, sequenceIndex, sequenceOffsetFromMate, mateCharSequence.getLeadingGapsLength(), mateCharSequence.getTrailingGapsStartIndex(), leadingGapMate, multipleMates, false);
            addSequenceInternal(mate, progressListener, mateIndex, mateOffsetFromSequence, sequenceCharSequence.getLeadingGapsLength(), sequenceCharSequence.getTrailingGapsStartIndex(), leadingGapMate, multipleMates, false);
        }

        /**
         * A lone sequence gets mate index -1 and zeroed mate data.
         */
        public void addSequence(SequenceDocument document, ProgressListener listener) throws DocumentOperationException {
            addSequenceInternal(document, listener, -1, 0, 0, 0, false, false, false);
        }

        /**
         * The reference is allowed only for gapped builders and only before any sequence. Its
         * length becomes referenceLength, so checkSameLength then holds every read to it.
         */
        public void addAlignmentReferenceSequence(SequenceDocument consensusSequence, ProgressListener progressListener) throws DocumentOperationException {
            if(referenceSequenceFile != null) {
                throw new IllegalStateException("A reference sequence has already been added");
            }
            if(sequenceData.size() > 0) {
            	throw new IllegalStateException("A reference sequence must be added prior to other sequences");
            }
            if(!sequenceData.allowGaps) {
            	throw new IllegalStateException("A reference sequence can't be added when not building an alignment (gaps aren't allowed)");
            }
            referenceLength = consensusSequence.getSequenceLength();
            try{
            	// The reference is serialized to its own temporary file and read back only by
            	// toAlignmentDocument; its char sequence is kept so that the summary built at
            	// finish time can use it.
            	referenceSequenceFile = FileUtilities.createTempFile("refSequence", "", true);
            	GeneiousObjectOutputStream out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(referenceSequenceFile)), 100);
            	out.writeSequence(consensusSequence, progressListener);
            	out.close();
            	referenceCharSequence = consensusSequence.getCharSequence();
            }
            catch(IOException ex) {
                throw new DocumentOperationException(ex.getMessage(), ex);
            }
        }

    	/**
    	 * Deletes the reference file after reading it, so the reference can be read back only
    	 * once.
    	 */
    	private SequenceDocument readReferenceSequence() throws IOException {
    		GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(referenceSequenceFile)));
    		SequenceDocument result = in.readSequence();
    		in.close();
    		referenceSequenceFile.delete();
    		return result;
    	}

        /**
         * Valid only after finishSequenceList has run, which always assigns pairedReadManager.
         */
        PairedReadManager getPairedReadManager2() {
            if(!toSequenceListCalled) {
                throw new IllegalStateException("toSequenceList has not been called yet");
            }
            if(pairedReadManager == null) {
                throw new IllegalStateException();
            }
            return pairedReadManager;
        }

        /**
         * Validates the alphabet, the limit and the length, optionally swaps in an immutable copy,
         * then either queues the sequence for sorting or writes it straight to disk. mateIndex is
         * -1 for unpaired sequences, and noSummary is passed through to the summary when sequences
         * are added directly.
         */
        private void addSequenceInternal(SequenceDocument sequence, ProgressListener progressListener, int mateIndex,
                                         int distanceToMate, int leadingGapsLength, int trailingGapsStartIndex,
                                         boolean mateInLocalGapRegion, boolean multipleClones, boolean noSummary)
                throws DocumentOperationException {
            if(isNucleotide && !(sequence instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("This builder is for nucleotide sequences, but got a sequence of type " + sequence.getClass());
            }
            if(!isNucleotide && !(sequence instanceof AminoAcidSequenceDocument)) {
                throw new IllegalArgumentException("This builder is for amino acid sequences, but got a sequence of type " + sequence.getClass());
            }
            // Once the count reaches a non-negative maxSequences, every further add throws.
            if(maxSequences >= 0 && sequenceData.sequenceCount >= maxSequences) {
                throw new IllegalStateException(maxSequences + " sequence shave already been added");
            }
            // The length is checked before the finished-state check below, so an add after
            // finishing with a wrong length reports the length error first.
            checkSameLength(sequence);

            try {
                if(toSequenceListCalled) {
                    throw new IllegalStateException("toSequenceList has already been called");
                }


                SequenceDocument immutableSequence = sequence;
                // Positions covered by pre-registered names get a copy from nameBuilder; a null
                // result keeps the original sequence.
                if(sequenceData.sequenceCount < numberOfNames) {
                    ImmutableSequence result = nameBuilder.createCopyOf(immutableSequence, false);
                    if(result != null) {
                        immutableSequence = result;
                    }
                }
                else if(sequenceData.allowGaps && storeImmutableSequences) {
                    SequenceDocument result = ImmutableSequence.createImmutableSequence(immutableSequence);
                    if(result != null) {
                       immutableSequence = result;
                    }
                }

                // Layout and end-gap builders are created lazily with the first sorted sequence
                // and are fed later, as sortAndSave writes each sequence.
                if(sorter != null) {
                    if(alignmentLayoutBuilder == null) {
                        alignmentLayoutBuilder = new AlignmentLayoutBuilder(sequence.getSequenceLength(), alignmentBlockSize, linkWindowSize);
                    }
                    if(endGapsBuilder == null) {
                        endGapsBuilder = new EndGapsManager.Builder();
                    }
                    sorter.addSequence(immutableSequence, mateIndex, distanceToMate, leadingGapsLength, trailingGapsStartIndex, mateInLocalGapRegion, multipleClones);
                }
                else {
                   writeSequenceToDisk(progressListener, immutableSequence, mateIndex, distanceToMate, leadingGapsLength, trailingGapsStartIndex, mateInLocalGapRegion, multipleClones);
                }

                // Counts both queued and written sequences, so the count is right before sorting
                // has happened.
                sequenceData.sequenceCount++;

                
                // For ungapped lists with no pre-registered names, the names of storable sequences
                // are collected here; a non-null nameBuilder later triggers the immutable rewrite
                // in finishSequenceList.
                if(!sequenceData.allowGaps && numberOfNames == 0 && storeImmutableSequences && canStoreAsImmutable(immutableSequence)) {
                    if(nameBuilder == null) {
                        this.nameBuilder = new ImmutableSequence.Builder();
                    }
                    nameBuilder.addName(immutableSequence.getName());
                }

                // Sorted lists get their summary entries in writeSequenceToDisk instead, once the
                // final order is known.
                if(sequenceListSummary != null && sorter == null) {
                    sequenceListSummary.addWeightedSequence(immutableSequence, sequence, 1, noSummary);
                }

            }catch(IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        /**
         * Sequences that are already immutable are excluded, so they are never copied a second
         * time.
         */
        private static boolean canStoreAsImmutable(SequenceDocument sequence) {
            return !(sequence instanceof ImmutableSequence) && ImmutableSequenceManager.containsOnlyInformationStorableInImmutableSequence(sequence);
        }

        /**
         * Ungapped lists may mix lengths. In gapped lists the first sequence, or an earlier
         * reference, fixes the length every later one must match.
         */
        private void checkSameLength(SequenceDocument sequence) {
            if(!sequenceData.allowGaps) {
                return;
            }
            if(referenceLength < 0) {
                referenceLength = sequence.getSequenceLength();
            }
            if(sequence.getSequenceLength() != referenceLength) {
                throw new IllegalArgumentException("All sequences in an alignment must be the same length, but got " + referenceLength + " and " + sequence.getSequenceLength());
            }
        }

        //write the sequence and other data to disk
        private void writeSequenceToDisk(ProgressListener progressListener, SequenceDocument sequence, int mateIndex, int distanceToMate, int leadingGapsLength, int trailingGapsStartIndex, boolean mateInLocalGapRegion, boolean multipleClones) throws IOException, DocumentOperationException {
            // The start offset is taken before writing, so the difference afterwards is this
            // sequence's size in the data file.
            long startOfSequenceOffset = countingStream.getBytesWritten();
            DataInputOutputUtilities.writeSequence(sequenceDataStream, sequence, progressListener);
            // Entries are written in write order, so entry i is the start offset of the i-th
            // written sequence.
            indexPerSequenceStream.writeLong(startOfSequenceOffset);

            // Feeds the chooser with consecutive numbers from sequencesWritten; the chooser throws
            // if any number is skipped.
            blockSizeChooser.readAdded(sequencesWritten, startOfSequenceOffset, countingStream.getBytesWritten() - startOfSequenceOffset);

            // The paired-read builder is created at the first mated sequence and back-filled with
            // unmated entries. For example, a first mate at write 5 adds 5 unmated entries first,
            // so the builder's positions match the write order.
            if(pairedReadBuilder == null && mateIndex >= 0) {
                pairedReadBuilder = new PairedReadManager.Builder();
                for(int i=0;i<sequencesWritten;i++) {
                    pairedReadBuilder.addSequenceWithoutMate();
                }                
            }
            if(pairedReadBuilder != null) {
                if(mateIndex < 0) {
                    pairedReadBuilder.addSequenceWithoutMate();
                }
                else {
                    pairedReadBuilder.addSequenceWithMate(mateIndex, distanceToMate);
                }
            }
            // These builders exist only for sorted (gapped) lists, and they receive sequences in
            // their final sorted order.
            if(alignmentLayoutBuilder != null) {
                alignmentLayoutBuilder.addSequenceWithMate(sequence.getCharSequence(), mateIndex, leadingGapsLength, trailingGapsStartIndex, mateInLocalGapRegion, multipleClones);
            }
            if(endGapsBuilder != null) {
                endGapsBuilder.addSequence(sequence.getCharSequence());
            }
            sequencesWritten++;
            // Only sortAndSave writes gapped sequences, and finishSequenceList creates the summary
            // just before calling it.
            if(sequenceData.allowGaps) {
                sequenceListSummary.addWeightedSequence(sequence, sequence, 1, false);
            }
        }

        /**
         * Can be called only once. For gapped lists it sorts and writes the sequences, then builds
         * the end-gaps manager and the three layouts into alignmentData; ungapped lists just
         * finish the files and index.
         */
        public SequenceListOnDisk<T> toSequenceList(ProgressListener progressListener) throws DocumentOperationException {
            if(sequenceList != null) {
                throw new IllegalStateException("Have already converted to a sequenceList");
            }
            // An empty builder may only produce an ungapped list; the gapped path relies on
            // builders that are created with the first sequence.
            if(sequenceData.sequenceCount == 0 && sequenceData.allowGaps) {
                throw new IllegalStateException("No sequences were added. Converting to an empty alignment is not supported");
            }
            sequenceList = new SequenceListOnDiskStandard<T>();
            if(sequenceData.allowGaps) {
                // Four equal subtasks: finishing the list, then one for each of the three layouts.
                CompositeProgressListener progress = new CompositeProgressListener(progressListener, 4);
                progress.beginSubtask();
                finishSequenceList(sequenceList, progress);

                progress.setMessage("Generating sequences by column table");
                EndGapsManager manager;
                try {
                    // The end-gaps manager is built against the finished list, so it must follow
                    // finishSequenceList.
                    manager = endGapsBuilder.toEndGapsManager(sequenceList);
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }


                progress.setMessage("");
                progress.beginSubtask();
                AlignmentLayout linkNoPairsLayout = alignmentLayoutBuilder.getLinkNoPairsLayout(progress, 1, 9);
                progress.beginSubtask();
                AlignmentLayout linkNearbyPairsLayout = alignmentLayoutBuilder.getLinkNearbyPairsLayout(progress, 4, 9);
                progress.beginSubtask();
                AlignmentLayout linkAllPairsLayout = alignmentLayoutBuilder.getLinkAllPairsLayout(progress, 7, 9);
                progressListener.setMessage("");

                // getPairedReadManager2 succeeds here because finishSequenceList has just assigned
                // the manager.
                alignmentData = new AlignmentData(sequenceList, manager, getPairedReadManager2(), linkNoPairsLayout, linkAllPairsLayout, linkNearbyPairsLayout);
            }
            else {
                finishSequenceList(sequenceList, progressListener);
            }
            return sequenceList;
        }

        /**
         * Returns the list built by an earlier call to toSequenceList or to either document
         * method.
         */
        public SequenceListOnDisk<T> getSequenceList() {
            if(sequenceList == null) {
                throw new IllegalStateException("You must call toSequenceList, toSequenceListDocument or toAlignmentDocujment first");
            }
            return sequenceList;
        }


        /**
         * Intended for ungapped builders. For nucleotide lists the paired-read manager is attached
         * to the document as well.
         */
        public DefaultSequenceListDocument toSequenceListDocument(ProgressListener progressListener) throws DocumentOperationException {
            if(sequenceListSummary.isAllowGaps()) {
                throw new IllegalStateException("Shouldn't call toSequenceListDocument when allowGaps==true was passed to this Builder constructor");
            }
            SequenceListOnDisk<T> sequences = toSequenceList(progressListener);
            DefaultSequenceListDocument document = DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY);
            if(isNucleotide) {
                document.setPairedReadsManager(getPairedReadManager2());
            }
            return document;
        }

        /**
         * Builds the list first, so this cannot follow an earlier toSequenceList. The stored
         * reference, if any, is read back and added to the document.
         */
        public DefaultAlignmentDocument toAlignmentDocument(ProgressListener progressListener) throws DocumentOperationException {
            if(!sequenceData.allowGaps) {
                throw new IllegalStateException("allowGaps==false");
            }
            toSequenceList(progressListener);

            DefaultAlignmentDocument document = new DefaultAlignmentDocument();
            document.setAlignmentDataForSequencesNotInMemory(alignmentData);
            if(referenceSequenceFile != null) {
            	try {
					document.addContigReferenceSequence(readReferenceSequence());
				} catch (IOException e) {
					throw new DocumentOperationException(e);
				}
            }
            return document;
        }

        /**
         * Sorts and writes gapped input, closes the streams and marks the builder finished. Then
         * it either rewrites ungapped sequences as immutable copies through a second builder, or
         * turns the per-sequence offsets into a block index, and finally completes the summary and
         * hands the data to the list.
         */
        void finishSequenceList(SequenceListOnDiskStandard<T> sequenceList, ProgressListener progressListener) throws DocumentOperationException {
            try {
                if(toSequenceListCalled) {
                    throw new IllegalStateException("toSequenceList has already been called");
                }
                // The summary is created with the final sequence count before sorting, because
                // writeSequenceToDisk adds each gapped sequence to it as it is written.
                if(sorter != null) {
                    sequenceListSummary = new SequenceListSummary(isNucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, sequenceData.sequenceCount);
                    if(referenceCharSequence != null) {
                        sequenceListSummary.setReferenceSequence(referenceCharSequence);
                    }
                    CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 2);
                    // The sort calls back into writeSequenceToDisk, so every gapped sequence
                    // reaches disk only now.
                    sorter.sortAndSave(this, subProgress);
                    subProgress.beginNextSubtask();
                    progressListener = subProgress;
                    // Clearing the sorter makes writing direct from here on.
                    sorter = null;
                }
                // Without any mated sequence, a manager sized to the sequence count is created
                // instead.
                this.pairedReadManager = pairedReadBuilder != null ? pairedReadBuilder.toPairedReadManager() : new PairedReadManager(sequenceData.sequenceCount);
                // The streams are closed before anything reads the files back, as the copy loop
                // and the index rewrite below do.
                indexPerSequenceStream.close();
                sequenceDataStream.close();
                auxiliaryStream.close();
                auxiliaryStream = null;
                indexPerSequenceStream = null;
                sequenceDataStream = null;
                toSequenceListCalled = true;
                // Applies only to ungapped lists whose names were collected during adding. Every
                // sequence is read back, converted when storable, and written by a second builder,
                // whose files then replace this builder's files.
                if(nameBuilder != null && numberOfNames == 0 && !sequenceData.allowGaps) {

                    CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, 7, 2, 1);

                    SequenceDocument.Alphabet alphabet = sequenceListSummary.isNucleotide() ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

                    // The copy builder is limited to the same count, does not request immutable
                    // storage and is locked to memory, so it writes directly and does not repeat
                    // this rewrite.
                    Builder copyBuilder = new Builder(false, alphabet, sequenceListSummary.isAllowGaps(), true, ProgressListener.EMPTY, sequenceData.sequenceCount);
                    copyBuilder.sequenceListSummary = new SequenceListSummary(alphabet, sequenceListSummary.isAllowGaps() ? sequenceData.sequenceCount : -1);
                    for(int i=0;i<sequenceData.sequenceCount;i++) {
                        // Progress and cancellation are checked every 1024 sequences, when the low
                        // 10 bits of i are zero.
                        if((i & 1023) == 0) {
                            if(subProgress.setProgress(i, sequenceData.sequenceCount)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        // Reads sequence i back from the data files written above.
                        SequenceDocument sequence = sequenceData.get(i);
                        ImmutableSequence builtSequence = null;
                        if(canStoreAsImmutable(sequence)) {
                            builtSequence = nameBuilder.createCopyOf(sequence,true);
                        }

                        sequence = builtSequence != null ? builtSequence : sequence;
                        // noSummary is true because this builder's summary already holds these
                        // sequences; only annotations are copied across below.
                        copyBuilder.addSequenceInternal(sequence, ProgressListener.EMPTY, -1, 0, 0, 0, false, false, true);
                    }
                    subProgress.beginNextSubtask();
                    // The copy builder builds its own index, which this builder inherits through
                    // copyFrom.
                    copyBuilder.toSequenceList(subProgress);
                    // The old files are no longer needed once the copy is complete; the deleted
                    // flag is then cleared so that the data object stays usable with the copied
                    // files.
                    sequenceData.deleteFiles();
                    sequenceData.deleted = false;

                    sequenceData.copyFrom(copyBuilder.sequenceData);
                    subProgress.beginNextSubtask();

                    sequenceListSummary.copyAnnotationsFrom(copyBuilder.sequenceListSummary);
                    sequenceListSummary.finishedAddingSequences(subProgress);
                    sequenceList.data = sequenceData;
                    if(sequenceListSummary != null) {
                        sequenceList.summary = sequenceListSummary;
                    }
                    // Returns early because the index was already built by the copy builder.
                    return;
                }

                // The block size is 0 when every candidate was rejected; the per-sequence file
                // then keeps the 8-byte absolute offsets.
                sequenceData.indexBlockSize = blockSizeChooser.getBestBlockSize();

                CompositeProgressListener subProgress = sorter != null ? new CompositeProgressListener(progressListener, 3) : new CompositeProgressListener(progressListener,2);

                // Rewrites the index as absolute offsets for the first sequence of each block,
                // plus a 2-byte offset per sequence relative to its block start.
                if(sequenceData.indexBlockSize > 0) {
                    File newFile = FileUtilities.createTempFile("SequenceList", ".indexPerSequence", true);
                    File newBlockIndexFile = FileUtilities.createTempFile("SequenceList",".indexBlock",true);
                    DataOutputStream newOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));
                    DataOutputStream newBlockOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(newBlockIndexFile)));

                    DataInputStream in =new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(sequenceData.perSequenceIndexFile)));

                    long startOfBlock = 0;
                    // Block entries use 4 bytes when the largest start offset is below
                    // Integer.MAX_VALUE, and 8 bytes otherwise.
                    if(blockSizeChooser.maxOffset < Integer.MAX_VALUE) {
                        sequenceData.blockIndexEntrySize = 4;
                    }
                    else {
                        sequenceData.blockIndexEntrySize = 8;
                    }
                    for(int i=0;i<sequenceData.sequenceCount;i++) {
                        if(i % 1000 == 0) {
                            subProgress.setMessage(String.format("Building Index. Done %,d of %,d", i, sequenceData.size()));
                            if(subProgress.setProgress(i, sequenceData.sequenceCount)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        long originalIndex = in.readLong();
                        // A new block starts at every multiple of the block size. For example,
                        // with block size 4 and offsets 0,100,250,400,520, the block file holds 0
                        // and 520 and the per-sequence file holds 0,100,250,400,0.
                        if(i % sequenceData.indexBlockSize==0) {
                            if(sequenceData.blockIndexEntrySize == 4) {
                                newBlockOut.writeInt((int)originalIndex);
                            }
                            else {
                                newBlockOut.writeLong(originalIndex);
                            }
                            startOfBlock=originalIndex;
                        }
                        // Fits in a char because BlockSizeChooser keeps only sizes whose blocks
                        // total less than 64KB, so any start offset within a block is below 65536.
                        newOut.writeChar((int)(originalIndex - startOfBlock));
                    }
                    subProgress.setMessage("");
                    
                    newOut.close();
                    newBlockOut.close();
                    in.close();
                    // The old 8-byte index is deleted once the new files have been written.
                    sequenceData.perSequenceIndexFile.delete();

                    sequenceData.blockIndexFile = newBlockIndexFile;
                    sequenceData.perSequenceIndexFile = newFile;

                    sequenceData.perSequenceIndexEntrySize = 2;
                }

                subProgress.beginNextSubtask();
                // Completes the summary; for gapped lists it was filled during sortAndSave.
                if(sequenceListSummary != null) {
                    sequenceListSummary.finishedAddingSequences(subProgress);
                }
                // The list shares this builder's data object rather than a copy.
                sequenceList.data = sequenceData;
                if(sequenceListSummary != null) {
                    sequenceList.summary = sequenceListSummary;
                }
            }
            catch(IOException ex) {
                throw new DocumentOperationException(ex.getMessage(), ex);
            }
        }

        public int getNumberOfSequences() {
            return sequenceData.sequenceCount;
        }

    }


    /**
     * The base implementation runs the task directly on the calling thread without taking any
     * lock.
     */
    public void invokeWhileHoldingLock(Runnable runnable) {
        runnable.run();
    }
    
    /**
     * Bundles a finished alignment list with its end-gaps manager, paired-read manager and three
     * link layouts; toXML and the XML constructor convert the bundle both ways.
     */
    public static class AlignmentData {
         private SequenceListOnDisk<SequenceDocument> sequences;
         private EndGapsManager endGapsManager;
         private AlignmentLayout linkNoPairsLayout;
         private AlignmentLayout linkAllPairsLayout;
         private AlignmentLayout linkNearbyPairsLayout;
         private final PairedReadManager pairedReadManager;

        /**
         * Rebuilds the bundle from toXML output. Each layout is optional, and the end-gaps manager
         * is rebuilt against the sequences read just before it.
         */
        public AlignmentData(Element fromXML) throws XMLSerializationException{
            String version = fromXML.getAttributeValue("version");
            // XML without a version attribute is rejected with an explanatory message; toXML
            // always writes version "2".
            if(version == null) {
                throw new XMLSerializationException("Sorry, but unfortunately this document was created using the Geneious 5.4.0 Beta " +
                        "version and can no longer be viewed. " +
                        "Geneious 5.4.0 contained a bug during contig creation which caused some contigs to " +
                        "occasionally crash and also caused performance problems when viewing them. " +
                        "<br><br>" +
                        "You will need to reassemble the original data again. Alternatively, if you are " +
                        "unable to do this, you could downgrade to 5.4.0 and try exporting your contig to BAM format (which " +
                        "might fail due to the bug) and then import that BAM file into this version.");
            }
            // A missing layout element gives a null layout instead of an error.
            linkNoPairsLayout = readLayout(fromXML.getChild("linkNoPairsLayout"));
            linkNearbyPairsLayout = readLayout(fromXML.getChild("linkNearbyPairsLayout"));
            linkAllPairsLayout = readLayout(fromXML.getChild("linkAllPairsLayout"));
            sequences = (SequenceListOnDisk<SequenceDocument>) SequenceListOnDisk.fromXml(fromXML.getChild("sequences"));
            pairedReadManager = new PairedReadManager(fromXML.getChild("pairedReadManager"));
            // Needs the sequences because toXML writes the end-gaps manager without them.
            endGapsManager = new EndGapsManager(fromXML.getChild("endGapsManager"), sequences);
        }

        static AlignmentLayout readLayout(Element child) throws XMLSerializationException {
            if(child != null) {
                return new AlignmentLayout(child);
            }
            return null;
        }

        /**
         * Used by Builder.toSequenceList; the list is cast to a list of plain SequenceDocument.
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
         * Writes the sequences, all three layouts, the end-gaps manager without its sequences, and
         * the paired reads, then tags the element as version 2.
         */
        public Element toXML(String tagName) {
            Element rootElement = new Element(tagName);
            rootElement.addContent(sequences.toXML("sequences"));
            rootElement.addContent(linkNoPairsLayout.toXML("linkNoPairsLayout"));
            rootElement.addContent(linkNearbyPairsLayout.toXML("linkNearbyPairsLayout"));
            rootElement.addContent(linkAllPairsLayout.toXML("linkAllPairsLayout"));
            try {
                // The checked serialization exception is rethrown unchecked, because toXML
                // declares no checked exceptions.
                rootElement.addContent(endGapsManager.toXmlExcludingSequences("endGapsManager"));
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
            rootElement.addContent(pairedReadManager.toXml("pairedReadManager"));
            rootElement.setAttribute("version", "2");
            return rootElement;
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
            return linkAllPairsLayout;
        }

        public AlignmentLayout getLinkNearbyPairsLayout() {
            return linkNearbyPairsLayout;
        }

        public PairedReadManager getPairedReadManager() {
            return pairedReadManager;
        }

        
    }

    /**
     * Chooses the largest block size for which every block of consecutive sequences totals under
     * 64KB, so offsets within a block fit in 2 bytes. For example, with 10000-byte sequences, size
     * 7 reaches 70000 and is rejected while size 6 peaks at 60000, so 6 is chosen.
     */
    private static class BlockSizeChooser {
        private static int[] candidateBlockSizes = {2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,20,24,28,32,40,48,56,64,80,96,112,128,160,192,224,256,512,1024,2048,4096,8192,16384,32768};
        /**
         * Running byte total of the current block for each candidate, at the same index as
         * candidateBlockSizes.
         */
        private int[] blockByteCounts = new int[candidateBlockSizes.length];
        private boolean[] blockStillOpen = new boolean[candidateBlockSizes.length];
        /**
         * Largest start offset seen; it decides whether block index entries need 4 or 8 bytes.
         */
        private long maxOffset = 0;
        private BlockSizeChooser() {
            Arrays.fill(blockStillOpen, true);
        }
        
        private int nextReadNumber = 0;
        /**
         * Reads must be reported with numbers 0, 1, 2 and so on, in order, because each block
         * boundary is found from readNumber modulo the size.
         */
        public void readAdded(int readNumber, long offset, long sizeOnDisk) {
            if(readNumber != nextReadNumber) {
                throw new IllegalArgumentException("read numbers should be increasing. Got " + readNumber + " but expected " + nextReadNumber);
            }
            nextReadNumber = readNumber + 1;
            if(offset > maxOffset) {
                maxOffset = offset;
            }
            int length = candidateBlockSizes.length;
            for(int i=0;i<length;i++) {
                int blockSize = candidateBlockSizes[i];
                if(blockStillOpen[i]) {
                    // A read at a multiple of the size starts a new block, so the count restarts
                    // with that read's size.
                    if((readNumber % blockSize)==0) {
                        blockByteCounts[i] = (int)sizeOnDisk;
                    }
                    else {
                        blockByteCounts[i] += sizeOnDisk;
                    }
                    //a block size is rejected once one of its blocks reaches 64KB
                    if(blockByteCounts[i] >= 64 *1024) {
                        blockStillOpen[i] = false;
                    }
                }
            }
        }

        /**
         * @return the largest candidate block size that was never rejected, or 0 if all were rejected
         */
        public int getBestBlockSize() {
            // Scans from the largest candidate down, so the first open one found is the largest.
            for(int i= candidateBlockSizes.length -1;i>=0;i--) {
                if(blockStillOpen[i]) {
                    return candidateBlockSizes[i];
                }
            }
            return 0;
        }
    }

    /**
     * Collects gapped sequences in an external sort, ordered by leading gap length and then
     * internal length, and then writes them through the builder in that order. Mate references are
     * rewritten from add-time positions to sorted positions along the way.
     */
    private static class Sorter<T extends SequenceDocument> {
        private int sequenceCount;
        private int sequenceLength;
        ExternalSort.Serializer<SequenceAndInformation> informationSerializer = new ExternalSort.Serializer<SequenceAndInformation>() {
            public void write(GeneiousObjectOutputStream out, SequenceAndInformation sequenceAndInformation) throws IOException {
                sequenceAndInformation.write(out);
            }

            public SequenceAndInformation read(GeneiousObjectInputStream in) throws IOException {
                return new SequenceAndInformation(in);
            }
        };
        
        /**
         * Orders by leading gap length, then by ungapped internal length; sequences equal on both
         * have no further ordering.
         */
        Comparator<SequenceAndInformation> informationComparator = new Comparator<SequenceAndInformation>() {
            public int compare(SequenceAndInformation left, SequenceAndInformation right) {
                SequenceDocument leftSequence = left.sequence;
                SequenceDocument rightSequence = right.sequence;
                int compareLeading = leftSequence.getCharSequence().getLeadingGapsLength() - rightSequence.getCharSequence().getLeadingGapsLength();
                if(compareLeading != 0) {
                    return compareLeading;
                }
                return leftSequence.getCharSequence().getInternalSequenceLength() - rightSequence.getCharSequence().getInternalSequenceLength();
            }
        };

        /**
         * Orders pairs by their mate index as given at add time; -1 entries for unmated sequences
         * sort first.
         */
        static Comparator<SequenceAndMateIndex> mateNewIndexComparator = new Comparator<SequenceAndMateIndex>() {
            public int compare(SequenceAndMateIndex sequenceAndMateIndex, SequenceAndMateIndex sequenceAndMateIndex1) {
                return sequenceAndMateIndex.mateIndex - sequenceAndMateIndex1.mateIndex;
            }
        };
        static ExternalSort.Serializer<SequenceAndMateIndex> mateIndexSerializer = new ExternalSort.Serializer<SequenceAndMateIndex>() {
            public void write(GeneiousObjectOutputStream out, SequenceAndMateIndex sequenceAndMateIndex) throws IOException {
                sequenceAndMateIndex.write(out);
            }

            public SequenceAndMateIndex read(GeneiousObjectInputStream in) throws IOException {
                return new SequenceAndMateIndex(in);
            }
        };
        /**
         * Orders pairs by their sorted position so that they come out in write order.
         */
        static Comparator<SequenceAndMateIndex> byOriginalIndexComparator = new Comparator<SequenceAndMateIndex>() {
            public int compare(SequenceAndMateIndex sequenceAndMateIndex, SequenceAndMateIndex sequenceAndMateIndex1) {
                return sequenceAndMateIndex.sequenceIndex - sequenceAndMateIndex1.sequenceIndex;
            }
        };
        static ExternalSort.Serializer<SequenceAndOriginalIndex> originalIndexSerializer = new ExternalSort.Serializer<SequenceAndOriginalIndex>() {
            public void write(GeneiousObjectOutputStream out, SequenceAndOriginalIndex sequenceAndMateIndex) throws IOException {
                sequenceAndMateIndex.write(out);
            }

            public SequenceAndOriginalIndex read(GeneiousObjectInputStream in) throws IOException {
                return new SequenceAndOriginalIndex(in);
            }
        };
        /**
         * Orders pairs by original add position, which inverts the sorted-to-original mapping.
         */
        static Comparator<SequenceAndOriginalIndex> originalNewIndexComparator = new Comparator<SequenceAndOriginalIndex>() {
            public int compare(SequenceAndOriginalIndex sequenceAndMateIndex, SequenceAndOriginalIndex sequenceAndMateIndex1) {
                return sequenceAndMateIndex.originalIndex - sequenceAndMateIndex1.originalIndex;
            }
        };

        ExternalSort<SequenceAndInformation> externalSort;

        /**
         * One queued sequence; newIndex holds the mate's add-time index, or -1, until sortAndSave
         * replaces it with the mate's sorted position.
         */
        private static class SequenceAndInformation {
            int originalIndex;
            int newIndex;
            int mateOffset;
            int leadingGapsLength;
            int trailingGapsStart;
            boolean hasLeadingGapMate;
            boolean hasMultipleMates;
            SequenceDocument sequence;

            private SequenceAndInformation() {

            }

            private SequenceAndInformation(GeneiousObjectInputStream in) throws IOException {
                originalIndex = in.readInt();
                newIndex = in.readInt();
                // The mate fields are stored only when newIndex is non-negative, so the reader
                // must test the same field in the same order as write.
                if(newIndex >= 0) {
                    mateOffset = in.readInt();
                    leadingGapsLength = in.readInt();
                    trailingGapsStart = in.readInt();
                    hasMultipleMates = in.readBoolean();
                    hasLeadingGapMate = in.readBoolean();                    
                }
                sequence = in.readSequence();
            }

            public void write(GeneiousObjectOutputStream out) throws IOException {
                out.writeInt(originalIndex);
                out.writeInt(newIndex);
                // Mirrors the reading constructor: both booleans are written multiple-mates first,
                // as they are read.
                if(newIndex >= 0) {
                    out.writeInt(mateOffset);
                    out.writeInt(leadingGapsLength);
                    out.writeInt(trailingGapsStart);
                    out.writeBoolean(hasMultipleMates);
                    out.writeBoolean(hasLeadingGapMate);
                }
                out.writeSequence(sequence, ProgressListener.EMPTY);
            }
        }

        private static class SequenceAndMateIndex {
            int sequenceIndex;
            int mateIndex;

            private SequenceAndMateIndex(int sequenceIndex, int mateIndex) {
                this.sequenceIndex = sequenceIndex;
                this.mateIndex = mateIndex;
            }

            private SequenceAndMateIndex(DataInput in) throws IOException {
                sequenceIndex = in.readInt();
                mateIndex = in.readInt();
            }


            public void write(GeneiousObjectOutputStream out) throws IOException {
                out.writeInt(sequenceIndex);
                out.writeInt(mateIndex);
            }
        }


        private static class SequenceAndOriginalIndex {
            int newIndex;
            int originalIndex;

            private SequenceAndOriginalIndex(int sequenceIndex, int originalIndex) {
                this.newIndex = sequenceIndex;
                this.originalIndex = originalIndex;
            }

            private SequenceAndOriginalIndex(DataInput in) throws IOException {
                newIndex = in.readInt();
                originalIndex = in.readInt();
            }

            public void write(GeneiousObjectOutputStream out) throws IOException {
                out.writeInt(newIndex);
                out.writeInt(originalIndex);
            }
        }

        /**
         * The maximum sequence count is passed to the external sort along with the serializer and
         * comparator.
         */
        private Sorter(ProgressListener progressListener, int maxSequences) {
            this.externalSort = new ExternalSort<SequenceAndInformation>(informationSerializer, informationComparator, progressListener, maxSequences);
        }

        /**
         * The record takes as original index the number of sequences queued before it, and every
         * sequence must match the first one's length.
         */
        public void addSequence(SequenceDocument sequence, int mateIndex, int mateOffset, int leadingGapsLength, int trailingGapsStart, boolean mateInLocalGapRegion, boolean multipleClones) throws IOException {
            SequenceAndInformation sequenceAndInformation = new SequenceAndInformation();
            sequenceAndInformation.originalIndex = sequenceCount;
            // Temporarily stores the mate's add-time index; sortAndSave later replaces it with the
            // mate's sorted position.
            sequenceAndInformation.newIndex = mateIndex;
            sequenceAndInformation.mateOffset = mateOffset;
            sequenceAndInformation.leadingGapsLength = leadingGapsLength;
            sequenceAndInformation.trailingGapsStart = trailingGapsStart;
            sequenceAndInformation.hasLeadingGapMate = mateInLocalGapRegion;
            sequenceAndInformation.hasMultipleMates = multipleClones;
            sequenceAndInformation.sequence = sequence;
            // The size estimate is passed to the external sort with each record.
            externalSort.add(sequenceAndInformation, estimateSize(sequence));
            if(sequenceCount == 0) {
                sequenceLength = sequence.getSequenceLength();
            }
            else {
                if(sequenceLength != sequence.getSequenceLength()) {
                    throw new IllegalArgumentException("sequence length = " + sequence.getSequenceLength() + " but expected all sequences to have same length of " + sequenceLength);
                }
            }
            sequenceCount++;
        }

        /**
         * @param sequence the sequence to estimate for
         * @return an estimate of the amount of memory required to hold this sequence in memory
         */
        private int estimateSize(SequenceDocument sequence) {
            // Immutable sequences are sized as 4 bytes per storage integer plus 36.
            if(sequence instanceof ImmutableSequence) {
                return (((ImmutableSequence)sequence).getNumberOfIntegersOfStorage() * 4) + 32 + 4;
            }
            // For example, 500 residues with 2 annotations estimate as 1000 + 1000 + 20000 =
            // 22000.
            return 1000 + sequence.getCharSequence().getInternalSequenceLength() * 2 + (sequence.getSequenceAnnotations().size() * 10000);
        }

        /**
         * Drains the sort into new positions, builds an original-to-new index map, rewrites each
         * mate index through that map, reorders the pairs by new position, then writes every
         * sequence with its remapped mate. For example, if A (no mate), B and C (mates of each
         * other) sort to B,C,A, then B is written at 0 with mate 1 and C at 1 with mate 0.
         */
        private void sortAndSave(Builder<T> sequenceListBuilder, ProgressListener progressListener) throws IOException, DocumentOperationException {
            progressListener.setMessage("Sorting part 1 of 5");
            // Splits progress into weighted parts for reading in the sequences, the mate sort, the
            // index cache and the final reorder.
            List<ProgressListener> progresses = ProgressListener.createSplitProgress(progressListener, 7, 1, 1, 1);
            ProgressListener readInSequencesProgress = progresses.get(0);
            CompositeProgressListener subProgress = new CompositeProgressListener(readInSequencesProgress, 5);
            // Pairs of sorted position and old mate index, sorted by old mate index so that later
            // lookups go forward only.
            ExternalSort<SequenceAndMateIndex> mateSortBuilder = new ExternalSort<SequenceAndMateIndex>(mateIndexSerializer, mateNewIndexComparator, progresses.get(1), sequenceCount);
            SequenceAndInformation[] sequences = null;
            AlignmentLayoutBuilder.TempGeneiousFileWriter temporarySequenceWriter = null;
            //decide whether the sorted sequences must be written to disk instead of kept in memory
            long bytesRequiredToStoreSequences = sequenceCount * 8L + 100000000;
            OriginalIndexToNewIndexConverter originalIndexToNewIndexConverter;
            // Sorted records are spilled to a temporary file if the sort itself spilled, if free
            // memory is short, or if forceDiskSort is set. For example, 1,000,000 sequences need
            // 108,000,000 bytes, about 102 MB free.
            if(!externalSort.isAllInMemory() || SystemUtilities.isAvailableMemoryLessThan(bytesRequiredToStoreSequences/1024/1024) || forceDiskSort) {
                temporarySequenceWriter = new AlignmentLayoutBuilder.TempGeneiousFileWriter("tempSequences");
                originalIndexToNewIndexConverter = new OriginalIndexToNewIndexConverter(sequenceCount, false);
            }
            else {
                sequences = new SequenceAndInformation[sequenceCount];
                originalIndexToNewIndexConverter = new OriginalIndexToNewIndexConverter(sequenceCount, true);
            }

            for(int i=0;i<sequenceCount;i++) {                
                if(i % 1000 == 0) {
                    progressListener.setMessage(String.format("Sorting part 2 of 5. Done %,d of %,d", i, sequenceCount));
                    if(subProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Records arrive sorted, so i is each record's new position.
                SequenceAndInformation sequenceAndInformation = externalSort.get();
                // Records which original index landed at position i, building the map from
                // original to new position.
                originalIndexToNewIndexConverter.addOriginalIndex(sequenceAndInformation.originalIndex);
                // From here on, originalIndex holds the sorted position, and the final loop
                // asserts this.
                sequenceAndInformation.originalIndex = i;

                // newIndex still holds the old mate index at this point.
                mateSortBuilder.add(new SequenceAndMateIndex(sequenceAndInformation.originalIndex, sequenceAndInformation.newIndex), 32);

                if(sequences != null) {
                    sequences[i] = sequenceAndInformation;
                }
                else {
                    sequenceAndInformation.write(temporarySequenceWriter.output);
                }
            }
            // The main sort is no longer needed and is released.
            externalSort = null;
            mateSortBuilder.isAllInMemory();

            subProgress.beginNextSubtask();
            // Must run after all records are added, since the converter throws unless it has seen
            // every sequence.
            originalIndexToNewIndexConverter.buildCache(subProgress, progresses.get(2));

            ExternalSort<SequenceAndMateIndex> byOriginalIndexSort = new ExternalSort<SequenceAndMateIndex>(mateIndexSerializer, byOriginalIndexComparator, progresses.get(3), sequenceCount);
            subProgress.beginNextSubtask();
            for(int i=0;i<sequenceCount;i++) {
                if(i % 1000 == 0) {
                    subProgress.setMessage(String.format("Sorting part 5 of 5. Done %,d of %,d", i, sequenceCount));
                    if(subProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Pairs arrive in ascending old mate index, which the file-backed converter needs
                // because it reads forward only.
                SequenceAndMateIndex sequenceAndMateIndex = mateSortBuilder.get();
                int oldMateIndex = sequenceAndMateIndex.mateIndex;
                // Unmated entries keep -1.
                if(oldMateIndex >= 0) {
                     sequenceAndMateIndex.mateIndex = originalIndexToNewIndexConverter.getNewIndex(oldMateIndex);
                }
                byOriginalIndexSort.add(sequenceAndMateIndex, 32);
            }
            
            // Removes the converter's temporary file when there is one.
            originalIndexToNewIndexConverter.delete();

            originalIndexToNewIndexConverter = null;

            subProgress.beginNextSubtask();
            GeneiousObjectInputStream in = null;
            // The spill file must be closed before it is reopened for reading in sorted order.
            if(temporarySequenceWriter != null) {
                temporarySequenceWriter.close();
                in = temporarySequenceWriter.read();
            }
            SequenceAndInformation sequenceAndInformation;
            long time = System.currentTimeMillis();
            for(int i=0;i<sequenceCount;i++) {
                if(i % 1000 == 0) {
                    subProgress.setMessage(String.format("Saving sequences. Done %,d of %,d", i, sequenceCount));
                    if(subProgress.setProgress(i, sequenceCount)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                // Pairs come out in sorted-position order, matching the records read from the
                // array or from the file.
                SequenceAndMateIndex sequenceAndMateIndex = byOriginalIndexSort.get();
                if(sequences != null) {
                    sequenceAndInformation = sequences[i];
                }
                else {
                    sequenceAndInformation = new SequenceAndInformation(in);
                }
                // Replaces the old mate index with the mate's sorted position just before writing.
                sequenceAndInformation.newIndex = sequenceAndMateIndex.mateIndex;
                assert sequenceAndInformation.originalIndex == i;
                sequenceListBuilder.writeSequenceToDisk(ProgressListener.EMPTY, sequenceAndInformation.sequence, sequenceAndInformation.newIndex, sequenceAndInformation.mateOffset, sequenceAndInformation.leadingGapsLength, sequenceAndInformation.trailingGapsStart, sequenceAndInformation.hasLeadingGapMate, sequenceAndInformation.hasMultipleMates);
            }
            long timeTaken = (System.currentTimeMillis() - time);
            // Only writes that take longer than 10 seconds are logged.
            if(timeTaken > 10000) {
                GeneralUtilities.println("Took %,d milliseconds to save SequenceListOnDisk sequences", timeTaken);
            }
            progressListener.setMessage("");
        }

        /**
         * Maps original add positions to sorted positions, using an array in memory or, on disk, a
         * file written in original-index order and read strictly forward.
         */
        private static class OriginalIndexToNewIndexConverter {
            /**
             * if all in memory
             */
            int[] newIndexByOriginalIndex;
            /**
             * Also serves as the sorted position of the next original index added.
             */
            int addedCount = 0;

            /**
             * File of original indices in sorted order; used only in disk mode.
             */
            AlignmentLayoutBuilder.TempFileWriter originalIndexWriter=null;
            DataInputStream newIndexReader = null;
            int readCursor=0;
            AlignmentLayoutBuilder.TempFileWriter newIndexWriter=null;

            private final int numberOfSequences;

            /**
             * allInMemory chooses between the array and the temporary file of original indices.
             */
            private OriginalIndexToNewIndexConverter(int numberOfSequences, boolean allInMemory) throws IOException {
                this.numberOfSequences = numberOfSequences;
                if(allInMemory) {
                    newIndexByOriginalIndex = new int[numberOfSequences];
                }
                else {
                    originalIndexWriter = new AlignmentLayoutBuilder.TempFileWriter("originalIndexFile");
                }
            }

            /**
             * Must be called once per sequence, in sorted order.
             */
            public void addOriginalIndex(int originalIndex) throws IOException {
                if(newIndexByOriginalIndex != null) {
                    // For example, original 7 arriving third sets entry 7 to 2.
                    newIndexByOriginalIndex[originalIndex] = addedCount;
                }
                else {
                    originalIndexWriter.writeInt(originalIndex);
                }
                addedCount++;
            }

            /**
             * Disk lookups must come in non-decreasing order: indices in between are skipped by
             * reading, and an index below the cursor throws.
             */
            public int getNewIndex(int index) throws IOException {
                if(addedCount != numberOfSequences) {
                    throw new IllegalStateException();
                }
                if(newIndexReader != null) {
                    if(readCursor > index) {
                        throw new IllegalStateException();
                    }
                    int returnValue = -1;
                    // Reads forward until the entry for index has been consumed.
                    while(readCursor <= index) {
                        returnValue = newIndexReader.readInt();
                        readCursor += 1;
                    }
                    return returnValue;
                }
                return newIndexByOriginalIndex[index];
            }

            /**
             * In disk mode this inverts the file: pairs of position and original index are sorted
             * by original index, and then the positions are written in that order, so entry k is
             * the new position of original k.
             */
            public void buildCache(CompositeProgressListener subProgress, ProgressListener mainProgressListener) throws IOException, DocumentOperationException.Canceled {
                if(addedCount != numberOfSequences) {
                    throw new IllegalStateException("sequencesSoFar=" + addedCount + " but numberOfSequences=" + numberOfSequences);
                }
                // Runs only in disk mode; the in-memory array is already complete.
                if(originalIndexWriter != null) {
                    originalIndexWriter.close();
                    DataInputStream in = originalIndexWriter.read();

                    // The sort is given the sequence count and a fixed estimate of 40 bytes per
                    // pair.
                    ExternalSort<SequenceAndOriginalIndex> backwardsOriginalIndex = new ExternalSort<SequenceAndOriginalIndex>(originalIndexSerializer, originalNewIndexComparator, mainProgressListener, numberOfSequences);
                    for(int i=0;i<addedCount;i++) {
                        if(i % 1000 == 0) {
                            subProgress.setMessage(String.format("Sorting part 3 of 5. Done %,d of %,d", i, numberOfSequences));
                            if(subProgress.setProgress(i, numberOfSequences)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        // The value read is an original index; it is stored as the pair's
                        // originalIndex, and the sorted position i as its newIndex.
                        int newIndex = in.readInt();
                        backwardsOriginalIndex.add(new SequenceAndOriginalIndex(i, newIndex), 4 + 32 + 4);
                    }
                    in.close();
                    originalIndexWriter.delete();
                    // Receives the sorted positions in ascending original-index order, which is
                    // the order getNewIndex reads them.
                    newIndexWriter = new AlignmentLayoutBuilder.TempFileWriter("newIndexByOriginalIndexFile");
                    subProgress.beginNextSubtask();
                    for(int i=0;i<addedCount;i++) {
                        if(i % 1000 == 0) {
                            subProgress.setMessage(String.format("Sorting part 4 of 5. Done %,d of %,d", i, numberOfSequences));
                            if(subProgress.setProgress(i, numberOfSequences)) {
                                throw new DocumentOperationException.Canceled();
                            }
                        }
                        SequenceAndOriginalIndex sequenceAndOriginalIndex = backwardsOriginalIndex.get();
                        newIndexWriter.writeInt(sequenceAndOriginalIndex.newIndex);
                    }
                    newIndexWriter.close();

                    newIndexReader = newIndexWriter.read();
                }
                else {
                    // Advances the subtask so the progress phases stay aligned with disk mode.
                    subProgress.beginNextSubtask();
                }
            }

            /**
             * Closes and deletes the reverse-map file; in memory mode there is nothing to release.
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
     * Fixed cache limits: 40960 sequences for alignments and 12288 otherwise.
     */
    public static int getMaximumSequencesCached(boolean isAlignment) {
        if(isAlignment) {
            return 40960;
        }
        return 12288;
    }

    /**
     * Implemented by each list type to load its sequences into memory, reporting progress to the
     * listener.
     */
    public abstract void cacheSequencesInMemory(ProgressListener progressListener) throws DocumentOperationException;
}
