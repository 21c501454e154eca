/*
 * Turns each SAM record into a sequence document and an AlignedRead, then passes it to the
 * AlignmentCollector either as a single read or as one side of a mate pair. Read names, read group
 * info, hit count and mapping quality are taken from the record and its tags. A separate
 * CoverageRecorder makes its own pass over the file through loadFile, and finishImport hands its
 * assemblies to the collector together with the reader and progress. Bases missing from a record
 * can be rebuilt from color space data after a yes/no dialog that is asked at most once.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.ColorSpaceUtilities;
import com.nordedex.geneious.plugins.Canceller;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;

import java.io.File;
import java.util.Map;

import jebl.util.CompositeProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

import org.apache.commons.lang3.StringUtils;

public class ReadDocumentImporter extends ReadImporter {

    /**
     * References this importer accepts; records on other named references are skipped.
     */
    private final Map<String, Integer> referenceLengths;

    private final CompositeProgressListener progress;

    private final SamRecordProcessor options;
    private Map<String, ReadGroupInfo> readGroups;

    private AlignmentCollector collector;
    private SamFileReader reader;
    private boolean calculateCoverage;

    private CoverageRecorder coverage;

    /**
     * Cached dialog answer; null until the first record that needs it, so the question is asked at
     * most once per importer.
     */
    private Boolean useColorSpaceAnswer;


    ReadDocumentImporter(SamRecordProcessor samRecordProcessor, Map<String, ReadGroupInfo> readGroups,
                         AlignmentCollector collector, SamFileReader reader,
                         boolean calculateCoverage,
                         ImportOptions importOptions, Canceller canceller, boolean includeUnmapped,
                         Map<String, Integer> referenceLengths, CompositeProgressListener progress, int position) throws DocumentImportException {
        super(importOptions, canceller, samRecordProcessor.getReferenceRenames());
        this.options = samRecordProcessor;
        this.readGroups = readGroups;
        this.collector = collector;
        this.reader = reader;
        this.calculateCoverage = calculateCoverage;
        this.referenceLengths = referenceLengths;
        this.progress = progress;
        coverage = new CoverageRecorder(importOptions, canceller, includeUnmapped, referenceLengths, position, samRecordProcessor.getReferenceRenames());
    }



    @Override
    public void processRecord(SAMRecord record, boolean isPairable) throws DocumentImportException {
        Cigar cigar = record.getCigar();
        String referenceName = record.getReferenceName();
        // Records on the UNKNOWN reference pass this check even though it is not a key of
        // referenceLengths.
        if ((!UNKNOWN.equals(referenceName) && !referenceLengths.containsKey(referenceName))) {
            return;
        }
        PairNaming.NamePair namePair = getNamePair(record);
        ReadGroupInfo readGroupInfo = getReadGroupInfo(record);
        // Multi-segment input and files without interleaved reads keep the read name, with the
        // reversed-name form for reverse-strand reads; otherwise the name comes from the pair
        // naming.
        EditableSequenceDocument doc = createSequenceDocument(record, (options.isMultiSegment() || !options.hasInterleavedReads()) ?
                getReadNameForStrand(record) : namePair.nameForRecord(record, true));
        // Records without bases and without usable color space data yield no document and are
        // dropped here.
        if(doc == null) return;
        // Pair name and first-of-pair flag are set only for paired records; unpaired ones pass
        // null.
        String pairName = record.getReadPairedFlag() ? namePair.getDisplayName() : null;
        Boolean first = record.getReadPairedFlag() ? record.getFirstOfPairFlag() : null;
        AlignedRead aRead = createRead(doc, cigar, record.getReadUnmappedFlag(), record.getAlignmentStart(), !record.getReadNegativeStrandFlag(), pairName, first,
                Orientation.getOrientation(record),
                getHitCount(record),
                getClampedMappingQuality(record),
                isPairable);
        // Paired records take the pair path only when the mate lies on the same reference, which
        // SAM marks by repeating the name or by "="; multi-segment input, unpaired records and
        // mates on other references are added as single reads.
        if (options.isMultiSegment() || !record.getReadPairedFlag() || !(record.getMateReferenceName().equals(referenceName) || "=".equals(record.getMateReferenceName()))) {
            collector.addRead(referenceName, aRead);
        }
        else { //If it's not a fragmented read
            collector.addPairedRead(referenceName, readGroupInfo, record.getFirstOfPairFlag(), aRead);
        }

    }

    private static String getReadNameForStrand(SAMRecord record) {
        return record.getReadNegativeStrandFlag() ? SequenceExtractionUtilities.getReversedSequenceName(record.getReadName()) : record.getReadName();
    }

    /**
     * A record without a read group looks up the null key.
     */
    private ReadGroupInfo getReadGroupInfo(SAMRecord record) {
        SAMReadGroupRecord readGroup = record.getReadGroup();
        String readGroupId = readGroup == null ? null : readGroup.getReadGroupId();
        return readGroups.get(readGroupId);
    }

    /**
     * The NH tag holds the number of reported alignments for the read; without it the read counts
     * as a single hit.
     */
    private static int getHitCount(SAMRecord record) {
        Object attribute = record.getAttribute("NH");
        return attribute == null ? 1 : (Integer)attribute;

    }

    private static int getClampedMappingQuality(SAMRecord record) {
        //If the mapping quality is not available, the value of the MAPQ field will be 255.
        //Mapping qualities are typically encoded as phred scores, minimum is 0, maximum is meant to be 255.
        int mappingQuality = record.getMappingQuality();
        // Clamps to 0..255 and maps 255 to -1: -5 gives 0, 42 stays 42, 255 gives -1, and 300
        // gives 255, which stays 255 because the else branch is skipped.
        if (mappingQuality < 0) {
            mappingQuality = 0;
        }
        if (mappingQuality > 255) {
            mappingQuality = 255;
        }
        else if(mappingQuality == 255) {
            mappingQuality = -1;
        }
        return mappingQuality;
    }


    private AlignedRead createRead(EditableSequenceDocument sequence, Cigar cigar, boolean unmapped, Integer alignmentStart,
                                            boolean isForward, String pairName,
                                            Boolean pairIsFirst, Orientation orientation,
                                            int hitCount, int mappingQuality, boolean isPairable) {
        // Reads with no alignment get hit count 0 and are never pairable;
        // AbstractSamImporter.addRead skips reads whose alignment is null.
        if (!unmapped && !cigar.isEmpty()) {
            return new AlignedRead(sequence, new AlignedRead.Alignment(cigar, alignmentStart, isForward), pairName, pairIsFirst, orientation, hitCount, mappingQuality, isPairable);
        }
        // unmapped reads get no alignment
        return new AlignedRead(sequence, null, pairName, pairIsFirst, orientation, 0, mappingQuality, false);
    }

    private EditableSequenceDocument createSequenceDocument(SAMRecord record, String nameForRecord) throws DocumentImportException {
        String sequence = record.getReadString();
        String qualities = record.getBaseQualityString();
        // A read string equal to UNKNOWN becomes Ns of the CIGAR read length, e.g. a 4-base CIGAR
        // gives "NNNN"; a length of 0 gives an empty string, so UNKNOWN is restored and the
        // builder reports blank.
        if (sequence.equals(UNKNOWN)) {
            sequence = StringUtils.repeat("N", record.getCigar().getReadLength());
            if(sequence.isEmpty()) {
                sequence = UNKNOWN;
            }
        }
        SequenceBuilder sequenceBuilder = new SequenceBuilder(sequence, qualities);
        if(sequenceBuilder.isBlank()) {
            // Blank reads fall back to the CS tag; a null result drops the record.
            sequenceBuilder = getColorSpaceSequence(record);
            if(sequenceBuilder == null) {
                return null;
            }
        }
        // Only records that produced a sequence are counted for coverage.
        if (calculateCoverage) {
            reader.countRecord(record);
        }
        return sequenceBuilder.toDocument(nameForRecord);
    }

    private SequenceBuilder getColorSpaceSequence(SAMRecord record) {
        String colorSpaceSequence = (String)record.getAttribute("CS");
        if(colorSpaceSequence == null) {
            return null;
        }
        final Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO, "No Base Sequence");
        if (useColorSpaceAnswer == null) {
            // The answer is stored and reused; the dialog's "don't show again" key is
            // useColorSpace.
            useColorSpaceAnswer = Dialogs.YES.equals(Dialogs.showDialogWithDontShowAgain(dialogOptions,
                    "Some or all sequences in this file contain no base sequence, but they do contain color space data. " +
                    "Do you want to use the color space data to determine the base sequences?\n\nWarning: an error in a " +
                    "color space sequence affects all downstream bases.  Sequences imported may have a high error rate.",
                    "useColorSpace",
                    "Don't Show Again"));
        }
        if (!useColorSpaceAnswer) {
            return null;
        }
        // Color space bases come without qualities, so UNKNOWN is passed and SequenceBuilder makes
        // a plain sequence with no quality graph.
        return new SequenceBuilder(ColorSpaceUtilities.toBaseSequence(colorSpaceSequence), UNKNOWN);
    }

    /**
     * Runs the coverage recorder's own import over the file, filling the assemblies that
     * finishImport later passes on.
     */
    void loadFile(File sourceFile) throws DocumentImportException {
        coverage.importFile(sourceFile);
    }

    @Override
    public void importFile(File sourceFile) throws DocumentImportException {
        // Pending alignments are finished before the inherited import runs over the new file.
        finishImport();
        super.importFile(sourceFile);
    }

    /**
     * Passes the coverage assemblies built so far; without an earlier loadFile the map holds at
     * most the UNKNOWN entry.
     */
    public void finishImport() throws DocumentImportException {
        collector.finishAlignments(options, coverage.getAssemblies(), progress, reader);
    }
}
