/*
 * Produces the SAM records for the reads of one alignment or sequence list, leaving out the
 * reference row. Records are built one per read by the RecordBuilder. In document order they are
 * built lazily as the caller pulls them. For coordinate order they are all built up front, sorted
 * by alignment start and then iterated. Both paths return the same SamRecordIterator type.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

/**
 * The records of one document's reads, in document order, or sorted by alignment start when the
 * header declares coordinate order. The reference row of an alignment gives no record; a read the
 * builder skips gives a null record.
 */
abstract class SamRecordIterator implements Iterator<SAMRecord> {

    static SamRecordIterator create(BamExportOptions options, RecordBuilder builder, SequenceAlignmentDocument alignment,
                                    List<?> sequences, ProgressTracker progress, SAMFileHeader header) {
        // With no alignment there is no reference row, and -1 matches no index, so every sequence
        // yields a record.
        int referenceIndex = alignment == null ? -1 : alignment.getContigReferenceSequenceIndex();
        Iterator<SAMRecord> built = new BuildingIterator(builder, sequences, referenceIndex);
        // For any order other than coordinate, records are built only when next is called, and
        // progress is not advanced here.
        if (header.getSortOrder() != SAMFileHeader.SortOrder.coordinate) {
            return wrap(built);
        }
        // Sorting needs every record in memory first, so progress moves once per read built.
        List<SAMRecord> records = new ArrayList<SAMRecord>();
        while (built.hasNext()) {
            records.add(built.next());
            progress.increment();
        }
        Collections.sort(records, new Comparator<SAMRecord>() {
            public int compare(SAMRecord a, SAMRecord b) {
                // nulls (skipped reads) first: they are not written
                if (a == null || b == null) {
                    return a == null ? (b == null ? 0 : -1) : 1;
                }
                // Collections.sort is stable, so reads with equal starts keep document order; for
                // example, starts 50, 10, 50 come out as 10, then the first 50, then the second
                // 50.
                return Integer.compare(a.getAlignmentStart(), b.getAlignmentStart());
            }
        });
        return wrap(records.iterator());
    }

    private static SamRecordIterator wrap(final Iterator<SAMRecord> records) {
        return new SamRecordIterator() {
            public boolean hasNext() {
                return records.hasNext();
            }

            public SAMRecord next() {
                return records.next();
            }
        };
    }

    /** Releases what the iterator holds; the records are built in memory, so there is nothing to free. */
    void close() {
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    private static class BuildingIterator implements Iterator<SAMRecord> {
        private final RecordBuilder builder;
        private final List<?> sequences;
        private final int referenceIndex;
        private int next;

        BuildingIterator(RecordBuilder builder, List<?> sequences, int referenceIndex) {
            this.builder = builder;
            this.sequences = sequences;
            this.referenceIndex = referenceIndex;
            next = referenceIndex == 0 ? 1 : 0;
        }

        public boolean hasNext() {
            return next < sequences.size();
        }

        public SAMRecord next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            SequenceDocument read = (SequenceDocument) sequences.get(next++);
            // The reference row is skipped at both ends: index 0 by starting at 1 in the
            // constructor, and any later index by stepping past it after reading the row before
            // it. For example, with four sequences and reference 2, records are built for reads 0,
            // 1 and 3.
            if (next == referenceIndex) {
                next++;
            }
            return builder.createRecord(read);
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
