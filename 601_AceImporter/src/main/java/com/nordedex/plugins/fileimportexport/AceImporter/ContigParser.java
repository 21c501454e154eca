/*
 * Parses one contig of an ace file from a shared BufferedReader into an alignment document, doing
 * all the work in the constructor. It reads, in order, the CO header, the consensus bases, an
 * optional BQ quality block, one AF line per read giving its padded start, BS lines naming the
 * read under each consensus span, and then one RD block per read with its bases, an optional QA
 * line and a DS line. The consensus becomes row 0 and each read becomes a row padded with gaps to
 * the contig length. The line left unread at the end is exposed through getNextLine for the next
 * contig.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

class ContigParser {

    private final DefaultAlignmentDocument alignment;
    /**
     * The first line after this contig, or null at end of file; the caller passes it to the next
     * ContigParser.
     */
    private final String nextLine;

    DefaultAlignmentDocument getAlignment() {
        return alignment;
    }

    String getNextLine() {
        return nextLine;
    }

    ContigParser(String contigLine, BufferedReader bufferedReader) throws DocumentImportException, ImportCancelledException, IOException {

        // CO tokens are the name, the padded contig length, the read count and the base segment
        // (BS) count; the sixth token is not used.
        String[] coTokens = AceLineReader.readTaggedLine(contigLine, bufferedReader, "CO", 6).split("\\s+");
        String contigName = coTokens[1];
        int lengthOfContig = Integer.valueOf(coTokens[2]);
        int numberOfReads = Integer.valueOf(coTokens[3]);
        int numberOfTags = Integer.valueOf(coTokens[4]);

        String nextLine = AceLineReader.readTrimmedLine(bufferedReader);
        if(!isSequenceLine(nextLine)) {
            throw new DocumentImportException("Contig " + contigName + " did not begin with aligned sequence");
        }
        String[] consensusTokens = nextLine.split("\\s+");
        StringBuilder consensusBuffer = new StringBuilder();
        do{
            // x and X become n and N; '*' pads are kept in the buffer until the aligned rows are
            // built.
            consensusBuffer.append(consensusTokens[0].replace('x', 'n').replace('X', 'N'));
            nextLine = AceLineReader.readTrimmedLine(bufferedReader);
            consensusTokens = nextLine.split("\\s+");
        }while(isSequenceLine(nextLine));
        // The length includes pads; e.g. CO length 10 matches the lines "ACG*T" and "ACGTA".
        if(consensusBuffer.length() != lengthOfContig) {
            throw new DocumentImportException("Expected " + lengthOfContig + " bases but found only " + consensusBuffer.length() + " in " + contigName);
        }

        //skip records before the BQ line, then read the consensus qualities
        String currentLine = AceLineReader.skipToNextRecord(nextLine, bufferedReader);
        String[] bqTokens = currentLine.split("\\s+");
        List<Integer> consensusQuals = new ArrayList<Integer>();
        // When the next record is not BQ, currentLine already holds the first AF line and
        // consensusQuals stays empty.
        if (bqTokens[0].equals("BQ")) {
            StringBuilder qualBuffer = new StringBuilder();
            // Quality lines are gathered until a blank line or one not starting with a digit, and
            // that line is left in currentLine for the AF loop.
            while(!(currentLine = AceLineReader.readTrimmedLine(bufferedReader)).equals("") && Character.isDigit(currentLine.charAt(0))) {
                qualBuffer.append(currentLine).append(" ");
            }
            List<Integer> quality = QualityNucleotideSequence.getQualities(qualBuffer.toString().trim());
            if (!isAllQuality20(quality)) {
                //if all base qualities for consensus = 20 then it is not very likely that there was really quality data
                //so we throw out all numbers and keep a normal sequence
                consensusQuals.addAll(quality);
            }
        }

        // Insertion-ordered map from read name to its 0-based start; e.g. "AF read1 U 5" stores 4.
        // A negative value means the read starts before the contig, and a repeated name overwrites
        // the earlier entry.
        Map<String, Integer> readPositionMap = new LinkedHashMap<String, Integer>();
        for(int readOffset = 0; readOffset < numberOfReads; readOffset++) {
            String[] afTokens = AceLineReader.readTaggedLine(currentLine, bufferedReader, "AF", 4).split("\\s+");
            readPositionMap.put(afTokens[1], Integer.valueOf(afTokens[3]) - 1); //we are doing this based at 0
            currentLine = AceLineReader.readTrimmedLine(bufferedReader);
        }

        Map<String, SequenceAnnotation> annotationMap = new HashMap<String, SequenceAnnotation>();
        // Every read gets an empty annotation, so any BS line naming a known read can add an
        // interval to it.
        for(String read : readPositionMap.keySet()) {
            annotationMap.put(read, new SequenceAnnotation("Base sequence", "Base sequence"));
        }

        for(int tagIndex = 0; tagIndex < numberOfTags; tagIndex++) {
            String[] bsTokens;
            // Only the first BS line may be preceded by skippable records; if that line is not BS,
            // the tag loop stops and the line is left for the RD loop.
            if(tagIndex == 0) {
                currentLine = AceLineReader.skipToNextRecord(currentLine, bufferedReader);
                bsTokens = currentLine.split("\\s+");
                if(!bsTokens[0].equals("BS")) {
                    break;
                }
            }
            else {
                // Later BS lines must follow directly and have exactly four tokens: start, end and
                // read name.
                bsTokens = AceLineReader.readTaggedLine(currentLine, bufferedReader, "BS", 4).split("\\s+");
            }
            int start = Integer.valueOf(bsTokens[1]);
            int end = Integer.valueOf(bsTokens[2]);
            SequenceAnnotation annotation = annotationMap.get(bsTokens[3]);
            if(annotation == null) {
                throw new DocumentImportException("Unrecognized annotation");
            }
            // Intervals are stored in padded consensus coordinates; remapAnnotation converts them
            // to each read's own coordinates later.
            annotation.addInterval(start, end);
            currentLine = AceLineReader.readTrimmedLine(bufferedReader);
        }

        SequenceDocument[] sequenceDocuments = new SequenceDocument[numberOfReads + 1];
        String[] alignedSequences = new String[numberOfReads + 1];
        // Pads become gaps in the aligned row, and removing them gives the stored consensus; e.g.
        // "AC*GT" aligns as "AC-GT" and is stored as "ACGT".
        alignedSequences[0] = consensusBuffer.toString().replace("*", "-");
        String unalignedSequence = alignedSequences[0].replace("-", "");
        // Without a BQ block, or when every BQ value is 20, the consensus is stored as a plain
        // sequence without qualities.
        if (consensusQuals.isEmpty()) {
            sequenceDocuments[0] = new DefaultNucleotideSequence("Consensus", "", unalignedSequence, new Date());
        } else {
            sequenceDocuments[0] = new QualityNucleotideSequence("Consensus", "", unalignedSequence, new Date(), consensusQuals);
        }

        for(int alignmentIndex = 1; alignmentIndex <= numberOfReads; alignmentIndex++) {
            String[] rdTokens = AceLineReader.readTaggedLine(currentLine, bufferedReader, "RD", 5).split("\\s+");
            String name = rdTokens[1];
            int rdLength = Integer.valueOf(rdTokens[2]);
            nextLine = AceLineReader.readTrimmedLine(bufferedReader);
            consensusTokens = nextLine.split("\\s+");

            if(!isSequenceLine(nextLine)) {
                throw new DocumentImportException("Read did not have bases in " + name);
            }

            StringBuilder sequenceBuffer = new StringBuilder();
            do{
                sequenceBuffer.append(consensusTokens[0].replace('x', 'n').replace('X', 'N'));
                // Uses readLine rather than readTrimmedLine, so end of file right after the last
                // read's bases ends the loop instead of failing the import.
                currentLine = bufferedReader.readLine();
                if(currentLine == null) {
                    break; //Handles EOF
                }
                consensusTokens = currentLine.split("\\s+");
            }while(isSequenceLine(currentLine));

            Date publishedDate = null; //from the DS line
            boolean isForward = true; //from the DS line
            if (currentLine != null) {
                if(consensusTokens[0].equalsIgnoreCase("QA")) {
                    currentLine = AceLineReader.readTrimmedLine(bufferedReader);
                    // The blank line after QA is skipped only when more input is ready; otherwise
                    // currentLine stays blank.
                    if("".equals(currentLine) && bufferedReader.ready()) { //skip a blank line after the QA line
                        currentLine = AceLineReader.readTrimmedLine(bufferedReader);
                    }
                    consensusTokens = currentLine.split("\\s+");
                }

                if(consensusTokens[0].equalsIgnoreCase("DS")) {
                    //Date can be "DS CHROMAT_FILE: something.ab1 PHD_FILE: something.ab1.phd.1 TIME: Mon Oct  6 15:49:25 2008"
                    //or "DS TIME: Mon Oct  6 15:49:25 2008 CHEM: term DYE: big_dye TEMPLATE: something PRIMER: something"
                    //this is why we have to search for the "TIME:" string
                    for(int i = 0; i < consensusTokens.length; i++ ) {
                        if(consensusTokens[i].equalsIgnoreCase("TIME:")) {
                            // TIME: needs five tokens after it (weekday, month, day, time, year);
                            // fewer fail the import.
                            if(consensusTokens.length <= i + 5) {
                                throw new DocumentImportException("Date was in incorrect format in DS line of " + contigName);
                            }
                            StringBuilder dateBuffer = new StringBuilder();;
                            for(int i2 = i + 1; i2 <= i + 5; i2++) {
                                dateBuffer.append(consensusTokens[i2]).append(" ");
                            }
                            ParsePosition pp = new ParsePosition(0);
                            SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
                            publishedDate = format.parse(dateBuffer.toString(), pp);
                            if (publishedDate == null) { // fall back to a day of month without a leading zero
                                format = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy");
                                publishedDate = format.parse(dateBuffer.toString(), pp);
                            }
                        }
                        if (consensusTokens[i].equalsIgnoreCase("DIRECTION:")) {
                            String direction = consensusTokens[i + 1];
                            // Only "rev" marks a reverse read; any other direction leaves
                            // isForward true.
                            if (direction.equals("rev")) {
                                isForward = false;
                            }
                            else {
                                assert direction.equals("fwd");
                            }
                        }
                    }
                    // The line after DS becomes this read's trailing line, which is the next RD
                    // line or the start of the next contig.
                    currentLine = bufferedReader.readLine();
                }
            }

            // Checked against the padded count in the RD header before any clipping.
            if(sequenceBuffer.length() != rdLength) {
                throw new DocumentImportException("Expected " + rdLength + " bases but found only " + sequenceBuffer.length() + " in " + contigName);
            }
            StringBuilder gapBuffer = new StringBuilder();
            // Builds the aligned row from offset leading gaps, then the read clipped to the
            // contig, then trailing gaps. E.g. with contig length 10, offset 3 and a 9-base read,
            // the row gets 3 gaps, the read is cut to 7 bases, and no padding is needed. With
            // offset -2, no gaps are added and the first 2 bases are dropped.
            int offset = readPositionMap.get(name);
            for(int i = 0; i < offset; i++) {
                gapBuffer.append("-");
            }
            if(offset + sequenceBuffer.length() > lengthOfContig) {
                sequenceBuffer.delete(lengthOfContig - offset, sequenceBuffer.length());
            }
            if(offset < 0) { //trim the part of a read that starts before the contig
                sequenceBuffer.delete(0, -1 * offset);
            }
            gapBuffer.append(sequenceBuffer);

            for(int i = gapBuffer.length(); i < lengthOfContig; i++) { //pad the read to the contig length
                gapBuffer.append("-");
            }

            alignedSequences[alignmentIndex] = gapBuffer.toString().replace("*", "-");
            // The stored read keeps only its clipped bases without pads, while its aligned row
            // keeps the pads as gaps.
            String ungappedSequence = sequenceBuffer.toString().replace("*", "");

            // A read without a parsed DS time gets the current time as its date.
            DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(name, "", ungappedSequence, publishedDate != null ? publishedDate : new Date());
            // The read annotation spans the ungapped clipped length, with its bounds reversed for
            // reverse reads.
            sequence.addSequenceAnnotation(createReadAnnotation(alignedSequences[alignmentIndex].replace("-", "").length(), isForward, name)); // Sets the direction for read
            // Each read's BS spans are remapped against that read's own aligned row.
            sequence.addSequenceAnnotation(remapAnnotation(annotationMap.get(name), alignedSequences[alignmentIndex]));
            sequenceDocuments[alignmentIndex] = sequence;
        }

        // Row 0 is the consensus and rows 1 to n are the reads in RD order, all of contig length.
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(sequenceDocuments, alignedSequences, "", null, contigName, ProgressListener.EMPTY);
        alignment.setContig(true);
        this.alignment = alignment;
        this.nextLine = currentLine;
    }

    /**
     * Also returns true for an empty list, so an empty BQ block adds no qualities.
     */
    private static boolean isAllQuality20(List<Integer> quality) {
        for (Integer aQuality : quality) {
            if (aQuality != 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * The interval is 1 to length, and reverse reads get swapped bounds; e.g. a 120-base reverse
     * read gets 120 to 1.
     */
    private static SequenceAnnotation createReadAnnotation(int length, boolean isForward, String readName) {
        int minimum = 1;
        int maximum = length;
        if(!isForward) {
            int temp = minimum;
            minimum = maximum;
            maximum = temp;
        }
        SequenceAnnotation readAnnotation = new SequenceAnnotation(readName, "Read");
        readAnnotation.addInterval(minimum, maximum);
        return readAnnotation;
    }

    /**
     * A line counts as sequence only if it is a single token of base letters or '*'; e.g. "ACGT*N"
     * passes and "AF r U 1" fails. An empty line splits into one empty token with no letters to
     * reject, so it passes too.
     */
    private static boolean isSequenceLine(String line) {
        String[] consensusTokens = line.split("\\s+");
        if(consensusTokens.length != 1) {
            return false;
        }
        String validAminoAcids = "AGCTUNRYMWSKBDHVNXnagcturymwskbdhvnx*";
        char[] inputLetters = consensusTokens[0].toCharArray();
        for(char inputLetter: inputLetters) {
            if(validAminoAcids.indexOf(inputLetter) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Each padded bound becomes the number of non-gap characters before it in the aligned row,
     * while direction and truncation flags are kept; e.g. in "--AC-GT", bound 5 covers "--AC-" and
     * maps to 2.
     */
    private static SequenceAnnotation remapAnnotation(SequenceAnnotation oldAnnotation, String alignedSequence) {
        SequenceAnnotation newAnnotation = new SequenceAnnotation(oldAnnotation.getName(), oldAnnotation.getType());
        for(SequenceAnnotationInterval interval : oldAnnotation.getIntervals()) {
            int newMin = ungappedLength(alignedSequence, interval.getMinimumIndex());
            int newMax = ungappedLength(alignedSequence, interval.getMaximumIndex());
            newAnnotation.addInterval(new SequenceAnnotationInterval(newMin, newMax, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
        }
        return newAnnotation;
    }

    /**
     * Counts the non-gap characters among the first length characters of s, so length must not
     * exceed the length of s.
     */
    private static int ungappedLength(String s, int length) {
        String subString = s.substring(0, length);
        return subString.replace("-", "").length();
    }
}
