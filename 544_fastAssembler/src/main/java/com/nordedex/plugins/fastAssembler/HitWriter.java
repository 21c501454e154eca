/*
 * Spools lists of ReadMatch records into a temporary file and reads them back by byte position.
 * Each writeResults call appends a four-byte count followed by each match's own encoding, and
 * returns the offset where that block begins; callers keep that offset and later pass it to
 * Reader.readResults. finishWriting must be called before createReader. A Reader then reads from a
 * duplicate of the mapped buffer when one is held, and otherwise from the file through a
 * RandomAccessFile it opens lazily.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * For writing GeneiousBlast hits to disk from the batch contig assembler essentially it writes a list of ContigBlastResults
 * to disk using util.DataIOUtilities.
 */
public class HitWriter {
    private File tempFile;
    private DataOutput output;
    private BufferedOutputStream bufferedOutput;
    private MappedByteBuffer mappedData;
    private int count;
    private boolean finished = false;
    /**
     * Running byte total of everything written so far; its value just before a block is that
     * block's start offset.
     */
    private int bytesWritten = 0;

    public HitWriter(int count) throws IOException {
        tempFile = FileUtilities.createTempFile("assemblyData", ".dat", false);
        bufferedOutput = new BufferedOutputStream(new FileOutputStream(tempFile));
        output = new DataOutputStream(bufferedOutput);
        this.count = count;
    }

    /**
     * Any mapped buffer is released before the file is deleted. A failed delete is logged, and it
     * also fails an assertion when assertions are enabled.
     */
    public void delete() {
        if (mappedData != null) {
            release(mappedData);
            mappedData = null;
        }
        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                Logs.temp("Why couldn't we delete " + tempFile.getPath());
                assert false : "Why couldn't we delete " + tempFile.getPath();
            }
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * Closing the buffered stream flushes it and closes the file stream beneath it. The null
     * output is what createReader checks.
     */
    public void finishWriting() throws IOException {
        bufferedOutput.close();
        output = null;
        bufferedOutput = null;
    }

    /**
     * writes the given matches to the output stream
     *
     * @return the file position of the mapped buffer where the hits are stored
     * @throws java.io.IOException
     */
    public int writeResults(List<ReadMatch> tables) throws IOException {
        // Start offset of this block, taken before the count is written. Example: after one block
        // of 4 + 30 bytes, bytesWritten is 34, so the next call returns 34.
        int bytesWritten1 = bytesWritten;
        output.writeInt(tables.size());
        // writeInt always emits 4 bytes, and each ReadMatch.write returns its own byte count,
        // which keeps the running total equal to the file position.
        bytesWritten+=4;
        for (ReadMatch table : tables) {
            bytesWritten += table.write(output);
        }
        return bytesWritten1;
    }

    public void release(Object data) {
    }  

    public synchronized Reader createReader() throws FileNotFoundException {
        // Reading while the stream is still open could miss buffered bytes that have not yet
        // reached the file.
        if (output != null) {
            throw new IllegalStateException("finishedWriting not called yet");
        }
        // A duplicate shares the mapped content but has its own position, so each reader can seek
        // independently.
        return new Reader(tempFile, mappedData == null ? null : mappedData.duplicate());
    }

    public class Reader {
        private File file;
        private ByteBuffer buffer;
        private RandomAccessFile randomAccessFile;

        public Reader(File file, ByteBuffer buffer) {
            this.file = file;
            this.buffer = buffer;
        }

        /**
         *
         * @param filePos the position in the file where the hits are stored
         * @throws IOException if an error occured reading from the disk
         */
        public List<ReadMatch> readResults(int filePos, int queryNumber, GeneiousBlast.BlastOptions.IgnoreSequenceCallback callback, ReadFilter filter, int maxResultsToInclude) throws IOException {
            int bestHitsCount;
            DataInput input = null;
            // filePos must be a value returned by writeResults; any other position would be
            // decoded from the middle of a record.
            if (buffer != null) {
                buffer.position(filePos);
                bestHitsCount = buffer.getInt();
            } else {
                if (randomAccessFile == null) {
                    randomAccessFile = new RandomAccessFile(file, "r");
                }
                randomAccessFile.seek(filePos);

                // A fresh stream is wrapped around the file on every call, and every call seeks
                // first, so read-ahead left over from an earlier call is never used.
                input = new DataInputStream(new BufferedInputStream(new RandomAccessFileInputStream(randomAccessFile), 64));
                bestHitsCount = input.readInt();
            }
            if (bestHitsCount == 0) {
                return Collections.emptyList();
            }
            List<ReadMatch> result = new ArrayList<ReadMatch>();
            for (int j = 0; j < bestHitsCount; j++) {
                ReadMatch contigBlastResult = buffer != null ? ReadMatch.readFromBuffer(buffer) : ReadMatch.read(input);
                if (callback != null && callback.ignoreSequence(queryNumber, contigBlastResult.sequenceNumber)) {
                    continue;
                }
                if (filter != null && filter.filter(queryNumber, contigBlastResult)) {
                    continue;
                }
                result.add(contigBlastResult);
                // The cap is checked after filtering, so skipped matches do not count toward it. A
                // cap of zero or below never equals a non-empty size, so it sets no limit. Records
                // left in the block stay unread.
                if (result.size() == maxResultsToInclude) {
                    break;
                }
            }
            return result;
        }

        public void close() throws IOException {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            randomAccessFile = null;
            if (buffer != null) {
                release(buffer);
            }
            buffer = null;
            file = null;
        }
    }

}
