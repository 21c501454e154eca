/*
 * Yields SAM records for an alignment's sequences, either straight from the documents or, when a
 * BAI index is requested, in coordinate order. In the sorted case, create first streams every
 * record from a DocumentRecordIterator through a BamSectionWriter into a fresh temporary
 * directory. It then sorts those section files with BamSorter and reads the sorted output back
 * through a FileRecordIterator, which walks the files one after another. Callers alternate hasNext
 * and next, and call close when done.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.SectionInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordCoordinateComparator;

public abstract class RecordIterator implements Iterator<SAMRecord> {
    abstract void close();

    /**
     * Without a BAI request the document iterator is returned as is, and nothing is written to
     * disk.
     */
    static RecordIterator create(BamExportOptions options, RecordBuilder recordBuilder,
                                 SequenceAlignmentDocument alignment, List<? extends SequenceDocument> allSequences,
                                 com.nordedex.geneious.plugins.d progress, SAMFileHeader header) throws IOException {
        final DocumentRecordIterator recordGenerator =
                new DocumentRecordIterator(recordBuilder, allSequences, alignment);
        if (!options.isExportBai()) {
            return recordGenerator;
        }

        // We need to sort the records for a BAI index
        // Write the records to an unsorted BAM on disk
        String referenceName = options.getContigReferenceIndex(alignment).getName();
        // A single SectionInfo is built for the contig reference, adding for every non-reference
        // sequence its leading gap length and the index where its trailing gaps begin.
        SectionInfo unsortedSections = new SectionInfo(referenceName);
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        for (int i = 0; i < allSequences.size(); i++) {
            if (i == referenceIndex) {
                continue;
            }
            SequenceDocument seq = allSequences.get(i);
            SequenceCharSequence charSequence = seq.getCharSequence();
            int leadingGaps = SequenceUtilities.getLeadingGapsLength(charSequence);
            int trailingGapStart = SequenceUtilities.getTrailingGapsStartIndex(charSequence);
            unsortedSections.add(leadingGaps, trailingGapStart, seq.getName());
            progress.a();
        }

        // A temporary file is created, deleted and recreated as a directory, which gives a unique
        // directory for the section files.
        File temp = FileUtilities.createTempFile("bam", "", false);
        BamSectionWriter out = null;
        try {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            //noinspection ResultOfMethodCallIgnored
            temp.mkdir();
            Map<String, SectionInfo> sections = Collections.singletonMap(referenceName, unsortedSections);
            out = new BamSectionWriter(temp, header, sections);

            while (recordGenerator.hasNext()) {
                SAMRecord record = recordGenerator.next();
                // Null records from the builder are skipped rather than written.
                if (record != null) {
                    out.addRecord(record);
                }
                progress.a();
            }
            // Closed here so the files are complete before sorting; the finally block closes
            // again, and a repeated close does nothing.
            out.close();
        } catch (DocumentImportException e) {
            // The import exception is turned into an IOException carrying its message, to fit this
            // method's signature.
            throw new IOException(e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }

        try {
            final BamSorter sorter = new BamSorter(temp, new SAMRecordCoordinateComparator());
            sorter.sortAll();
            return new FileRecordIterator(sorter.listOutputFiles());
        } catch (DocumentImportException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads records from a list of BAM files in list order, holding at most one open reader at a
     * time. The constructor opens the first non-empty file and throws when no file has any
     * records.
     */
    private static class FileRecordIterator extends RecordIterator {
        private final List<File> files;
        private int fileIndex = 0;
        private Iterator<SAMRecord> currentIterator;
        private SAMFileReader currentReader = null;

        FileRecordIterator(List<File> files) throws DocumentImportException {
            this.files = files;
            Pair<SAMFileReader, Iterator<SAMRecord>> first = openNextReader();
            // None of the files contain any reads
            if (first == null) {
                throw new DocumentImportException("No reads in files");
            }
            currentReader = first.getItemA();
            currentIterator = first.getItemB();
            if (currentIterator == null) {
                throw new DocumentImportException("No reads in files");
            }
        }

        /**
         * Advances fileIndex past files whose iterator has no records, closing each reader it
         * leaves behind. Returns null once fileIndex reaches the end of the list; otherwise it
         * returns a reader paired with an iterator that has at least one record.
         */
        private Pair<SAMFileReader, Iterator<SAMRecord>> openNextReader() {
            SAMFileReader reader = null;
            Iterator<SAMRecord> it = null;
            while (it == null || !it.hasNext()) {
                if (reader != null) {
                    reader.close();
                }
                if (fileIndex == files.size()) {
                    return null;
                }
                reader = new SAMFileReader(files.get(fileIndex++));
                it = reader.iterator();
            }
            return new Pair<SAMFileReader, Iterator<SAMRecord>>(reader, it);
        }

        @Override
        public boolean hasNext() {
            // This indicates that no more files were found.
            if (currentIterator == null) {
                return false;
            }
            // The move to the next file happens here and not in next, so next only works after
            // hasNext has returned true.
            if (!currentIterator.hasNext()) {
                /*  If the current reader is out of records, get us onto the
                 *  next file, if there is one. */
                currentReader.close();
                currentReader = null;
                Pair<SAMFileReader, Iterator<SAMRecord>> next = openNextReader();
                // The next pair is null if this was the last file
                if (next != null) {
                    currentReader = next.getItemA();
                    currentIterator = next.getItemB();
                } else {
                    // Once this is null, hasNext keeps returning false.
                    currentIterator = null;
                }
            }
            return currentIterator != null && currentIterator.hasNext();
        }

        @Override
        public SAMRecord next() {
            // Delegates to the current file's iterator without checking for the end of a file.
            return currentIterator.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        void close() {
            if (currentReader != null) {
                currentReader.close();
            }
        }
    }


    /**
     * Builds one record per sequence document on demand, skipping the document at the contig
     * reference index.
     */
    private static class DocumentRecordIterator extends RecordIterator {

        private final RecordBuilder converter;
        private final List<? extends SequenceDocument> documents;
        private int index = 0;
        private final int referenceIndex;

        DocumentRecordIterator(RecordBuilder recordBuilder, List<? extends SequenceDocument> allSequences,
                               SequenceAlignmentDocument alignment) {
            this.converter = recordBuilder;
            this.documents = allSequences;
            // Without an alignment the index is -1, and no document is skipped.
            referenceIndex =
                    alignment == null ? -1 : alignment.getContigReferenceSequenceIndex();
        }

        @Override
        public boolean hasNext() {
            // When the reference is the last document, the end moves one earlier, so next never
            // has to skip past the end. For example, 4 documents with reference index 3 yield
            // documents 0, 1 and 2. With reference index 1, next jumps from 1 to 2 and yields 0, 2
            // and 3 before index reaches 4.
            int contigCount =
                    referenceIndex == documents.size() - 1 ? documents.size() - 1 : documents.size();
            return index < contigCount;
        }

        @Override
        public SAMRecord next() {
            // A single skip is enough because the reference occupies only one index.
            if (index == referenceIndex) {
                index++;
            }

            final SAMRecord next = converter.createRecord(documents.get(index));
            index++;
            return next;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        void close() {
        }
    }

}
