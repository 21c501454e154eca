/*
 * Makes the first, full read of a SAM/BAM file and collects what later passes need before
 * importing. For each mapped record it stores the start and end, widened by soft clips, under its
 * reference; unmapped records are only counted. For paired records it updates one PairStatistics
 * per read group. Every new reference name and each record's read name go to the shared builder,
 * and records with padding operators are flagged. canImportDirectly uses the collected counts and
 * sort order to decide whether the file can be imported in one pass. Progress is reported through
 * progress2, which wraps the input stream, so callers must call read before using any getter.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.CigarElement;
import net.sf.samtools.CigarOperator;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFormatException;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.util.RuntimeIOException;

public class ReferenceCollector extends SamRecordProcessor {

    private final ImmutableSequence.Builder builder;
    /**
     * Insertion order keeps references in the order they first appear in the file.
     */
    private final Map<String, ReferencePositions> references = new LinkedHashMap<String, ReferencePositions>();
    private final Map<String, PairStatistics> pairStatsByGroup = new LinkedHashMap<String, PairStatistics>();
    private long recordCount = 0;
    /**
     * Records with an empty CIGAR.
     */
    int unmappedCount = 0;
    /**
     * Tracks bytes read and is asked about cancellation when an I/O error ends the read early.
     */
    private final ProgressListener progress2;
    private boolean padded = false;
    private SAMFileHeader header;

    ReferenceCollector(ImmutableSequence.Builder builder, ProgressListener progress2) {
        // Accepts every record; the base class gets a SubtaskProgress over ProgressListener.EMPTY,
        // since real progress goes through progress2.
        super(new RecordFilter.AcceptAllFilter(), new SubtaskProgress(ProgressListener.EMPTY, Long.MAX_VALUE));
        this.builder = builder;
        this.progress2 = progress2;
    }

    /**
     * Parsing errors become DocumentImportException. An I/O error after cancellation returns
     * normally, leaving the counts partial.
     */
    void read(File file) throws DocumentImportException, FileNotFoundException {
        try {
            SAMFileReader reader = new SAMFileReader(new ProgressInputStream(progress2, file));
            header = reader.getFileHeader();
            super.processReader(reader);
        } catch(IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (SAMFormatException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (RuntimeIOException e) {
            if(!progress2.isCanceled()) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
    }

    @Override
    void processRecord(SAMRecord record) throws DocumentImportException {
        Cigar cigar = record.getCigar();
        String readName = record.getReadName();
        int start = record.getAlignmentStart();
        // The extent is widened by the soft clips: start 100 with a leading clip of 5 is stored as
        // 95.
        if(!cigar.isEmpty()) {
            String referenceName = record.getReferenceName();
            // A record with a CIGAR but no reference name cannot be placed, so the whole read
            // fails.
            if(UNKNOWN_REFERENCE.equals(referenceName)) {
                throw new DocumentImportException("Please report to nordedex that the following record failed to parse because of null reference name: " + readName);
            }
            addAlignment(referenceName, start - CigarUtils.leadingSoftClip(cigar), record.getAlignmentEnd() + CigarUtils.trailingSoftClip(cigar), readName);
        } else {
            // Clearing cigar keeps unmapped records out of the pair statistics below.
            cigar = null;
            unmappedCount++;
        }
        SAMReadGroupRecord readGroup = record.getReadGroup();
        String readGroupId = readGroup == null ? null : readGroup.getReadGroupId();
        if(record.getReadPairedFlag()) {
            // Statistics are keyed by read group id, and records without a read group share the
            // null key.
            PairStatistics pairStats = pairStatsByGroup.get(readGroupId);
            if(pairStats == null) {
                Integer insertSize = readGroup == null ? null : readGroup.getPredictedMedianInsertSize();
                pairStats = new PairStatistics(insertSize == null ? -1 : insertSize);
                pairStatsByGroup.put(readGroupId, pairStats);
            }
            int mateStart = record.getMateAlignmentStart();
            // SAM uses 0 for an unknown position, so only pairs with both positions known are
            // measured.
            if(cigar != null && start != 0 && mateStart != 0) {
                // The mate that starts further left counts as first; equal starts count both
                // records as second.
                pairStats.addRecord(cigar, start < mateStart, record);
            }
        }
        builder.addName(getPairNaming(record).getName(record, true));
        recordCount++;
        // Uses the record's own CIGAR because the local variable is null for unmapped records.
        padded |= containsPadding(record.getCigar());
    }

    boolean hasPadding() {
        return padded;
    }

    private boolean containsPadding(Cigar cigar) {
        for(CigarElement element : cigar.getCigarElements()) {
            if(element.getOperator() == CigarOperator.P) {
                return true;
            }
        }
        return false;
    }

    private void addAlignment(String referenceName, int start, int end, String readName) {
        if(!references.containsKey(referenceName)) {
            references.put(referenceName, new ReferencePositions(referenceName));
            builder.addName(referenceName);
        }
        references.get(referenceName).addPosition(start, end, readName);
    }

    /**
     * True when there is exactly one reference. With two or more, every reference's starts must be
     * in file order and there must be fewer than 100000 records: 3 sorted references and 50000
     * records give true, and no references gives false.
     */
    public boolean canImportDirectly() {
        return references.size() == 1 || references.size() != 0 && recordCount < 100000 && allSorted();
    }

    public Map<String, ReferencePositions> getReferences() {
        // Returns a copy of the map, but the ReferencePositions objects inside it are shared.
        return new LinkedHashMap<String, ReferencePositions>(references);
    }

    boolean allSorted() {
        for(ReferencePositions positions : references.values()) {
            if(!positions.sorted) {
                return false;
            }
        }
        return true;
    }

    int getPositionCount(String referenceName) {
        // UNKNOWN_REFERENCE reports the unmapped count. Any other name must have been seen, or the
        // lookup fails.
        if(UNKNOWN_REFERENCE.equals(referenceName)) {
            return unmappedCount;
        }
        return references.get(referenceName).getPositionCount();
    }

    long getRecordCount() {
        return recordCount;
    }

    Map<String, PairStatistics> getPairStats() {
        // Returns the live map that later passes use.
        return pairStatsByGroup;
    }
}
