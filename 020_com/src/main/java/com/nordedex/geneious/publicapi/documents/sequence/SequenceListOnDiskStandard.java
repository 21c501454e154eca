/*
 * Reads sequence documents back from a set of on-disk files: a data file, an auxiliary data file,
 * a per-sequence offset index and, when indexBlockSize is positive, a block index of base offsets.
 * The outer class is built either from saved XML or by passing a list of sequences through a
 * Builder. It hands size, get and iteration to its SequenceData, which owns the files and the open
 * read handles. A get seeks through the indexes, or keeps reading forwards when the requested
 * index follows the last one read, and stores results in last-document, bucket and optional
 * whole-list caches. Iterators instead stream the data file from its start with their own stream,
 * sharing only the lazily loaded auxiliary data.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A SequenceList that sits on disk.  Sequence data is stored in 4 files: the sequence data, auxiliary data,
 * a per-sequence index and an optional block index.  Each sequence is read with {@link DataInputOutputUtilities}.
 */
class SequenceListOnDiskStandard<T extends SequenceDocument> extends SequenceListOnDisk<T> {
    SequenceListSummary summary;
    /**
     * Holds all file state; its monitor is also the lock taken by invokeWhileHoldingLock.
     */
    SequenceData<T> data;

    SequenceListOnDiskStandard() {

    }

    /**
     * Counts calls to readSequence across all instances, from both get and iterators.
     */
    static long sequencesRead = 0;

    /**
     * Owns the file references, the layout parameters and the open handles; its synchronized
     * methods keep the single stream position consistent between callers.
     */
    static class SequenceData<T extends SequenceDocument> {
        File perSequenceIndexFile;
        boolean allowGaps;
        File blockIndexFile;
        File dataFile;
        File auxFile;
        /**
         * Open stream positioned at sequence nextIndex. It is rebuilt on every non-sequential seek
         * because its 1024-byte buffer moves dataAccess past the sequence being read.
         */
        private DataInputStream sequenceStream;
        private RandomAccessFile blockIndexAccess;
        private RandomAccessFile perSequenceIndexAccess;
        private RandomAccessFile dataAccess;
        private DataInputStreamWithAuxiliaryDataStream.AuxiliaryData auxData;
        /**
         * Index the open sequenceStream will read next; -1 means the stream position can't be
         * relied on, as after a seek or a failed read.
         */
        private int nextIndex = -1;
        /**
         * Once true, every fetch and iterator call throws, and closeFiles (and so deleteFiles)
         * throws too.
         */
        boolean deleted = false;
        /**
         * Bytes per block-index entry: 4 reads an int offset, any other value a long.
         */
        int blockIndexEntrySize = 8;
        /**
         * Bytes per per-sequence entry: 2 means an unsigned offset relative to the block start, 8
         * a long; any other value makes fetchSequence throw.
         */
        int perSequenceIndexEntrySize =8;
        /**
         * Sequences per block; 0 or less means no block index is used and per-sequence offsets
         * count from the start of the data file.
         */
        int indexBlockSize;

        /**
         * Fast path for a repeated get of the same index, checked before any other cache.
         */
        private T lastDocument;
        private int lastIndex = -1;

        /**
         * 4096 buckets selected by the low 12 bits of the index, so index 5000 falls in bucket 904
         * (5000 - 4096).
         */
        private final CacheBucket[] cacheBuckets = new CacheBucket[1 << 12];
        /**
         * Whole list, set once cacheDocumentsInMemory finishes; while non-null it answers every
         * get except a lastIndex hit.
         */
        private SequenceDocument[] cachedDocuments;

        /**
         * Block whose base offset is held in blockOffset, so reads in the same block skip the
         * block index; -1 forces a reread.
         */
        private int currentBlockIndex = -1;
        private long blockOffset = 0;

        //Number of sequences in the list
        int sequenceCount = 0;

        /**
         * Every sequence read, from get or from an iterator, goes through here, so the counter and
         * the access statistics see it.
         */
        private T readSequence(DataInputStream stream) throws IOException {
            sequencesRead++;
            FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.readSequence", 100);
            return (T) DataInputOutputUtilities.readSequence(stream);
        }

        /**
         * Closes the handles first, which throws if the files were already deleted, so a second
         * call fails before touching any file. All caches are dropped so no document can be served
         * afterwards; the block index file may be null because it is optional.
         */
        public synchronized void deleteFiles() {
            closeFiles();
            cachedDocuments = null;
            Arrays.fill(cacheBuckets, null);
            lastIndex = -1;
            deleted = true;

            dataFile.delete();
            auxFile.delete();
            perSequenceIndexFile.delete();
            if (blockIndexFile != null) {
                blockIndexFile.delete();
            }
        }

        public synchronized void closeFiles() {
            if (deleted) {
                throw new IllegalStateException("deleteFiles has already been called");
            }
            closeAccessFiles();
        }

        /**
         * Closes whatever handles are open. An IOException is only printed and the fields are
         * still nulled, so the next fetch reopens the files.
         */
        private synchronized void closeAccessFiles() {
            try {
                if(sequenceStream != null) {
                    sequenceStream.close();
                }
                if(dataAccess != null) {
                    dataAccess.close();
                }
                if(perSequenceIndexAccess != null) {
                    perSequenceIndexAccess.close();
                }
                if(blockIndexAccess != null) {
                    blockIndexAccess.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            sequenceStream = null;
            dataAccess = null;
            blockIndexAccess = null;
            perSequenceIndexAccess = null;
        }

        public int size() {
            return sequenceCount;
        }

        public synchronized T get(int index) {
            return fetchSequence(index, true);
        }

        /**
         * useCache false skips only the bucket lookup. The forward walk below uses it because its
         * sequences must be read from the stream to keep the stream in step, not served from
         * cache.
         */
        private synchronized T fetchSequence(int index, boolean useCache) {
            checkNotDeleted();

            if(index < 0 || index >= size()) {
                throw new IndexOutOfBoundsException("index=" + index + " but expected in range [0," + sequenceCount+ ")");
            }

            // Checked before cachedDocuments, so a repeated index costs nothing even when the
            // in-memory array exists.
            if(index == lastIndex) {
                return lastDocument;
            }

            if(cachedDocuments != null) {
                return (T)cachedDocuments[index];
            }

            int cacheSlot = index & ((1 << 12) - 1);
            CacheBucket bucket = cacheBuckets[cacheSlot];
            if(bucket != null) {
                if(useCache) {
                    SequenceDocument document = bucket.findDocument(index);
                    if(document != null) {
                        return (T)document;
                    }
                }
            }

            try {
                // Handles are opened lazily and left open between calls. They are closed after the
                // last sequence is reached by reading forwards or by closeFiles, and dropped on an
                // IOException.
                if(dataAccess == null) {
                    dataAccess = FileUtilities.newRandomAccessFileWithRetry(dataFile, "r");
                }
                if(indexBlockSize > 0 && blockIndexAccess == null) {
                    blockIndexAccess = FileUtilities.newRandomAccessFileWithRetry(blockIndexFile, "r");
                }
                if(perSequenceIndexAccess == null) {
                    perSequenceIndexAccess = FileUtilities.newRandomAccessFileWithRetry(perSequenceIndexFile, "r");
                }
                boolean justStarted = false;
                // A new stream is needed unless the caller asks for exactly the next sequence of
                // the open stream, as in a loop over increasing indexes.
                if(index != nextIndex || sequenceStream == null) {
                    if(perSequenceIndexEntrySize == 2 ) {
                        //With 2 byte entries the per-sequence offsets are relative to the block start, so when
                        //the target is a little further ahead we keep reading forwards from the open stream
                    if(sequenceStream != null && index > nextIndex && indexBlockSize > 0 //We can load forwards if still within current block
                        && (index/indexBlockSize == currentBlockIndex || index < nextIndex + indexBlockSize)) {
                            // Example with indexBlockSize 64: the stream is next at 10 and 15 is
                            // requested, both in block 0. Sequences 10 to 14 are read and cached
                            // in turn, then 15 is read. Each recursive call takes the index ==
                            // nextIndex path and advances nextIndex by one.
                            for(int i = nextIndex ; i < index ; i++) {
                                fetchSequence(i, false); //We need to load these sequences until we get to "index"
                            }
                            assert nextIndex == index;
                            return fetchSequence(index, false); //The stream is now positioned at "index"
                        }
                    }

                    // From here the stream is replaced, so its position is void until a read
                    // succeeds; justStarted records that this call opened it.
                    nextIndex = -1;
                    justStarted = true;

                    long blockStart = 0;
                    if(indexBlockSize > 0) {
                        // Example: indexBlockSize 256 and index 1000 give block 3; with 8-byte
                        // entries the block index is read at byte 24.
                        int blockIndex = index / indexBlockSize;
                        if(blockIndex != currentBlockIndex) {
                            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.blockIndexRandomAccess");
                            blockIndexAccess.seek(blockIndex * (long)blockIndexEntrySize);
                            currentBlockIndex = -1;//Force reading if exception occurs
                            FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", blockIndexEntrySize == 4 ? 4 : 8);
                            blockOffset = blockIndexEntrySize == 4 ? blockIndexAccess.readInt() : blockIndexAccess.readLong(); //Keep around blockOffset for later reads in the same block
                            currentBlockIndex = blockIndex;
                        }
                        blockStart = blockOffset;
                    }

                    // The per-sequence index has one entry for every sequence, found by the
                    // absolute index, not by the position within the block.
                    long perSequenceOffset = index * (long)perSequenceIndexEntrySize;

                    FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.perSequenceIndexRandomAccess");
                    perSequenceIndexAccess.seek(perSequenceOffset);

                    long relativePerSequenceOffset;
                    if(perSequenceIndexEntrySize == 2 ) {
                        FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", 1);
                        // readChar yields 0 to 65535, so a 2-byte entry can point at most 65535
                        // bytes past its block start.
                        relativePerSequenceOffset = perSequenceIndexAccess.readChar();
                        if(relativePerSequenceOffset < 0) {
                            relativePerSequenceOffset += 1 << 16;
                        }
                    }
                    else if(perSequenceIndexEntrySize == 8) {
                        FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", 8);
                        relativePerSequenceOffset = perSequenceIndexAccess.readLong();
                    }
                    else {
                        throw new IllegalStateException("perSequenceIndexEntrySize=" + perSequenceIndexEntrySize);
                    }

                    // Example: block base 40000 plus entry 1200 places the sequence at byte 41200
                    // of the data file; without blocks, blockStart stays 0.
                    long absoluteDataOffset = blockStart + relativePerSequenceOffset;
                    FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.dataRandomAccess");
                    dataAccess.seek(absoluteDataOffset);

                    // The buffer reads ahead from dataAccess, so the file pointer no longer
                    // matches the sequence start; this is why any jump seeks first and then builds
                    // a fresh stream.
                    sequenceStream = new DataInputStreamWithAuxiliaryDataStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(dataAccess), 1024), getAuxiliaryData());
                }

                // Cleared before reading so that if readSequence throws, even with a runtime
                // exception the catch below doesn't handle, later calls won't continue from a
                // half-read stream.
                nextIndex = -1;
                SequenceDocument document = readSequence(sequenceStream);
                nextIndex = index + 1;

                // After the last sequence the stream is closed. The random-access handles are also
                // closed only when the end was reached by reading forwards; when this call jumped
                // straight to the last sequence, they stay open for further random gets.
                if(nextIndex == sequenceCount) {
                    sequenceStream.close();
                    sequenceStream = null;
                    if(!justStarted) {
                        dataAccess.close();
                        perSequenceIndexAccess.close();
                        if(blockIndexAccess != null) {
                            blockIndexAccess.close();
                        }
                        dataAccess = null;
                        perSequenceIndexAccess = null;
                        blockIndexAccess = null;
                    }
                }
                lastIndex = index;
                lastDocument = (T) document;
                // Buckets are created on first use, and allowGaps selects the larger clustered
                // layout.
                if(bucket == null) {
                    bucket = new CacheBucket(allowGaps);
                    cacheBuckets[cacheSlot] = bucket;
                }
                bucket.addDocument(index, document);
                return (T)document;
            }
            catch(IOException e) {
                // Handles are dropped so the next call reopens them from scratch; the error names
                // the data file and which sequence failed.
                sequenceStream = null;
                dataAccess = null;
                perSequenceIndexAccess = null;
                blockIndexAccess = null;

                throw new RuntimeIOException(e, dataFile, "sequence " + index + " of " + sequenceCount);
            }
        }

        /**
         * Reads the data file in order from its start with its own stream. It is independent of
         * the random-access handles and caches, and next does not take the SequenceData lock.
         */
        private class MyIterator implements Iterator<T> {
            private DataInputStream stream;
            private int index = 0;
            private final File file;
            private final int count;
            private boolean failed = false;

            private MyIterator(File file, DataInputStreamWithAuxiliaryDataStream.AuxiliaryData auxData, int count) {
                this.file = file;
                this.count = count;

                // With count 0 no file is opened and hasNext is false from the start.
                if(count > 0) {
                    try {
                        stream = new DataInputStreamWithAuxiliaryDataStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(file)), auxData);
                    } catch (FileNotFoundException e) {
                        failed = true;
                        throw new RuntimeIOException(e, file, "iterator for " + count);
                    }
                }
            }

            public boolean hasNext() {
                // A failure in the constructor or in next ends the iteration for good.
                return !failed && index < count;
            }

            public T next() {
                if(index < count && !failed) {
                    try {
                        SequenceDocument sequenceDocument = readSequence(stream);
                        index++;
                        // The stream is closed as soon as the last sequence is read, so a fully
                        // consumed iterator holds no file open.
                        if(index >= count) {
                            stream.close();
                        }
                        return (T) sequenceDocument;
                    }
                    catch(IOException e) {
                        failed = true;
                        throw new RuntimeIOException(e, file, "next " + index + " of " + count);
                    }
                }
                throw new NoSuchElementException();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        private void checkNotDeleted() {
            if(deleted) {
                throw new IllegalStateException("files for this document have been deleted");
            }
        }

        /**
         * Loaded once and shared by get and every iterator; a failure to open the aux file becomes
         * a RuntimeIOException.
         */
        private synchronized DataInputStreamWithAuxiliaryDataStream.AuxiliaryData getAuxiliaryData() {
            if(auxData == null) {
                try {
                    auxData = new DataInputStreamWithAuxiliaryDataStream.AuxiliaryData(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(auxFile)));
                } catch (IOException e) {
                    throw new RuntimeIOException(e, auxFile, "auxiliary data");
                }
            }
            return auxData;
        }

        public void logStats() {
            // The block index file is optional, so it counts as 0 bytes when absent.
            long blockIndexSize = blockIndexFile == null ? 0 : blockIndexFile.length();
            GeneralUtilities.println("#Seqs=%,d Block Index size=%,d Per Sequence Index size=%,d Data size=%,d Auxiliary Size=%,d Total size=%,d",
                    sequenceCount,
                    blockIndexSize,
                    perSequenceIndexFile.length(),
                    dataFile.length(),
                    auxFile.length(),
                    perSequenceIndexFile.length() + blockIndexSize + dataFile.length() + auxFile.length());
        }


        /**
         * Takes over the other list's count, deleted flag, files, index layout and loaded
         * auxiliary data, but not its open handles or caches. lastIndex is reset so the
         * last-document fast path starts empty.
         */
        void copyFrom(SequenceData<T> data) {
            sequenceCount = data.sequenceCount;
            deleted = data.deleted;
            dataFile = data.dataFile;
            auxFile = data.auxFile;
            perSequenceIndexFile = data.perSequenceIndexFile;
            blockIndexFile = data.blockIndexFile;
            blockIndexEntrySize = data.blockIndexEntrySize;
            perSequenceIndexEntrySize = data.perSequenceIndexEntrySize;
            indexBlockSize = data.indexBlockSize;
            auxData = data.auxData;

            lastIndex = -1;
            lastDocument = null;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Uses closeAccessFiles rather than closeFiles, so a deleted list doesn't throw during
            // finalization.
            closeAccessFiles();
        }

        public Iterator<T> iterator() {
            checkNotDeleted();
            return new MyIterator(dataFile, getAuxiliaryData(), sequenceCount);
        }

        /**
         * The array is filled outside the lock through get, which locks on each call, and is
         * published only at the end. On cancel it is never published, and get keeps reading from
         * disk.
         */
        public void cacheDocumentsInMemory(ProgressListener progress) throws DocumentOperationException.Canceled {
            synchronized (this) {
                if(cachedDocuments != null) {
                    return;
                }
            }

            SequenceDocument[] documents = new SequenceDocument[size()];
            for(int i = 0 ; i < size() ; i++) {
                if((i & 1024) == 0) {
                    if(progress.setProgress(i, size())) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
                documents[i] = get(i);
            }
            synchronized (this) {
                cachedDocuments = documents;
            }
        }
    }

    /**
     * Rebuilds a list from toXML output. The integer attributes are required, and allowGaps is
     * true only for the exact string "true". Every file except the block index must be named and
     * must already exist.
     */
    public SequenceListOnDiskStandard(Element xml) throws XMLSerializationException {
        data = new SequenceData<T>();


        data.sequenceCount = readIntAttribute(xml, "size");
        data.allowGaps = "true".equals(xml.getAttributeValue("allowGaps"));

        data.blockIndexEntrySize = readIntAttribute(xml, "blockIndexEntrySize");
        data.perSequenceIndexEntrySize = readIntAttribute(xml, "perSequenceIndexEntrySize");
        data.indexBlockSize = readIntAttribute(xml, "indexBlockSize");

        data.dataFile = readFileAttribute(xml, "dataFile", false);
        data.perSequenceIndexFile = readFileAttribute(xml, "perSequenceIndexFile", false);
        data.blockIndexFile = readFileAttribute(xml, "blockIndexFile", true);
        data.auxFile = readFileAttribute(xml, "auxFile", false);

        summary = new SequenceListSummary(xml.getChild("summary"));
        // A positive block size requires a block index file; toXML enforces the same rule.
        if(data.indexBlockSize > 0 && data.blockIndexFile == null) {
            throw new IllegalStateException("indexBlockSize=" + data.indexBlockSize);
        }
    }


    /**
     * A missing or non-integer attribute is reported as an XMLSerializationException that names
     * it.
     */
    private static int readIntAttribute(Element xml, String attributeName) throws XMLSerializationException {
        String value = xml.getAttributeValue(attributeName);
        if(value == null) {
            throw new XMLSerializationException("Invalid XML. No '" + attributeName + "' attribute found");
        }
        try {
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            throw new XMLSerializationException("Invalid XML. '" + attributeName + "' attribute ='" + value + "'");
        }
    }

    public SequenceListOnDiskStandard(List<? extends SequenceDocument> sequences, boolean allowGaps, boolean calculateDiff, ProgressListener progress) throws DocumentOperationException {
        // The alphabet comes from the first sequence only, and an empty list is treated as
        // nucleotides.
        boolean areNucleotides = sequences.size() > 0 ? sequences.get(0) instanceof NucleotideSequenceDocument : true;
        Builder builder2 = new Builder<T>(allowGaps, areNucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, calculateDiff);
        // Progress is split in two: adding sequences to the builder, then buildInto, which is
        // given this instance to fill. Cancelling during adding throws Canceled.
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
        for(int i = 0 ; i < sequences.size() ; i++) {
            if(composite.setProgress(i, sequences.size())) {
                throw new DocumentOperationException.Canceled();
            }
            builder2.addSequence(sequences.get(i), ProgressListener.EMPTY);
        }
        composite.beginNextSubtask();
        builder2.buildInto(this, composite);
    }

    /**
     * Takes the path from the xmlFileData attribute of a child element. Only a missing element is
     * tolerated, and only when optional; an empty name or a nonexistent file always fails.
     */
    private static File readFileAttribute(Element xml, String tag, boolean optional) throws XMLSerializationException {
        Element fileDataElement = xml.getChild(tag);
        if(fileDataElement == null && optional) {
            return null;
        }
        if(fileDataElement == null) {
            throw new XMLSerializationException("Can't find element " + tag);
        }
        String name = fileDataElement.getAttributeValue("xmlFileData");
        if(name == null || name.length() == 0) {
            throw new XMLSerializationException("Can't find file name in element " + tag);
        }
        File file = new File(name);
        if(!file.exists()) {
            throw new XMLSerializationException("File " + file + " doesn't exist");
        }
        return file;
    }

    @Override
    public Element toXML(String tag) {
        // Writes the attributes and child elements that the Element constructor reads back;
        // allowGaps and blockIndexFile are written only when set.
        Element xml = new Element(tag);
        xml.setAttribute("size", "" + data.sequenceCount);
        xml.setAttribute("perSequenceIndexEntrySize", "" + data.perSequenceIndexEntrySize);
        xml.setAttribute("blockIndexEntrySize", "" + data.blockIndexEntrySize);
        xml.setAttribute("indexBlockSize", "" + data.indexBlockSize);

        if(data.allowGaps) {
            xml.setAttribute("allowGaps", "true");
        }
        xml.addContent(new Element("dataFile").setAttribute("xmlFileData", data.dataFile.getPath()));
        xml.addContent(new Element("perSequenceIndexFile").setAttribute("xmlFileData", data.perSequenceIndexFile.getPath()));
        if(data.blockIndexFile != null) {
            xml.addContent(new Element("blockIndexFile").setAttribute("xmlFileData", data.blockIndexFile.getPath()));
        }
        if(data.indexBlockSize > 0 && data.blockIndexFile == null) {
            throw new IllegalStateException("indexBlockSize=" + data.indexBlockSize);
        }
        xml.addContent(new Element("auxFile").setAttribute("xmlFileData", data.auxFile.getPath()));
        xml.addContent(summary.toXML().setName("summary"));

        return xml;
    }

    public void logStats() {
        data.logStats();
    }

    @Override
    public boolean add(SequenceDocument o) {
        throw new UnsupportedOperationException("Use Builder.addSequence* instead");
    }

    /**
     * Pairs a document with its list index, since one bucket holds several indexes that share
     * their low 12 bits.
     */
    private static class CacheEntry {
        SequenceDocument document;
        int index;

        private CacheEntry(SequenceDocument document, int index) {
            this.document = document;
            this.index = index;
        }
    }

    /**
     * Small most-recently-used list: position 0 holds the newest entry or last hit, and the last
     * position is the first to be evicted.
     */
    private static class CacheBucket {
        private CacheEntry[] entries;
        private boolean clustered;

        private CacheBucket(boolean clustered) {
            this.clustered = clustered;
            // Clustered buckets hold 10 entries, the others 3.
            this.entries = new CacheEntry[clustered ? 10 : 3];
        }

        SequenceDocument findDocument(int index) {
            for(int i = 0, length = entries.length ; i < length ; i++) {
                CacheEntry entry = entries[i];
                if (entry != null && entry.index == index) {
                    // A hit moves to the front and the entries before it shift back one: hitting C
                    // in [A, B, C] gives [C, A, B].
                    for(int j = i ; j > 0 ; j--) {
                        entries[j] = entries[j - 1];
                    }
                    entries[0] = entry;
                    return entry.document;
                }
            }
            return null;
        }

        void addDocument(int index, SequenceDocument document) {
            // By default the last entry is evicted: adding D to a full [A, B, C] gives [D, A, B].
            int slot = entries.length - 1;
            // In clustered mode the first empty slot is used if there is one. Otherwise entries
            // within 4096 times the bucket length of the new index (40960 for 10 entries, that is
            // at most 9 bucket strides) are counted. Each near entry from the fifth onwards
            // becomes the slot, so the oldest of them is replaced and entries from distant parts
            // of the list survive.
            if(clustered) {
                int clusterCount = 0;
                for(int i = 0, length = entries.length ; i < length ; i++) {
                    CacheEntry entry = entries[i];
                    if(entry == null) {
                        slot = i;
                        break;
                    }
                    int distance = entry.index - index;
                    if(distance < (1 << 12) * entries.length && distance > -((1 << 12) * entries.length)) {
                        clusterCount++;
                        if(clusterCount >= entries.length / 2) {
                            slot = i;
                        }
                    }
                }
            }
            // Shifting from slot downwards overwrites the entry at slot and keeps every newer one.
            for(int i = slot ; i > 0 ; i--) {
                entries[i] = entries[i - 1];
            }
            entries[0] = new CacheEntry(document, index);
        }
    }

    @Override
    public int size()
    {
        return data.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        return data.iterator();
    }

    public SequenceListSummary getSummary() {
        return summary;
    }

    @Override
    public T get(int index) {
        return data.get(index);
    }

    @Override
    public void cacheSequencesInMemory(ProgressListener progress) throws DocumentOperationException {
        data.cacheDocumentsInMemory(progress);
    }

    @Override
    public void invokeWhileHoldingLock(Runnable runnable) {
        // Locks the same monitor as the synchronized SequenceData methods, so no get, close or
        // delete runs on this list while runnable does.
        synchronized (data) {
            runnable.run();
        }
    }
}
