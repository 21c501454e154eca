/*
 * Sorts every non-empty file in a directory in place, using a given SAMRecord comparator, and
 * skips only a file named references. Each file is read through SamRecordImporter into an inner
 * collector, which keeps the file header and holds every record in memory. The collected records
 * are then sorted and written back over the same file as BAM. listOutputFiles does not depend on
 * sorting; it asks SortedBamFiles for the file at index 0, 1, 2 and so on, and stops at the first
 * one that does not exist.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.samimporter.RecordFilter;
import com.nordedex.plugins.fileimportexport.samimporter.SamRecordImporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

class BamSorter {
    /**
     * One writer factory is shared by every sorter instance.
     */
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    private final Comparator<SAMRecord> comparator;
    private final File directory;

    public BamSorter(File directory, Comparator<SAMRecord> comparator) throws IOException, DocumentImportException {
        this.comparator = comparator;
        this.directory = directory;
    }

    public void sortAll() throws DocumentImportException {
        for (File file : directory.listFiles()) {
            // Empty files and the entry named references are skipped; every other entry, whatever
            // its name, is rewritten.
            if (file.length() != 0 && !file.getName().equals("references")) {
                sortFile(file);
            }
        }
    }

    public List<File> listOutputFiles() {
        List<File> files = new ArrayList<File>();
        int i = 0;
        // Probes indices upward until a file is missing, so a gap in the numbering ends the list
        // and no file past it is returned.
        for (; ; ) {
            File file = SortedBamFiles.getFile(directory, i++);
            if (!file.exists()) {
                break;
            }
            files.add(file);
        }
        return files;
    }

    private void sortFile(File file) throws DocumentImportException {
        // This filter accepts every record, so nothing is dropped before sorting.
        SortedRecordCollector collector = new SortedRecordCollector(new RecordFilter() {
            public boolean accept(SAMRecord record) {
                return true;
            }
        }, new ProgressTracker(ProgressListener.EMPTY, Integer.MAX_VALUE), comparator);

        // importFile must come first, because it fills the header and the record buffer that the
        // next call sorts and writes.
        collector.importFile(file);
        collector.readFirstRecord(file);
    }


    private static class SortedRecordCollector extends SamRecordImporter {

        /**
         * Holds every record of one file, so memory use grows with the file's size.
         */
        List<SAMRecord> records = new ArrayList<SAMRecord>();
        private SAMFileHeader header;
        private final Comparator<SAMRecord> comparator;

        SortedRecordCollector(RecordFilter filter, ProgressTracker progress, Comparator<SAMRecord> comparator) {
            super(filter, progress);
            this.comparator = comparator;
        }

        @Override
        protected void processReader(SAMFileReader reader) throws DocumentImportException {
            // The header is captured before the superclass reads records, so the rewritten file
            // keeps the input's header.
            header = reader.getFileHeader();
            super.processReader(reader);
        }

        @Override
        public void processRecord(SAMRecord record) throws DocumentImportException {
            records.add(record);
        }

        /**
         * Sorts the buffered records with the comparator and writes all of them to file, which
         * replaces the input they were read from.
         */
        void readFirstRecord(File file) throws DocumentImportException {
            SAMFileWriter writer = null;
            try {
                Collections.sort(records, comparator);

                // The true argument tells the writer that records arrive presorted, which holds
                // after the sort above.
                writer = writerFactory.makeBAMWriter(header, true, file);
                for (SAMRecord record : records) {
                    writer.addAlignment(record);
                }

            } finally {
                // Closing in finally releases the file even when a write fails; writer stays null
                // if creating it failed.
                if (writer != null) {
                    writer.close();
                }
            }
        }
    }
}
