/*
 * ContigParser parses one CO contig record in its constructor and exposes the finished alignment,
 * the first line after the contig, and the reader to continue with. The constructor first reads
 * the header and bases. It then reads an optional BQ block into a quality graph, the AF lines into
 * per-read start positions and orientations, and the BS lines into base-segment annotations. The
 * read records are then walked twice through processReads. The first pass measures how far reads
 * overhang either end of the consensus. The file is then seeked back, and the second pass pads,
 * clips and trims each read to the widened width and adds it to an AlignmentBuilder after the
 * consensus. The anonymous handlers share readPositions, reversed and the two gap counters.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.fileimportexport.builder.AlignmentBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.TokenScanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds the chain of parsing methods for individual contigs in an ace assembly file
 */
@SuppressWarnings({"ThrowableInstanceNeverThrown"})
class ContigParser {

    private final DefaultAlignmentDocument alignment;
    // The first line not consumed by this contig, which the caller uses as the next header.
    private final String trailingLine;
    // A reader created after seeking back for the second pass; the caller must use it instead of
    // the one it passed in.
    private final AceDocumentImporter.OffsetReader reader;

    DefaultAlignmentDocument getAlignment() {
        return alignment;
    }

    String getTrailingLine() {
        return trailingLine;
    }

    AceDocumentImporter.OffsetReader getReader() {
        return reader;
    }

    // contigNameAndLength must be a CO line, and inputReader must be reading from isReader,
    // because the constructor seeks isReader back to a position reported by inputReader.
    ContigParser(String contigNameAndLength, AceDocumentImporter.OffsetReader inputReader, RandomAccessFile isReader,
                 ProgressListener progress) throws DocumentImportException, DocumentOperationException,
                                                   ImportCancelledException, IOException {

        // The eight weights add up to 1.0 and match the eight beginSubtask calls, in order.
        CompositeProgressListener taskProgress = new CompositeProgressListener(progress,
                0.05, 0.05, 0.05, 0.25, 0.05, 0.05, 0.25, 0.25);
        taskProgress.beginSubtask("Reading base qualities");
        // The CO fields used are the name, the base count, the read count and the base-segment
        // count.
        String[] fields = AceParseUtils.readFields(contigNameAndLength, inputReader, "CO", 6);
        String contigName = fields[1];
        final int contigSequenceLength = Integer.valueOf(fields[2]);
        final int numberOfReads = Integer.valueOf(fields[3]);
        final int numberOfSegments = Integer.valueOf(fields[4]);

        String sequenceString = readBases(inputReader, contigName, contigSequenceLength);

        String line = AceParseUtils.nextLine(inputReader);
        // The record that follows the bases decides whether a BQ quality block is present.
        line = AceParseUtils.nextRecord(line, inputReader);
        String[] rowFields = line.split("\\s+");
        ExtendedNucleotideGraph graph = null;

        if (rowFields[0].equals("BQ")) {
            StringBuilder quality = readQualityValues(inputReader);

            // This line, read after the quality block, is the one handed to the first AF parse
            // below.
            line = inputReader.readLine();//read the trailing empty line
            try{
                ExtendedNucleotideGraph graph1 = createQualityGraph(quality.toString().trim(), sequenceString);
                if(graph1 != null) {
                    // A graph whose every position is 20 or unset is dropped, so the consensus is
                    // built without one.
                    if(!hasDefaultQualities(graph1)) { // Don't register an excess of default qualities
                        graph = graph1;
                    }
                }
            }catch(OutOfMemoryError e){
                // An out-of-memory error while building the graph is turned into an import failure
                // carrying the same message.
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        taskProgress.beginSubtask("Getting read names");

        //note: we only do this if there are lots of reads as it is quite memory intensive.
        ImmutableSequence.Builder nameBuilder = numberOfReads > 1000 ? new ImmutableSequence.Builder() : null;
        // AF positions are 1-based and are stored 0-based, so a negative value means the read
        // starts before the consensus. For example, an AF position of -4 is stored as -5.
        int[] readPositions = new int[numberOfReads];
        boolean[] reversed = new boolean[numberOfReads];
        for (int i = 0; i < numberOfReads; i++) {
            String[] fields1 = AceParseUtils.readFields(line, inputReader, "AF", 4);
            // A "C" orientation marks the read as complemented, and its name later gets the
            // reversed-sequence form.
            if (fields1[2].equalsIgnoreCase("C")) {
                reversed[i] = true;
            }
            // Read 1 is always built as a standalone sequence in createContigSequence, so only
            // names from the second read on go into the shared builder.
            if(i != 0 && nameBuilder != null) {
                String readName = reversed[i] ? SequenceExtractionUtilities.getReversedSequenceName(fields1[1]) : fields1[1];
                nameBuilder.addName(readName);
            }
            readPositions[i] = Integer.valueOf(fields1[3]) - 1;
            line = AceParseUtils.nextLine(inputReader);
        }

        taskProgress.beginSubtask("Parsing base segments");

        Map<String, SequenceAnnotation> baseSegmentNameToBaseSegment = new HashMap<String, SequenceAnnotation>();

        for (int i = 0; i < numberOfSegments; i++) {
            String[] fields1;
            if (i == 0) {
                line = AceParseUtils.nextRecord(line, inputReader);
                fields1 = line.split("\\s+");
                if (!fields1[0].equals("BS")) {
                    // When no BS record follows, segment parsing stops and the current line is
                    // left for the read pass.
                    break;
                }
            } else {
                fields1 = AceParseUtils.readFields(line, inputReader, "BS", 4);
            }

            // Segment positions are parsed and validated only below 1000 reads; above that they
            // are skipped entirely.
            if(numberOfReads < 1000) {
                // If there are lots of reads we don't bother storing all the base segments.  They're only used for highlighting the reads in the row editors and the amount of memory used to store them all may be excessive.
                int startPosition = Integer.valueOf(fields1[1]);
                int endPosition = Integer.valueOf(fields1[2]);
                if (startPosition > endPosition) {
                    throw new DocumentImportException("interval from > to");
                }
                String segmentName = fields1[3];
                // BS lines that share a segment name are merged as intervals of one annotation.
                SequenceAnnotation annotation = baseSegmentNameToBaseSegment.get(segmentName);
                if (annotation == null) {
                    annotation = new SequenceAnnotation(segmentName, "Base segment");
                    baseSegmentNameToBaseSegment.put(segmentName, annotation);
                }
                annotation.addInterval(startPosition, endPosition, SequenceAnnotationInterval.Direction.none);
            }
            line = AceParseUtils.nextLine(inputReader);
        }

        taskProgress.beginSubtask("Processing reads to find end gaps");

        // Mutable holders let the anonymous handler update values that it can only capture as
        // effectively final.
        AtomicInteger startGapLength = new AtomicInteger(0);
        AtomicInteger endGapLength = new AtomicInteger(0);

        // Records where the reads start, so the second pass can re-read the same records. This
        // relies on OffsetReader reporting absolute positions.
        long savedPosition = inputReader.getFilePointer();

        processReads(contigName, numberOfReads,
                new ContigReadHandler(inputReader, line) {
                    @Override
                    protected void onRead(String readName, StringBuilder readSequence, final int readNum, int[] trim)
                            throws DocumentOperationException {
                        taskProgress.setProgress(readNum/(double)numberOfReads);

                        int readPosition = readPositions[readNum - 1];
                        if(readPosition < 0) {
                            // For example, a read at position -5 makes the start gap at least 5.
                            startGapLength.set(Math.max(startGapLength.get(), -1 * readPosition));
                        }
                        //noinspection ConstantConditions
                        if(readPosition + readSequence.length() > contigSequenceLength) {
                            // For example, with a contig length of 100, a 20-base read at position
                            // 90 reaches 110, which makes the end gap at least 10.
                            endGapLength.set(Math.max(endGapLength.get(), readPosition + readSequence.length() - contigSequenceLength));
                        }
                    }
                }
        );

        // A fresh reader is needed because the old buffered reader has read past this point. The
        // offset keeps getFilePointer absolute, and line still holds the first read-pass line for
        // the second handler.
        isReader.seek(savedPosition);
        inputReader = new AceDocumentImporter.OffsetReader(new InputStreamReader(new InputStreamFromRandomAccessFile(isReader)), savedPosition);

        taskProgress.beginSubtask("Building consensus sequence");
        final AlignmentBuilder consensusBuilder = AlignmentBuilder.create(numberOfReads, sequenceString.length(),
                -1, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        // The consensus is widened to startGap + length + endGap, so every read fits inside it.
        CharSequence countedSequence = SequenceCharSequence.withTerminalGaps(startGapLength.get(),
                SequenceBuilder.createCompactCharSequence(sequenceString), endGapLength.get());

        if(graph != null) {
            // The graph's own terminal gaps are grown by the same amounts so its qualities stay
            // aligned with the padded consensus.
            graph = DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(graph,
                    startGapLength.get() + graph.getLeadingGapsLength(),
                    endGapLength.get() + graph.getTrailingGapsLength());
        }

        DefaultSequenceDocument doc = createConsensusDocument(contigName,
                graph,
                countedSequence
        );
        // Segment annotations are shifted by the start gap so they stay over the same bases.
        doc.setAnnotations(copyAnnotations(startGapLength.get(), baseSegmentNameToBaseSegment.values()));
        taskProgress.beginSubtask();
        // Added before any read, the consensus takes index 0, which matches
        // setContigReferenceSequenceIndex(0) below.
        consensusBuilder.addReferenceSequence(doc, taskProgress);

        taskProgress.beginSubtask("Processing reads to build alignment");
        // Each read uses two subtasks, one for building the sequence and one for adding it.
        final CompositeProgressListener listener2 = new CompositeProgressListener(taskProgress, numberOfReads * 2);
        final ImmutableSequence.Builder finalNameBuilder = nameBuilder;
        String trailingLine = processReads(contigName, numberOfReads, new ContigReadHandler(inputReader, line) {
            @Override
            protected void onRead(String readName, StringBuilder readSequence, final int readNum, int[] trim)
                    throws DocumentOperationException {
                listener2.beginSubtask();

                if(reversed[readNum - 1]) {
                    readName = SequenceExtractionUtilities.getReversedSequenceName(readName);
                }

                int readPosition = readPositions[readNum - 1];
                    if(readPosition + readSequence.length() > contigSequenceLength + endGapLength.get()) {
                        // Clips anything past the widened right edge. For example, with a contig
                        // length of 100 and an end gap of 10, a 10-base read at position 105 keeps
                        // only its first 5 bases.
                        readSequence.delete(contigSequenceLength + endGapLength.get() - readPosition, readSequence.length());
                    }
                    if(readPosition + startGapLength.get() < 0) {
                        // Clips bases that lie left of the widened start, measured as the overhang
                        // beyond startGap.
                        readSequence.delete(0, -1 * readPosition - startGapLength.get());
                    }
                    // Shifts the read by the start gap. With a start gap of 5, position -5 gives 0
                    // leading gaps and position 10 gives 15.
                    int leadingNumGaps = Math.max(0, readPosition + startGapLength.get());
                    // Trailing gaps fill out the total width. With a contig length of 100, gaps of
                    // 5 and 10, 15 leading gaps and a 20-base read, this gives 115 - 35 = 80.
                    int trailingGaps = contigSequenceLength + startGapLength.get() + endGapLength.get() -
                            (leadingNumGaps + readSequence.length());
                    SequenceCharSequence seq = SequenceCharSequence.withTerminalGaps(leadingNumGaps,
                            SequenceBuilder.createCompactCharSequence(readSequence),
                            trailingGaps);


                ImmutableSequence sequence = createContigSequence(readName, readNum, seq, finalNameBuilder);

                //noinspection StatementWithEmptyBody
                if(trim[0] == -1) {
                    // Trim values of -1 trim the whole read from the start, while 0 in the branch
                    // below leaves it untrimmed.
                    assert trim[1] == -1;
                    sequence = sequence.withTrimLengths(sequence.getInternalSequenceLength(), 0);
                }
                else if(trim[0] == 0) {
                    
                }
                else {
                    // Otherwise trim[0] is taken as the first kept 1-based position and trim[1] as
                    // the last one, less the read's own terminal gaps. For example, a 50-base
                    // gapless read with trim 3..45 gets a start trim of 2 and an end trim of 5.
                    assert trim[1] != -1;
                    int startTrim = trim[0] - 1 - SequenceUtilities.getLeadingGapsLength(readSequence);
                    int finishTrim = seq.getInternalSequenceLength() - trim[1] - SequenceUtilities.getTrailingGapsLength(readSequence);
                    if(startTrim < 0) {
                        startTrim = 0;
                    }
                    if(finishTrim < 0) {
                        finishTrim = 0;
                    }
                    // Negative trims are clamped to 0 above, and trims longer than the sequence
                    // are rejected.
                    if(startTrim > sequence.getInternalSequenceLength() || finishTrim > sequence.getInternalSequenceLength()) {
                        throw new DocumentOperationException("Trim lengths are " + startTrim + "," + finishTrim + " but sequence is only " + seq.getInternalSequenceLength() + " bp long");
                    }
                    sequence = sequence.withTrimLengths(startTrim, finishTrim);
                }

                listener2.beginSubtask();
                // Reads are appended in file order after the reference.
                consensusBuilder.addSequence(sequence, listener2);
            }
        });
        taskProgress.beginSubtask("Building alignment document");

        // The alignment is built only after every read has been added.
        DefaultAlignmentDocument alignmentDocument = consensusBuilder.toAlignmentDocument(taskProgress);

        alignmentDocument.setName(contigName);
        alignmentDocument.setContigReferenceSequenceIndex(0);
        alignmentDocument.setContig(true);
        alignment = alignmentDocument;
        this.trailingLine = trailingLine;
        this.reader = inputReader;
    }

    /**
     * Reads the quality values for a single read
     *
     * @param inputReader the BufferedReader to read the quality values with
     * @return A string containing all the quality scores, seperated by spaces
     * @throws IOException             if there was a problem reading from the BufferedReader
     * @throws DocumentImportException If there was a problem parsing
     */
    static StringBuilder readQualityValues(AceDocumentImporter.OffsetReader inputReader) throws IOException, DocumentImportException {
        StringBuilder quality = new StringBuilder();
        String line;
        while (true) {
            inputReader.mark(9999);
            line = AceParseUtils.nextLine(inputReader);
            // The block ends at a blank line or at any line whose first character is not a digit.
            if (line.equals("") || !Character.isDigit(line.charAt(0))) {
                break;
            }
            quality.append(line).append(" ");
        }
        inputReader.reset();
        return quality;
    }

    // Read 1, or any read when no name builder exists, becomes a standalone sequence, and other
    // reads are created through the shared name builder. An IllegalArgumentException is rethrown
    // with the read name appended.
    private ImmutableSequence createContigSequence(String name, int readNumber, SequenceCharSequence seq,
                                                   ImmutableSequence.Builder nameBuilder) throws DocumentOperationException {

        try {
            return readNumber == 1 || nameBuilder == null ? ImmutableSequence.createImmutableSequence(
                    new DefaultNucleotideSequence(
                            name,
                            "",
                            seq,
                            new Date()
                    ),
                    false) :
             nameBuilder.createNucleotideSequence(name, seq);


        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage() + " in " + name, e);
        }
    }

    // Without a quality graph the consensus is a plain nucleotide sequence; both cases append "
    // Consensus" to the contig name.
    private DefaultSequenceDocument createConsensusDocument(String name, NucleotideGraph graph, CharSequence countedSequence) {
        if (graph == null) {
            return new DefaultNucleotideSequence(
                    name + " Consensus",
                    "",
                    countedSequence,
                    new Date()
            );
        } else {
            return new DefaultNucleotideGraphSequence(
                    name + " Consensus",
                    "",
                    countedSequence,
                    new Date(),
                    graph);
        }
    }

    // With a zero offset the annotations are copied into a new list unchanged; otherwise each one
    // is rebuilt with the offset passed to the annotation constructor.
    private static List<SequenceAnnotation> copyAnnotations(int offset,
                                                            Collection<SequenceAnnotation> baseSegments) {
        if(offset == 0) {
            return new ArrayList<SequenceAnnotation>(baseSegments);
        }
        List<SequenceAnnotation> ret = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation baseSegment : baseSegments) {
            ret.add(new SequenceAnnotation(baseSegment, offset));
        }

        return ret;
    }

    // Calls the handler for reads 1 to numberOfReads in order, and appends the contig name to
    // import errors. The returned handler result is the trailing line used by the caller.
    private static String processReads(String contigName, int numberOfReads, ContigReadHandler handler) throws IOException, DocumentImportException, DocumentOperationException {
        for(int readNum = 1; readNum <= numberOfReads; readNum++) {
            try {
                handler.handleRead(readNum);
            } catch(DocumentImportException e) {
                throw new DocumentImportException(e.getMessage() + " in " + contigName, e);
            }
        }
        return handler.result();
    }

    /**
     * Reads bases from a buffered reader
     *
     * @param inputReader A buffered reader to read the bases from
     * @param contigName    The name of the contig (for error messages)
     * @param numberOfBases The number of bases we expect to read
     * @return A string containing bases read from the input stream
     * @throws IOException             If reading from the stream fails.
     * @throws DocumentImportException If too few or too many bases were found.
     */
    private String readBases(BufferedReader inputReader, String contigName, int numberOfBases) throws IOException, DocumentImportException {
        StringBuilder sequence = new StringBuilder();
        String line;
        // Appends whole lines until a blank line appears or enough characters are collected. A
        // line that overshoots is caught below; for example, expecting 100 with 60-character lines
        // gives 120 and a "too many" error.
        do {
            line = AceParseUtils.nextLine(inputReader);
            sequence.append(line);
        } while (!line.isEmpty() && sequence.length() < numberOfBases);
        if (sequence.length() < numberOfBases) {
            throw new DocumentImportException("Expected " + numberOfBases + " bases but found only " + sequence.length() + " in " + contigName);
        } else if (sequence.length() > numberOfBases) {
            throw new DocumentImportException("Expected " + numberOfBases + " bases but found too many in " + contigName);
        }
        return AceParseUtils.joinBases(sequence);
    }

    // Returns true when every position has a quality of 20 or is unset, and also for an empty
    // graph.
    private static boolean hasDefaultQualities(NucleotideGraph graph) {
        for (int i = 0; i < graph.getSequenceLength(); i++) {
            int quality = graph.getSequenceQuality(i);
            if (quality != 20 && quality != Integer.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    // Consensus pads ('-') have no BQ values. Terminal pads are stripped and restored as end gaps,
    // and internal pads take the mean of the neighbouring qualities. For example, consensus "A--C"
    // with qualities "30 10" gives 30, 20, 20, 10.
    private static ExtendedNucleotideGraph createQualityGraph(String qualityString, CharSequence consensus) throws DocumentImportException {
        int start = 0; {
            int length = consensus.length();
            while (start < length && consensus.charAt(start) == '-') {
                start++;
            }
            // A consensus made only of pads has no quality values, so no graph is built.
            if (start == length) {
                return null;//no consensus characters except gaps at beginning, so no quality values
            }
        }
        int end = 0; {
            int length = consensus.length();
            // Counts trailing pads; this loop cannot span the whole string because the all-pad
            // case has already returned.
            while (end < length && consensus.charAt(length - end - 1) == '-') {
                end++;
            }
        }
        CharSequence consensusNoTerminalGaps = consensus.subSequence(start, consensus.length() - end);
        int dataLength = consensusNoTerminalGaps.length();
        try {
            byte[] result = new byte[dataLength];
            TokenScanner matcher = TokenScanner.create(qualityString, TokenScanner.WHITESPACE);
            int numGapsAtCurrentPosition = 0;
            for (int i = 0; i < dataLength; i++) {
                if(consensusNoTerminalGaps.charAt(i) == '-') {
                    numGapsAtCurrentPosition++;
                    continue;
                }
                // Each value must fit a byte, so a quality above 127 throws NumberFormatException.
                byte newValue = Byte.parseByte(matcher.nextToken(true));
                if (numGapsAtCurrentPosition != 0) {
                    // Averages the quality after the run of pads with the last base before it,
                    // then fills the run with that mean.
                    byte mean =  (byte)((newValue + result[i - numGapsAtCurrentPosition - 1]) / 2);
                    for (int j = i - numGapsAtCurrentPosition; j < i; j++) {
                        result[j] = mean;
                    }
                }
                result[i] = newValue;
                numGapsAtCurrentPosition = 0;
            }
            NucleotideGraph unpadded = new CompactQualityOnlyGraph(result);
            // Restores the stripped terminal pads as end gaps so the graph lines up with the
            // padded consensus.
            return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(unpadded, start, end);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
