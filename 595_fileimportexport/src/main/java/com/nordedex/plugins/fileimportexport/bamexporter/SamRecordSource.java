/*
 * Supplies SAM records for export as an iterator, built either straight from documents through a
 * SamRecordBuilder or, when a BAI is requested for an alignment, read back from temporary section
 * BAM files. createIterator makes the choice. In the indexed case it registers each read's span
 * with a ReferenceReads, streams every built record into a SectionedBamWriter, then returns an
 * iterator over the section files in order. Cancellation is checked after each read in both passes
 * and is raised as an IOException, and callers call close to release any open reader.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.ReferenceReads;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * next delegates to nextRecord; the document-backed source can return null for reads the builder
 * skips, so consumers check for null.
 */
public abstract class SamRecordSource implements Iterator<SAMRecord> {
    public abstract SAMRecord nextRecord();

    @Override
    public SAMRecord next() {
        return nextRecord();
    }

    /**
     * Walks the document list in order and steps over the contig reference index, so the reference
     * itself is never emitted as a read.
     */
    private static class DocumentRecordIterator extends SamRecordSource {
        private final SamRecordBuilder recordBuilder;
        private final List<? extends SequenceDocument> documents;
        private final int contigIndex;
        private int position = 0;
        private final boolean leadingFlag;
        private final boolean trailingFlag;

        DocumentRecordIterator(SamRecordBuilder recordBuilder, List<? extends SequenceDocument> documents, AlignmentNameProvider alignmentProvider, boolean leadingFlag, boolean trailingFlag) {
            this.recordBuilder = recordBuilder;
            this.documents = documents;
            this.leadingFlag = leadingFlag;
            this.trailingFlag = trailingFlag;
            // -1 when there is no alignment, so no index is skipped.
            contigIndex = alignmentProvider == null ? -1 : alignmentProvider.getAlignment().getContigReferenceSequenceIndex();
        }

        @Override
        public boolean hasNext() {
            // A reference in the last slot shortens the range by one, while a reference elsewhere
            // is stepped over in nextRecord. Example: with 5 documents, contigIndex 4 reads
            // positions 0 to 3, and contigIndex 2 reads 0, 1, 3 and 4.
            return position < (contigIndex == documents.size() - 1 ? documents.size() - 1 : documents.size());
        }

        public SAMRecord nextRecord() {
            if (position == contigIndex) {
                position++;
            }
            // leadingFlag and trailingFlag become createRecord's noggap and excludeUnaligned
            // arguments.
            SAMRecord created = recordBuilder.createRecord(documents.get(position), leadingFlag, trailingFlag);
            position++;
            return created;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing to release for documents held in memory.
         */
        @Override
        void close() {
            
        }
    }

    /**
     * Chains the records of several SAM/BAM files in list order, keeping one reader open at a
     * time.
     */
    private static class FileRecordIterator extends SamRecordSource {
        private final List<File> files;
        private int fileIndex = 0;
        private Iterator<SAMRecord> records;
        private SamReader reader = null;

        /**
         * SILENT stringency reads records back without reporting validation problems.
         */
        private SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);

        /**
         * Throws DocumentImportException when no file holds a record, so a new iterator always
         * starts with a record ready.
         */
        FileRecordIterator(List<File> files) throws DocumentImportException, IOException {
            this.files = files;
            Pair<SamReader, Iterator<SAMRecord>> first = openNext();
            if (first == null) {
                throw new DocumentImportException("No reads in files");
            }
            reader = first.getItemA();
            records = first.getItemB();
            if(records == null) {
                throw new DocumentImportException("No reads in files");
            }
        }

        /**
         * Opens files from fileIndex onward, closing each one that has no records, and returns the
         * first reader with a record waiting. Once the list is used up it returns null, after
         * closing the last empty reader.
         */
        private Pair<SamReader, Iterator<SAMRecord>> openNext() throws IOException {
            SAMRecordIterator records = null;
            SamReader reader = null;
            while (records == null || !records.hasNext()) {
                if (reader != null) {
                    reader.close();
                }
                if (fileIndex == files.size()) {
                    return null;
                }
                reader = readerFactory.open(files.get(fileIndex++));
                records = reader.iterator();
            }
            return new Pair<SamReader, Iterator<SAMRecord>>(reader, records);
        }

        @Override
        public boolean hasNext() {
            // records is null once every file has been used up.
            if (records == null) {
                return false;
            }
            // The current file is exhausted: close it, then move to the next file with records, or
            // end the iteration if there is none.
            if (!records.hasNext()) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                reader = null;
                Iterator<SAMRecord> newRecords = null;
                Pair<SamReader, Iterator<SAMRecord>> newStuff;
                try {
                    newStuff = openNext();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                if(newStuff != null) {
                    reader = newStuff.getItemA();
                    newRecords = newStuff.getItemB();
                }
                records = newRecords;
            }

            return records != null && records.hasNext();
        }

        @Override
        public SAMRecord nextRecord() {
            // Relies on hasNext having already moved to a file with a record waiting.
            return records.next();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Closes only the reader still open; files that hasNext finished were closed there.
         */
        @Override
        void close() {
            if(reader != null) {
                try {
                    reader.close();
                }
                catch (IOException e) {
                     throw new RuntimeException(e);
                }
            }
        }
    }

    abstract void close();

    /**
     * Without BAI export or without an alignment, the document iterator is returned as it is.
     * Otherwise every read except the reference is built and written up front, and the returned
     * iterator yields records in section-file order rather than document order.
     */
    static SamRecordSource createIterator(BamExportOptions options, ConsensusReference.ConsensusSelection contigReferences, SamRecordBuilder recordBuilder, AlignmentNameProvider alignmentProvider, List<? extends SequenceDocument> documents, CancellationChecker checker, SAMFileHeader header) throws IOException {
        DocumentRecordIterator memoryIterator = new DocumentRecordIterator(recordBuilder, documents, alignmentProvider,
                options.isReplaceAmbiguities(), options.isDiscardReadsOutsideRef());
        if (options.isExportBai() && alignmentProvider != null) {
            DocumentNameProvider contigName;
            try {
                contigName = contigReferences.contigForAlignment(alignmentProvider);
            } catch (DocumentOperationException e) {
                throw new IOException(e.getMessage(), e);
            }
            // Each read's span, from its leading gaps to the start of its trailing gaps, is
            // registered under the sanitized contig name; SectionedBamWriter uses these spans to
            // size its sections.
            ReferenceReads regionsOfInterest = new ReferenceReads(contigName.getSafeName());
            int contigIndex = alignmentProvider.getAlignment().getContigReferenceSequenceIndex();
            for (int i = 0; i < documents.size(); i++) {
                if (i != contigIndex) {
                    SequenceDocument document = documents.get(i);
                    SequenceCharSequence charSequence = document.getCharSequence();
                    try {
                        regionsOfInterest.addRead(SequenceUtilities.getLeadingGapsLength(charSequence),
                                SequenceUtilities.getTrailingGapsStartIndex(charSequence), document.getName());
                    } catch (DocumentImportException e) {
                        IOException ioe = new IOException(e.getMessage());
                        ioe.initCause(e);
                        throw ioe;
                    }
                    if(checker.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                }
            }
            // A temp file name is reused as a directory: the file is deleted and a directory is
            // made in its place.
            File baiWorkingDirectory = FileUtilities.createTempFile("bam", "", false);
            SectionedBamWriter bamWriter = null;
            try {
                baiWorkingDirectory.delete();
                baiWorkingDirectory.mkdir();
                Map<String, ReferenceReads> referenceReadsMap = Collections.singletonMap(contigName.getSafeName(), regionsOfInterest);
                bamWriter = new SectionedBamWriter(baiWorkingDirectory, header, referenceReadsMap);
                while (memoryIterator.hasNext()) {
                    SAMRecord record = memoryIterator.nextRecord();
                    // A null record is a read the builder skipped.
                    if(record != null) {
                        bamWriter.addRecord(record);
                    }
                    if(checker.isCanceled()) {
                        throw new IOException("Cancelled");
                    }
                }
                // Closing finishes the section files before they are reopened for reading; the
                // second close in finally does nothing once the writer is closed.
                bamWriter.close();
            }
            catch (DocumentImportException e) {
                throw new IOException(e.getMessage());
            } finally {
                if(bamWriter != null) {
                    bamWriter.close();
                }
            }
            try {
                return new FileRecordIterator(listSectionFiles(baiWorkingDirectory));
            } catch (DocumentImportException e) {
                throw new IOException(e.getMessage());
            }
        } else {
            return memoryIterator;
        }
    }    

    /**
     * Collects section0.bam, section1.bam and so on until the first index with no file, so the
     * list stops at the first gap in the numbering.
     */
    private static List<File> listSectionFiles(File baiWorkingDirectory) {
        List<File> sectionFiles = new ArrayList<File>();
        File sectionFile;
        int i = 0;
        while(Files.exists((sectionFile = SectionedBamWriter.sectionFile(baiWorkingDirectory, i++)).toPath())) {
            sectionFiles.add(sectionFile);
        }
        return sectionFiles;
    }
}
