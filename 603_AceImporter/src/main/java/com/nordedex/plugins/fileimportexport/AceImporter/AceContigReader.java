/*
 * Parses one contig record of an ACE file into a contig alignment document. It reads the consensus
 * bases, optional BQ consensus qualities, the AF offsets and orientation of each read, and BS base
 * segments (kept as consensus annotations), then the RD read records. The read records are parsed
 * twice with AceReadParser subclasses. The first pass only measures how far reads overhang the
 * consensus on each side. The file is then seeked back to the saved pointer, and a second reader
 * rebuilds every read padded to the widened span and feeds it, after the consensus, to an
 * AlignmentAssembler. All the work happens in the constructor; the getters return the result, the
 * line left over after the last read, and the reader to continue with.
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
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;
import com.nordedex.utilities.LineTokenizer;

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

import unnamed.AlignmentAssembler;

class AceContigReader {
    private final DefaultAlignmentDocument alignmentDocument;
    /**
     * Line already read past the last read of this contig, returned so the caller can go on
     * parsing from it; it is null when the file ended inside the last read.
     */
    private final String trailingLine;
    /**
     * The second-pass reader; it is positioned after this contig, so callers should continue with
     * it rather than with the reader passed to the constructor.
     */
    private final AceDocumentImporter.FilePointerReader reader;

    DefaultAlignmentDocument getAlignmentDocument() {
        return alignmentDocument;
    }

    String getTrailingLine() {
        return trailingLine;
    }

    AceDocumentImporter.FilePointerReader getReader() {
        return reader;
    }

    /**
     * Reads a contig from the file starting at the line containing the CO tag
     * @param line The line starting the contig. The reader has already read the line
     * @param reader Reader for reading in more lines.  Reader should be positioned immediately following the line passed in to the constructor
     * @param file  RandomAccessFile used for seeking back to the start of the reads
     * @param listener For reporting progress
     * @throws DocumentImportException If there was a problem reading or parsing the file
     * @throws DocumentOperationException If there was a problem creating a document
     * @throws ImportCancelledException If the operation was cancelled
     */
    AceContigReader(String line, AceDocumentImporter.FilePointerReader reader, RandomAccessFile file, ProgressListener listener) throws DocumentImportException, DocumentOperationException, ImportCancelledException, IOException {
        // Eight weights for the eight beginSubtask calls below; the first read pass, the second
        // read pass and the final build each get 0.25.
        CompositeProgressListener progress = new CompositeProgressListener(listener, 0.05, 0.05, 0.05, 0.25, 0.05, 0.05, 0.25, 0.25);
        progress.beginSubtask("Reading base qualities");
        // Tokens 1 to 4 give the contig name, the consensus base count, the read count and
        // contigCount, which bounds the BS loop below; token 5 is parsed but not used.
        String[] coTokens = AceParseUtils.parseTagLine(line, reader, "CO", 6 /* including CO */);
        String contigName = coTokens[1];
        int baseSegmentCount = Integer.valueOf(coTokens[2]);
        int readCount = Integer.valueOf(coTokens[3]);
        int contigCount = Integer.valueOf(coTokens[4]);
        // Read consensus
        String consensusString = readConsensus(reader, contigName, baseSegmentCount);

        // After the consensus, blank lines and brace blocks are skipped; if the record is not BQ,
        // this line is already the first AF line.
        line = AceParseUtils.readRecordLine(AceParseUtils.readNonEmptyLine(reader), reader);
        String[] lineTokens = line.split("\\s+");
        ExtendedNucleotideGraph extendedQualityGraph = null;
        if(lineTokens[0].equals("BQ")) {
            StringBuilder qualityBuilder = new StringBuilder();
            while(true) {
                line = AceParseUtils.readNonEmptyLine(reader);
                // readNonEmptyLine returns trimmed lines that may be empty, so either a blank line
                // or a line not starting with a digit (normally the first AF line) ends the
                // quality block and stays in line.
                if(line.equals("") || !Character.isDigit(line.charAt(0))) {
                    break;
                } else {
                    qualityBuilder.append(line).append(" ");
                }
            }

            ExtendedNucleotideGraph qualityGraph = graphFromQualities(qualityBuilder.toString().trim(), consensusString);
            // A graph in which every value is 20 or Integer.MIN_VALUE is dropped, so the consensus
            // is then built as a plain sequence.
            if(!hasStandardQualities(qualityGraph)) {
                extendedQualityGraph = qualityGraph;
            }
        }

        progress.beginSubtask("Getting read names");
        // Only contigs with more than 1000 reads share one name builder; otherwise each read
        // becomes its own DefaultNucleotideSequence in the second pass.
        ImmutableSequence.Builder readNameBuilder = readCount > 1000 ? new ImmutableSequence.Builder() : null;

        int[] offsets = new int[readCount];
        boolean[] complements = new boolean[readCount];
        // Each AF line gives name, orientation and a 1-based start; for example "AF r7 C -4" marks
        // read 7 as complemented with offset -5, five columns left of consensus column 0.
        for (int i = 0; i < offsets.length; i++) {
            String[] readTokens = AceParseUtils.parseTagLine(line, reader, "AF", 4);

            if(readTokens[2].equalsIgnoreCase("C")) {
                complements[i] = true;
            }

            // Read 1 is always built without the builder in the second pass, so names are added
            // only from the second read on, reversed the same way the second pass renames
            // complemented reads.
            if( i != 0 && readNameBuilder != null) {
                readNameBuilder.addName(complements[i] ? SequenceExtractionUtilities.getReversedSequenceName(readTokens[1]) : readTokens[1]);
            }
            offsets[i] = Integer.valueOf(readTokens[3])-1;
            line = AceParseUtils.readNonEmptyLine(reader);
        }

        progress.beginSubtask("Parsing base segments");
        Map<String, SequenceAnnotation> annotationMap = new HashMap<String, SequenceAnnotation>();

        // A missing first BS record breaks out with line still holding the first RD line; later
        // iterations insist on the BS tag.
        for (int i=0; i<contigCount; i++) {
            String[] bsTokens;
            if(i == 0) {
                line = AceParseUtils.readRecordLine(line, reader);
                bsTokens = line.split("\\s+");
                if(!bsTokens[0].equals("BS")) {
                    break;
                }
            } else {
                bsTokens = AceParseUtils.parseTagLine(line, reader, "BS", 4);
            }
            // Base-segment annotations are collected only for contigs with fewer than 1000 reads,
            // one annotation per read name gathering all its intervals.
            if(readCount < 1000) {
                int segStart = Integer.valueOf(bsTokens[1]);
                int segEnd = Integer.valueOf(bsTokens[2]);
                String readName = bsTokens[3];
                SequenceAnnotation annotation = annotationMap.get(readName);
                if(annotation == null) {
                    annotation = new SequenceAnnotation(readName, "Base segment");
                    annotationMap.put(readName, annotation);
                }
                annotation.addInterval(segStart, segEnd, SequenceAnnotationInterval.Direction.none);
            }
            line = AceParseUtils.readNonEmptyLine(reader);
        }

        progress.beginSubtask("Processing reads to find end gaps");

        // AtomicInteger serves as a mutable holder the anonymous parser can update.
        final AtomicInteger maxLeftGap = new AtomicInteger(0);
        final AtomicInteger maxRightGap = new AtomicInteger(0);

        // line (the first RD line) has already been consumed, so this pointer is just after it;
        // both parsers therefore get line as their first line.
        final long startingLocation = reader.getFilePointer();
        readReads(contigName, readCount, new AceReadParser(reader, line) {
            @Override
            protected void processRead(String readName, StringBuilder readSequenceBuilder, int readIndex, int[] highQualityRegion) {
                progress.setProgress(((double)readIndex)/readCount);
                // Example with baseSegmentCount 100: offset -3 raises maxLeftGap to 3; offset 80
                // with 30 bases ends at 110, raising maxRightGap to 10.
                int offset = offsets[readIndex - 1];
                if(offset < 0) {
                    maxLeftGap.set(Math.max(maxLeftGap.get(), -1*offset));
                }
                if(offset + readSequenceBuilder.length() > baseSegmentCount) {
                    maxRightGap.set(Math.max(maxRightGap.get(), offset + readSequenceBuilder.length() - baseSegmentCount));
                }
            }
        });
        file.seek(startingLocation);
        // Read the reads a second time from the saved position, now building the sequences
        AceDocumentImporter.FilePointerReader reader2 = new AceDocumentImporter.FilePointerReader(new InputStreamReader(new InputStreamFromRandomAccessFile(file)), startingLocation);
        

        progress.beginSubtask("Building consensus sequence");
        AlignmentAssembler fiddler = AlignmentAssembler.create(readCount, true);

        // The consensus gets maxLeftGap leading and maxRightGap trailing gaps, so every column
        // spans baseSegmentCount + maxLeftGap + maxRightGap positions.
        SequenceCharSequence consensusCharSequence = SequenceCharSequence.withTerminalGaps(maxLeftGap.get(), SequenceBuilder.createCompactCharSequence(consensusString), maxRightGap.get());
        if(extendedQualityGraph != null) {
            // The graph already has end gaps for the consensus's own terminal '-' runs; the
            // overhang gaps are added on top of those.
            extendedQualityGraph = DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(extendedQualityGraph, maxLeftGap.get() + extendedQualityGraph.getLeadingGapsLength(), maxRightGap.get() + extendedQualityGraph.getTrailingGapsLength());
        }
        DefaultSequenceDocument consensusSequence = createConsensusDocument(contigName, extendedQualityGraph, consensusCharSequence);
        // Annotation intervals are shifted right by the leading gaps so they stay over the same
        // bases.
        consensusSequence.setAnnotations(copyAnnotations(maxLeftGap.get(), annotationMap.values()));
        progress.beginSubtask();
        // The consensus is added before any read, which is why index 0 is set as the contig
        // reference below.
        fiddler.addConsensus(consensusSequence, progress);

        progress.beginSubtask("Processing reads to build alignment");
        // Two subtasks per read because processRead begins one before building the sequence and
        // one before adding it.
        final CompositeProgressListener listener2 = new CompositeProgressListener(progress, 2*readCount);
        final String trailingLine = readReads(contigName, readCount, new AceReadParser(reader2, line) {
            @Override
            protected void processRead(String readName, StringBuilder readSequenceBuilder, int readIndex, int[] highQualityRegion) throws DocumentOperationException {
                listener2.beginSubtask();
                if(complements[readIndex - 1]) {
                    readName = SequenceExtractionUtilities.getReversedSequenceName(readName);
                }
                StringBuilder sequenceBuilder = readSequenceBuilder;
                int offset = offsets[readIndex - 1];
                // Bases past the padded right end are cut off, as are bases left of the padded
                // start in the next step.
                if(offset + sequenceBuilder.length() > baseSegmentCount + maxRightGap.get()) {
                    sequenceBuilder.delete(baseSegmentCount + maxRightGap.get() - offset, sequenceBuilder.length());
                }
                if(offset + maxLeftGap.get() < 0) {
                    sequenceBuilder.delete(0, -1*offset-maxLeftGap.get());
                }

                // Example with baseSegmentCount 100, maxLeftGap 3, maxRightGap 10: offset 10 with
                // 50 bases gives start 13 and end 113 - 63 = 50, so 13 + 50 + 50 = 113 columns.
                int start = Math.max(0, offset + maxLeftGap.get());
                int end = baseSegmentCount + maxLeftGap.get() + maxRightGap.get() - (start + sequenceBuilder.length());
                SequenceCharSequence charSequence = SequenceCharSequence.withTerminalGaps(start, SequenceBuilder.createCompactCharSequence(sequenceBuilder), end);

                ImmutableSequence readSequence;
                // The first read, or every read when no builder was made, is a standalone sequence
                // made immutable.
                if(readIndex == 1 || readNameBuilder == null) {
                    DefaultNucleotideSequence defaultSequence = new DefaultNucleotideSequence(readName, "", charSequence, new Date());
                    readSequence = ImmutableSequence.createImmutableSequence(defaultSequence, false);
                } else {
                    readSequence = readNameBuilder.createNucleotideSequence(readName, charSequence);
                }
                // {-1, -1} means the read had no QA line, and the whole read is trimmed as leading
                // trim.
                if(highQualityRegion[0] == -1) {
                    assert highQualityRegion[1] == -1;
                    readSequence = readSequence.withTrimLengths(readSequence.getInternalSequenceLength(), 0);
                } else if(highQualityRegion[0] != 0) {
                    assert(highQualityRegion[1] != -1);
                    int leadingTrim = highQualityRegion[0] - 1;
                    int trailingTrim = charSequence.getInternalSequenceLength() - highQualityRegion[1];
                    if(trailingTrim < 0) {
                        throw new DocumentOperationException("High quality region ends at base " + highQualityRegion[1] + " but sequence is only " + charSequence.getInternalSequenceLength() + " bp long");
                    }
                    readSequence = readSequence.withTrimLengths(leadingTrim, trailingTrim);
                }

                listener2.beginSubtask();
                fiddler.addRead(readSequence, listener2);
            }
        });

        // The assembler builds the alignment from the consensus and reads in the order they were
        // added.
        progress.beginSubtask("Building alignment document");
        DefaultAlignmentDocument alignment = fiddler.build(progress);
        alignment.setName(contigName);
        alignment.setContigReferenceSequenceIndex(0);
        alignment.setContig(true);
        alignmentDocument = alignment;
        this.trailingLine = trailingLine;
        this.reader = reader2;
    }

    /**
     * Returns a graph sequence only when non-standard BQ qualities were kept, otherwise a plain
     * nucleotide sequence.
     */
    private DefaultSequenceDocument createConsensusDocument(String contigName, NucleotideGraph extendedQualityGraph, CharSequence consensusCharSequence) {
        String consensusDocumentName = contigName + " Consensus";
        if(extendedQualityGraph == null) {
            return new DefaultNucleotideSequence(consensusDocumentName, "", consensusCharSequence, new Date());
        } else {
            return new DefaultNucleotideGraphSequence(consensusDocumentName, "", consensusCharSequence, new Date(), extendedQualityGraph);
        }
    }

    /**
     * Each annotation is copied with its intervals offset by the leading gap length; with zero
     * gaps the same annotation objects are put into a new list.
     */
    private static List<SequenceAnnotation> copyAnnotations(int leadingGapLengths, Collection<SequenceAnnotation> annotations) {
        if(leadingGapLengths == 0) {
            return new ArrayList<SequenceAnnotation>(annotations);
        }
        List<SequenceAnnotation> copies = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            copies.add(new SequenceAnnotation(annotation, leadingGapLengths));
        }
        return copies;
    }

    /**
     * Parses all reads of the contig with the given parser. The reads are read twice, so the work done
     * for each read is left to the parser's abstract method.
     * @return Any unparsed line remaining in the reader after reading the reads
     */
    private static String readReads(String contigName, int readCount, AceReadParser readParser) throws IOException, DocumentImportException, DocumentOperationException {
        for(int i=1; i<=readCount; i++) {
            try {
                readParser.parseRead(i);
            } catch(DocumentImportException e) {
                // Re-thrown with the contig name appended so the message shows which contig
                // failed.
                throw new DocumentImportException(e.getMessage() + " in " + contigName, e);
            }
        }
        return readParser.getCurrentLine();
    }

    /**
     * Lines are appended until at least baseSegmentCount characters are held; a line that
     * overshoots the count fails the length check below, and the result maps x, X and * to n, N
     * and -.
     */
    private String readConsensus(BufferedReader reader, String contigName, int baseSegmentCount) throws IOException, DocumentImportException {
        //Read Consensus.  Read in at least as many bp as in the record
        String consensusLine = AceParseUtils.readNonEmptyLine(reader);
        StringBuilder consensusBuilder = new StringBuilder();
        do  {
            consensusBuilder.append(consensusLine);
            if(consensusBuilder.length() >= baseSegmentCount) {
                break;
            }
            consensusLine = AceParseUtils.readNonEmptyLine(reader);
        } while(consensusBuilder.length() < baseSegmentCount);

        if(consensusBuilder.length() != baseSegmentCount) {
            throw new DocumentImportException("Expected " + baseSegmentCount + " bases but found only " + consensusBuilder.length() + " in " + contigName);
        }
        return AceParseUtils.normalizeBases(consensusBuilder);
    }

    private static boolean hasStandardQualities(NucleotideGraph graph) {
        for(int i=0; i<graph.getSequenceLength(); i++) {
            final int sequenceQuality = graph.getSequenceQuality(i);
            if(sequenceQuality != 20 && sequenceQuality != Integer.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leading and trailing '-' runs of the consensus become graph end gaps, and BQ holds one value
     * per non-gap base, so qualities are consumed only at bases.
     */
    private static ExtendedNucleotideGraph graphFromQualities(String qualities, CharSequence consensusString) throws DocumentImportException {
        int leadingGapsCount = 0;
        for(; leadingGapsCount<consensusString.length(); leadingGapsCount++) {
            if(consensusString.charAt(leadingGapsCount) != '-') {
                break;
            }
        }

        int trailingGapsCount = 0;
        for(; trailingGapsCount<consensusString.length(); trailingGapsCount++) {
            if(consensusString.charAt(consensusString.length() - trailingGapsCount - 1) != '-') {
                break;
            }
        }
        consensusString = consensusString.subSequence(leadingGapsCount, consensusString.length() - trailingGapsCount);
        
        try {

            byte[] qualityArray = new byte[consensusString.length()];
            LineTokenizer tokens = LineTokenizer.forLine(qualities);
            int currentGapRun = 0;
            for(int index=0; index<qualityArray.length; index++) {
                char base = consensusString.charAt(index);
                if(base == '-') {
                    //don't try to read the next quality as the qualities don't have gaps

                    currentGapRun++;
                } else {
                    byte quality = Byte.parseByte(tokens.nextToken(true));

                    // Leading gaps were stripped, so an internal gap run always has a base before
                    // it; e.g. A--C with qualities 30 and 40 gives both gaps (30 + 40) / 2 = 35,
                    // rounded down.
                    if(currentGapRun != 0) {
                        // gaps get the average of the qualities on either side
                        byte gapQuality = (byte)((quality + qualityArray[index - currentGapRun - 1])/2);
                        for(int j=index-currentGapRun; j < index; j++) {
                            qualityArray[j] = gapQuality;
                        }
                    }
                    qualityArray[index] = quality;
                    currentGapRun = 0;
                }
            }

            return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(new CompactQualityOnlyGraph(qualityArray), leadingGapsCount, trailingGapsCount);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

}
