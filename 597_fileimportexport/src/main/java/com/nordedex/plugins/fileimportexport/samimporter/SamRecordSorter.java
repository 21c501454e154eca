/*
 * Splits alignment records into temporary BAM files, one per section of reference positions, and
 * sorts each section in memory. Callers use create to get a sorter whose sectionFor matches the
 * number of chunk starts, then call addRecord for every record, then finishSections, then
 * getSectionFiles. Records with no alignment start go to a separate unmapped file that is opened
 * on demand. finishSections closes all writers, then reads each non-empty section file back, sorts
 * it with the given comparator and rewrites it in place.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

/**
* Handles splitting a SAM/BAM file into sections which can be sorted in memory before outputting to disk
*/
public abstract class SamRecordSorter {

    /**
     * One temporary file per section, indexed by section number and kept parallel to
     * sectionWriters.
     */
    private final List<File> sectionFiles;
    private final List<SAMFileWriter> sectionWriters;
    /**
     * Stays null until the first record with alignment start 0 arrives, so files with no such
     * records get no unmapped file.
     */
    private SAMFileWriter unmappedWriter;
    private File unmappedFile;
    private final Comparator<SAMRecord> recordOrder;
    private final SAMFileHeader header;

    /**
     * chunkStarts holds the ascending first position of each section. One or two sections need no
     * lookup table; more sections use a table indexed by 1000-position blocks.
     */
    public static SamRecordSorter create(SAMFileHeader header, int maxEnd, final int[] chunkStarts, Comparator<SAMRecord> recordOrder) throws DocumentImportException {
        if(chunkStarts.length == 1) {
            return new SamRecordSorter(header, chunkStarts.length, recordOrder) {
                @Override
                int sectionFor(int start) {
                    return 0;
                }
            };
        } if(chunkStarts.length == 2) {
            return new SamRecordSorter(header, chunkStarts.length, recordOrder) {
                @Override
                int sectionFor(int start) {
                    return start < chunkStarts[1] ? 0 : 1;
                }
            };
        }
        else {
            // Example: chunkStarts {1, 1500, 2600} with maxEnd 3500 gives 3499/1000+1 = 4 blocks,
            // whose start positions 0, 1000, 2000 and 3000 map to sections {0, 0, 1, 2}.
            final int sectionSize = 1000;
            // For each block of 1000 positions, the section containing the block's first position
            final int[] blockSections = new int[(maxEnd - 1) / sectionSize + 1];
            // section only moves forward, so the table is filled in one pass; this relies on
            // chunkStarts being ascending.
            for(int block = 0, section = 0; block < blockSections.length; block++) {
                int blockStart = block * sectionSize;
                while(section != chunkStarts.length - 1) {
                    if(blockStart < chunkStarts[section + 1]) {
                        break;
                    }
                    section++;
                }
                blockSections[block] = section;
            }

            return new SamRecordSorter(header, chunkStarts.length, recordOrder) {
                @Override
                int sectionFor(int start) {
                    // If the next block begins in the same section, no chunk start lies between
                    // them and the guess is exact. Start 1200 in the example reads block 1
                    // (section 0) and block 2 (section 1), which differ, so it falls through to
                    // the scan.
                    int guessed = blockSections[start / sectionSize];
                    int nextGuess = start / sectionSize == blockSections.length - 1 ? guessed : blockSections[start / sectionSize + 1];
                    if(nextGuess == guessed) {
                        return nextGuess;
                    }
                    // Scans from the guessed section for the first chunk start past start and
                    // returns the section before it. For 1700: 1 and 1500 are not greater, 2600
                    // is, so section 1 is returned.
                    int section = guessed;
                    while(section < chunkStarts.length) {
                        if(chunkStarts[section] > start){
                            return section - 1;
                        }
                        section++;
                    }
                    return section - 1;
                }
            };
        }

    }

    abstract int sectionFor(int start);

    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();

    /**
     * Opens one BAM writer per section up front, so every section has a file even if it never
     * receives a record. IOException is rethrown as DocumentImportException.
     */
    private SamRecordSorter(SAMFileHeader header, int numSections, Comparator<SAMRecord> recordOrder) throws DocumentImportException {
        this.header = header;
        this.recordOrder = recordOrder;
        try {
            sectionFiles = new ArrayList<File>();
            sectionWriters = new ArrayList<SAMFileWriter>();
            for(int i = 0; i < numSections; i++) {
                File outFile = FileUtilities.createTempFile("section", ".bam");
                sectionFiles.add(outFile);
                sectionWriters.add(writerFactory.makeBAMWriter(header, false, outFile));
            }
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * A SAM alignment start of 0 means the read has no position, so the record goes to the
     * unmapped file instead of a section.
     */
    public void addRecord(SAMRecord record) throws DocumentImportException {
        record.setHeader(header);
        try {
            SAMFileWriter writer;
            int alignmentStart = record.getAlignmentStart();
            if (alignmentStart == 0) {
                if(unmappedFile == null) {
                    File outFile = FileUtilities.createTempFile("section", ".bam");
                    unmappedFile = outFile;
                    unmappedWriter = writerFactory.makeBAMWriter(header, true, outFile);
                }
                writer = unmappedWriter;
            } else {
                int section = sectionFor(alignmentStart);
                writer = sectionWriters.get(section);
                if(sectionFiles.size() == 1) {
                    record.setHeader(header);
                    record.setReferenceIndex(0);
                }
            }
            // The mate check has to come before the reference index is rewritten below, because
            // after the rewrite the indices would no longer be comparable.
            boolean pairIsInSection = "=".equals(record.getMateReferenceName()) || record.getMateReferenceIndex().equals(record.getReferenceIndex());

            // Each section file carries the sorter's header, so a placed record is pointed at its
            // first sequence. An index of -1 (unplaced) is left alone.
            if(record.getReferenceIndex() != -1) {
                record.setReferenceIndex(0);
            }
            record.setMateReferenceIndex(pairIsInSection ? 0 : -1);
            try {
                writer.addAlignment(record);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns section files in section order, with the unmapped file last if one was opened.
     * finishSections does not sort the unmapped file.
     */
    public List<File> getSectionFiles() {
        List<File> result = new ArrayList<File>();
        result.addAll(sectionFiles);
        if(unmappedFile != null) {
            result.add(unmappedFile);
        }
        return result;
    }

    /**
     * Must come after the last addRecord: closing the writers flushes them before the section
     * files are read back. Files of zero length are skipped.
     */
    public void finishSections() throws DocumentImportException {
        closeWriters();
        for(File sectionFile : sectionFiles) {
            if(sectionFile.length() == 0){
                continue;
            }
            sortSection(sectionFile);
        }
    }

    private void sortSection(File sectionFile) throws DocumentImportException {
        // The filter keeps every record, so the rewritten file holds the whole section, reordered.
        SortedSectionWriter writer = new SortedSectionWriter(header, new RecordFilter() {
            @Override
            public boolean accept(SAMRecord record) {
                return true;
            }
        }, new SubtaskProgress(ProgressListener.EMPTY, Integer.MAX_VALUE), recordOrder);
        writer.process(sectionFile);
        writer.writeSorted(sectionFile);
    }

    private static class SortedSectionWriter extends SamRecordProcessor {

        /**
         * Holds every record of one section at once, so memory use grows with the size of the
         * largest section.
         */
        List<SAMRecord> records = new ArrayList<SAMRecord>();
        private final SAMFileHeader header;
        private final Comparator<SAMRecord> comparator;

        SortedSectionWriter(SAMFileHeader header, RecordFilter filter, SubtaskProgress progress, Comparator<SAMRecord> comparator) {
            super(filter, progress);
            this.header = header;
            this.comparator = comparator;
        }

        @Override
        void processRecord(SAMRecord record) throws DocumentImportException {
            records.add(record);
        }

        void writeSorted(File file) throws DocumentImportException {
            Collections.sort(records, comparator);
            // Passes presorted as true because the list has just been sorted with the comparator.
            // This overwrites the file the records were read from.
            SAMFileWriter writer = writerFactory.makeBAMWriter(header, true, file);
            for(SAMRecord record : records) {
                writer.addAlignment(record);
            }
            writer.close();
        }
    }

    /**
     * Closes every section writer, and the unmapped writer if one was opened.
     */
    void closeWriters() {
        if(sectionWriters != null) {
            for (SAMFileWriter writer : sectionWriters) {
                writer.close();
            }
            if(unmappedWriter != null) {
                unmappedWriter.close();
            }
        }
    }
}
