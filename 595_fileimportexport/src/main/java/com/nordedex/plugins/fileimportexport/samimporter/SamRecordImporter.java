/*
 * Turns each SAMRecord into an ImportedRead and hands it to a DocumentAssembler, either as one end
 * of a pair or as a single read. Records are skipped when they name a reference absent from
 * referenceLengths, unless that name is the missing value. A sequence comes from the bases and
 * qualities; missing bases become Ns sized by the CIGAR, or are converted from color-space data if
 * the user agrees. readFile calls assemble before the base reader streams records into
 * processRecord, and storeFile writes the collected records out through a ReadRecordWriter.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.ColorSpaceConverter;
import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import jebl.util.CompositeProgressListener;

import org.apache.commons.lang3.StringUtils;

public class SamRecordImporter extends AbstractSamReader {
    private final SamReadCollector reads;
    private Map<String, InsertSizeStats> insertStats;
    private final Map<String, Integer> referenceLengths;
    private DocumentAssembler assembler;
    private ImportState importState;
    private boolean storeRecords;

    private final CompositeProgressListener progress;
    private ReadRecordWriter recordWriter;
    /**
     * Stays null until the color-space question has been asked, then caches the answer for the
     * rest of this importer's records.
     */
    private Boolean useColorSpaceChoice;


    SamRecordImporter(SamReadCollector reads, Map<String, InsertSizeStats> insertStats, DocumentAssembler assembler,
                      ImportState importState,

                      boolean storeRecords, ReadSource readSource,
                      CancellationChecker cancellationChecker,
                      boolean writeRecords, Map<String, Integer> referenceLengths,
                      CompositeProgressListener progress,
                      int numMissing) throws DocumentImportException {

        // The collector's reference mappings go to both the base reader and the record writer, so
        // both work with the same reference names.
        super(readSource, cancellationChecker, reads.getReferenceMappings());
        this.reads = reads;
        this.insertStats = insertStats;
        this.assembler = assembler;
        this.importState = importState;
        this.storeRecords = storeRecords;
        this.referenceLengths = referenceLengths;
        this.progress = progress;
        recordWriter = new ReadRecordWriter(readSource, cancellationChecker,
                writeRecords, referenceLengths, numMissing, reads.getReferenceMappings());
    }

    @Override
    public void processRecord(SAMRecord record, boolean isAlternate) throws DocumentImportException {
        Cigar cigar = record.getCigar();
        String referenceName = record.getReferenceName();
        
        // Records with a missing reference name are kept, while those naming a reference not
        // listed in referenceLengths are dropped silently.
        if(!MISSING_VALUE.equals(referenceName) && !referenceLengths.containsKey(referenceName)) {
            return;
        }
        
        PairNaming.PairNameResolver resolver = resolverFor(record);

        String group = record.getReadGroup() != null ? record.getReadGroup().getSample() : "";
        InsertSizeStats stats = insertStatsFor(record);
        // Multi-segment or non-interleaved collections use the record's own name, marked as
        // reversed for negative-strand reads. Otherwise the pair resolver supplies the name.
        String name = reads.isMultiSegment() || !reads.isInterleaved() ? readNameFor(record) : resolver.nameForRecord(record, true);
        EditableSequenceDocument sequence = buildSequence(record, name);
        // A null sequence means the record had no bases and no usable color-space data, so the
        // record is dropped.
        if(sequence == null) {
            return;
        }
        // The pair name and the first-of-pair flag are set only for paired records and are null
        // otherwise.
        String pairName = record.getReadPairedFlag() ? resolver.getName() : null;
        Boolean paired = record.getReadPairedFlag() ? record.getFirstOfPairFlag() : null;
        ImportedRead read = createRead(sequence, cigar,
                record.getReadUnmappedFlag(),
                record.getAlignmentStart(), !record.getReadNegativeStrandFlag(),
                pairName, paired, Orientation.getOrientation(record),
                alignmentHits(record),
                mappingQuality(record),
                isAlternate);

        // The read is treated as paired only outside multi-segment collections, when the paired
        // flag is set and the mate lies on the same reference, given by name or by "=". A mate on
        // another reference sends the read in as a single read.
        final boolean paired1 = !reads.isMultiSegment()
                && record.getReadPairedFlag() && (record.getMateReferenceName().equals(referenceName) ||
                        "=".equals(record.getMateReferenceName()));
        if(paired1) {
            assembler.addPairedRead(referenceName, stats, record.getFirstOfPairFlag(), read, group);
        }
        else {
            assembler.addRead(referenceName, read, group);
        }
    }

    private static String readNameFor(SAMRecord record) {
        return record.getReadNegativeStrandFlag() ? SequenceExtractionUtilities.getReversedSequenceName(record.getReadName()) : record.getReadName();
    }

    /**
     * Stats are looked up by read-group id, and a record without a read group is looked up under a
     * null key. The result may be null.
     */
    private InsertSizeStats insertStatsFor(SAMRecord record) {
        SAMReadGroupRecord group = record.getReadGroup();
        String groupId = group == null ? null : group.getReadGroupId();
        return insertStats.get(groupId);
    }

    private static int alignmentHits(SAMRecord record) {
        Object nhAttribute = record.getAttribute("NH");
        //without an NH tag the read counts as placed once
        return nhAttribute == null ? 1 : (int)nhAttribute;
    }

    /**
     * Traced through the checks: -5 becomes 0, 60 stays 60, 255 becomes -1 and 300 becomes 255.
     */
    private static int mappingQuality(SAMRecord record) {
        int requestedQuality = record.getMappingQuality();
        if(requestedQuality < 0) {
            requestedQuality = 0;
        }
        //capped at 255; a value of 255 means
        //quality unavailable
        if(requestedQuality > 255) {
            requestedQuality = 255;
        }
        else if(requestedQuality == 255) {
            requestedQuality = -1;
        }
        return requestedQuality;
    }   

    private ImportedRead createRead(EditableSequenceDocument sequence, Cigar cigar, boolean unmapped,
                                    Integer start, boolean forward, String pairName,
                                    Boolean isFirst, Orientation orientation, int numMapped, int mappingQuality,
                                    boolean isAlternate) {
        // In this branch the alignment start and strand are ignored, and isAlternate is forced to
        // false.
        if(unmapped || cigar.isEmpty()) {
            //unmapped reads get no alignment and zero hits
            return new ImportedRead(sequence, null, pairName,
                    isFirst, orientation, 0, mappingQuality, false);
        }
        return new ImportedRead(sequence, new ImportedRead.AlignmentInfo(cigar, start, forward), pairName,
                isFirst, orientation, numMapped, mappingQuality, isAlternate);
    }

    /**
     * A missing base string becomes one N per read base of the CIGAR, so 50M gives 50 Ns. When the
     * CIGAR has no read length, the string stays the missing value.
     */
    private EditableSequenceDocument buildSequence(SAMRecord record, String name) throws
            DocumentImportException {
        String bases = record.getReadString();
        String baseQuality = record.getBaseQualityString();
        //may just not be there, so set it as an 'N' per cigar
        if(bases.equals(MISSING_VALUE)) {
            bases = StringUtils.repeat("N", record.getCigar().getReadLength());
            if(bases.isEmpty()) {
                bases = MISSING_VALUE;
            }
        }
        SequenceBuilder builder = new SequenceBuilder(bases, baseQuality);
        if(builder.needsColorSpace()) {
            builder = colorSpaceSequence(record);
            if(builder == null) {
                return null;
            }
        }
        // The record is stored only after a sequence could be built, so records dropped for lack
        // of color-space data are never stored.
        if(storeRecords) {
            importState.addRecord(record);
        }
        return builder.build(name);
    }

    /**
     * Returns null when the record has no CS attribute or the user declines. The question is asked
     * at most once per importer and can be suppressed by the user through the "useColorSpace"
     * preference. Converted sequences get the missing value as their quality.
     */
    private SequenceBuilder colorSpaceSequence(SAMRecord record) {
        String colorSpace = (String)record.getAttribute("CS");
        if(colorSpace == null) {
            return null;
        }
        Dialogs.DialogOptions questionOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, "No Base Sequence");
        if(useColorSpaceChoice == null) {
            Object yes = Dialogs.showDialogWithDontShowAgain(questionOptions, "Some or all sequences in this file contain no " +
                    "base sequence, but they do contain color space data. Do you want to use the color space data to " +
                    "determine the base sequences?\n\nWarning: an error in a color space sequence affects all downstream " +
                    "bases.  Sequences imported may have a high error rate.", "useColorSpace", "Don't Show Again");
            useColorSpaceChoice = Dialogs.YES.equals(yes);
        }
        if(!useColorSpaceChoice) {
            return null;
        }
        return new SequenceBuilder(ColorSpaceConverter.toBaseSequence(colorSpace), MISSING_VALUE);
    }

    void storeFile(File file) throws DocumentImportException {
        try {
            // Any IOException is rethrown as a DocumentImportException that carries only its
            // message.
            recordWriter.write(file);
        } catch (IOException ex) {
            throw new DocumentImportException(ex.getMessage());
        }
    }

    @Override
    public void readFile(File file) throws DocumentImportException {
        // The assembler gets the collector, the writer's records, the progress listener and the
        // state before processRecord adds any read. An IOException while reading becomes a
        // DocumentImportException that carries only its message.
        assemble();
        try {
            super.readFile(file);
        } catch (IOException ex) {
            throw new DocumentImportException(ex.getMessage());
        }
    }

    public void assemble() throws DocumentImportException{
        assembler.assemble(reads, recordWriter.getRecords(), progress, importState);
    }

}
