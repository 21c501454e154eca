/*
 * Splits colour-space FASTA text into records and decodes each into a
 * CsFastaNucleotideSequenceDocument. Each computeNext call reads one header plus the colour lines
 * after it, and keeps the next header it runs into for the following call. The constructor calls
 * fetch at once, so the first record is parsed, and its errors thrown, during construction. Two
 * counters make a file that mixes headers with and without mapping positions fail.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import unnamed.PrefetchIterable;

public class CsFastaReader extends PrefetchIterable<CsFastaNucleotideSequenceDocument> {
    private final BufferedReader reader;
    private int processedCount = 0;
    private int unprocessedCount = 0;

    CsFastaReader(final Reader source) throws IOException, IllegalDataException {
        if (source == null) throw new NullPointerException("Null reader");
        this.reader = new BufferedReader(source);
        this.fetch();
    }

    // header line read ahead while collecting the previous record's colour lines
    private String pendingHeaderLine = null;

    @Override
    public CsFastaNucleotideSequenceDocument computeNext() throws IOException, IllegalDataException {
        // Lines before a header, such as '#' comments, are skipped, and null is returned once no
        // header remains.
        String headerLine = pendingHeaderLine;
        if (pendingHeaderLine == null) {
            while ((headerLine = reader.readLine()) != null && !headerLine.startsWith(">")) ;
            if (headerLine == null) return null;
        } else {
            assert pendingHeaderLine.startsWith(">");
            headerLine = pendingHeaderLine;
            pendingHeaderLine = null;
        }
        StringBuilder colorSpace = new StringBuilder();
        String nextLine;
        // Colour data may span several lines and is concatenated. The loop stops at the next
        // header, which is saved in pendingHeaderLine so the following call does not lose it.
        while ((nextLine = reader.readLine()) != null && !nextLine.startsWith(">")) {
            colorSpace.append(nextLine);
        }
        if (nextLine != null && nextLine.startsWith(">")) {
            pendingHeaderLine = nextLine;
        }
        // A header followed directly by another header or by end of input is rejected.
        if (colorSpace.length() == 0) throw new IllegalDataException("Missing colour line after CSFASTA header line " + headerLine);
        String sequence;
        try {
            // Mapped headers go to decodeProcessed, which drops the first decoded character, and
            // all others go to decodeUnprocessed. Once one kind has been counted, meeting the
            // other throws IllegalStateException, which the catch below does not convert.
            if (CsFastaNucleotideSequenceDocument.isHeaderLineWithTagIdAndReferenceMappings(headerLine)) {
                ++this.unprocessedCount;
                sequence = ColorSpaceCodec.decodeProcessed(colorSpace);
                if (processedCount > 0) {
                    throw new IllegalStateException("After " + processedCount + " sequences that were thought to be in processed color space, found one that is thought to be unprocessed");
                }
            } else {
                ++this.processedCount;
                sequence = ColorSpaceCodec.decodeUnprocessed(colorSpace);
                if (unprocessedCount > 0) {
                    throw new IllegalStateException("After " + unprocessedCount + " sequences that were thought to be in unprocessed color space, found one that is thought to be processed");
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IllegalDataException(ex);
        }
        try {
            return new CsFastaNucleotideSequenceDocument(headerLine, sequence);
        } catch (IllegalArgumentException ex) {
            throw new IllegalDataException(ex);
        }
    }
}
