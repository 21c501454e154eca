/*
 * Supplies the SAMRecords for a BAM export. Records come straight from documents through a
 * builder, or, when an index is requested for an alignment, they are first written into sectioned
 * BAM files in a temporary directory and then read back file by file. Two private implementations
 * share the Iterator contract plus close, which releases any open reader. In both, next relies on
 * hasNext having been called first.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.d;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.PositionTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordIterator;

/**
 * @see BamRecordIterator#createIterator
 */
public abstract class BamRecordIterator implements Iterator<SAMRecord> {
    /**
     * Releases resources held by the iterator; callers must call it when finished.
     */
    abstract void close();

    /**
     * Reads records from a list of BAM files in order, keeping at most one reader open.
     */
    private static class FileRecordIterator extends BamRecordIterator {

        private final List<File> files;
        private Iterator<SAMRecord> records;
        private SAMFileReader reader;

        /**
         * Index of the next file to open, not of the file currently being read.
         */
        private int fileIndex = 0;

        /**
         * Fails with DocumentImportException when no file in the list yields any record.
         */
        FileRecordIterator(List<File> files) throws DocumentImportException {
            this.reader = null;
            this.files = files;

            Pair<SAMFileReader, Iterator<SAMRecord>> readIt = openNextReader();
            if(readIt == null) {
                throw new DocumentImportException("No reads in files");
            }

            this.reader = readIt.getItemA();
            this.records = readIt.getItemB();

            if(records == null) {
                throw new DocumentImportException("No reads in files");
            }
        }

        /**
         * Opens files in turn, closing each one that has no records, until a file with at least
         * one record is found. Returns null once the list is exhausted.
         */
        private Pair<SAMFileReader, Iterator<SAMRecord>> openNextReader() {
            SAMRecordIterator reads = null;
            SAMFileReader reader = null;
            while(reads == null || !reads.hasNext()) {
                if(reader != null) {
                    reader.close();
                }

                if(fileIndex == files.size()) {
                    return null;
                }
                reader = new SAMFileReader(files.get(fileIndex++));
                reads = reader.iterator();
            }
            return new Pair<SAMFileReader, Iterator<SAMRecord>>(reader, reads);
        }

        @Override
        public boolean hasNext() {
            if(records == null) {
                return false;
            }

            // When the current file runs out, its reader is closed and the next file with records
            // is opened. If none is left, records keeps the exhausted iterator, so this returns
            // false.
            if(!records.hasNext()) {
                reader.close();
                reader = null;

                Pair<SAMFileReader, Iterator<SAMRecord>> readIt = openNextReader();
                if(readIt != null) {
                    reader = readIt.getItemA();
                    records = readIt.getItemB();
                }
            }
            return records != null && records.hasNext();
        }

        /**
         * Reads only from the current file, so moving on to the next file happens in hasNext.
         */
        public SAMRecord nextRecord() {
            return records.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        void close() {
            if(reader != null) {
                reader.close();
            }
        }

        @Override
        public SAMRecord next() {
            return nextRecord();
        }
    }

    /**
     * Builds records on demand from the document list, skipping the alignment's reference row.
     */
    private static class DocumentRecordIterator extends BamRecordIterator {

        private final AbstractSamRecordBuilder builder;
        private final List<? extends SequenceDocument> documents;
        private final int contigIndex;
        private int position = 0;
        private final boolean replaceAmbiguous;
        private final boolean skipExcluded;

        DocumentRecordIterator(AbstractSamRecordBuilder builder, List<? extends SequenceDocument> documents,  SequenceAlignmentDocument sequenceAlignmentDocument, boolean replaceAmbiguous, boolean skipExcluded) {
            this.builder = builder;
            this.documents = documents;
            this.replaceAmbiguous = replaceAmbiguous;
            this.skipExcluded = skipExcluded;
            // Without an alignment the index is -1, which matches no position, so no document is
            // skipped.
            this.contigIndex = sequenceAlignmentDocument == null ? -1 : sequenceAlignmentDocument.getContigReferenceSequenceIndex();
        }

        @Override
        public boolean hasNext() {
            // If the reference row is the last document, iteration stops one position early; a
            // reference row elsewhere is stepped over in nextRecord. For example, with 5 documents
            // and the reference at 2, positions 0, 1, 3 and 4 are built.
            return position <  (contigIndex == documents.size() - 1 ? documents.size() - 1 : documents.size());
        }

        public SAMRecord nextRecord() {
            if(position == contigIndex) {
                position++;
            }
            // The builder may return null for empty or excluded reads, so callers must handle null
            // records.
            SAMRecord record = builder.createRecord(documents.get(position), replaceAmbiguous, skipExcluded);
            position++;
            return record;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        void close() {
            //do nothing
        }

        @Override
        public SAMRecord next() {
            return nextRecord();
        }
    }

    /**
     * Create an iterator of SAMRecords for a list of Sequence Documents. If export Bai and the document is an alignment
     * a sectioned BAM file will be created on the file system and records will be provide through that file.
     * 
     * @param bamExportOptions export options
     * @param referenceSelection used to get the reference sequence of the alignment
     * @param builder delegate used to create SAMRecords
     * @param alignedDocument alignment, or null if creating side by side
     * @param documentsIn documents to be exported
     * @param progress used to check cancellation
     * @param header used to create SAMRecords
     * @return An iterator. When not used anymore iterator#close should be called to release open readers.
     * @throws IOException
     */
    static BamRecordIterator createIterator(BamExportOptions bamExportOptions, ConsensusReference.ReferenceSelection referenceSelection, AbstractSamRecordBuilder builder, SequenceAlignmentDocument alignedDocument, List<? extends SequenceDocument> documentsIn, d progress, SAMFileHeader header) throws IOException {

        // Built in both branches: it is returned directly, or drained into section files.
        DocumentRecordIterator documentRecordIterator = new DocumentRecordIterator(builder, documentsIn, alignedDocument, bamExportOptions.isReplaceAmbiguities(), bamExportOptions.isDiscardReadsOutsideRef());

        if(bamExportOptions.isExportBai() && alignedDocument != null) {
            //write the records to sectioned BAM files
            //and use the files to stream records back

            SequenceDocument reference;

            try
            {
                // The reference name links the tracked read positions to the records' reference
                // name in the section writer.
                reference = referenceSelection.getSequenceWithoutSpaces(alignedDocument);
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }
            String referenceName = reference.getName();

            PositionTracker positionTracker = new PositionTracker(referenceName);

            int consensusDocIndex = alignedDocument.getContigReferenceSequenceIndex();
            // Records the start and end gap bounds of every non-reference read so the writer can
            // split the reference into sections.
            for(int i = 0; i < documentsIn.size(); i++) {
                if(i != consensusDocIndex) {
                    SequenceDocument doc = documentsIn.get(i);
                try {
                    SequenceCharSequence withGaps = doc.getCharSequence();
                    int start = SequenceUtilities.getLeadingGapsLength(withGaps);
                    int end = SequenceUtilities.getTrailingGapsStartIndex(withGaps);

                        positionTracker.add(start, end, doc.getName());
                    } catch (DocumentImportException e) {
                        IOException exception = new IOException(e.getMessage());
                        exception.initCause(e);
                        throw exception;
                    }
                    // Throws IOException "Cancelled" when progress.a() returns true, checked after
                    // each read.
                    if(progress.a()) throw new IOException("Cancelled");
                }
            }

            //section by ref start / end
            File tempFileDir = FileUtilities.createTempFile("bam", "", false);

            SectionedBamWriter bamWriter = null;
            try {
                //this turns out to be a file
                //we actually want a directory for each file section
                tempFileDir.delete();
                tempFileDir.mkdir();
                Map<String, PositionTracker> referenceInfos = Collections.singletonMap(referenceName, positionTracker);
                bamWriter = new SectionedBamWriter(tempFileDir, header, referenceInfos);

                // Null records from the builder are skipped rather than written.
                while(documentRecordIterator.hasNext()) {
                    SAMRecord samRecord = documentRecordIterator.nextRecord();
                    if(samRecord != null) {
                        bamWriter.addRecord(samRecord);
                    }
                    if(progress.a()) throw new IOException("Cancelled");
                }
                // The second close in the finally block has no effect, because
                // SectionedBamWriter.close runs only once.
                bamWriter.close();
            } catch (DocumentImportException e) {
                throw new IOException(e.getMessage());
            } finally {
                if(bamWriter != null) bamWriter.close();
            }

            //return an iterator that loops over all section files

            //list section files

            try {
                // Fails with IOException when none of the section files contains a record.
                return new FileRecordIterator(listSectionFiles(tempFileDir));
            } catch (DocumentImportException e) {
                throw new IOException(e.getMessage());
            }
        } else {
            return documentRecordIterator;
        }
    }

    /**
     * Collects section files by probing section0.bam, section1.bam and so on, stopping at the
     * first number whose file does not exist.
     */
    private static List<File> listSectionFiles(File bamDirectory) {
        List<File> ret = new ArrayList<File>();
    int i = 0;
    while(true) {
        File testName = SectionedBamWriter.sectionFile(bamDirectory, i++);
        if(testName.exists()) {
            ret.add(testName);
        } else {
            break;
        }
    }
    return ret;
    }
}
