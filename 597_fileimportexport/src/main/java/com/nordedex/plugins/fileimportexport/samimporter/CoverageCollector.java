/*
 * Makes a first pass over the records and builds one GapMap per reference name from where the
 * reads fall. For each record that has a CIGAR, every aligned block is added at its reference
 * position. Soft-clipped bases that hang off the left end (before position 1) or past the
 * reference end given in referenceEnds are added as well. Every addGap call gets the number of
 * records already processed for that reference, and the count goes up only after all of a record's
 * calls. getCoverages returns the live map, which later decides which per-reference importers are
 * created.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashMap;
import java.util.Map;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMRecord;

import unnamed.GapMap;
import unnamed.GappedPositionMap;

public class CoverageCollector extends SamRecordProcessor {

    /**
     * Keyed by reference name; when unmapped reads are included, it starts with an entry under
     * UNKNOWN_REFERENCE.
     */
    private final Map<String, GapMap> coverages = new HashMap<String, GapMap>();
    /**
     * Records already processed per reference; a missing entry counts as 0.
     */
    private Map<String, Integer> readCounts = new HashMap<String, Integer>();
    private final Map<String, Integer> referenceEnds;

    CoverageCollector(RecordFilter filter, SubtaskProgress progress, boolean includeUnmapped, Map<String, Integer> referenceEnds) {
        super(filter, progress);
        this.referenceEnds = referenceEnds;
        if(includeUnmapped) {
            coverages.put(UNKNOWN_REFERENCE, new GapMap());
        }
    }

    Map<String, GapMap> getCoverages() {
        return coverages;
    }

    @Override
    void processRecord(SAMRecord record) throws DocumentImportException {
        Cigar cigar = record.getCigar();
        // A record with an empty CIGAR has no alignment and is neither added nor counted.
        if(cigar.isEmpty()) {
            return;
        }
        String referenceName = record.getReferenceName();
        GapMap coverage = coverages.get(referenceName);
        if(coverage == null) {
            coverage = new GapMap();
            coverages.put(referenceName, coverage);
        }

        GappedPositionMap gappedPositionMap = CigarUtils.getAlignedBlocks(cigar);
        for(int i = 0; i < gappedPositionMap.blockCount(); i++) {
            // Block starts are relative to the alignment, so the 1-based SAM start is made 0-based
            // and the block offset is added.
            int start = record.getAlignmentStart() - 1;
            start += gappedPositionMap.blockStart(i);
            int length = gappedPositionMap.blockLength(i);
            Integer readCount = readCounts.get(referenceName);
            if(readCount == null) {
                readCount = 0;
            }
            coverage.addGap(start, length, readCount);
        }
        //left end
        int left = CigarUtils.leadingSoftClip(cigar) + 1 - record.getAlignmentStart();
        if(left > 0) {
            Integer readCount = readCounts.get(referenceName);
            if(readCount == null) {
                readCount = 0;
            }
            coverage.addGap(0, left, readCount);
        }
        // referenceEnds must hold every reference name seen here; a missing entry fails when it is
        // unboxed.
        int referenceEnd = referenceEnds.get(referenceName);
        // Overhang past the reference end: alignment end 98 with a trailing clip of 5 and
        // reference end 100 gives 3 columns at position 100.
        int right = CigarUtils.trailingSoftClip(cigar) + record.getAlignmentEnd() - referenceEnd;
        if(right > 0) {
            Integer readCount = readCounts.get(referenceName);
            if(readCount == null) {
                readCount = 0;
            }
            coverage.addGap(referenceEnd, right, readCount);
        }

        // The count is raised only after all of this record's gaps, so they were all added with
        // the count of earlier records.
        Integer currentCount = readCounts.get(referenceName);
        readCounts.put(referenceName, currentCount == null ? 1 : currentCount + 1);
    }

}
