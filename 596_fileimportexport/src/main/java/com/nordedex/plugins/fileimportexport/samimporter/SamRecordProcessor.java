/*
 * Reads a SAM file into per-reference PositionTrackers, per-read-group pair statistics and
 * counters, and passes records on to a SamFileReader. readRecords first registers every reference
 * named in the header, then leaves record reading to the parent class. processRecord sorts each
 * record as unmapped or mapped. It records a mapped record's clipped span, updates pair statistics
 * and forwards the record. After the first record from a template with more than two segments, no
 * later record is forwarded. Callers then read the collected trackers, counts and renames, and may
 * rename references.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.ProgressCounter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;

import jebl.util.ProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

public class SamRecordProcessor extends SamFileParser {

    private final SamFileReader recordHandler;

    /**
     * LinkedHashMap keeps header order first, then the order in which other names first appear in
     * records.
     */
    private final Map<String, PositionTracker> referenceReads = new LinkedHashMap<String, PositionTracker>();
    /**
     * Keyed by read group id; records without a read group share the null key.
     */
    private final Map<String, ReadGroupInfo> pairStats = new LinkedHashMap<String, ReadGroupInfo>();

    private long recordCount = 0L;
    /**
     * Counts records that have no usable alignment.
     */
    int unmappedRecords = 0;

    private final ProgressListener progress;
    private boolean multiSegment = false;

    InterleavedAndMisnamedReadDetector readDetector = new InterleavedAndMisnamedReadDetector();

    SamRecordProcessor(SamFileReader recordHandler, ProgressListener progress) {
        super(new ImportOptions.Defaults(), new ProgressCounter(ProgressListener.EMPTY, Long.MAX_VALUE), Collections.emptyMap());
        this.recordHandler = recordHandler;
        this.progress = progress;
    }


    @Override
    protected void readRecords(SAMFileReader reader) throws DocumentImportException {
        // Registering header references first means references with no reads still get a tracker.
        for (Object obj : header.getSequenceDictionary().getSequences()) {
            SAMSequenceRecord ref = (SAMSequenceRecord) obj;
            addReference(ref.getSequenceName());
        }
        super.readRecords(reader);
    }

    boolean isMultiSegment() {
        return multiSegment;
    }

    private void addReference(String ref) {
        referenceReads.put(ref, new PositionTracker(ref));
    }

    private File currentFile = null;
    @Override
    SAMFileReader openReader(File sourceFile) throws FileNotFoundException, DocumentImportException {
        currentFile = sourceFile;
        // Reading through ProgressInputStream moves the progress bar as file bytes are consumed.
        ProgressInputStream stream = new ProgressInputStream(progress, sourceFile);
        try {
            return new SAMFileReader(stream);
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }catch (RuntimeException e) {
            // Only these two causes become import errors with a message; any other runtime failure
            // is rethrown unchanged.
            if (e.getCause() instanceof NegativeArraySizeException) {
                throw new DocumentImportException("The compression on this file is broken");
            } else if (e.getCause() instanceof DataFormatException) {
                throw new DocumentImportException("Failed to decompress file. Maybe the file is corrupt? Error message: " + e.getCause().getMessage(), e);
            } else {
                throw e;
            }
        }
    }


    private boolean warnedNoReference = false;
    @Override
    public void processRecord(SAMRecord r, boolean lightweightMode) throws DocumentImportException {
        readDetector.addRecord(r);

        Cigar cigar = r.getCigar();

        String name = getReadName(r);
        int start = r.getAlignmentStart();
        String refName = r.getReferenceName();
        // An empty CIGAR counts as unmapped even when the mapped flag is set. Its named reference
        // still gets a tracker, creating one if needed.
        if(cigar.isEmpty() || r.getReadUnmappedFlag()) {
            cigar = null;
            unmappedRecords++;
            if(!SamFileParser.NO_REFERENCE.equals(refName)) {
                getReference(refName).addReference();
            }
        } else if(SamFileParser.NO_REFERENCE.equals(refName)) {
            // Mapped records without a reference are treated as unmapped
            if(Geneious.isClient() && !warnedNoReference) {
                warnedNoReference = true;
                Dialogs.showMessageDialog("Some records in " + currentFile.getName() + " have no reference but they do have a CIGAR.  These records have been treated as unmapped.", "Mapped Reads With No Reference");
            }
            cigar = null;
            unmappedRecords++;
        } else {
            // The region includes soft clips. Example: start 100 with 5S50M3S gives alignment end
            // 149 and a region from 95 to 152; with 2H5S50M3S, the H is skipped and the result is
            // the same.
            int regionStart = start - CigarUtilities.getLeadingClipLength(cigar);
            int regionEnd = r.getAlignmentEnd() + CigarUtilities.getTrailingClipLength(cigar);

            addAlignment(refName, regionStart, regionEnd, name);
        }

        SAMReadGroupRecord readGroup = r.getReadGroup();
        String rgId = readGroup == null ? null : readGroup.getReadGroupId();

        if(r.getReadPairedFlag()) {
            ReadGroupInfo pairStat = pairStats.get(rgId);
            if(pairStat == null) {
                // A missing predicted median insert size becomes -1.
                Integer median = readGroup == null ? null : readGroup.getPredictedMedianInsertSize();
                pairStat = new ReadGroupInfo(median == null ? -1 : median);
                pairStats.put(rgId, pairStat);
            }
            int mateStart = r.getMateAlignmentStart();
            // cigar is null for every unmapped case above, so only mapped records whose own start
            // and mate start are both non-zero add to the statistics.
            if(cigar != null && start != 0 && mateStart != 0) {
                pairStat.addRecord(r);
            }
        }

        // Counted before the multi-segment check, so every record adds to the count.
        recordCount++;

        // A paired record flagged neither first nor second of its pair marks the file as
        // multi-segment, and the warning shows once. From here on, no record, this one included,
        // goes to recordHandler.
        if(!multiSegment &&
                r.getReadPairedFlag() &&
                !r.getFirstOfPairFlag() && !r.getSecondOfPairFlag()) {
            multiSegment = true;
            showMultiSegmentWarning();
            return;
        }

        if(!multiSegment) {
            recordHandler.handleRecord(r);
        }

    }

    protected void showMultiSegmentWarning() {
        Dialogs.showMessageDialog("One or more templates in this file has more than two segments.  Geneious can deal only with single-segment and paired-segment data.  If you would like to see Geneious support multi-segment templates, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON, "Multi-segment Template");
    }

    private PositionTracker getReference(String ref) {
        if(!referenceReads.containsKey(ref)) {
            addReference(ref);
        }

        return referenceReads.get(ref);
    }

    private void addAlignment(String name, int start, int end, String readName) throws DocumentImportException {
        getReference(name).add(start, end, readName);
    }

    /**
     * Shared by every instance; when set, it overrides the size rule.
     */
    static Boolean forceResult = null;
    public boolean isSmallInput() {
        if(forceResult != null) {
            return forceResult;
        }
        // Example: three references and 50,000 records are small; 100,000 records across two
        // references are not; with no references the result is always false.
        return referenceReads.size() == 1 || (referenceReads.size() != 0 && recordCount < 100000);
    }

    public Map<String, PositionTracker> getReferences() {
        // A new map, so callers can change its entries without touching referenceReads; the
        // trackers themselves are shared.
        return new LinkedHashMap<String, PositionTracker>(referenceReads);
    }

    long getRecordCount() {
        return recordCount;
    }

    Map<String, ReadGroupInfo> getPairStats() {
        return pairStats;
    }

    Collection<String> getReferenceNames() {
        // A live view of the tracker map's keys.
        return referenceReads.keySet();
    }

    private final Map<String, String> referenceRenames = new HashMap<String, String>();
    /**
     * oldName must be present. A tracker already under newName is replaced only if its span is
     * zero or less. Otherwise an exception is raised.
     */
    public void renameReference(String oldName, String newName) throws DocumentImportException {
        
        PositionTracker colliding = referenceReads.get(newName);
        PositionTracker orig = referenceReads.remove(oldName);
        orig.setName(newName);


        if(!(colliding == null || colliding.getTotalSpan() <= 0)) {
            throw new DocumentImportException("Tried to associate two different sets of reads with the same reference, overwriting some reads. Please check that reference sequences don't conflict.");
        }

        referenceReads.put(newName, orig);

        // Records which header name each reference now carries.
        referenceRenames.put(oldName, newName);
    }

    Map<String, String> getReferenceRenames() {
        return referenceRenames;
    }

    public boolean hasInterleavedReads() {
        return readDetector.isSamConformant();
    }

    public boolean hasMisnamedReads() {
        return readDetector.isInterleaved();
    }
}
