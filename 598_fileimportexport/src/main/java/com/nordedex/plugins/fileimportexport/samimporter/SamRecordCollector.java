package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ImportProgress;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

/**
 * SamRecordCollector is used to "record" reads but not store them, and compute read pair orientation and mate insert
 * sizes.  The data that it collects determines whether a file is imported directly or split into one file per
 * reference.
 *
 */
public class SamRecordCollector extends SamRecordImporter2 {
    private final ImmutableSequence.Builder nameBuilder;
    private final Map<String, ReadPositions> readPositions = new LinkedHashMap<String, ReadPositions>();
    private final Map<String, ReadPair> readPairs = new LinkedHashMap<String, ReadPair>();
    private long recordCount = 0;
    int unmappedCount = 0;
    private final ProgressListener progress;
    private boolean multiSegment = false;

    SamRecordCollector(ImmutableSequence.Builder nameBuilder, ProgressListener progress) {
        // Every record is accepted, and the internal progress is unbounded because real progress
        // comes from reading the input stream.
        super(new ReadFilter.AnyReadFilter(), new ImportProgress(ProgressListener.EMPTY, Long.MAX_VALUE));
        this.nameBuilder = nameBuilder;
        this.progress = progress;
    }

    @Override
    protected void processReader(SAMFileReader reader) throws DocumentImportException {
        // create ReadPositions for each reference sequence even if it has no alignments
        List<SAMSequenceRecord> references = fileHeader.getSequenceDictionary().getSequences();
        // Registering header references first puts them in header order in the LinkedHashMap,
        // ahead of any reference seen only in records.
        for (SAMSequenceRecord reference : references) {
            addReference(reference.getSequenceName());
        }
        super.processReader(reader);
    }

    boolean isMultiSegment() {
        return multiSegment;
    }

    private void addReference(String name) {
        readPositions.put(name, new ReadPositions(name));
    }

    private File currentFile = null;

    @Override
    SAMFileReader openReader(File file) throws FileNotFoundException {
        currentFile = file;
        // The stream reports bytes read to the caller's progress listener.
        return new SAMFileReader(new ProgressInputStream(progress, file));
    }

    private boolean warnedNoReference = false;
    @Override
    public void processRecord(SAMRecord record) throws DocumentImportException {
        final Cigar cigar = record.getCigar();
        String readName = getReadNameSafely(record);
        int alignmentStart = record.getAlignmentStart();
        Cigar cigarToRecord = cigar;

        if (!cigar.isEmpty()) {
            String recordReference = record.getReferenceName();
            // A record with a CIGAR but the unmapped reference name is counted as unmapped, and
            // the dialog is shown once per collector.
            if (UNMAPPED_REFERENCE_NAME.equals(recordReference)) {
                // read alignments without a reference are imported as unaligned
                if(Geneious.isClient() && !warnedNoReference) {
                    warnedNoReference = true;
                    Dialogs.showMessageDialog(
                            "Some records in " + currentFile.getName() + " have no reference but they do have a CIGAR.  " +
                                    "These records have been treated as unmapped.", "Mapped Reads With No Reference");
                }
                cigarToRecord = null;
                unmappedCount++;
            }
            else { // mapped and reference is non-null
                int leadingSoftClip = CigarUtilities.getLeadingSoftClip(cigar);
                int trailingSoftClip = CigarUtilities.getTrailingSoftClip(cigar);
                // Soft clips are added back so the stored span covers the whole read. For example,
                // start 100 with a 5-base leading clip is stored as 95.
                int start = alignmentStart - leadingSoftClip;
                int end = record.getAlignmentEnd() + trailingSoftClip;
                addToReference(recordReference, start, end, readName);
            }
        } else {
            cigarToRecord = null;
            unmappedCount++;
        }

        SAMReadGroupRecord readGroup = record.getReadGroup();
        String rgId = readGroup == null ? null : readGroup.getReadGroupId();

        //record the relationship between reads in a pair
        if (record.getReadPairedFlag()) {
            // Pair statistics are kept per read group id; records without a read group share the
            // null key.
            ReadPair pair = readPairs.get(rgId);
            if (pair == null) {
                Integer defaultInsertSize = readGroup == null ? null : readGroup.getPredictedMedianInsertSize();
                pair = new ReadPair(defaultInsertSize == null ? -1 : defaultInsertSize);
                readPairs.put(rgId, pair);
            }

            int mateStart = record.getMateAlignmentStart();
            // Only aligned records whose mate is also placed contribute to insert size and
            // orientation.
            if (cigarToRecord != null && alignmentStart != 0 && mateStart != 0) { //not unaligned
                pair.addRecord(record);
            }
        }
        recordCount++;

        // After the first multi-segment template is found, names are no longer collected for any
        // later record.
        if (!multiSegment) {
            // A paired record that is neither first nor second of its pair belongs to a template
            // with more than two segments.
            if (record.getReadPairedFlag() && !record.getFirstOfPairFlag() && !record.getSecondOfPairFlag()) {
                multiSegment = true;
                showMultiSegmentWarning();
                return;
            }
            //record the names of reads, used to uniquely name imported sequences
            Naming naming = getPairNaming(record);
            nameBuilder.addName(naming.getName(record, true));
        }
    }

    protected void showMultiSegmentWarning() {
        Dialogs.showMessageDialog("One or more templates in this file has more than two segments.  Geneious can deal " +
                "only with single-segment and paired-segment data.  If you would like to see Geneious support multi-" +
                "segment templates, please contact support@vendor.example.", "Multi-segment Template");
    }

    private void addToReference(String reference, int start, int end, String read) {
        // References missing from the header are added on first use, after the header ones.
        if (!readPositions.containsKey(reference)) {
            addReference(reference);
        }
        ReadPositions readPosition = readPositions.get(reference);
        readPosition.add(start, end, read);
    }

    /**
     * @return <code>true</code> if the file can be directly imported, as it only contains reads which map to one
     *         reference or one reference with its unmapped reads; <code>false</code> if the file should be split
     *         because it contains reads which map to multiple references.
     */
    public boolean isDirectImport() {
        // Import is direct with exactly one reference, or with at least one reference and fewer
        // than 100000 records. With no references at all, it is never direct.
        return readPositions.size() == 1 || //file has a single reference name, or unmapped reads
                readPositions.size() != 0 && recordCount < 100000;  //or the file is small
    }

    public Map<String, ReadPositions> getReadPositions() {
        // Returns a copy, so callers can change the map without touching the collector's state.
        Map<String, ReadPositions> withReferences = new LinkedHashMap<String, ReadPositions>(this.readPositions);

        return withReferences;
    }

    long getRecordCount() {
        return recordCount;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, ReadPair> getReadPairs() {
        return readPairs;
    }

    /**
     * 
     * @return the reference names that have mapped reads, in the order they were recorded.
     */
    Collection<String> getReferenceNamesWithReads() {
        Collection<String> result = new ArrayList<String>();
        for (Map.Entry<String, ReadPositions> referenceEntry : readPositions.entrySet()) {
            // Header references with no reads are skipped.
            if (referenceEntry.getValue().getCount() != 0) {
                result.add(referenceEntry.getKey());
            }
        }
        return result;
    }


}
