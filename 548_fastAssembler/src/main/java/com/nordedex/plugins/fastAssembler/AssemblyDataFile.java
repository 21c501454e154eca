/*
 * Spills lists of f records to a temporary file and reads them back by offset. Each write appends
 * an int count followed by the records and returns the byte offset where that block starts; the
 * caller keeps the offset and later passes it to Reader.read. Writing must be ended with
 * finishWriting before openReader, which refuses to open a reader while output is still set. Each
 * Reader keeps its own file handle or buffer copy, and delete removes the file once reading is
 * done.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;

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

import unnamed.bI;
import unnamed.v;

public class AssemblyDataFile {

    private File file;
    private DataOutput output;
    private BufferedOutputStream bufferedOutput;
    private boolean finished = false;
    /**
     * Running byte count, which gives the offset that the next write returns.
     */
    private int bytesWritten = 0;
    private MappedByteBuffer mappedBuffer;
    private int count;

    public AssemblyDataFile(int count) throws IOException {

        file = FileUtilities.createTempFile("assemblyData", ".dat", false);
        bufferedOutput = new BufferedOutputStream(new FileOutputStream(file));
        output = new DataOutputStream(bufferedOutput);

        this.count = count;

    }

    /**
     * If deletion fails, the failure is logged and, with assertions enabled, also raises an
     * AssertionError.
     */
    public void delete() {
        if (mappedBuffer != null) {
            release(mappedBuffer);
            mappedBuffer = null;
        }
        if (file.exists() && !file.delete()) {
            String message = "Why couldn't we delete " + file.getPath();
            bI.a(message);
            assert false : message;
        }
    }

    public int getCount() {
        return count;
    }

    public void finishWriting() throws IOException {
        // Closing the buffered stream flushes pending bytes to the file; clearing output tells
        // openReader that writing is done.
        bufferedOutput.close();
        output = null;
        bufferedOutput = null;
    }

    /**
     * For example, the first call returns 0, and the next returns 4 plus the byte counts that f.a
     * reported for the first call's records.
     */
    public int write(List<f> data) throws IOException {

        int offset = bytesWritten;

        output.writeInt(data.size());
        bytesWritten+=4;

        for (f calc : data) {
            bytesWritten += calc.a(output);
        }


        //return offset
        return offset;
    }

    public synchronized Reader openReader() throws FileNotFoundException {
        if (output != null) {
            throw new IllegalStateException("finishedWriting not called yet");
        }

        // A duplicate shares content with the mapped buffer but has its own position, so readers
        // do not move each other.
        return new Reader(file, mappedBuffer != null ? mappedBuffer.duplicate() : null);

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
         * Decodes the block written at offset, drops records that either filter rejects for the
         * given read, and stops once maxMatches records are kept. A maxMatches of zero or less
         * never equals the list size, so the whole block is read.
         */
        public List<f> read(int offset, int read, v.d.b skipCount, z skipIfPresent, int maxMatches) throws IOException {

            int count;
            DataInput input = null;

            if (buffer != null) {
                buffer.position(offset);
                count = buffer.getInt();
            } else {
                // The file is opened on first use and kept open across calls until close.
                if (randomAccessFile == null) {
                    randomAccessFile = new RandomAccessFile(file, "r");
                }

                randomAccessFile.seek(offset);

                // A new small buffered stream is built on each call because the shared file has
                // just been repositioned.
                input = new DataInputStream(
                        new BufferedInputStream(
                                new InputStreamFromRandomAccessFile(randomAccessFile), 64));

                count = input.readInt();
            }
            if (count == 0) {
                // An empty block yields an immutable empty list.
                return Collections.emptyList();
            }


            List<f> calculations = new ArrayList<f>();
            for (int i = 0; i < count; i++) {
                f calc =  buffer != null ? f.a(buffer) : f.a(input);

                if (skipCount != null && skipCount.a(read, calc.a_3)) {
                    continue;
                }
                if (skipIfPresent != null && skipIfPresent.a(read, calc)) {
                    continue;
                }

                calculations.add(calc);
                if (calculations.size() == maxMatches) {
                    break;
                }
            }

            return calculations;
        }

        /**
         * Fields are cleared afterwards, so a second call does nothing.
         */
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

    // Buffers are left to the garbage collector.
    public void release(Object o) {
    }
}
