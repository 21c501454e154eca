/*
 * Stores lists of ContigBlastResult and hands back, for each list, the byte offset where its
 * serialized block starts, so later lookups need only that int. Lists are kept in a LinkedHashMap
 * while the total stays at or below 1000 results, with their bytes still written to an in-memory
 * stream to advance the offset. The first list that pushes the total past 1000 causes every held
 * list to be rewritten to a temporary file, and all later writing goes there. Writing must be
 * ended with closeStream before openReader, and each ContigResultReader then serves lists by
 * offset from the map, a byte buffer or the file.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Stores lists of contig blast results.
 *
 *  Lists are kept in memory until they hold more than 1000 results in total,
 *  after which all of them are written to a temporary file.
 *  Each list is addressed by the byte offset it was written at.
 */
public class ContigResultStore {

    private File tempFile;
    private DataOutput output;
    private BufferedOutputStream fileOut;

    private boolean finished = false;
    private MappedByteBuffer mappedBuffer;
    private int blockSize;

    /**
     * Byte offset where the next block will start; it is the value addResults returns for the list
     * being added.
     */
    private int offset = 0;

    /**
     * Total number of results held in inMemoryResults, checked against the 1000 limit.
     */
    private int pendingCount = 0;
    /**
     * Keyed by block offset; insertion order matters because the lists are rewritten to the file
     * in this order. It becomes null once results have moved to the file.
     */
    private Map<Integer, List<ContigBlastResult>> inMemoryResults = new LinkedHashMap<Integer, List<ContigBlastResult>>();

    public ContigResultStore(int blockSize) throws IOException {
        // Until the store spills to a file, blocks go to a throwaway in-memory stream so that
        // offsets are counted exactly as the file will later lay them out.
        output = new DataOutputStream(new BufferedOutputStream(new ByteArrayOutputStream()));
        this.blockSize = blockSize;
    }

    public void dispose() {
        if (mappedBuffer != null) {
            releaseBuffer(mappedBuffer);
            mappedBuffer = null;
        }
        // A failed delete is logged and, with assertions enabled, raises an AssertionError.
        if (tempFile != null && FileUtilities.exists(tempFile)) {
            if(!tempFile.delete()) {
                String message = "Why couldn't we delete " + tempFile.getPath();
                Logs.info(message);
                assert false : message;
            }
        }
        inMemoryResults = null;
    }

    /**
     * Hook called with a buffer that is no longer needed, from both dispose and
     * ContigResultReader.close. It does nothing here, so a subclass can override it to free buffer
     * resources.
     */
    public void releaseBuffer(Object buffer) {
        //does nothing by default
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void closeQuietly() {
        try {
            closeStream();
        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Clearing output is what openReader checks, so this must run before any reader is opened; in
     * memory mode only the reference is dropped.
     */
    public void closeStream() throws IOException {
        if (fileOut != null) {
            fileOut.close();
        }
        output = null;
        fileOut = null;
    }

    public int addResults(List<ContigBlastResult> results) throws IOException {
        // Spilling restarts at offset 0 and writes the held lists in the order they were added, so
        // each lands at the offset already returned for it, as long as writeTo writes the same
        // bytes again. After this the map is null, and every later list goes only to the file.
        if(inMemoryResults != null && pendingCount + results.size() > 1000) {
            offset = 0;
            tempFile = FileUtilities.createTempFile("assemblyData", ".dat", false);
            fileOut = new BufferedOutputStream(new FileOutputStream(tempFile));
            output = new DataOutputStream(fileOut);
            for (List<ContigBlastResult> result : inMemoryResults.values()) {
                writeBlock(result);
            }
            inMemoryResults = null;
        }
        if (inMemoryResults != null) {
            inMemoryResults.put(offset, results);
            pendingCount += results.size();
        }
        // Runs in both modes; in memory mode it only advances offset to where the next block would
        // start.
        return writeBlock(results);
    }

    /**
     * Block layout is a 4-byte result count followed by each result as written by writeTo, whose
     * return value is its byte size. For example, two results of 20 bytes each move offset from 0
     * to 44, and the block's offset 0 is returned.
     */
    private int writeBlock(List<ContigBlastResult> results) throws IOException {
        int currentOffest = offset;
        output.writeInt(results.size());
        offset += 4;
        for (ContigBlastResult result : results) {
            offset += result.writeTo(output);
        }
        return currentOffest;
    }

    public synchronized ContigResultReader openReader() throws FileNotFoundException {
        if (output != null) {
            throw new IllegalStateException("finishedWriting not called yet");
        }

        // Each reader gets its own duplicate of the mapped buffer so its position does not move
        // other readers. When results never left memory, the reader gets the live map.
        return new ContigResultReader(
                tempFile,
                mappedBuffer != null ? mappedBuffer.duplicate() : null, inMemoryResults
        );
    }

    /**
     * Inner class, so close can call the owning store's releaseBuffer hook.
     */
    public class ContigResultReader {
        private File file;
        private ByteBuffer buffer;
        private RandomAccessFile randomAccessFile;

        private Map<Integer, List<ContigBlastResult>> memoryResults;

        public ContigResultReader(File file, ByteBuffer buffer, Map<Integer, List<ContigBlastResult>> memoryResults) {
            this.file = file;
            this.buffer = buffer;
            this.memoryResults = memoryResults;
        }

        public List<ContigBlastResult> readResults(int offset, int databaseSequenceId,
                                                   GeneiousBlast.b.b_2 blastFilter,
                                                   ResultFilter resultFilter,
                                                   int maxResultsForSpecificContig) throws IOException {

            // A non-null map means results never reached a file, so the offset is looked up as a
            // key instead of being read.
            if(memoryResults != null) {
                List<ContigBlastResult> results = memoryResults.get(offset);
                if(results.isEmpty()) {
                    return Collections.emptyList();
                }

                List<ContigBlastResult> findResults = new ArrayList<ContigBlastResult>();
                for(ContigBlastResult result : results) {
                    if (blastFilter != null && blastFilter.a(databaseSequenceId, result.querySequenceId)) {
                        continue;
                    }
                    if (resultFilter != null && resultFilter.isExcluded(databaseSequenceId, result)) {
                        continue;
                    }
                    findResults.add(result);
                    // The limit is checked for equality after each add, so a limit of zero or less
                    // never stops the loop and all passing results are returned.
                    if (findResults.size() == maxResultsForSpecificContig) {
                        break;
                    }
                }
                return findResults;
            }

            DataInput input = null;
            final int resultCount;
            if (buffer != null) {
                buffer.position(offset);
                resultCount =buffer.getInt();
            } else {
                // The file is opened once per reader and reused. Each call seeks and wraps a fresh
                // small buffered stream, so bytes read ahead by an earlier call are never mixed
                // in.
                if (randomAccessFile == null) {
                    randomAccessFile = new RandomAccessFile(file, "r");
                }
                randomAccessFile.seek(offset);
                input = new DataInputStream(
                        new BufferedInputStream(new InputStreamFromRandomAccessFile(randomAccessFile), 64)
                );

                resultCount = input.readInt();
            }

            if(resultCount == 0) {
                return Collections.emptyList();
            }

            //todo consider returning iterator to user so that if they early out of this loop we don't have
            // do all the processing
            List<ContigBlastResult> findResults = new ArrayList<ContigBlastResult>();
            for (int i=0; i < resultCount; i++) {
                // Every record is read, even ones then filtered out, because records follow one
                // another from the current position.
                ContigBlastResult result = buffer != null ? ContigBlastResult.readFrom(buffer) : ContigBlastResult.readFrom(input);
                if (blastFilter != null && blastFilter.a(databaseSequenceId, result.querySequenceId)) {
                    continue;
                }
                if (resultFilter != null && resultFilter.isExcluded(databaseSequenceId, result)) {
                    continue;
                }
                findResults.add(result);
                if (findResults.size() == maxResultsForSpecificContig) {
                    return findResults;
                }
            }
            return findResults;
        }

        /**
         *  Closes this reader and all associated resources
         * @throws IOException
         */
        public void close() throws IOException {
            // The reader drops its file and buffer references after closing and hands the buffer
            // to the store's releaseBuffer hook.
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }

            randomAccessFile = null;
            if(buffer != null) {
                releaseBuffer(buffer);
            }
            buffer = null;
            file = null;
        }
    }
}
