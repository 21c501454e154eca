/*
 * Delivers reads marked used or unused to an Assembler.Callback, either at once in direct mode or
 * by spooling compact records to temp files and replaying them when finish is called. In spooled
 * mode each record stores only the read pair's position and which halves it covers. Replay turns
 * the records into bit sets, walks the whole input again, and hands over matching reads in input
 * order, unused ones before used ones. Callers mark reads with addUsed and addUnused, then call
 * finish, or call dispose to drop the spools without delivering.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.BitSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Helps serve reads to the Callback, initially as requested, or later in a more suitable order.
 */
public class ReadSpooler {

    private final AssemblerInput input;
    private Assembler.Callback callback;
    private boolean direct;
    private final boolean keepReferencedDocuments;

    private TempReadFile usedSpool, unusedSpool;

    /**
     * A reference to a read which can be replayed later.  By default this represents the whole pair, though
     * we only need index information to identify it.
     * For efficiency we can mark this as having only the first (or second) of the read pair.
     */
    public static class ReadEntry {

        private final AssemblerInput.Read read;
        private final int position;
        /**
         * At most one of readOnly and mateOnly is set; with neither set, the entry stands for the
         * whole pair.
         */
        private final boolean readOnly;
        private final boolean mateOnly;

        /**
         * position must be the pair's index in input.getReads() order, because replay matches
         * entries by counting pairs; it is stored as an int.
         */
        public ReadEntry(AssemblerInput.Read read, long position) {
            this(read, position, false, false);
        }

        private ReadEntry(AssemblerInput.Read read, long position, boolean readOnly, boolean mateOnly) {
            this.read = read;
            this.position = (int) position;
            this.readOnly = readOnly;
            this.mateOnly = mateOnly;
        }

        /**
         * Narrowing works only on a whole-pair entry; narrowing an entry that is already narrowed
         * throws IllegalStateException.
         */
        public ReadEntry readOnly() {
            if (readOnly || mateOnly) throw new IllegalStateException();
            return new ReadEntry(read, position, true, false);
        }

        public ReadEntry mateOnly() {
            if (readOnly || mateOnly) throw new IllegalStateException();
            return new ReadEntry(read, position, false, true);
        }

        public AssemblerInput.Read getRead() {
            return read;
        }

        /**
         * Used in direct mode. A whole-pair entry returns the original Read unchanged, with its
         * referenced documents; a narrowed one builds a new single-sequence Read and keeps the
         * referenced document only when asked.
         */
        private AssemblerInput.Read select(boolean withReferencedDocument) {
            if (!readOnly && !mateOnly) return read;
            if (readOnly) {
                return new AssemblerInput.Read(read.getRead(),
                        withReferencedDocument? read.getReadReferencedDocument() : null);
            } else if (mateOnly) {
                return new AssemblerInput.Read(read.getMate(),
                        withReferencedDocument? read.getMateReferencedDocument() : null);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Represents a temporary file containing read records.
     */
    private class TempReadFile {
        /**
         * Set to null once closed, which discard checks before closing.
         */
        private GeneiousObjectOutputStream writer;
        private File file;
        /**
         * readCount bounds the read loop in replay, and maxPosition sizes its bit sets.
         */
        private int readCount = 0;
        private int maxPosition;

        private TempReadFile() throws DocumentOperationException {
            try {
                file = FileUtilities.createTempFile("reads", ".dat", true);
                writer = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 100);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Each record is an int position followed by the two flags. Duplicate records are allowed
         * and collapse during replay.
         */
        public void write(ReadEntry entry) throws DocumentOperationException {
            if (entry.position > maxPosition) {
                maxPosition = entry.position;
            }
            try {
                writer.writeInt(entry.position);
                writer.writeBoolean(entry.readOnly);
                writer.writeBoolean(entry.mateOnly);
                readCount++;
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Closing the writer first flushes buffered records so the reader sees all of them; after
         * this no further write is possible.
         */
        public void replay(boolean used, ProgressListener progress) throws DocumentOperationException {
            try {
                writer.close();
                writer = null;

                GeneiousObjectInputStream reader = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

                BitSet readSet = new BitSet(maxPosition + 1);
                BitSet mateSet = new BitSet(maxPosition + 1);

                for (long i = 0; i < readCount; i++) {
                    int readNumber = reader.readInt();
                    boolean readOnly = reader.readBoolean();
                    boolean mateOnly = reader.readBoolean();

                    // A readOnly record and a mateOnly record for the same position together set
                    // both bits, so the whole pair is delivered.
                    if (readOnly) {
                        readSet.set(readNumber, true);
                    } else if (mateOnly) {
                        mateSet.set(readNumber, true);
                    } else {
                        readSet.set(readNumber, true);
                        mateSet.set(readNumber, true);
                    }
                }
                reader.close();

                // Release the storage trivially
                discard();

                // The input is read again from the start, and readNumber counts pairs; it must
                // line up with the positions recorded when writing.
                AssemblerInput.Reads inputReads = input.getReads();
                int readNumber = 0;
                long totalReads = input.getNumberOfReadSequences();
                while (inputReads.hasNext()) {
                    if ((readNumber & 0x400) == 0 && progress.setProgress(readNumber, totalReads)) throw new DocumentOperationException.Canceled();
                    AssemblerInput.Read read = inputReads.getNextReadPair();
                    boolean isRead = readSet.get(readNumber);
                    boolean isMate = mateSet.get(readNumber);
                    // With both bits set, the pair is passed on as the input supplied it. With one
                    // bit set, only that half is rebuilt, and its referenced document is dropped
                    // unless keepReferencedDocuments is set.
                    if (isRead || isMate) {
                        if (!isMate) {
                            read = new AssemblerInput.Read(read.getRead(),
                                    keepReferencedDocuments ? read.getReadReferencedDocument() : null);
                        } else if (!isRead) {
                            read = new AssemblerInput.Read(read.getMate(),
                                    keepReferencedDocuments ? read.getMateReferencedDocument() : null);
                        }
                        if (used) {
                            callback.addUsedRead(read, ProgressListener.EMPTY);
                        } else {
                            callback.addUnusedRead(read, ProgressListener.EMPTY);
                        }
                    }
                    readNumber++;
                }

            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        /**
         * Can run more than once: replay calls it, and dispose calls it again, by which time
         * writer is null and only the file deletion repeats.
         */
        public void discard() throws DocumentOperationException {
            try {
                if (writer != null) writer.close();
                writer = null;
                file.delete();
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Spools exist only when not direct and the matching flag is set; without a spool, addUsed or
     * addUnused quietly drops the read.
     */
    public ReadSpooler(AssemblerInput input, Assembler.Callback callback, boolean direct, boolean keepReferencedDocuments, boolean usedSpool, boolean unusedSpool) throws DocumentOperationException {
        this.input = input;
        this.callback = callback;
        this.direct = direct;
        this.keepReferencedDocuments = keepReferencedDocuments;
        if (!direct) {
            if (usedSpool) this.usedSpool = new TempReadFile();
            if (unusedSpool) this.unusedSpool = new TempReadFile();
        }
    }

    /**
     * Mark the given read as unused.
     *
     * @param read unused read to record
     * @throws DocumentOperationException on error
     */
    public void addUnused(ReadEntry read) throws DocumentOperationException {
        if (direct) {
            callback.addUnusedRead(read.select(keepReferencedDocuments), ProgressListener.EMPTY);
        } else if (unusedSpool != null) {
            unusedSpool.write(read);
        }
    }

    /**
     * Mark the given read as used
     *
     * @param read used read to record
     */
    public void addUsed(ReadEntry read) throws DocumentOperationException {
        if (direct) {
            callback.addUsedRead(read.select(keepReferencedDocuments), ProgressListener.EMPTY);
        } else if (usedSpool != null) {
            usedSpool.write(read);
        }
    }

    /**
     * Does nothing in direct mode, because the reads already went to the callback. Unused reads
     * replay in the first half of the progress and used reads in the second, then the spool files
     * are deleted.
     */
    public void finish(ProgressListener progress) throws DocumentOperationException {
        if (direct) return;

        CompositeProgressListener listener = new CompositeProgressListener(progress, 2);
        if (unusedSpool != null) unusedSpool.replay(false, listener);
        listener.beginNextSubtask();
        if (usedSpool != null) usedSpool.replay(true, listener);
        dispose();
    }

    /**
     * Nulling the fields makes later calls do nothing and makes the add methods drop reads.
     */
    public void dispose() throws DocumentOperationException {
        if (usedSpool != null) usedSpool.discard();
        if (unusedSpool != null) unusedSpool.discard();
        usedSpool = null;
        unusedSpool = null;
    }

}
