/*
 * Turns each SAM record into a sequence and a ReadRecord and routes it to a ReadSink. A record
 * goes to addPairedRead when it is paired and its mate lies on the same reference; otherwise it
 * goes to addRead. Before records are read, addFile must feed every file to the CoverageCollector.
 * process then passes the collected coverage to the sink's finish and only afterwards runs the
 * inherited record loop, so the sink knows every gap before any read arrives.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.plugins.fileimportexport.bamexporter.PairNaming;

import java.io.File;
import java.util.Date;
import java.util.Map;

import jebl.util.ProgressListener;

import net.sf.samtools.Cigar;
import net.sf.samtools.SAMReadGroupRecord;
import net.sf.samtools.SAMRecord;

/**
 * Converts Sam records into sequences (either in memory, on disk, or wrapped for the public api).
 */
public class SamRecordImporter extends SamRecordProcessor {
    private final ReferenceCollector referenceIndex;
    /**
     * Read-group id to pair statistics; a record without a read group is looked up with a null
     * key.
     */
    private Map<String, PairStatistics> readGroups;
    private ReadSink resultSink;
    private ImmutableSequence.Builder sequenceBuilder;
    private boolean keepNames;
    private final ProgressListener progressListener;
    /**
     * Gathers coverage over the files given to addFile, using the same filter and progress as this
     * processor.
     */
    private CoverageCollector pairNamer;

    SamRecordImporter(ReferenceCollector referenceIndex, Map<String, PairStatistics> readGroups, ReadSink resultSink, ImmutableSequence.Builder sequenceBuilder,
                      boolean keepNames, RecordFilter filter, SubtaskProgress subtaskProgress, boolean pairNames, Map<String, Integer> lengths, ProgressListener progressListener) {
        super(filter, subtaskProgress);
        this.referenceIndex = referenceIndex;
        this.readGroups = readGroups;
        this.resultSink = resultSink;
        this.sequenceBuilder = sequenceBuilder;
        this.keepNames = keepNames;
        this.progressListener = progressListener;
        this.pairNamer = new CoverageCollector(filter, subtaskProgress, pairNames, lengths);
    }

    @Override
    void processRecord(SAMRecord record) throws DocumentImportException {

        Cigar cigar = record.getCigar();

        String refName = record.getReferenceName();
        // References reporting more than 1000 positions get their reads built through the shared
        // builder; smaller ones become standalone documents.
        boolean exceedsLengthForGraph = referenceIndex != null && referenceIndex.getPositionCount(refName) > 1000;

        PairNaming.Namer pairNaming = getPairNaming(record);

        ImmutableSequence sequence = createSequence(record, pairNaming.getName(record, true), exceedsLengthForGraph);

        // forward is the inverse of the negative-strand flag. The pair name and first-of-pair flag
        // are filled only for paired reads and are null otherwise.
        ReadRecord readRecord = createRead(sequence, cigar, record.getAlignmentStart(), !record.getReadNegativeStrandFlag(),
                record.getReadPairedFlag() ? pairNaming.getName(record, false) : null, record.getReadPairedFlag() ? record.getFirstOfPairFlag() : null, Orientation.getOrientation(record));

        // In SAM, "=" in the mate reference field means the same reference as the read. A paired
        // read whose mate maps elsewhere is sent as unpaired.
        if (record.getReadPairedFlag() && (record.getMateReferenceName().equals(refName) || "=".equals(record.getMateReferenceName()))) {
            SAMReadGroupRecord readGroup = record.getReadGroup();
            String id = readGroup == null ? null : readGroup.getReadGroupId();
            // ps can be null when the read group has no entry in readGroups.
            PairStatistics ps = readGroups.get(id);
            resultSink.addPairedRead(refName, ps, record.getFirstOfPairFlag(), readRecord);
        } else {
            resultSink.addRead(refName, readRecord);
        }

    }

    private ReadRecord createRead(ImmutableSequence sequence, Cigar cigar, Integer alignmentStart, boolean forward, String pairName, Boolean first, Orientation orientation) {
        // A record with an empty cigar gets no alignment, only its sequence, pair name, flag and
        // orientation.
        return cigar.isEmpty() ? new ReadRecord(sequence, null, pairName, first, orientation) :
                new ReadRecord(sequence, new ReadRecord.ReadAlignment(cigar, alignmentStart, forward), pairName, first, orientation);
    }

    private ImmutableSequence createSequence(SAMRecord record, String pairedName, boolean exceedsLengthForGraph) {
        CharSequence readBeforeReverse = record.getReadString();

        // A read string equal to UNKNOWN_REFERENCE yields a null sequence;
        // SequenceImporter.addSequence skips null sequences.
        if (UNKNOWN_REFERENCE.equals(readBeforeReverse)) {
            return null;
        }

        if(keepNames) {
            sequenceBuilder.addName(pairedName);
        }

        String quality = record.getBaseQualityString();
        // The read string is copied only when it contains '=' or '.', so most reads avoid the
        // extra StringBuilder.
        if(CharSequenceUtilities.contains(readBeforeReverse, '=') || CharSequenceUtilities.contains(readBeforeReverse, '.')) {
            readBeforeReverse = replaceSpecialChars(readBeforeReverse);
        }

        return buildSequence(exceedsLengthForGraph, sequenceBuilder, readBeforeReverse, pairedName, quality);
    }



    private static ImmutableSequence buildSequence(boolean exceedsLengthForGraph, ImmutableSequence.Builder builder, CharSequence readBeforeReverse, String name, String quality) {
        boolean missingQuality = UNKNOWN_REFERENCE.equals(quality);
        // Large references use the builder's compact sequences; a missing quality string, equal to
        // UNKNOWN_REFERENCE, produces a plain nucleotide sequence instead of a graph sequence.
        if(exceedsLengthForGraph) {
            return missingQuality ?
                    builder.createNucleotideSequence(name, readBeforeReverse) :
                    builder.createNucleotideGraphSequence(name, readBeforeReverse, parseQualities(quality));

        }

        SequenceDocument document = missingQuality ? new DefaultNucleotideSequence(name, "", readBeforeReverse, new Date()) :  new DefaultNucleotideGraphSequence(name, "", readBeforeReverse, new Date(), new CompactQualityOnlyGraph(parseQualityBytes(quality)));
        return ImmutableSequence.createImmutableSequence(document, false);
    }

    /**
     * SAM qualities are ASCII with an offset of 33, so 'I' (73) becomes 40 and '!' becomes 0;
     * anything below '!' is clamped to 0.
     */
    private static int[] parseQualities(String quality){
        int[] result = new int[quality.length()];
        for (int i = 0; i < quality.length(); i++) {
            result[i] = (int) quality.charAt(i) - 33;
            if(result[i] < 0) {
                result[i] = 0;
            }
        }

        return result;
    }

    private static byte[] parseQualityBytes(String quality) {
        byte[] result = new byte[quality.length()];

        for (int i = 0; i < quality.length(); i++) {
            // Same conversion as parseQualities but stored in bytes for CompactQualityOnlyGraph;
            // negative results are clamped to 0.
            result[i] = (byte) ((int) quality.charAt(i) - 33);
            if(result[i] < 0) {
                result[i] = 0;
            }
        }

        return result;
    }

    /**
     * Add a file to be read on the next call to {@link #process(java.io.File)}.  This allows coverage to be determined
     * ahead of assigning pairs.
     *
     * @param alignments the file to add
     */
    void addFile(File alignments) throws DocumentImportException {
        pairNamer.processFile(alignments);
    }

    /**
     * Passes the collected coverage to the result sink, then processes the contents of a file.
     *
     * @param alignments the file containing the reads
     */
    @Override
    void process(File alignments) throws DocumentImportException {
        // finish must run before super.process so the sink holds the coverage before the first
        // read of this file arrives.
        resultSink.finish(pairNamer.getCoverages(), progressListener);

        super.process(alignments);
    }


    /**
     * Replace special characters '=' and '.' that may appear in SAM read strings.
     * @param nucleotides the original character sequence
     * @return the new character sequence
     */
    private StringBuilder replaceSpecialChars(CharSequence nucleotides) {
        int l = nucleotides.length();
        StringBuilder result = new StringBuilder(l);
        for (int i = 0; i < l; i++) {
            result.append(normalizeBase(nucleotides.charAt(i)));
        }
        return result;
    }

    /**
     * '=' (SAM's marker for a base equal to the reference) becomes '?' without looking up the
     * reference base, and '.' becomes N.
     */
    private char normalizeBase(char c) {
        if(c == '=') {
            return '?';
        }
        if(c == '.') {
            return 'N';
        }
        return c;
    }
}
