/*
 * Gathers the group id, insert size samples and pair orientations over the records of one read
 * group, then reports a median insert size and an orientation. Records go in through addRecord,
 * and getInsertSize and getOrientation are read afterwards.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/**
 * Keeps track of the data we need to infer about each read group.
 */
class ReadGroupInfo {
    private String readGroupId = null;
    MedianLengthCounter insertSizes;
    Orientation.Counter orientations = new Orientation.Counter();

    /**
     * An insert size of 0 or -1 means the size is inferred from the records; any other value is
     * fixed, and the sizes seen in records are ignored.
     */
    public ReadGroupInfo(int insertSize) throws DocumentImportException {
        if(insertSize == 0) {
            insertSize = -1;
        }
        this.insertSizes = insertSize == -1 ? new MedianLengthCounter() : new MedianLengthCounter.FixedMedian(insertSize);
    }

    void addRecord(SAMRecord record) throws DocumentImportException {
        // The id comes from the first record that has a read group; until one is found, each
        // record is checked.
        if(readGroupId == null) {
            SAMReadGroupRecord readGroup = record.getReadGroup();
            readGroupId = readGroup == null ? null : readGroup.getId();
        }
        int inferredInsertSize = record.getInferredInsertSize();
        // With no template length, the span is estimated only when both mates map to the same
        // reference, e.g. starts 1000 and 1250 with a 100-base read give 350; orientation is
        // counted only from records that have a template length.
        if(inferredInsertSize == 0) {
            if(isMappedToSameReference(record)) {
                insertSizes.add(Math.abs(record.getAlignmentStart() - record.getMateAlignmentStart()) +
                        record.getReadLength());
            }
        } else {
            orientations.add(record);
            insertSizes.add(Math.abs(inferredInsertSize));
        }
    }

    private static boolean isMappedToSameReference(SAMRecord record) {
        return !(record.getReadUnmappedFlag() || record.getMateUnmappedFlag())
                && GeneralUtilities.safeEquals(record.getReferenceName(), record.getMateReferenceName());
    }

    int getInsertSize() {
        float median = insertSizes.getMedian();
        return median == -1 ? -1 : Math.round(median);
    }

    /**
     * Falls back to TOWARDS when the counter gives no orientation.
     */
    Orientation getOrientation() {
        Orientation orientation = orientations.getOrientation();
        return orientation == null ? Orientation.TOWARDS : orientation;
    }
}
