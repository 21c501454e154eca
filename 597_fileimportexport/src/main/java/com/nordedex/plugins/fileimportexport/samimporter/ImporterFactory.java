/*
 * Holds the state collected in the first pass, namely the reference collector, the per-read-group
 * pair statistics, the sequence builder and the gap option. It uses that state to build
 * SamRecordImporter passes that differ only in their record filter and in whether unmapped reads
 * are imported. createCoverage builds a SortingSamImporter from the arguments it is given plus the
 * shared options.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;

public class ImporterFactory {

    private final ReferenceCollector collector;
    private Map<String, PairStatistics> pairStats;
    private ImmutableSequence.Builder builder;
    private boolean excludeGaps;
    private SubtaskProgress options;

    ImporterFactory(ReferenceCollector collector, Map<String, PairStatistics> pairStats, ImmutableSequence.Builder builder, boolean excludeGaps, SubtaskProgress options) {
        this.collector = collector;
        this.pairStats = pairStats;
        this.builder = builder;
        this.excludeGaps = excludeGaps;
        this.options = options;
    }

    /**
     * Accepts every record; the caller decides whether unmapped reads are imported.
     */
    SamRecordImporter createImporter(ReadSink importer, boolean importUnmapped, Map<String, Integer> chunkCount, ProgressListener progress) {
        return new SamRecordImporter(collector, pairStats, importer, builder, excludeGaps, new RecordFilter.AcceptAllFilter(), options, importUnmapped, chunkCount, progress);
    }

    /**
     * Accepts only records for one reference. Unmapped import is turned on exactly when that
     * reference is UNKNOWN_REFERENCE.
     */
    SamRecordImporter createReferenceImporter(String referenceName, ReadSink importer, Map<String, Integer> chunkCount, ProgressListener progress) {
        return new SamRecordImporter(collector, pairStats, importer, builder, excludeGaps, new RecordFilter.ReferenceFilter(referenceName), options, SamRecordProcessor.UNKNOWN_REFERENCE.equals(referenceName), chunkCount, progress);

    }

    SortingSamImporter createCoverage(SAMFileHeader header, String referenceName, int[] chunkStarts, int maxEnd) throws DocumentImportException {
        return new SortingSamImporter(header, maxEnd, referenceName, chunkStarts, options);
    }
}
