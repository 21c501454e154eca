/*
 * Collects the SAM records of one reference, selected by a ReferenceFilter, and has them sorted by
 * alignment start adjusted for any leading soft clip. writeOutput sorts everything and gives the
 * resulting files to a SamRecordImporter in two passes: first every file goes to addFile for
 * coverage, then each file is processed. This keeps coverage complete before any read reaches the
 * sink.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.Comparator;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMRecord;

/**
 * This pre-processor has the SAM records re-ordered by alignment start.
 */
class SortingSamImporter extends SamRecordProcessor {
    private final SamRecordSorter pipeline;

    SortingSamImporter(SAMFileHeader header, int recordCount, String referenceName, int[] estimatedInsertSize, SubtaskProgress progress) throws DocumentImportException {
        super(new RecordFilter.ReferenceFilter(referenceName), progress);

        // The sorter receives the record count and insert size estimates together with the
        // ordering used for its output files.
        pipeline = SamRecordSorter.create(header, recordCount, estimatedInsertSize, alignmentOrder);
    }

    @Override
    void processRecord(SAMRecord record) throws DocumentImportException {
        pipeline.add(record);
    }

    void writeOutput(SamRecordImporter recordImporter) throws DocumentImportException {
        // Sorting must finish before the files are read, since getFiles is used only afterwards.
        pipeline.sortAll();

        for (File file : pipeline.getFiles()) {
            recordImporter.addFile(file);
        }
        for (File file : pipeline.getFiles()) {
            recordImporter.process(file);
        }
    }

    private static Comparator<SAMRecord> alignmentOrder = new Comparator<SAMRecord>() {
        @Override
        public int compare(SAMRecord samRecord, SAMRecord samRecord1) {
            // Orders records by their key; e.g. a start of 100 with 5S leads gives 95, so it sorts
            // before a record starting at 97.
            return alignmentKey(samRecord) - alignmentKey(samRecord1);
        }

        private int alignmentKey(SAMRecord samRecord) {
            int start = samRecord.getAlignmentStart();
            Cigar cigar = samRecord.getCigar();
            // Subtracting the leading soft clip orders reads by where their first clipped base
            // would fall; an empty cigar uses the start unchanged.
            return start - (cigar.isEmpty() ? 0 : CigarUtils.leadingSoftClip(cigar));
        }
    };

}
