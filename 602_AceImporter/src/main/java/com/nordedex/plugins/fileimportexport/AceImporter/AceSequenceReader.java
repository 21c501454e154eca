/*
 * Parses one read record from an ACE-style stream: a tagged RD line giving the read name and base
 * count, the base lines that follow, then an optional QA line with two clip positions and an
 * optional DS line. The collected bases are length-checked and handed to processSequence, which
 * subclasses implement. The reader and currentLine are shared across calls, so after readSequence,
 * getCurrentLine returns the first line not consumed by this record.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.NotEnoughTokensException;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class AceSequenceReader {

    private final BufferedReader reader;
    /**
     * Line under inspection; each read step replaces it, and when readSequence is called it must
     * be the RD line or lines that skipToContent passes over before it.
     */
    private String currentLine;

    AceSequenceReader(BufferedReader reader, String currentLine) {
        this.reader = reader;
        this.currentLine = currentLine;
    }

    /**
     * lineNumber is not used for parsing; it is only passed on to processSequence.
     */
    void readSequence(int lineNumber) throws DocumentImportException, IOException, DocumentOperationException {
        // Stays {-1, -1} when the record has no QA line.
        int[] qualClips = new int[] {-1, -1};
        // Fields are the tag, read name, base count and two more values that are not used here.
        String[] bits = AceReaderUtils.readTaggedFields(currentLine, reader, "RD", 5);
        String readName = bits[1];
        int numBases = Integer.valueOf(bits[2]);
        currentLine = AceReaderUtils.readTrimmedLine(reader);
        // Only the first token of each base line is kept, so anything after it on that line is
        // dropped.
        String firstBit = firstToken(currentLine);
        StringBuilder sb = new StringBuilder();
        // Each pass appends one line, then reads the next before the size check, so on exit
        // currentLine is the line after the last base line; 120 bases in two 60-base lines stop
        // once the second line brings the total to 120.
        do {
            sb.append(AceReaderUtils.normalizeBases(firstBit));
            try {
                currentLine = reader.readLine();
            } catch(OutOfMemoryError e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
            // Stops as soon as enough bases are gathered or input ends; a shortfall is reported
            // only after the optional lines are handled.
            if(sb.length() >= numBases || currentLine == null) {
                break;
            }
            try {
                firstBit = firstToken(currentLine);
            } catch (NotEnoughTokensException e) {
                throw new DocumentImportException("Read ended before expected number of bases reached. Expected "+numBases+" but got "+sb.length(), e);
            }
        } while (true);
        currentLine = AceReaderUtils.skipToContent(currentLine, reader);
        if(currentLine != null) {
            String dummy = firstToken(currentLine);
            if (dummy.equalsIgnoreCase("QA")) {
                try {
                    // Tokens 1 and 2 after the QA tag become the clip pair: "QA 12 480" gives {12,
                    // 480}.
                    qualClips = new int[]{Integer.parseInt(tokenAt(currentLine, 1)), Integer.parseInt(tokenAt(currentLine, 2))};
                } catch (NumberFormatException e) {
                    throw new DocumentImportException("Error at line: \"" + currentLine + "\". \n\nExpected high quality region after QA (numbers invalid)", e);
                } catch (DocumentImportException e) {
                    throw new DocumentImportException("Error at line: \"" + currentLine + "\". \n\nExpected high quality region after QA", e);
                }
                currentLine = AceReaderUtils.readTrimmedLine(reader);
                // Skips empty lines after QA; the loop also stops at end of input because
                // "".equals(null) is false.
                while ("".equals(currentLine)) {
                    currentLine = reader.readLine();
                }
                if(currentLine != null) {
                    dummy = firstToken(currentLine);
                }
            }
            // If QA was present, dummy now holds the first token of the line after it; if input
            // ended there it still holds "QA", so the DS check fails.
            if (dummy.equalsIgnoreCase("DS")) {
                // The DS line's content is not parsed; the reader just moves one line past it.
                currentLine = reader.readLine();
            }
        }

        // Exactly numBases characters are required: an exit at end of input can leave fewer, and a
        // final base line can overshoot the count.
        if(sb.length() < numBases) {
            throw new DocumentImportException("Expected " + numBases + " bases but found only " + sb.length() + " in " + readName);
        }

        if(sb.length() > numBases) {
            throw new DocumentImportException("Expected " + numBases + " bases but found too many in " + readName);
        }

        processSequence(readName, sb, lineNumber, qualClips);
    }

    /**
     * Receives the normalized bases, the caller's line number and the clip pair, which is {-1, -1}
     * when no QA line was read.
     */
    protected abstract void processSequence(String readName, StringBuilder sb, int lineNumber, int[] qualClips) throws DocumentOperationException;

    String getCurrentLine() {
        return currentLine;
    }

    /**
     * NotEnoughTokensException is passed through unchanged so readSequence can report a base
     * shortfall with its counts; other tokenizer errors become DocumentImportException.
     */
    private String firstToken(String line) throws DocumentImportException, NotEnoughTokensException {
        try {            
            return Tokenizer.create(line, Tokenizer.UNSAFE_CHARS).nextToken(true);
        } catch (NotEnoughTokensException e) {
            throw e;
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    /**
     * index is zero-based and counts the tag: nextToken is called index+1 times and the last token
     * is returned, so index 2 on "QA 12 480" gives "480".
     */
    private String tokenAt(String line, int index) throws DocumentImportException {
        try {
            Tokenizer tokenizer = Tokenizer.create(line, Tokenizer.UNSAFE_CHARS);
            String token = null;
            for(int i = 0; i < index + 1; i++) {
                token = tokenizer.nextToken(true);
            }
            return token;
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
