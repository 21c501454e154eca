/*
 * Splits the records that pass a filter into temporary files, one per section of a reference
 * sequence, and later feeds each section to a SequenceRecordHandler. accept appends each raw line
 * to the file for the section holding its position, or to a separate file when it has no position.
 * writeTo closes the files and feeds the unplaced records first. Then, for each non-empty section,
 * it sorts the file by position and feeds it. Sections are given by ascending start positions, and
 * create picks a simpler index lookup for one or two sections.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Writes filtered SAM records to separate sections of the genome / reference sequence.
 *
 * We use 1k chunks to speed up determining in which section a given read lies. Each chunk is mapped to the
 * section containing its start.
 */
abstract class SectionedSamWriter extends SamRecordParser {
    /**
     * One temporary file per section, in the order of the section starts and of sectionWriters.
     */
    private final List<File> sectionFiles;
    private final List<FileWriter> sectionWriters;
    /**
     * Created only when the first record without a position arrives.
     */
    private FileWriter unassignedWriter;
    private File unassignedFile;

    static SectionedSamWriter create(RecordFilter filter, final int[] starts, final int contigLength,
                                     ImportProgress progress)
            throws DocumentImportException
    {
        // With one section every position maps to it.
        if (starts.length == 1) {
            return new SectionedSamWriter(filter, starts.length, progress) {
                int sectionIndex(int position) {
                    return 0;
                }
            };
        } else if (starts.length == 2) {
            return new SectionedSamWriter(filter, starts.length, progress) {
                int sectionIndex(int position) {
                    // With two sections, a position below the second start goes to the first
                    // section and any other to the second.
                    return position < starts[1] ? 0 : 1;
                }
            };
        }
        final int chunkSize = 1000;
        // One entry per 1000-position chunk, rounded up: a contigLength of 5000 gives (4999 /
        // 1000) + 1 = 5 chunks, and 5001 gives 6.
        final int[] blockSections = new int[(contigLength - 1) / chunkSize + 1];
        int start = 0;
        for (int i = 0; i < blockSections.length; i++) {
            int chr = i * chunkSize;
            // Moves start to the last section beginning at or before the chunk's first position,
            // so starts must be ascending; with starts {0, 2500, 4000} and five chunks this yields
            // {0, 0, 0, 1, 2}.
            while (start != starts.length - 1 && chr >= starts[start + 1]) {
                start++;
            }
            blockSections[i] = start;
        }
        return new SectionedSamWriter(filter, starts.length, progress) {

            // Positions must lie below the chunk count times 1000, or the chunk lookup goes past
            // the array.
            int sectionIndex(int position) {
                int header = blockSections[position / chunkSize];
                // When the next chunk begins in the same section, the chunk's section is the
                // answer; the last chunk is compared with itself.
                int tailSection = position / chunkSize == blockSections.length - 1
                        ? header
                        : blockSections[position / chunkSize + 1];
                if (tailSection == header) {
                    return tailSection;
                }
                // Otherwise the starts are scanned from the chunk's section. With the starts
                // above, 2700 lies in chunk 2, whose neighbour is section 1, and the scan stops at
                // 4000, giving section 1.
                int i = header;
                while (i < starts.length && starts[i] <= position) {
                    i++;
                }
                return i - 1;
            }
        };
    }

    /**
     * Creates every section file and writer up front; failing to create one becomes a
     * DocumentImportException.
     */
    SectionedSamWriter(RecordFilter filter, int sections, ImportProgress progress) throws DocumentImportException {
        super(filter, progress);
        try {
            sectionFiles = new ArrayList<File>();
            sectionWriters = new ArrayList<FileWriter>();
            for (int i = 0; i < sections; i++) {
                File file = FileUtilities.createTempFile("section", "sam");
                sectionFiles.add(file);
                sectionWriters.add(new FileWriter(file));
            }
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    abstract int sectionIndex(int position);

    @Override
    void accept(SamRecord record) throws DocumentImportException {
        try {
            FileWriter writer;
            // Records with no position go to the unassigned file, which keeps input order and is
            // never sorted.
            if (record.pos == null) {
                if (unassignedFile == null) {
                    unassignedFile = FileUtilities.createTempFile("section", "sam");
                    unassignedWriter = new FileWriter(unassignedFile);
                }
                writer = unassignedWriter;
            } else {
                int section = sectionIndex(record.pos);
                writer = sectionWriters.get(section);
            }
            // The original line is written, not a reformatted record.
            writer.write(record.line + "\n");
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    void writeTo(SequenceRecordHandler handler) throws DocumentImportException {
        // Closing first flushes the writers, so every line is in the files before they are read
        // back.
        closeWriters();
        if (unassignedFile != null) {
            feedSection(handler, unassignedFile);
        }
        for (File file : sectionFiles) {
            // Sections that received no records are skipped.
            if (file.length() == 0) {
                continue;
            }
            // Each section is sorted in place, so records reach the handler in position order
            // within a section, and sections arrive in the order of their starts.
            sortSection(file);
            feedSection(handler, file);
        }
    }

    private void feedSection(SequenceRecordHandler handler, File file) throws DocumentImportException {
        SamLineReader lines = null;
        try {
            lines = new SamLineReader(file);
            handler.parse(lines);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            closeQuietly(lines);
        }
    }

    /**
     * Reads the whole section into memory, then rewrites the same file in sorted order.
     */
    private void sortSection(File file)
            throws DocumentImportException
    {
        SamLineReader lines = null;
        try {
            SortingSamWriter sorter = new SortingSamWriter(new RecordFilter() {
                boolean accept(SamRecord record) {
                    return true;
                }
            }, new ImportProgress(ProgressListener.EMPTY, Integer.MAX_VALUE));
            lines = new SamLineReader(file);
            sorter.parse(lines);
            sorter.writeSorted(file);
            closeQuietly(lines);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            closeQuietly(lines);
        }
    }

    private void closeQuietly(SamLineReader lines) {
        if (lines != null) {
            try {
                lines.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Collects every record it is given so writeSorted can rewrite them in order.
     */
    private static class SortingSamWriter extends SamRecordParser {
        List<SamRecord> records = new ArrayList<SamRecord>();

        SortingSamWriter(RecordFilter filter, ImportProgress progress) {
            super(filter, progress);
        }

        @Override
        void accept(SamRecord record) throws DocumentImportException {
            records.add(record);
        }

        void writeSorted(File file)
                throws DocumentImportException
        {
            Collections.sort(records, positionOrder);
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                for (SamRecord record : records) {
                    writer.write(record.line + "\n");
                }
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } finally {
                GeneralUtilities.attemptClose(writer);
            }
        }

        private static Comparator<SamRecord> positionOrder = new Comparator<SamRecord>() {
            public int compare(SamRecord rec1, SamRecord rec2) {
                return sortKey(rec1) - sortKey(rec2);
            }
        };

        /**
         * The key is the position minus any leading soft clip, so a read at 100 with 5 leading
         * soft-clipped bases sorts as 95.
         */
        private static int sortKey(SamRecord rec1) {
            return rec1.pos - (rec1.cigar == null ? 0 : new Cigar(rec1.cigar).getLeadingSoftClip());
        }
    }

    /**
     * Closes each section writer and the unassigned writer.
     */
    void closeWriters() {
        if (sectionWriters != null) {
            for (FileWriter writer : sectionWriters) {
                GeneralUtilities.attemptClose(writer);
            }
            GeneralUtilities.attemptClose(unassignedWriter);
        }
    }
}
