/*
 * Sequences are kept in up to four files: data, auxiliary, a per-sequence index and an optional
 * block index. They are decoded on demand by index or by iteration. An instance is built either
 * from XML, which restores the file references and sizes, or from an in-memory list handed to
 * SequenceListOnDisk.Builder, whose finishSequenceList receives this object. Reads by index go
 * through SequenceData. It first checks a last-read slot, then an optional array of every
 * sequence, then 4096 hashed buckets. Otherwise it seeks using the block offset plus a
 * per-sequence offset, and keeps the stream open so later gets in order avoid seeking. Most
 * SequenceData methods lock the SequenceData instance, the same lock invokeWhileHoldingLock takes.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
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
 * Implementation of SequenceList which stores the sequences on disk rather than in memory.
 */
class SequenceListOnDiskStandard<T extends SequenceDocument> extends SequenceListOnDisk<T> {
    





    SequenceListSummary summary;
    /**
     * Owns every file reference, count and piece of read state; size, get, iterator and the cache
     * and file methods all delegate here.
     */
    SequenceData<T> sequenceData;

    /**
     * Leaves summary and sequenceData null, so size, get and toXML fail until both are assigned.
     */
    SequenceListOnDiskStandard(){
    }



    /**
     * The four integers are required attributes. allowGaps is true only for the literal "true", so
     * a missing attribute means false. The data, per-sequence index and auxiliary file elements
     * are required and only blockIndexFile may be absent. A size of 0 is passed on as the empty
     * flag to the file-data reader.
     */
    public SequenceListOnDiskStandard(Element element) throws XMLSerializationException {
        sequenceData = new SequenceData<T>();
        sequenceData.sequenceCount = parseIntAttribute(element, "size");
        sequenceData.allowGaps = "true".equals(element.getAttributeValue("allowGaps"));
        sequenceData.blockIndexEntrySize = parseIntAttribute(element, "blockIndexEntrySize");
        sequenceData.perSequenceIndexEntrySize = parseIntAttribute(element, "perSequenceIndexEntrySize");
        sequenceData.indexBlockSize = parseIntAttribute(element, "indexBlockSize");
        boolean isEmpty = sequenceData.sequenceCount == 0;
        sequenceData.dataFile = readFileFromXml(element, "dataFile", false, isEmpty);
        sequenceData.perSequenceIndexFile = readFileFromXml(element, "perSequenceIndexFile", false, isEmpty);
        sequenceData.blockIndexFile = readFileFromXml(element, "blockIndexFile", true, isEmpty);
        sequenceData.auxFile = readFileFromXml(element, "auxFile", false, isEmpty);
        summary = new SequenceListSummary(element.getChild("summary"));
        // A positive indexBlockSize needs a block index file, because loadSequence seeks into it
        // to find each block's base offset.
        if (sequenceData.indexBlockSize > 0 && sequenceData.blockIndexFile  == null) {
            throw new IllegalStateException("indexBlockSize=" +sequenceData.indexBlockSize);
        }
    }

    /**
     * A missing attribute and an unparsable one both become XMLSerializationException; for example
     * size="12a" gives "Invalid XML. 'size' attribute ='12a'".
     */
    private static int parseIntAttribute(Element element, String name) throws XMLSerializationException {
        String attribute = element.getAttributeValue(name);
        if (attribute == null) {
            throw new XMLSerializationException("Invalid XML. No '"+name+"' attribute found");
        }
        try {
            return Integer.parseInt(attribute);
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Invalid XML. '"+name+"' attribute ='"+attribute+"'");
        }
    }




    public SequenceListOnDiskStandard(List<? extends SequenceDocument> list, boolean compactDNA, boolean keepNames, ProgressListener progressListener) throws DocumentOperationException {
        // The alphabet is judged from the first element alone: a NucleotideSequenceDocument gives
        // NUCLEOTIDE, anything else PROTEIN, and an empty list defaults to NUCLEOTIDE.
        final boolean nucleotides = list.size() > 0 ?  list.get(0) instanceof NucleotideSequenceDocument : true;

        SequenceListOnDisk.Builder<T> builder = new SequenceListOnDisk.Builder<T>(compactDNA, nucleotides ?SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN , keepNames);
        // Progress is split into two subtasks. The first covers adding each sequence and checks
        // for cancel before every add. The second covers waitForProcessing and finishSequenceList.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, 2);
        for (int i = 0; i < list.size(); i++) {
            SequenceDocument sequence = list.get(i);
            if (composite.setProgress(i, list.size())) {
                throw new DocumentOperationException.Canceled();
            }
            builder.addSequence(sequence, ProgressListener.EMPTY);
        }
        composite.beginNextSubtask();
        builder.waitForProcessing();
        builder.finishSequenceList(this, composite);
    }


    /**
     * Returns null only when the element is absent and optional; an absent required element
     * throws.
     */
    private static File readFileFromXml(Element element, String name, boolean optional, boolean empty) throws XMLSerializationException {
        Element dataFileElement = element.getChild(name);
        if (dataFileElement == null && optional) {
            return null;
        }
        if (dataFileElement == null) {
            throw new XMLSerializationException("Can't find element "+name);
        }
        return DocumentUtilities.pluginDocumentFileDataFromXml(dataFileElement, false, empty);
    }


    private static Element createFileElement(String elementName, File file, boolean empty) {
        Element dataFileElement = new Element(elementName);
        DocumentUtilities.pluginDocumentFileDataToXml(dataFileElement, file, empty);
        return dataFileElement;
    }


    /**
     * Mirrors the XML constructor. allowGaps is written only when true, since the reader treats
     * its absence as false, and blockIndexFile is written only when present. Any
     * IllegalStateException from the indexBlockSize check is thrown before the element is
     * returned.
     */
    public Element toXML(String elementName) {
        Element element = new Element(elementName);
        element.setAttribute("size", sequenceData.sequenceCount+"");
        element.setAttribute("perSequenceIndexEntrySize", sequenceData.perSequenceIndexEntrySize+"");
        element.setAttribute("blockIndexEntrySize", sequenceData.blockIndexEntrySize+"");
        element.setAttribute("indexBlockSize", sequenceData.indexBlockSize+"");
        if (sequenceData.allowGaps) {
            element.setAttribute("allowGaps", "true");
        }
        boolean isEmpty = sequenceData.sequenceCount == 0;
        element.addContent(createFileElement("dataFile", sequenceData.dataFile, isEmpty));
        element.addContent(createFileElement("perSequenceIndexFile", sequenceData.perSequenceIndexFile, isEmpty));
        if (sequenceData.blockIndexFile != null) {
            element.addContent(createFileElement("blockIndexFile", sequenceData.blockIndexFile, isEmpty));
        }
        if (sequenceData.indexBlockSize > 0 && sequenceData.blockIndexFile  == null) {
            throw new IllegalStateException("indexBlockSize=" +sequenceData.indexBlockSize);
        }
        element.addContent(createFileElement("auxFile", sequenceData.auxFile, isEmpty));
        element.addContent(summary.toXML().setName("summary"));
        return element;
    }
    
    public void logStats() {
        sequenceData.logStats();
    }

    /**
     * Sequences enter only through the builder; this list rejects direct additions.
     */
    @Override
    public boolean add(SequenceDocument object) {
        throw new UnsupportedOperationException("Use Builder.addSequence* instead");
    }

    /**
     * Shared across every instance and incremented once per decoded sequence by readSequence.
     */
    static long readCount = 0;

    /**
     * Holds the files and all read state for one on-disk list. The block index, when
     * indexBlockSize is positive, gives a base byte offset for each run of indexBlockSize
     * sequences. The per-sequence index gives each sequence's offset, added to that base. File
     * handles open lazily and are closed again by closeFiles, deleteFiles or finalization.
     */
    static class SequenceData<T extends SequenceDocument> {
        File dataFile;
        File auxFile;
        File perSequenceIndexFile;
        File blockIndexFile;
        boolean allowGaps;
        
        private DataInputStream sequenceStream;
        private RandomAccessFile blockIndexAccess;
        private RandomAccessFile perSequenceIndexAccess;
        private RandomAccessFile dataAccess;
        private DataInputStreamWithAuxiliaryDataStream.AuxiliaryData auxData;
        /**
         * Index of the sequence the open sequenceStream will decode next, or -1 when unknown. It
         * is set to -1 before each read, so a failed read leaves it invalid.
         */
        private int streamPosition = -1;
        boolean filesDeleted = false;
        /**
         * Block index entries are read as int when 4 and as long otherwise. Per-sequence entries
         * are read as a 2-byte unsigned char or an 8-byte long, and any other size throws in
         * loadSequence.
         */
        int blockIndexEntrySize = 8;
        int perSequenceIndexEntrySize = 8;
        /**
         * Sequences per block index entry; 0 means no block index is read, and per-sequence
         * offsets are used as absolute file offsets.
         */
        int indexBlockSize;
        private T lastSequence;

        /**
         * Together with lastSequence, a one-entry cache of the most recently decoded sequence; -1
         * means empty.
         */
        private int lastIndex = -1;

        private final static int CACHE_BUCKET_BITS = 12;

        final static int ALIGNED_BUCKET_CAPACITY = 10;
        final static int UNALIGNED_BUCKET_CAPACITY = 3;

        /**
         * A sequence index picks its bucket by its low 12 bits, so 4096 buckets; for example index
         * 5000 goes to bucket 5000 & 4095 = 904.
         */
        private final CacheBucket[] cacheBuckets = new CacheBucket[1<<CACHE_BUCKET_BITS];

        /**
         * When non-null, holds every sequence by index, and loadSequence answers from it before
         * touching the buckets or files.
         */
        private SequenceDocument[] cachedDocuments;

        static final int CACHE_BUCKET_COUNT = 1<<CACHE_BUCKET_BITS;

        private static final int CACHE_BUCKET_MASK = CACHE_BUCKET_COUNT-1;

        /**
         * The block index entry last read and its offset; consecutive reads within the same block
         * reuse them instead of seeking in the block index file.
         */
        private int currentBlockIndex = -1;
        private long currentBlockOffset =0L;
        int writeCount = 0;

        int sequenceCount = 0;

        /**
         * Counts the read and records a file-read statistic, then casts the decoded document to T
         * without a runtime check.
         */
        private T readSequence(DataInputStream stream) throws IOException {
            readCount ++;
            FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.readSequence", 100);
            return (T)DataInputOutputUtilities.readSequence(stream);
        }

        /**
         * Goes through closeFiles, which throws once filesDeleted is set, so a second call throws
         * IllegalStateException. The caches are dropped and lastIndex reset so no sequence is
         * returned from memory. filesDeleted is set before the deletes, so get and iterator then
         * fail.
         */
        public synchronized void deleteFiles() {
            closeFiles();
            cachedDocuments = null;
            Arrays.fill(cacheBuckets, null);
            lastIndex = -1;

            filesDeleted = true;
            dataFile.delete();
            auxFile.delete();
            perSequenceIndexFile.delete();
            if (blockIndexFile != null) {
                blockIndexFile.delete();
            }
        }

        /**
         * Handles closed here are reopened lazily by the next loadSequence; after deleteFiles the
         * call throws instead.
         */
        public synchronized void closeFiles() {
            if (filesDeleted) {
                throw new IllegalStateException("deleteFiles has already been called");
            }
            closeStreams();
        }

        /**
         * A failed close only prints its stack trace, and all four references are set to null
         * whatever the close outcome, so the next load reopens fresh handles.
         */
        private synchronized void closeStreams() {
            try {
                if (sequenceStream != null) {
                    sequenceStream.close();
                }
                if (dataAccess != null) {
                    dataAccess.close();
                }
                if (perSequenceIndexAccess != null) {
                    perSequenceIndexAccess.close();
                }
                if (blockIndexAccess != null) {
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

        /**
         * Passing true lets the lookup use the cache buckets; the internal skip-ahead reads pass
         * false.
         */
        public synchronized T get(int index) {
            return  loadSequence(index, true);
        }

        /**
         * Lookups run in order: the last-read slot, the full in-memory array, then the bucket, and
         * only then the files. The bucket is skipped when loadIfPreceeding is false, because the
         * skip-ahead loop must decode each skipped sequence from the stream to advance
         * streamPosition. A cache hit would not move the stream.
         */
        private synchronized T loadSequence(int index, boolean loadIfPreceeding) {
            checkNotDeleted();
            if (index<0 || index>=size()) throw new IndexOutOfBoundsException("index="+index+" but expected in range [0,"+sequenceCount+")");
            if (index == lastIndex) {
                return lastSequence;
            }
            if (cachedDocuments != null) {
                return (T)cachedDocuments[index];
            }
            int cacheBucketIndex = index & CACHE_BUCKET_MASK;
            CacheBucket bucket = cacheBuckets[cacheBucketIndex];
            if (bucket != null && loadIfPreceeding) {
                SequenceDocument document = bucket.getDocument(index);
                if (document != null) {
                    return (T)document;
                }
            }
            try {
                // Handles open lazily and stay open between calls; the block index file is opened
                // only when indexBlockSize is positive.
                if (dataAccess == null) {
                    dataAccess = FileUtilities.newRandomAccessFileWithRetry(dataFile, "r");
                }
                if (indexBlockSize > 0 && blockIndexAccess == null) {
                    blockIndexAccess = FileUtilities.newRandomAccessFileWithRetry(blockIndexFile, "r");
                }
                if (perSequenceIndexAccess == null) {
                    perSequenceIndexAccess = FileUtilities.newRandomAccessFileWithRetry(perSequenceIndexFile, "r");
                }
                boolean initialized = false;
                // The open stream is reused only when it sits exactly at the requested index;
                // anything else reads ahead or seeks.
                if (index != streamPosition || sequenceStream == null) {
                    // Used with 2-byte entries when the target lies ahead of the stream, either in
                    // the current block or less than one block ahead. Reading forward replaces the
                    // seek. For example, with indexBlockSize 100, streamPosition 10 and index 15,
                    // it decodes 10 through 14, caching each, then returns 15 through a further
                    // call.
                    if (perSequenceIndexEntrySize == 2 && sequenceStream != null && index > streamPosition && indexBlockSize > 0 && ((index/indexBlockSize) == currentBlockIndex || index < streamPosition+indexBlockSize)) {
                        for (int i = streamPosition; i < index; i++) {
                            loadSequence(i, false);
                        }
                        assert streamPosition == index;
                        return loadSequence(index, false);
                    }
                    streamPosition=-1;
                    long blockOffset = 0;
                    if (indexBlockSize > 0) {
                        // For example, index 250 with indexBlockSize 100 is block 2, whose entry
                        // starts at byte 2 * blockIndexEntrySize, which is 16 for 8-byte entries.
                        int blockIndex = index / indexBlockSize;
                        if (blockIndex != currentBlockIndex) {
                            FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.blockIndexRandomAccess");
                            blockIndexAccess.seek((long) blockIndex * blockIndexEntrySize);
                            currentBlockIndex = -1; // in case of exception
                            FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", blockIndexEntrySize == 4 ? 4 : 8);
                            currentBlockOffset = blockIndexEntrySize == 4 ? blockIndexAccess.readInt() : blockIndexAccess.readLong();
                            currentBlockIndex = blockIndex;
                        }
                        blockOffset = currentBlockOffset;
                    }
                    // Per-sequence entries are numbered across the whole list, not per block;
                    // index 250 with 2-byte entries is read from byte 500.
                    long localIndexOffset = ((long)index) * perSequenceIndexEntrySize;
                    FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.perSequenceIndexRandomAccess");
                    perSequenceIndexAccess.seek(localIndexOffset);
                    long localOffset;
                    if (perSequenceIndexEntrySize == 2) {
                        FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", 1);
                        // readChar yields an unsigned 16-bit value, so a 2-byte entry stores an
                        // offset of 0 to 65535 bytes from its block's base.
                        localOffset = perSequenceIndexAccess.readChar();
                        if (localOffset < 0) {
                            localOffset += 65536;
                        }
                    } else if (perSequenceIndexEntrySize == 8) {
                        FileAccessStatistics2.recordFileRead("SequenceListOnDiskStandard.perSequence", 8);
                        localOffset = perSequenceIndexAccess.readLong();
                    } else {
                        throw new IllegalStateException("perSequenceIndexEntrySize=" + perSequenceIndexEntrySize);
                    }
                    // With indexBlockSize 0 the base stays 0, so the per-sequence entry alone
                    // locates the sequence; otherwise the two are added, for example base 40000
                    // plus local 1200 gives 41200.
                    long fileOffset = blockOffset + localOffset;
                    FileAccessStatistics2.recordRandomAccessFileSeek("SequenceListOnDiskStandard.dataRandomAccess");
                    dataAccess.seek(fileOffset);
                    // A fresh buffered stream starts at the seek position; it decodes with the
                    // auxiliary data shared by every stream of this list.
                    sequenceStream = new DataInputStreamWithAuxiliaryDataStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(dataAccess), 1024), getAuxiliaryData());
                    initialized = true;
                }
                // streamPosition stays -1 while decoding, so an exception leaves the stream marked
                // unusable; on success it points at the following index.
                streamPosition = -1;
                SequenceDocument document = readSequence(sequenceStream);
                streamPosition = index + 1;
                // After the final sequence the stream is closed. The file handles are closed too,
                // but only when the stream was reused rather than opened during this call.
                if (streamPosition == sequenceCount) {
                    sequenceStream.close();
                    sequenceStream = null;
                    if (!initialized) {
                        dataAccess.close();
                        perSequenceIndexAccess.close();
                        if (blockIndexAccess != null) {
                            blockIndexAccess.close();
                        }
                        dataAccess = null;
                        perSequenceIndexAccess = null;
                        blockIndexAccess = null;
                    }
                }

                lastIndex = index;
                lastSequence = (T)document;
                // Buckets are created on first use, with their capacity fixed by allowGaps at that
                // moment.
                if (bucket == null) {
                    bucket = new CacheBucket(allowGaps);
                    cacheBuckets[cacheBucketIndex] = bucket;
                }
                // With allowGaps every sequence is cached. Otherwise only sequences no longer than
                // getMaximumCachedUnalignedSequenceLength() are, so long unaligned sequences are
                // always reread from disk.
                if (allowGaps || document.getSequenceLength() <= getMaximumCachedUnalignedSequenceLength()) {
                    bucket.addDocument(index, document);
                }
                return (T)document;
            } catch (IOException e) {
                dataAccess = null;
                perSequenceIndexAccess = null;
                blockIndexAccess = null;
                sequenceStream = null; // may have been opened before exception thrown
                throw new RuntimeIOException(e, dataFile, "sequence "+index+" of "+sequenceCount);
            }
        }

        private void checkNotDeleted() {
            if (filesDeleted) {
                throw new IllegalStateException("files for this document have been deleted");
            }
        }

        /**
         * Opened once and reused by the random-access stream and by every iterator of this list.
         */
        private synchronized DataInputStreamWithAuxiliaryDataStream.AuxiliaryData getAuxiliaryData()  {
            if(auxData == null) {
                try {
                    auxData = new DataInputStreamWithAuxiliaryDataStream.AuxiliaryData(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(auxFile)));
                } catch (IOException e) {
                    throw new RuntimeIOException(e, auxFile, "auxiliary data");
                }
            }
            return auxData;
        }

        /**
         * Prints the sequence count and each file's byte length, then the sum of the four lengths.
         */
        public void logStats() {
            GeneralUtilities.println("#Seqs=%,d Block Index size=%,d Per Sequence Index size=%,d Data size=%,d Auxiliary Size=%,d Total size=%,d",
                    sequenceCount, blockIndexFile.length(), perSequenceIndexFile.length(), dataFile.length(), auxFile.length(), perSequenceIndexFile.length() + blockIndexFile.length() + dataFile.length() + auxFile.length());
        }

        /**
         * Takes the source's file references, sizes and its auxiliary data object, but none of its
         * open handles or full array, so this instance opens its own handles when first read.
         * lastIndex is reset so a stale lastSequence is never returned.
         */
        void copyFrom(SequenceData<T> sourceSequenceData) {
            sequenceCount= sourceSequenceData.sequenceCount;
            filesDeleted = sourceSequenceData.filesDeleted;
            dataFile = sourceSequenceData.dataFile;
            auxFile = sourceSequenceData.auxFile;
            perSequenceIndexFile = sourceSequenceData.perSequenceIndexFile;
            blockIndexFile  = sourceSequenceData.blockIndexFile;
            blockIndexEntrySize = sourceSequenceData.blockIndexEntrySize;
            perSequenceIndexEntrySize = sourceSequenceData.perSequenceIndexEntrySize;
            indexBlockSize= sourceSequenceData.indexBlockSize;
            auxData= sourceSequenceData.auxData;
            lastIndex = -1;
            lastSequence = null;
        }

        /**
         * Uses closeStreams rather than closeFiles, so finalizing after deleteFiles does not
         * throw.
         */
        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            closeStreams();
        }

        /**
         * Each iterator opens its own stream from the start of the data file and decodes
         * sequentially, independent of loadSequence's stream and caches.
         */
        public Iterator<T> iterator() {
            checkNotDeleted();
            return new MyIterator(dataFile, getAuxiliaryData(), sequenceCount);
        }

        boolean isCachedInMemory() {
            synchronized (this) {
                return cachedDocuments != null;
            }
        }

        /**
         * The array is filled through get, which locks once per sequence, rather than under one
         * lock for the whole loop, and is published under the lock only when complete. The check
         * (i & 0x400) == 0 tests progress and cancellation for indices 0 to 1023, 2048 to 3071 and
         * so on, skipping every other run of 1024.
         */
        public void cacheDocumentsInMemory(ProgressListener progressListener) throws DocumentOperationException.Canceled {
            synchronized (this) {
                if (cachedDocuments != null) {
                    return;
                }
            }
            SequenceDocument[] sequenceDocuments = new SequenceDocument[size()];
            for (int i = 0; i < size(); i++) {
                if ((i & 0x400) == 0 && progressListener.setProgress(i, size())) {
                    throw new DocumentOperationException.Canceled();
                }
                sequenceDocuments[i] = get(i);
            }
            synchronized (this) {
                cachedDocuments = sequenceDocuments;
            }
        }

        /**
         * Reads sequences in file order. It closes its stream after the last one, and once a read
         * fails hasNext reports false and next throws NoSuchElementException.
         */
        private class MyIterator implements Iterator<T> {

            private DataInputStream stream;
            private int position = 0;
            private final File file;
            private final int count;
            private boolean failed = false;

            private MyIterator(File file, DataInputStreamWithAuxiliaryDataStream.AuxiliaryData auxData, int sequenceCount)  {
                this.file = file;
                count = sequenceCount;
                // With a count of 0 no file is opened, and hasNext is false from the start.
                if (sequenceCount > 0) {
                    try {
                        stream = new DataInputStreamWithAuxiliaryDataStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(file)), auxData);
                    } catch (FileNotFoundException e) {
                        failed = true;
                        throw new RuntimeIOException(e, file, "iterator for "+sequenceCount);
                    }
                }
            }

            public boolean hasNext() {
                return !failed && position < count;
            }

            public T next() {
                if (position >= count || failed) {
                    throw new NoSuchElementException();
                }
                try {
                    SequenceDocument result = SequenceListOnDiskStandard.SequenceData.this.readSequence(stream);
                    position++;
                    if (position >= count) {
                        stream.close();
                    }
                    return (T)result;
                } catch (IOException e) {
                    failed = true;
                    throw new RuntimeIOException(e, file, "next "+position+" of "+count);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        private static class CacheEntry {
            SequenceDocument document;
            int index;

            private CacheEntry(SequenceDocument document, int index) {
                this.document = document;
                this.index = index;
            }
        }

        /**
         * Entries are kept most recently used first, and a new entry always goes to slot 0;
         * capacity is 10 when gaps are allowed and 3 otherwise.
         */
        private static class CacheBucket {
            private CacheEntry[] entries;
            private boolean aligned;

            private CacheBucket(boolean aligned) {
                this.aligned = aligned;
                entries = new CacheEntry[aligned ? ALIGNED_BUCKET_CAPACITY :UNALIGNED_BUCKET_CAPACITY];
            }

            /**
             * A hit is moved to the front and the entries before it shift down by one; a hit at
             * slot 2 turns [a, b, c, d] into [c, a, b, d].
             */
            SequenceDocument getDocument(int index) {
                final int count = entries.length;
                for (int i=0; i<count; i++) {
                    CacheEntry entry = entries[i];
                    if (entry != null && entry.index == index) {
                        for (int j=i; j>0; j--) {
                            entries[j] = entries[j-1];
                        }
                        entries[0] = entry;
                        return entry.document;
                    }
                }
                return null;
            }

            /**
             * The slot to evict defaults to the last, oldest one. When aligned, the first empty
             * slot is used instead if one appears. Otherwise it counts entries whose index is
             * within 4096 × 10 = 40960 of the new index, and from the fifth such near entry on,
             * each further one becomes the slot to evict. For example, with near entries in slots
             * 0 to 4 and far ones in 5 to 9, slot 4 is evicted and the far entries survive.
             */
            void addDocument(int index, SequenceDocument document) {
                int insertIndex = entries.length-1; // index of last element, which is currently oldest
                if (aligned) {
                    int needed = entries.length/2;
                    int found = 0;
                    final int arrayLength = entries.length;
                    for (int i=0; i<arrayLength; i++) {
                        CacheEntry entry = entries[i];
                        if (entry == null) {
                            insertIndex = i;
                            break; // no need to clear out old values
                        }
                        else {
                            int diff = entry.index-index;
                            if (diff < CACHE_BUCKET_COUNT * entries.length && diff > -CACHE_BUCKET_COUNT * entries.length) {
                                found++;
                                if (found >= needed) {
                                    insertIndex = i;
                                    // don't break as could find null later
                                }
                            }
                        }
                    }
                }
                // Shifts slots 0 through insertIndex-1 down by one, overwriting the evicted slot,
                // to free slot 0.
                for (int i=insertIndex; i>0; i--) {
                    entries[i] = entries[i-1];
                }
                entries[0] = new CacheEntry(document, index);
            }
        }


    }
    public int size() {
        return sequenceData.sequenceCount;
    }

    public Iterator<T> iterator() {
        return sequenceData.iterator();
    }

    public SequenceListSummary getSummary() {
        return summary;
    }


    public T get(int index) {
        return sequenceData.get(index);
    }

    void closeFiles2() {
        sequenceData.closeFiles();
    }

    void deleteFiles2() {
        sequenceData.deleteFiles();
    }

    @Override
    public void cacheSequencesInMemory(ProgressListener progressListener) throws DocumentOperationException {
        sequenceData.cacheDocumentsInMemory(progressListener);
    }

    @Override
    public void invokeWhileHoldingLock(Runnable runnable) {
        synchronized (sequenceData) {
            runnable.run();
        }
    }
}
