/*
 * Writes each read's blast results to shared ResultFile temp files during the search, then serves
 * them back by read number. store appends a read's list to the current file, recording the file id
 * in the read's shiftAmount and the start offset in leftPadding. fetch later uses those two fields
 * to seek to the list. Callers must call finishWriting before newLookup, and each StoreLookup
 * opens at most one reader per file, only when first needed.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the blast results of all the reads. Each read has its results stored in one file.
 */
public class ResultStore {
    public class StoreLookup {
        private ResultFile.ResultReader[] readers;

        private StoreLookup() {
            readers = new ResultFile.ResultReader[stores.size()];
        }

        public List<ContigBlastResult> fetch(int read, GeneiousBlast.b.b_2 rules, ContigFilter filter, int maxResults) throws IOException {
            AssemblyRead assemblyRead = context.reads[read];
            int storeIndex = assemblyRead.shiftAmount;
            // A shiftAmount of -1 marks a read with no stored results, so no file is opened.
            if (storeIndex == -1) {
                return Collections.emptyList();
            }
            ResultFile.ResultReader reader = readers[storeIndex];
            if (reader == null) {
                ResultFile store = stores.get(storeIndex);
                // openReader throws IllegalStateException if the file's writer has not been closed
                // yet.
                reader = store.openReader();
                readers[storeIndex] = reader;
            }
            return reader.readResults(assemblyRead.leftPadding, read, rules, filter, maxResults);
        }

        public void closeQuietly() {
            try {
                closeReaders();
            } catch (IOException e) {
                // ignored
            }
        }

        public void close() throws DocumentOperationException {
            try {
                closeReaders();
            } catch(IOException e) {
                throw new DocumentOperationException("Clean up failed", e);
            }
        }

        public void closeReaders() throws IOException {
            if (readers != null) {
                for (ResultFile.ResultReader reader : readers) {
                    if (reader != null) {
                        reader.close();
                    }
                }
                // Nulling the array makes repeated calls do nothing.
                readers = null;
            }
        }
    }

    private final List<ResultFile> stores = new ArrayList<ResultFile>();
    private final AssemblyContext context;

    public StoreLookup newLookup() {
        if (!finished) {
            throw new IllegalStateException();
        }
        return new StoreLookup();
    }

    private boolean finished = false;

    public ResultStore(AssemblyContext context) {
        this.context = context;
    }

    public void finishWriting() {
        finished = true;
    }

    public void closeAll() {
        for (ResultFile store : stores) {
            store.delete();
        }
    }

    /**
     * Returns the file the next call should append to, which the caller passes back as current.
     * Passing null creates a new file whose id equals its index in stores; it is added under the
     * lock on stores so concurrent callers get distinct ids.
     */
    public ResultFile store(ResultFile current, int read, List<ContigBlastResult> results) throws IOException {
        AssemblyRead assemblyRead = context.reads[read];
        if (results.isEmpty()) {
            assemblyRead.shiftAmount = -1;
            assemblyRead.leftPadding = 0;
            return current;
        }
        if (current == null) {
            synchronized (stores) {
                current = new ResultFile(stores.size());
                stores.add(current);
            }
        }

        int offset = current.append(results);

        assemblyRead.shiftAmount = current.getId();
        assemblyRead.leftPadding = offset;

        // Once an append starts at or beyond 1,000,000,000 bytes, the file is closed and null is
        // returned, so the next non-empty store starts a new file.
        if (offset >= 1000000000) {
            current.close();
            current = null;
        }
        return current;
    }
}
