/*
 * Parses one CO contig record of an ACE file from a shared BufferedReader into a contig alignment
 * document. The constructor does all the work in the order the records appear: the CO header,
 * consensus bases, optional BQ qualities, one AF line per read, BS segments, then for each read an
 * RD block with its bases and optional QA/DS lines. A lookahead line held in string is passed from
 * step to step, because each step stops only after reading the first line of the next record. Row
 * 0 of the alignment is the consensus and rows 1..n are the reads, padded with terminal gaps to
 * the consensus length. The leftover lookahead is exposed through getNextLine.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.nordedex.plugins.fileimportexport.AceImporter.AceLineReader.readTaggedTokens;
import static com.nordedex.plugins.fileimportexport.AceImporter.AceLineReader.readTrimmedLine;
import static com.nordedex.plugins.fileimportexport.AceImporter.AceLineReader.skipToRecord;

/**
 * Reads one contig (CO record) of an ACE file into an alignment document.
 */
class AceContigReader {
    /**
     * Alignment built by the constructor; it is never null once construction returns.
     */
    private final DefaultAlignmentDocument document;
    /**
     * First line after this contig's last read, already consumed from the reader, or null at end
     * of file; the caller must resume parsing from it rather than from the reader.
     */
    private final String nextLine;

    DefaultAlignmentDocument getDocument() {
        return document;
    }

    String getNextLine() {
        return nextLine;
    }

    AceContigReader(String firstLine, BufferedReader in) throws DocumentImportException, ImportCancelledException, IOException {

        // The CO line must hold six tokens; indices 1 to 3 give the name, consensus length and
        // read count, and index 4 gives the number of BS lines.
        String[] coParts = readTaggedTokens(firstLine, in, "CO", 6);

        // parse contig definition line
        String contigName = coParts[1];
        int basesLength = Integer.valueOf(coParts[2]);
        int noOfReads = Integer.valueOf(coParts[3]);
        int baseSegments = Integer.valueOf(coParts[4]);

        // read bases
        String consensus = readBases(in, contigName, basesLength);

        // read quality scores
        String string = readTrimmedLine(in);
        // Blank lines, DS TEMPLATE lines and tag blocks may sit before the BQ record.
        string = skipToRecord(string, in);
        String[] parts = string.split("\\s+");
        NucleotideGraph qualities = null;
        if(parts[0].equals("BQ")) {
            StringBuilder qualityScores = new StringBuilder();
            while(true) {
                string = readTrimmedLine(in);
                // Score lines end at the first empty or non-digit line, which stays in string as
                // the lookahead for the AF loop; without a BQ record, the line read above plays
                // that role.
                if(string.equals("") || !Character.isDigit(string.charAt(0))) {
                    break;
                }
                qualityScores.append(string).append(" ");
            }
            NucleotideGraph qualitiesTemp = buildQualityGraph(qualityScores.toString().trim(), consensus);
            if(!hasDefaultQualities(qualitiesTemp)) {// qualities that are all default are treated as no qualities
                qualities = qualitiesTemp;
            }
        }

        // read assembly information
        ImmutableSequence.Builder sequenceBuilder = noOfReads > 1000 ? new ImmutableSequence.Builder() : null;
        // AF positions are 1-based in the file and stored 0-based; they may be negative when a
        // read starts before the consensus.
        int[] startPositions = new int[noOfReads];
        for(int r=0; r<noOfReads; r++) {

            // read position
            parts = readTaggedTokens(string, in, "AF", 4);

            // The shared builder exists only for contigs with more than 1000 reads, and it is
            // given every read name except the first, matching the reads later created through it,
            // which are also all but the first.
            if(r != 0 && sequenceBuilder != null) {
                sequenceBuilder.addName(parts[1]);
            }

            // position in consensus
            startPositions[r] = Integer.valueOf(parts[3]) - 1;

            // next line
            string = readTrimmedLine(in);
        }

        // base segments
        Map<String, SequenceAnnotation> tagsToAnnotations = new HashMap<String, SequenceAnnotation>();
        // Annotations are collected only for contigs with fewer than 1000 reads, but BS lines are
        // consumed either way so the lookahead stays on the next record.
        for(int r=0; r<baseSegments; r++) {

            // read base segment
            if(r == 0) { // first line already fetched above
                string = skipToRecord(string, in);
                parts = string.split("\\s+");
                // A contig with a nonzero BS count but no BS record stops here, leaving the line
                // for the RD loop.
                if(!parts[0].equals("BS")) {
                    break;
                }
            }
            else {
                parts = readTaggedTokens(string, in, "BS", 4);
            }

            if(noOfReads < 1000) {
                int intervalStart = Integer.valueOf(parts[1]);
                int intervalEnd = Integer.valueOf(parts[2]);
                String tag = parts[3];

                // One annotation per distinct name in the fourth token gathers all its intervals;
                // for example, two BS lines naming the same read give one annotation with two
                // intervals.
                SequenceAnnotation annotation = tagsToAnnotations.get(tag);
                if(annotation == null) {
                    annotation = new SequenceAnnotation(tag, "Base segment");
                    tagsToAnnotations.put(tag, annotation);
                }

                annotation.addInterval(intervalStart, intervalEnd, SequenceAnnotationInterval.Direction.none);
            }

            // next line
            string = readTrimmedLine(in);
        }

        // read reads
        SequenceDocument[] sequences = new SequenceDocument[noOfReads + 1];
        // Row 0 is the consensus; it carries qualities only when a BQ record had some non-default
        // score.
        SequenceCharSequence sequence = SequenceBuilder.createCompactCharSequence(consensus);
        if(qualities == null) {
            sequences[0] = new DefaultNucleotideSequence("Consensus", "", sequence, new Date());
        }
        else {
            sequences[0] = new DefaultNucleotideGraphSequence("Consensus", "", sequence, new Date(), qualities);
        }
        for(int r=1; r<=noOfReads; r++) {
            parts = readTaggedTokens(string, in, "RD", 5);
            String readName = parts[1];
            int readLength = Integer.valueOf(parts[2]);

            // read bases
            string = readTrimmedLine(in);
            // Only the first token of each base line is used.
            string = firstToken(string);

            StringBuilder trimmedReadBuilder = new StringBuilder();
            while(true) {
                trimmedReadBuilder.append(normalizeBases(string));
                // Raw readLine here, not readTrimmedLine, so end of file ends the loop instead of
                // throwing; a short read is then reported by the length check below.
                string = in.readLine();

                // The loop stops once the read has at least readLength bases, leaving the line
                // after the bases in string.
                if(trimmedReadBuilder.length() >= readLength || string == null) {
                    break;
                }
                string = firstToken(string);
            }

            // read in quality values if they exist, otherwise skip to the next record
            string = skipToRecord(string, in);

            if(string != null) {
                String term = firstToken(string);

                // The numbers on the QA line itself are ignored; the line after it is expected to
                // be DS or the next record.
                if(term.equalsIgnoreCase("QA")) {
                    // skip numeric values (will calculate anyway)
                    string = readTrimmedLine(in);

                    // Next line may not actually be the DS line if the numbers on the previous line ended
                    // the buffer exactly, causing the iterator to (correctly) find that there is more data.  If there
                    // is no a more data flag then string has still been updated with every line read and so the DS
                    // line must be the current line.
                    if(in.ready()) {
                        // If it ready but returns an empty string, it is actually the DS line we want
                        if("".equals(string)) {
                            string = readTrimmedLine(in);
                        }
                        // In this case it isn't an empty line so isn't the DS line but the true follow on line
                        // so it must be checked against before moving on.
                        term = firstToken(string);
                    }
                }

                // A DS line is dropped and replaced by the line after it, which becomes the
                // lookahead for the next RD or for the caller.
                if (term.equalsIgnoreCase("DS")) {
                    string = in.readLine();
                }
            }

            // This also fails on overshoot: a last base line that runs past readLength makes the
            // count larger than expected.
            if(trimmedReadBuilder.length() != readLength) {
                throw new DocumentImportException("Expected " + readLength + " bases but found only " + trimmedReadBuilder.length() + " in " + contigName);
            }

            // RD records are matched to AF positions by order, so the r-th RD uses the r-th AF
            // line.
            int startPosition = startPositions[r - 1];

            // trim to the consensus length
            if(startPosition + trimmedReadBuilder.length() > basesLength) {
                trimmedReadBuilder.delete(basesLength - startPosition, trimmedReadBuilder.length());
            }

            if(startPosition < 0) {
                trimmedReadBuilder.delete(0, (-1) * startPosition);
            }
            startPosition = Math.max(0, startPosition);

            // Trailing gap count: with start 3 and 4 kept bases in a 10-base consensus this is 3,
            // so every row has the consensus length.
            int endPosition = basesLength - (startPosition + trimmedReadBuilder.length());

            // create alignment
            SequenceCharSequence readToAdd = SequenceCharSequence.withTerminalGaps(startPosition, SequenceBuilder.createCompactCharSequence(trimmedReadBuilder), endPosition);

            // Reads 2..n use the shared builder when it exists; the first read, and all reads in
            // smaller contigs, become standalone immutable sequences.
            if(r != 1 && sequenceBuilder != null) {
                sequences[r] = sequenceBuilder.createNucleotideSequence(readName, readToAdd);
            }
            else {
                sequences[r] = ImmutableSequence.createImmutableSequence(new DefaultNucleotideSequence(readName, "", readToAdd, new Date()), false);
            }
        }

        ((DefaultNucleotideSequence)sequences[0]).setAnnotations(new ArrayList<SequenceAnnotation>(tagsToAnnotations.values()));

        // The alignment takes all noOfReads + 1 rows, with the contig name as its name.
        document = new DefaultAlignmentDocument(sequences, "", null, contigName);
        document.setContig(true);

        nextLine = string;
    }

    /**
     * Turns the tokenizer's DocumentOperationException into an import error so callers only deal
     * with DocumentImportException.
     */
    private String firstToken(String string) throws DocumentImportException {
        try {
            return Tokenizer.forward(string).nextToken(true);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Transforms gap characters ('*') into the gap char '-' and 'x'/'X' into 'n'/'N'.
     */
    private String normalizeBases(CharSequence string) {
        // The output has the same length as the input; all other characters, including lowercase
        // bases, pass through unchanged.
        char[] chars = new char[string.length()];
        for (int i = 0, stringLength = chars.length; i < stringLength; i++) {
            char c = string.charAt(i);
            if (c == 'x') {
                chars[i] = 'n';
            } else if (c == 'X') {
                chars[i] = 'N';
            } else if (c == '*') {
                chars[i] = '-';
            } else {
                chars[i] = c;
            }
        }
        return new String(chars);
    }

    /**
     * Concatenates trimmed lines until they reach basesLength; a line crossing that length is kept
     * whole, so an overshoot fails the exact-length check, while end of file throws from
     * readTrimmedLine.
     */
    private String readBases(BufferedReader in, String contigName, int basesLength) throws IOException, DocumentImportException {
        String string = readTrimmedLine(in);
        StringBuilder consensusBuilder = new StringBuilder();
        do {
            consensusBuilder.append(string);
            if(consensusBuilder.length() >= basesLength) {
                break;
            }
            string = readTrimmedLine(in);
        }while(consensusBuilder.length() < basesLength);
        if (consensusBuilder.length() != basesLength) {
            throw new DocumentImportException("Expected " + basesLength + " bases but found only " + consensusBuilder.length() + " in " + contigName);
        }
        return normalizeBases(consensusBuilder);
    }

    /**
     * True when every score is 20 or Integer.MIN_VALUE, and also for an empty graph; the caller
     * then drops the graph.
     */
    private static boolean hasDefaultQualities(NucleotideGraph qualities) {
        for(int i = 0; i < qualities.getSequenceLength(); i++) {
            int qualityScore = qualities.getSequenceQuality(i);
            if(qualityScore != 20 && qualityScore != Integer.MIN_VALUE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one score per consensus position from whitespace-separated BQ values, which supply
     * scores only for the non-gap bases.
     */
    private static NucleotideGraph buildQualityGraph(String qualityString, CharSequence consensus) throws DocumentImportException {

        // in case the consensus sequence starts or ends with gaps we need to adjust the quality graph
        int noOfStartGaps = 0;
        // Leading and trailing gaps are counted and cut off, then passed as counts to
        // createGraphWithAdjustedEndGaps.
        for(int i = 0; i < consensus.length(); i++) {
            if(consensus.charAt(i) == '-') {
                noOfStartGaps++;
            }
            else {
                break;
            }
        }

        int noOfEndGaps = 0;
        for(int i = 0; i < consensus.length(); i++) {
            if(consensus.charAt(consensus.length() - i - 1) == '-') {
                noOfEndGaps++;
            }
            else {
                break;
            }
        }

        // After trimming, the first and last characters are non-gaps, so every inner gap run has
        // an earlier score to average with.
        consensus = consensus.subSequence(noOfStartGaps, consensus.length() - noOfEndGaps);

        // gap positions get the average of the current score and the last non-gap score

        try {
            int numQualities = consensus.length();
            byte[] qualities = new byte[numQualities];

            Tokenizer numbers = Tokenizer.forward(qualityString);

            int count = 0;
            for(int i=0; i<numQualities; i++) {
                if(consensus.charAt(i) == '-') {
                    count++;
                    continue;
                }
                // Each score must fit in a byte, at most 127, to parse.
                byte value = Byte.parseByte(numbers.nextToken(true));
                if(count != 0) { // we encountered some gaps
                    // Example: trimmed consensus A--C with scores 30 10: at C the count is 2 and
                    // the earlier score is qualities[0] = 30, so both gaps get (10 + 30) / 2 = 20.
                    byte gapValue = (byte)((value + qualities[i - count - 1])/2);
                    for(int j=i-count; j<i; j++) {
                        qualities[j] = gapValue;
                    }
                }
                qualities[i] = value;
                count = 0;
            }

            CompactQualityOnlyGraph qualityGraph = new CompactQualityOnlyGraph(qualities);

            return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps(qualityGraph, noOfStartGaps, noOfEndGaps);

        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
