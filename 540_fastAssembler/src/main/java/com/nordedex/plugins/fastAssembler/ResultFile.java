package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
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

/**
 * Stores read blast results in a temporary file. One of these is normally shared among many reads;
 * The first read to blast starts a file. Later reads see that the file is under a given size already and
 * so allocate it to themselves as well.
 */
public class ResultFile {
    private File file;
    private DataOutput output;
    private int offset;
    private BufferedOutputStream bufferedOut;
    private MappedByteBuffer mapped;
    private int id;
    private boolean closed = false;

    /**
     * Ids are positions in ResultStore's list. Writes are buffered until close.
     */
    public ResultFile(int id) throws IOException {
        file = FileUtilities.createTempFile("assemblyData", ".dat", false);
        bufferedOut = new BufferedOutputStream(new FileOutputStream(file));
        output = new DataOutputStream(bufferedOut);
        offset = 0;
        this.id = id;
    }

    public void delete() {
        if (mapped != null) {
            release(mapped);
            mapped = null;
        }
        if (file.exists() && !file.delete()) {
            String error = "Why couldn't we delete " + file.getPath();
            com.nordedex.geneious.common.b.b.a(error);
            // This fires only when assertions are enabled.
            assert false : error;
        }
    }

    public int getId() {
        return id;
    }

    public void closeQuietly() {
        try {
            close();
        } catch (IOException ignore) {

        }
    }
    /**
     * Flushes buffered results. openReader refuses to open a reader until this has run.
     */
    public void close() throws IOException {
        if (bufferedOut != null) {
            bufferedOut.close();
        }
        output = null;
        bufferedOut = null;
    }

    /**
     * Writes blast results to file.
     *
     * @param list results to write
     * @return offset in file where the results were written
     * @throws java.io.IOException if there was a problem writing to the file
     */
    public int append(List<ContigBlastResult> list) throws IOException {
        // The layout is a 4-byte count followed by each result as written by writeTo, which
        // returns its byte length. For example, the first call returns 0, and the next returns 4
        // plus the bytes of the first list.
        int ret = offset;
        output.writeInt(list.size());
        offset += 4;
        for (ContigBlastResult result : list) {
            offset += result.writeTo(output);
        }
        return ret;
    }

    /**
     * When a mapped buffer exists, each reader gets its own duplicate so read positions do not
     * interfere. Otherwise the reader uses a RandomAccessFile.
     */
    public synchronized ResultReader openReader() throws FileNotFoundException {
        if (output != null) {
            throw new IllegalStateException("finishedWriting not called yet");
        }
        return new ResultReader(file, mapped != null ? mapped.duplicate() : null);
    }

    public void release(Object blah) {

    }

    /**
     * Reads blast results seeking to the given offset in the current file.
     */
    public class ResultReader {
        private File file;
        private ByteBuffer buffer;
        private RandomAccessFile raf;

        public ResultReader(File file, ByteBuffer buffer) {
            this.file = file;
            this.buffer = buffer;
        }

        /**
         * @param offset offset into the file where the results start.
         * @return a list of blast results for this offset that are not rejected by the rules or the filter
         * @throws java.io.IOException if there was a problem reading the file.
         */
        public List<ContigBlastResult> readResults(int offset, int index, GeneiousBlast.b.b_2 rules, ContigFilter filter, int maxResults) throws IOException {
            // Results rejected by the rules or the filter are skipped. Reading stops once
            // maxResults results are kept; a maxResults of 0 or less never matches, so every kept
            // result is returned.
            int count;
            DataInput stream = null;
            if (buffer != null) {
                buffer.position(offset);
                count = buffer.getInt();
            } else {
                if (raf == null) {
                    // Opened on first use and reused for later offsets.
                    raf = new RandomAccessFile(file, "r");
                }

                raf.seek(offset);

                // The buffered stream reads ahead of the seek position, which is harmless because
                // every call seeks again.
                stream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(raf), 64));
                count = stream.readInt();
            }
            if (count == 0) {
                return Collections.emptyList();
            }
            List<ContigBlastResult> ret = new ArrayList<ContigBlastResult>();
            for (int i = 0; i < count; ++i) {
                ContigBlastResult tmpHit = buffer != null ? ContigBlastResult.readFrom(buffer) : ContigBlastResult.readFrom(stream);
                if (rules != null && rules.a(index, tmpHit.sequenceNumberOfBestHit)) {
                    continue;
                }
                if (filter != null && filter.shouldSkip(index, tmpHit)) {
                    continue;
                }
                ret.add(tmpHit);
                if (ret.size() == maxResults) {
                    return ret;
                }
            }
            return ret;
        }

        public void close() throws IOException {
            if (raf != null) {
                raf.close();
            }
            raf = null;
            if (buffer != null) {
                release(buffer);
            }
            buffer = null;
            file = null;
        }
    }
}
