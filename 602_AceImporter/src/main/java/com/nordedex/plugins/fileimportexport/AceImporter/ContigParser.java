/*
 * Parses one CO section into a contig alignment whose row 0 is the consensus. The constructor does
 * all the work: it reads the CO header, the consensus bases, optional BQ qualities, the AF lines
 * (orientation and start offset of each read) and BS lines, which become consensus annotations for
 * contigs with fewer than 1000 reads. The reads are then read twice. A first pass through
 * aceReader only measures how far reads extend past either end of the consensus. The
 * RandomAccessFile is then seeked back to where the reads began, and a fresh reader rereads them
 * to build padded, trimmed rows. Callers must continue with getReader and getRemainder, because
 * aceReader has already been read past the reads.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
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
import com.nordedex.utilities.Tokenizer;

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

import unnamed.AlignmentBuilder;

class ContigParser {

    /**
     * The finished contig, with the consensus as reference row 0.
     */
    private final DefaultAlignmentDocument alignment;
    /**
     * The line read just after this contig's last read, which the caller uses as the next CO line.
     */
    private final String remainder;
    /**
     * The second-pass reader, positioned after this contig.
     */
    private final AceDocumentImporter.OffsetCountedReader reader;

    DefaultAlignmentDocument getAlignment() {
        return alignment;
    }

    String getRemainder() {
        return remainder;
    }

    AceDocumentImporter.OffsetCountedReader getReader() {
        return reader;
    }

    ContigParser(final String alignmentName, final AceDocumentImporter.OffsetCountedReader aceReader, RandomAccessFile randomFile, ProgressListener progress) throws DocumentImportException, DocumentOperationException, ImportCancelledException, IOException {

        // The eight weights match the eight beginSubtask calls below in order; the end-gap pass,
        // the read pass and the alignment creation take 25% each.
        CompositeProgressListener sectionProgress = new CompositeProgressListener(progress, .05, .05, .05, .25, .05, .05, .25, .25);

        sectionProgress.beginSubtask("Reading base qualities");

        // alignmentName holds the CO line itself; tokens 1 to 4 give the contig name, consensus
        // base count, read count and base-segment count.
        String[] coLineTokens = AceReaderUtils.readTaggedFields(alignmentName, aceReader, "CO", 6);

        final String name = coLineTokens[1];

        final int numBases = Integer.valueOf(coLineTokens[2]);
        final int numReads = Integer.valueOf(coLineTokens[3]);
        int numSegments = Integer.valueOf(coLineTokens[4]);

        String bases = readBases(aceReader, name, numBases);

        String currentLine = AceReaderUtils.skipToContent(AceReaderUtils.readTrimmedLine(aceReader), aceReader);
        String[] lineTokens = currentLine.split("\\s+");

        ExtendedNucleotideGraph quality = null;
        // BQ is optional; without it, or when every score is 20, the consensus gets no quality
        // graph.
        if (lineTokens[0].equals("BQ")) {
            // read base qual entries...
            StringBuilder bq = readQualityValues(aceReader);
            // pick up the next line, which will trigger the next section
            currentLine = aceReader.readLine();
            try {
                // Returns null when the consensus is all gap characters.
                ExtendedNucleotideGraph newQuality = createQualityGraph(bq.toString().trim(), bases);
                if (newQuality != null && !hasDefaultQualities(newQuality)) {
                    // ignore quality if it is all default (20)
                    quality = newQuality;
                }
            } catch (OutOfMemoryError e) {
                // Wrapping it means a very large quality block fails the import instead of
                // escaping as an Error.
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        // found the AF section

        sectionProgress.beginSubtask("Getting read names");

        // For more than 1000 reads, names from the second read on are registered with one shared
        // builder, and createSequence later builds those reads through it; read 1, and every read
        // of a smaller contig, is built on its own.
        ImmutableSequence.Builder nameBuilder = numReads > 1000 ? new ImmutableSequence.Builder() : null;
        // Zero-based start of each read relative to the consensus; it is negative for reads that
        // hang off the left end.
        int[] offsets = new int[numReads];
        boolean[] isReverse = new boolean[numReads];

        for (int readNo = 0; readNo < numReads; readNo++) {
            // read entries until the end
            String[] afLineTokens = AceReaderUtils.readTaggedFields(currentLine, aceReader, "AF", 4);

            // "C" in the orientation field marks a reverse-complemented read; any other value
            // counts as forward.
            if (afLineTokens[2].equalsIgnoreCase("C")) {
                isReverse[readNo] = true;
            }

            if (!(readNo == 0 || nameBuilder == null)) {
                // skip the first read, or when names aren't being compressed
                String readName = isReverse[readNo] ? SequenceExtractionUtilities.getReversedSequenceName(afLineTokens[1]) : afLineTokens[1];
                nameBuilder.addName(readName);
            }

            // AF starts are 1-based, so a start of 1 gives offset 0 and a start of -4 gives -5.
            offsets[readNo] = Integer.valueOf(afLineTokens[3]) - 1;

            // After the last read, currentLine holds the first line after the AF lines.
            currentLine = AceReaderUtils.readTrimmedLine(aceReader);
        }

        sectionProgress.beginSubtask("Parsing base segments");

        Map<String, SequenceAnnotation> annotations = new HashMap<String, SequenceAnnotation>();

        for (int i = 0; i < numSegments; i++) {
            String[] bsLineTokens;

            // Only the first line is checked for the BS tag; if it is something else, the loop
            // ends with currentLine still holding that line for the read passes, so a positive
            // segment count with no BS lines is tolerated.
            if (i == 0) {
                currentLine = AceReaderUtils.skipToContent(currentLine, aceReader);
                bsLineTokens = currentLine.split("\\s+");
                if(!bsLineTokens[0].equals("BS")) {
                    break;
                }

            } else {
                bsLineTokens = AceReaderUtils.readTaggedFields(currentLine, aceReader, "BS", 4);
            }

            if (numReads < 1000) {
                // only process annotations for a small number of reads, since large contigs take too long with this code.

                int from = Integer.valueOf(bsLineTokens[1]);
                int to = Integer.valueOf(bsLineTokens[2]);

                if (from > to) {
                    throw new DocumentImportException("interval from > to");
                }

                String annotationName = bsLineTokens[3];


                // Segments with the same name merge into one annotation, so "BS 1 50 x" and "BS
                // 120 130 x" give "x" two intervals.
                SequenceAnnotation sequenceAnnotation = annotations.get(annotationName);
                if (sequenceAnnotation == null) {
                    sequenceAnnotation = new SequenceAnnotation(annotationName, "Base segment");
                    annotations.put(annotationName, sequenceAnnotation);
                }

                sequenceAnnotation.addInterval(from, to, SequenceAnnotationInterval.Direction.none);
            }

            // Read whether or not the segment was used, so the stream stays in step.
            currentLine = AceReaderUtils.readTrimmedLine(aceReader);
        }

        // if there are any reads that overlap the left or right of the contig, we will need to extend the contig with gaps.
        sectionProgress.beginSubtask("Processing reads to find end gaps");
        // AtomicInteger lets the anonymous reader below update the maxima, since captured locals
        // must be effectively final.
        final AtomicInteger maxLeftGap = new AtomicInteger(0);
        final AtomicInteger maxRightGap = new AtomicInteger(0);

        // Where the reads begin, taken before the first pass so the second pass can restart here.
        long pointer = aceReader.getFilePointer();

        processReads(name, numReads, new AceSequenceReader(aceReader, currentLine) {

            @Override
            protected void processSequence(String readName, StringBuilder sequence, int readIndex, int[] readLengths) {
                sectionProgress.setProgress((double)readIndex / numReads);

                // readIndex counts from 1 (processReads passes 1 to numReads), hence the minus
                // one.
                int readOffset = offsets[readIndex - 1];

                // With numBases 100, a read at offset -3 raises the left gap to 3, and one at
                // offset 95 with 10 bases raises the right gap to 5.
                if (readOffset < 0) {
                    maxLeftGap.set(Math.max(maxLeftGap.get(), -1 * readOffset));

                }

                if (readOffset + sequence.length() > numBases) {
                    maxRightGap.set(Math.max(maxRightGap.get(), readOffset + sequence.length() - numBases));
                }
            }
        });

        // rewind to the first read and continue reading through the RandomAccessFile
        randomFile.seek(pointer);

        // The offset keeps this reader's file pointer absolute, because its stream starts at
        // pointer rather than at the file start.
        final AceDocumentImporter.OffsetCountedReader reader = new AceDocumentImporter.OffsetCountedReader(new InputStreamReader(new InputStreamFromRandomAccessFile(randomFile)),  pointer);

        sectionProgress.beginSubtask("Building consensus sequence");
        AlignmentBuilder alignmentBuilder = AlignmentBuilder.create(numReads, bases.length(), -1, SequenceDocument.Alphabet.NUCLEOTIDE, true);

        // first add the consensus sequence
        CharSequence consensusBases = SequenceBuilder.createCompactCharSequence(bases);
        // Padding the consensus with both maxima sets the width that every row fills: numBases +
        // maxLeftGap + maxRightGap.
        consensusBases = SequenceCharSequence.withTerminalGaps(maxLeftGap.get(), consensusBases, maxRightGap.get());

        if (quality != null) {
            // Extends the quality graph by the same padding, keeping the end gaps it already had.
            quality = DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(quality, maxLeftGap.get() + quality.getLeadingGapsLength(), maxRightGap.get() + quality.getTrailingGapsLength());
        }

        DefaultSequenceDocument consensus = createConsensus(name, quality, consensusBases);

        // Each annotation is copied with the left padding passed as offset to match the padded
        // consensus; with no padding the originals are used.
        consensus.setAnnotations(annotationsWithOffset(maxLeftGap.get(), annotations.values()));

        sectionProgress.beginSubtask();
        alignmentBuilder.addConsensus(consensus, sectionProgress);
        sectionProgress.beginSubtask("Processing reads to build alignment");

        // Two subtasks per read: one for building the row and one for adding it.
        final CompositeProgressListener readProgress = new CompositeProgressListener(sectionProgress, numReads * 2);

        String finalCurrentLine = processReads(name, numReads, new AceSequenceReader(reader, currentLine) {

            @Override
            protected void processSequence(String readName, StringBuilder sequence, int readIndex, int[] readLengths) throws DocumentOperationException {
                readProgress.beginSubtask();
                if (isReverse[readIndex - 1]) {
                    readName = SequenceExtractionUtilities.getReversedSequenceName(readName);
                }

                int readOffset = offsets[readIndex - 1];

                // Cuts bases past the padded right end; with numBases 100, maxRightGap 5, offset
                // 98 and 10 bases, it deletes from index 7 and keeps 7 bases.
                if (readOffset + sequence.length() > numBases + maxRightGap.get()) {
                    sequence.delete(numBases + maxRightGap.get() - readOffset, sequence.length());
                }
                // The same on the left: offset -8 with maxLeftGap 3 deletes the first 5 bases.
                if (readOffset + maxLeftGap.get() < 0) {
                    sequence.delete(0, -1 * readOffset - maxLeftGap.get());
                }

                // pad the read with gaps on the left and right to fill out the length of the contig
                int leftGapsLength = Math.max(0, readOffset + maxLeftGap.get());
                int rightGapsLength = numBases + maxLeftGap.get() + maxRightGap.get() - (leftGapsLength + sequence.length());
                SequenceCharSequence charSequence = SequenceCharSequence.withTerminalGaps(leftGapsLength, SequenceBuilder.createCompactCharSequence(sequence), rightGapsLength);

                ImmutableSequence sequenceDocument = createSequence(readName, readIndex, charSequence, nameBuilder);
                // A first clip value of -1 trims the whole read from the 5' end, and 0 means no
                // clipping; otherwise the two values are 1-based first and last kept positions,
                // with the read's own leading and trailing gaps discounted.
                if (readLengths[0] == -1) {
                    assert readLengths[1] == -1;
                    sequenceDocument = sequenceDocument.withTrimLengths(sequenceDocument.getInternalSequenceLength(), 0);

                } else if (readLengths[0] == 0) {
                    // no clip points
                } else {
                    assert readLengths[1] != -1;
                    // For a 100-base read without end gaps clipped at 11 and 90, trim5 is 10 and
                    // trim3 is 10.
                    int trim5 = readLengths[0] - 1 - SequenceUtilities.getLeadingGapsLength(sequence);
                    int trim3 = charSequence.getInternalSequenceLength() - readLengths[1] - SequenceUtilities.getTrailingGapsLength(sequence);

                    // Goes negative when a clip point falls inside the end gaps being discounted.
                    if (trim5 < 0) {
                        trim5 = 0;
                    }
                    if (trim3 < 0) {
                        trim3 = 0;
                    }
                    // A trim longer than the read aborts this contig; importContigs rewraps the
                    // exception as DocumentImportException.
                    if (trim5 > sequenceDocument.getInternalSequenceLength() || trim3 > sequenceDocument.getInternalSequenceLength()) {
                        throw new DocumentOperationException("Trim lengths are " + trim5 + "," + trim3 + " but sequence is only " + charSequence.getInternalSequenceLength() + " bp long");
                    }                        

                    sequenceDocument = sequenceDocument.withTrimLengths(trim5, trim3);
                }             

                readProgress.beginSubtask();
                alignmentBuilder.addRead(sequenceDocument, readProgress);
            }
        });

        sectionProgress.beginSubtask("Building alignment document");

        // Rows come out in the order added, so the consensus sits at index 0, which the next lines
        // mark as the contig reference.
        DefaultAlignmentDocument contig = alignmentBuilder.createAlignment(sectionProgress);
        contig.setName(name);
        contig.setContigReferenceSequenceIndex(0);
        contig.setContig(true);

        alignment = contig;
        remainder = finalCurrentLine;
        this.reader = reader;

    }

    /**
     * Joins consecutive lines that start with a digit, separated by spaces. The mark before each
     * line and the reset after the loop return the reader to the start of the first non-quality
     * line, so the caller reads that line again. The 9999-character mark limit must cover that one
     * line.
     */
    static StringBuilder readQualityValues(AceDocumentImporter.OffsetCountedReader reader) throws IOException, DocumentImportException {
        StringBuilder qualityValues = new StringBuilder();
        while (true) {
            reader.mark(9999);
            String line = AceReaderUtils.readTrimmedLine(reader);
            if (line.equals("") || !Character.isDigit(line.charAt(0))) {
                // stop when you hit a blank line or a non-digit
                break;
            }
            qualityValues.append(line).append(" ");
        }
        reader.reset();

        return qualityValues;
    }

    /**
     * Read 1, and every read when no builder is in use, becomes a standalone sequence; the others
     * go through the shared name builder. IllegalArgumentException is rewrapped with the read name
     * added.
     */
    private ImmutableSequence createSequence(final String readName, final int readIndex, final SequenceCharSequence charSequence, ImmutableSequence.Builder nameBuilder) throws DocumentOperationException {
        try {
            if (readIndex == 1 || nameBuilder == null) {
                return ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(readName, "", charSequence, new Date()), false);
            } else {
                return nameBuilder.createNucleotideSequence(readName, charSequence);
            }
        } catch (IllegalArgumentException e) {
            throw new DocumentOperationException(e.getMessage() + " in " + readName, e);
        }
    }

    /**
     * Gives the consensus a quality graph only when BQ produced one.
     */
    private DefaultSequenceDocument createConsensus(String alignmentName, NucleotideGraph quality, CharSequence consensusBases) {
        String consensusName = alignmentName + " Consensus";
        if (quality == null) {
            return new DefaultNucleotideSequence(consensusName, "", consensusBases, new Date());
        } else {
            return new DefaultNucleotideGraphSequence(consensusName, "", consensusBases, new Date(), quality);
        }
    }

    /**
     * Without padding, the annotations are put into a new list unchanged.
     */
    private static List<SequenceAnnotation> annotationsWithOffset(int offset, Collection<SequenceAnnotation> annotations) {
        if (offset == 0) {
            return new ArrayList<SequenceAnnotation>(annotations);
        } else {
            List<SequenceAnnotation> offsetAnnotations = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotation annotation : annotations) {
                offsetAnnotations.add(new SequenceAnnotation(annotation, offset));
            }
            return offsetAnnotations;
        }
    }

    /**
     * Reads are numbered from 1, and each error gets the contig name appended; the return value is
     * the line the reader stopped on, which becomes the parser's remainder.
     */
    private static String processReads(String alignmentName, int numReads, AceSequenceReader reader) throws IOException, DocumentImportException, DocumentOperationException {
        for (int readNo = 1; readNo <= numReads; readNo++) {
            try {
                reader.readSequence(readNo);
            } catch (DocumentImportException e) {
                throw new DocumentImportException(e.getMessage() + " in " + alignmentName, e);
            }
        }

        return reader.getCurrentLine();
    }

    /**
     * Appends trimmed lines until a blank line or until at least numBases characters are
     * collected; the count must then match exactly. With numBases 120, lines of 60 stop at exactly
     * 120, while lines of 50 reach 150 and fail as too many.
     */
    private String readBases(BufferedReader inStream, String name, int numBases) throws IOException, DocumentImportException {
        StringBuilder bases = new StringBuilder();
        String currentLine;
        do {
            currentLine = AceReaderUtils.readTrimmedLine(inStream);
            bases.append(currentLine);
        } while (!currentLine.isEmpty() && bases.length() < numBases);
        if(bases.length() < numBases) {
            throw new DocumentImportException("Expected " + numBases + " bases but found only " + bases.length() + " in " + name);
        }
        if(bases.length() > numBases) {
            throw new DocumentImportException("Expected " + numBases + " bases but found too many in " + name);
        }
        return AceReaderUtils.normalizeBases(bases);
    }

    /**
     * True when every score is 20 or Integer.MIN_VALUE; any other value keeps the graph.
     */
    private static boolean hasDefaultQualities(NucleotideGraph quality) {
        for (int i = 0; i < quality.getSequenceLength(); i++) {
            int score = quality.getSequenceQuality(i);
            if (score != 20 && score != Integer.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips gap characters from both ends and returns null if nothing is left. It then takes one
     * quality token per non-gap base, and an internal run of gaps gets the integer average of the
     * qualities on either side, so 30, -, -, 40 gives the gaps 35. Because the first remaining
     * base is never a gap, g[i - gapCount - 1] always has a valid index. Values above 127 make
     * Byte.parseByte throw NumberFormatException. The stripped end gaps are restored on the
     * returned graph.
     */
    private static ExtendedNucleotideGraph createQualityGraph(String qualityScores, CharSequence bases) throws DocumentImportException {
        int leadGaps = 0;
        int bsLength = bases.length();
        while (leadGaps < bsLength && bases.charAt(leadGaps) == '-') {
            leadGaps++;
        }

        if (leadGaps == bsLength) {
            return null;
        }

        int trailGaps = 0;
        while (trailGaps < bsLength && bases.charAt(bsLength - trailGaps - 1) == '-') {
            trailGaps++;
        }

        bases = bases.subSequence(leadGaps, bsLength - trailGaps);
        bsLength = bases.length();

        try {
            byte[] g = new byte[bsLength];

            Tokenizer tokenizer = Tokenizer.create(qualityScores, Tokenizer.WHITESPACE);
            int gapCount = 0;
            for (int i = 0; i < bsLength; i++) {
                char currentBase = bases.charAt(i);
                if (currentBase == '-') {
                    gapCount++;
                } else {
                    String nextQualValue = tokenizer.nextToken(true);
                    byte currentQual = Byte.parseByte(nextQualValue);
                    if (gapCount != 0) {
                        // we were doing gaps, now not doing gaps. Set the quality of the gaps as the average of the qual before and after
                        byte fill = (byte)((currentQual + g[i - gapCount - 1]) / 2);
                        for (int j = i - gapCount; j < i; j++) {
                            g[j] = fill;
                        }
                        gapCount = 0;
                    }
                    g[i] = currentQual;
                }
            }

            return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(new CompactQualityOnlyGraph(g), leadGaps, trailGaps);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
