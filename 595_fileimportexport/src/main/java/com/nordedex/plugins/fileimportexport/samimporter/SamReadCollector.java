/*
 * Reads SAM records through htsjdk, grouping mapped reads by reference and tracking unmapped
 * counts, per-read-group insert-size statistics and the total record count. processReader first
 * registers every reference in the header's sequence dictionary, then hands the reader to the
 * superclass. processRecord, called for each record, updates all the tallies and forwards the
 * record to the ImportState sink until a template with more than two segments is seen. Callers
 * then use isReferenceMode, the statistics and applyReferenceMapping to decide how reads are
 * placed against existing references.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import jebl.util.ProgressListener;

/** Collects reads from a sam file, keeping track of the alignments per reference,
 * insert size statistics and the number of unmapped reads.
 *
 */
public class SamReadCollector extends AbstractSamReader {
    /**
     * Receives records only until a multi-segment template is seen; nothing is passed on after
     * that.
     */
    private final ImportState recordSink;
    /**
     * LinkedHashMap keeps references in registration order, which getReferenceReads preserves in
     * its copy.
     */
    private final Map<String, ReferenceReads> referenceReads = new LinkedHashMap<String, ReferenceReads>();
    /**
     * Keyed by read-group id, with null as the key for records that have no read group.
     */
    private final Map<String, InsertSizeStats> insertStats = new LinkedHashMap<String, InsertSizeStats>();
    private long recordCount = 0;
    int unmappedCount = 0;
    private final ProgressListener progress;
    private boolean multiSegmentSeen = false;
    InterleavedAndMisnamedReadDetector readDetector = new InterleavedAndMisnamedReadDetector();
    /**
     * SILENT validation lets htsjdk read records without reporting validation problems.
     */
    private final SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT);

    SamReadCollector(ImportState recordSink, ProgressListener progress) {
        super(new ReadSource.Builder(), new CancellationChecker(ProgressListener.EMPTY, Long.MAX_VALUE), Collections.emptyMap());
        this.recordSink = recordSink;
        this.progress = progress;
    }

    @Override
    protected void processReader(SamReader r) throws DocumentImportException {
        // prepare and register the referenced sequences
        for (SAMSequenceRecord seq : header.getSequenceDictionary().getSequences()) {
            // Registering up front gives each header reference an entry even if no read maps to
            // it.
            addReference(seq.getSequenceName());
        }

        super.processReader(r);
    }

    boolean isMultiSegment() {
        return multiSegmentSeen;
    }

    private void addReference(String sequenceName) {
        // put replaces any entry already held under the name, so registering a name again starts
        // it over with a fresh ReferenceReads.
        referenceReads.put(sequenceName, new ReferenceReads(sequenceName));
    }

    private File currentFile = null;

    @Override
    SamReader openFile(File samFile) throws DocumentImportException {
        // Kept so that the no-reference dialog can name the file.
        currentFile = samFile;
        try {
            return readerFactory.open(samFile);
        } catch(OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch(RuntimeException e) {
            // Runtime failures caused by a NegativeArraySizeException or a DataFormatException
            // become import errors about a damaged file; any other runtime exception propagates
            // unchanged.
            if(e.getCause() instanceof NegativeArraySizeException) {
                throw new DocumentImportException("The compression on this file is broken");
            } else if (e.getCause() instanceof DataFormatException) {
                throw new DocumentImportException("Failed to decompress file. Maybe the file is corrupt? Error message: " +
                                                          e.getCause().getMessage(), e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Limits the no-reference dialog to one showing per collector.
     */
    private boolean noReferenceWarned = false;

    /**
     * builds up the data that identifies reference sequences and their alignments
     */
    @Override
    public void processRecord(SAMRecord record, boolean fakePairsEncountered) throws DocumentImportException {
        readDetector.addRecord(record);

        Cigar cigar = record.getCigar();
        final String readName = readName(record);
        final int alignmentStart = record.getAlignmentStart();
        final String referenceName = record.getReferenceName();

        // An empty CIGAR counts as unmapped even without the unmapped flag, and the read joins its
        // reference's unmapped count only when it names a reference.
        if(cigar.isEmpty() || record.getReadUnmappedFlag()) {
            // a null cigar marks the read as unmapped for the insert size stats below
            cigar = null;
            unmappedCount++;
            if(!AbstractSamReader.NO_REFERENCE.equals(referenceName)) {
                getOrCreateReads(referenceName).addUnmapped();
            }
        } else {
            // A read with a CIGAR but no reference is counted as unmapped and attached to no
            // reference; the dialog appears only in the client.
            if(AbstractSamReader.NO_REFERENCE.equals(referenceName)) {
                if(Geneious.isClient() && !noReferenceWarned) {
                    noReferenceWarned = true;
                    Dialogs.showMessageDialog("Some records in " + currentFile.getName() + " have no reference but they do have a CIGAR.  These records have been treated as unmapped.", "Mapped Reads With No Reference");
                }
                cigar = null;
                unmappedCount++;
            } else {
                // The span is widened by the soft clips: with start 100 and 5S20M3S, htsjdk's
                // alignment end is 119, so the read is recorded from 95 to 122.
                addAlignment(referenceName, alignmentStart - CigarUtilities.getLeadingSoftClipLength(cigar), record.getAlignmentEnd() + CigarUtilities.getTrailingSoftClipLength(cigar), readName);
            }
        }

        // add to insert size stats
        final SAMReadGroupRecord readGroupRecord = record.getReadGroup();
        String id = readGroupRecord == null ? null : readGroupRecord.getReadGroupId();
        // Statistics exist only for paired reads. A group's entry is created on its first paired
        // record, using the header's predicted median insert size or -1 when there is none, even
        // if that record itself is then not added.
        if(record.getReadPairedFlag()) {
            InsertSizeStats stats = insertStats.get(id);
            if(stats == null) {
                Integer median = readGroupRecord == null ? null : readGroupRecord.getPredictedMedianInsertSize();
                stats = new InsertSizeStats(median == null ? -1 : median);
                insertStats.put(id, stats);
            }
            int mateAlignmentStart = record.getMateAlignmentStart();
            // Only mapped reads whose own start and mate start are both non-zero feed the
            // statistics, since 0 means no position in SAM.
            if(cigar != null && alignmentStart != 0 && mateAlignmentStart != 0) {
                stats.addRecord(record);
            }
        }
        recordCount += 1;
        
        // The first paired record that is neither first nor second of its pair sets the flag and
        // shows the warning once. Neither it nor any later record reaches recordSink, though
        // counting and reference grouping continue.
        if(!multiSegmentSeen) {
            if(record.getReadPairedFlag() && !record.getFirstOfPairFlag() && !record.getSecondOfPairFlag()) {
                multiSegmentSeen = true;
                showMultiSegmentWarning();
            } else {
                recordSink.addRecord(record);
            }
        }
    }
    
    protected void showMultiSegmentWarning() {
        Dialogs.showMessageDialog("One or more templates in this file has more than two segments.  Geneious can deal only with single-segment and paired-segment data.  If you would like to see Geneious support multi-segment templates, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, "Multi-segment Template");
    }

    private ReferenceReads getOrCreateReads(String referenceName) {
        if(!referenceReads.containsKey(referenceName)) {
            addReference(referenceName);
        }
        return referenceReads.get(referenceName);
    }

    private void addAlignment(String referenceName, int alignmentStart, int alignmentEnd, String readName) throws DocumentImportException {
        getOrCreateReads(referenceName).addAlignment(alignmentStart, alignmentEnd, readName);
    }

    static Boolean forcedResult = null;

    /**
     * forcedResult, when set, overrides the decision. Otherwise the result is true with exactly
     * one reference, or with any references and fewer than 100000 records: one reference with a
     * million records gives true, three with 50000 true, three with 200000 false, and none false.
     */
    public boolean isReferenceMode() {
        if(forcedResult != null) {
            return forcedResult;
        }
        final boolean onlyOneReference = referenceReads.size() == 1;
        final boolean reasonablyFewReads = recordCount < 100000;
        return  onlyOneReference || (!referenceReads.isEmpty() && reasonablyFewReads);
    }

    public Map<String, ReferenceReads> getReferenceReads() {
        // A new map is returned, so callers cannot add or remove references, but the
        // ReferenceReads values are shared.
        return new LinkedHashMap<String, ReferenceReads>(referenceReads);
    }

    long getRecordCount() {
        return recordCount;
    }

    Map<String, InsertSizeStats> getInsertStats() {
        // Returns the collector's own map, not a copy.
        return insertStats;
    }

    Collection<String> getReferenceNames() {
        // A live view that changes as references are added or remapped.
        return referenceReads.keySet();
    }

    private final Map<String, String> referenceMappings = new HashMap<String, String>();

    /**
     *
     * @param newNamesToExistingNames Key: reference name from the file; Value: name of the existing reference to use instead
     * @throws DocumentImportException If reads would be applied to an existing reference
     */
    public void applyReferenceMapping(Map<String, String> newNamesToExistingNames) throws DocumentImportException {
        // All targets are checked before anything is moved, so a conflict with an existing name
        // that already holds reads here leaves the map unchanged.
        for(String sequenceName : newNamesToExistingNames.values()) {
            final ReferenceReads maybeHasReads = referenceReads.get(sequenceName);
            if(maybeHasReads != null && maybeHasReads.getReadCount() > 0) {
                throw new DocumentImportException("Tried to associate two different sets of reads with the same reference, overwriting some reads. Please check that reference sequences don't conflict.");
            }
        }

        final List<ReferenceReads> l = new ArrayList<ReferenceReads>();
        // Each key must already be a collected reference name. Every entry is removed before any
        // is put back, so a reinserted entry cannot replace one still waiting to move, as when two
        // names are swapped; moved entries end up last in the map's order.
        newNamesToExistingNames.forEach((newName, existingName) -> {
            ReferenceReads v = referenceReads.remove(newName);
            v.setReference(existingName);
            l.add(v);
            referenceMappings.put(newName, existingName);
        });
        // Each entry is put back under the name it reports after setReference.
        l.forEach(v -> referenceReads.put(v.getName(), v));
    }

    Map<String, String> getReferenceMappings() {
        return referenceMappings;
    }

    public boolean isInterleaved() {
        // Reflects every record passed to readDetector in processRecord so far.
        return readDetector.isInterleaved();
    }

    public boolean isMisnamed() {
        return readDetector.isMisnamed();
    }
}
