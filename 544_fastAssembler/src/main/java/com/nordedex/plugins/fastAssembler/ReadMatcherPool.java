/*
 * Stores each read's match list in numbered HitWriters and later reads the lists back through
 * Searchers. assignMatches appends a read's matches and records on its ContigRead the writer id in
 * minStart and the count returned by append in extraEnd. search uses those two fields to find the
 * stored matches. Call freeze after all matches are assigned, then create Searchers; each Searcher
 * sizes its cursor array from the writer count at creation.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReadMatcherPool {
    private final List<HitWriter> hitWriters = new ArrayList<HitWriter>();
    private final AssemblyState input;
    /**
     * createSearcher refuses to run until this is set.
     */
    private boolean frozen = false;

    public ReadMatcherPool(AssemblyState input) {
        this.input = input;
    }

    public Searcher createSearcher() {
        if (!frozen) {
            throw new IllegalStateException();
        }
        return new Searcher();
    }

    public void freeze() {
        frozen = true;
    }

    public class Searcher {
        /**
         * Sized once, so a writer added after this Searcher exists has no slot.
         */
        private HitWriter.Cursor[] cursors = new HitWriter.Cursor[hitWriters.size()];

        private Searcher() {
        }

        /**
         * minStart of -1 marks a read with no stored matches. Otherwise a cursor for that writer
         * is opened on first use and reused afterwards.
         */
        public List<ReadMatch> search(int readIndex, GeneiousBlast.BlastOptions.IgnoreSequenceCallback callback, SearchProgress progress, int maxResults) throws IOException {
            ContigRead read = input.contigReads[readIndex];
            int writerId = read.minStart;
            if (writerId == -1) {
                return Collections.emptyList();
            }
            HitWriter.Cursor cursor = cursors[writerId];
            if (cursor == null) {
                cursor = hitWriters.get(writerId).openCursor();
                cursors[writerId] = cursor;
            }
            return cursor.search(read.extraEnd, readIndex, callback, progress, maxResults);
        }

        public void close() throws IOException {
            for (HitWriter.Cursor cursor : cursors) {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Once closed, a Searcher cannot be searched again.
            cursors = null;
        }
    }

    public void releaseAll() {
        for (HitWriter hitWriter : hitWriters) {
            hitWriter.release();
        }
    }

    /**
     * Returns the writer to pass in for the next read, so callers thread it from call to call.
     * Empty matches store nothing and return the writer unchanged.
     */
    public HitWriter assignMatches(HitWriter hitWriter, int readIndex, List<ReadMatch> matches) throws IOException {
        ContigRead read = input.contigReads[readIndex];
        if (matches.isEmpty()) {
            read.minStart = -1;
            read.extraEnd = 0;
            return hitWriter;
        }
        if (hitWriter == null) {
            // Locked so concurrent callers each get an id equal to the writer's position in the
            // list.
            synchronized (hitWriters) {
                hitWriter = new HitWriter(hitWriters.size());
                hitWriters.add(hitWriter);
            }
        }
        int count = hitWriter.append(matches);
        read.minStart = hitWriter.getId();
        read.extraEnd = count;
        // A writer whose count reaches 1,000,000,000 is closed and null is returned, so the next
        // call creates a fresh writer.
        if (count >= 1000000000) {
            hitWriter.close();
            hitWriter = null;
        }
        return hitWriter;
    }
}
