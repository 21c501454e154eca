/*
 * Hands the reads an assembly used or left unused to an Assembler.Callback. In direct mode,
 * addUsed and addUnused forward each selection at once. Otherwise each selection is written as a
 * position and two flags to a temporary ReadBuffer file, and flush replays the buffers by walking
 * the input reads again and passing on the recorded ones in input order, unused before used. A
 * buffer exists only if its create flag was set; selections for a missing buffer are dropped.
 * close, which flush also calls at the end, deletes the files.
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
 * Passes used and unused reads to the assembler callback, either directly or by buffering
 * their positions in temporary files and replaying them in the original order of the input reads.
 */
public class ReadSplitter {
    private final AssemblerInput input;
    private Assembler.Callback callback;

    private boolean directMode;
    private final boolean keepReferenceDocuments;
    private ReadBuffer usedBuffer;
    private ReadBuffer unusedBuffer;

    /**
     * A read pair at an input position, either whole or narrowed to just the read or just the
     * mate.
     */
    public static class ReadSelection {
        private final AssemblerInput.Read read;
        private final int position;
        private final boolean useRead, useMate;

        /**
         * The long position is cast to int when stored.
         */
        public ReadSelection(AssemblerInput.Read read, long position) {
            this(read, position, false, false);
        }

        private ReadSelection(AssemblerInput.Read read, long position, boolean useRead, boolean useMate) {
            this.read = read;
            this.position = (int)position;
            this.useRead = useRead;
            this.useMate = useMate;
        }

        /**
         * Narrowing can happen only once, from a whole-pair selection; calling asRead or asMate on
         * a narrowed one throws.
         */
        public ReadSelection asRead() {
            if(useRead || useMate) throw new IllegalStateException();
            return new ReadSelection(read, position, true, false);
        }

        public ReadSelection asMate() {
            if(useRead || useMate) throw new IllegalStateException();
            return new ReadSelection(read, position, false, true);
        }

        public AssemblerInput.Read getRead() {
            return read;
        }

        /**
         * A whole pair passes through unchanged. A narrowed selection becomes a single-sequence
         * Read that keeps its referenced document only if keepReferenceDocuments is set.
         */
        private AssemblerInput.Read toSelectedRead(boolean keepReferenceDocuments) {
            if(! useRead && ! useMate) return read;

            if(useRead) {
                return new AssemblerInput.Read(read.getRead(), keepReferenceDocuments ? read.getReadReferencedDocument() : null);
            } else if(useMate) {
                return new AssemblerInput.Read(read.getMate(), keepReferenceDocuments ? read.getMateReferencedDocument() : null);
            }
            throw new IllegalStateException();
        }
        
    }

    /**
     * Buffers are created only in buffered mode and only for the kinds requested, and each opens
     * its own temporary file.
     */
    public ReadSplitter(AssemblerInput input, Assembler.Callback callback, boolean directMode, boolean keepReferenceDocuments, boolean createUsedReadBuffer, boolean createUnusedReadBuffer) throws DocumentOperationException {
        this.input = input;
        this.callback = callback;
        this.directMode = directMode;
        this.keepReferenceDocuments = keepReferenceDocuments;
        if(! directMode) {
            if(createUsedReadBuffer) usedBuffer = new ReadBuffer();
            if(createUnusedReadBuffer) unusedBuffer = new ReadBuffer();
        }
    }

    /**
     * Stores each selection as a fixed record of an int position and two booleans. replay reads
     * back exactly count records, because the file has no header.
     */
    private class ReadBuffer {
        private GeneiousObjectOutputStream stream;
        private File file;
        private int count = 0;
        /**
         * Largest recorded position, used to size the replay bitsets.
         */
        private int maxPosition;

        private ReadBuffer() throws DocumentOperationException {
            try {
                file = FileUtilities.createTempFile("reads", ".dat", true);
                stream = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)), 100);
            } catch (IOException ex) {
                throw new DocumentOperationException(ex);
            }
        }

        public void add(ReadSelection selection) throws DocumentOperationException {
                if(selection.position > maxPosition) maxPosition = selection.position;
                try {
                    stream.writeInt(selection.position);
                    stream.writeBoolean(selection.useRead);
                    stream.writeBoolean(selection.useMate);
                    count++;
                } catch (IOException ex) {
                    throw new DocumentOperationException(ex);
                }
        }

        /**
         * Closes the writer first, so no add may follow. Records are folded into two bitsets: a
         * read-only record sets the read bit, a mate-only record sets the mate bit, and a whole
         * pair sets both. Duplicates merge, so a read-only record and a mate-only record at the
         * same position replay as the whole pair.
         */
        public void replay(boolean replayUsed, ProgressListener progressListener) throws DocumentOperationException {

            try {
                stream.close();
                stream = null;

                GeneiousObjectInputStream inputStream = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

                BitSet usedReadBitset = new BitSet(maxPosition+1);
                BitSet usedMateBitset = new BitSet(maxPosition+1);

                for(long expectedCount = 0; expectedCount < count; expectedCount++) {
                    int readPosition = inputStream.readInt();
                    boolean isRead = inputStream.readBoolean();
                    boolean isMate = inputStream.readBoolean();

                    if(isRead) {
                        usedReadBitset.set(readPosition, true);
                    } else if(isMate) {
                        usedMateBitset.set(readPosition, true);
                    } else {
                        usedReadBitset.set(readPosition, true);
                        usedMateBitset.set(readPosition, true);
                    }
                }
                inputStream.close();
                deleteFile();

                // The input is walked from its start and currentPosition counts pairs. Recorded
                // positions must therefore be zero-based indexes of pairs in this walk.
                AssemblerInput.Reads reads = input.getReads();
                int currentPosition = 0;
                long expectedTotal = input.getNumberOfReadSequences();

                while(reads.hasNext()) {
                    // Progress and cancel are checked only while bit 0x400 of the position is
                    // clear, e.g. at every position from 0 to 1023 and from 2048 to 3071, but at
                    // none from 1024 to 2047.
                    if((currentPosition & 0x400) == 0 && progressListener.setProgress(currentPosition, expectedTotal)) {
                        throw new DocumentOperationException.Canceled();
                    }

                    AssemblerInput.Read nextRead = reads.getNextReadPair();
                    boolean readSelected = usedReadBitset.get(currentPosition);
                    boolean mateSelected = usedMateBitset.get(currentPosition);

                    if (!readSelected && !mateSelected) { // neither the read nor the mate was recorded, skip
                        currentPosition++;
                        continue;
                    }

                    if(! mateSelected) { // only the read was recorded, so turn it into a single read
                        nextRead = new AssemblerInput.Read(nextRead.getRead(), keepReferenceDocuments ? nextRead.getReadReferencedDocument() : null);
                    } else if(! readSelected) { // only the mate was recorded, so turn it into a single read
                        nextRead = new AssemblerInput.Read(nextRead.getMate(), keepReferenceDocuments ? nextRead.getMateReferencedDocument() : null);
                    }

                    // Each read is passed with ProgressListener.EMPTY. Progress is reported only
                    // through the listener given to replay.
                    if (replayUsed) {
                        callback.addUsedRead(nextRead, ProgressListener.EMPTY);
                    } else {
                        callback.addUnusedRead(nextRead, ProgressListener.EMPTY);
                    }

                    currentPosition++;
                }
            } catch(IOException ex) {
                throw new DocumentOperationException(ex);
            }
        }

        /**
         * Closes the writer if it is still open and deletes the file. Deleting a file that is
         * already gone only makes File.delete return false, so the calls from both replay and
         * close do not throw.
         */
        public void deleteFile() throws DocumentOperationException {
            try {
                if(stream != null) stream.close();
                stream = null;
                file.delete();
            } catch(IOException ex) {
                throw new DocumentOperationException(ex);
            }
        }
    }

    /**
     * Direct mode converts and forwards the selection now. Buffered mode records only its position
     * and flags, so the Read object itself is not kept.
     */
    public void addUnused(ReadSelection selection) throws DocumentOperationException {
        if(directMode) {
            callback.addUnusedRead(selection.toSelectedRead(keepReferenceDocuments), ProgressListener.EMPTY);
        } else {
            if(unusedBuffer != null) unusedBuffer.add(selection);
        }
    }

    public void addUsed(ReadSelection selection) throws DocumentOperationException {
        if(directMode) {
            callback.addUsedRead(selection.toSelectedRead(keepReferenceDocuments), ProgressListener.EMPTY);
        } else {
            if(usedBuffer != null) usedBuffer.add(selection);
        }
    }

    /**
     * Replays unused reads in the first half of the progress and used reads in the second, then
     * closes. In direct mode every read was already sent, so there is nothing to do.
     */
    public void flush(ProgressListener progressListener) throws DocumentOperationException {
        if(directMode) {
            return;
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        if(unusedBuffer != null) unusedBuffer.replay(false, compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        if(usedBuffer != null) usedBuffer.replay(true, compositeProgressListener);
        close();
    }

    /**
     * Deletes both temporary files and drops the buffers, so later buffered addUsed or addUnused
     * calls are ignored.
     */
    public void close() throws DocumentOperationException {
        if(usedBuffer != null) {
            usedBuffer.deleteFile();
        }
        if(unusedBuffer != null) {
            unusedBuffer.deleteFile();
        }
        usedBuffer = null;
        unusedBuffer = null;
    }

}
