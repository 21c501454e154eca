/*
 * Parses ACE RD read records one at a time, keeping the current line between calls, so that
 * consecutive parseRead calls walk through a contig's reads in file order. For each read it
 * collects and normalizes the bases and reads an optional QA high-quality region. It skips a
 * following DS line, then hands name, bases, 1-based index and region to the subclass's
 * processRead.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.LineTokenizer;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class AceReadParser {
    private final BufferedReader reader;
    private String currentLine;

    AceReadParser(BufferedReader reader, String firstLine) {
        this.reader = reader;
        currentLine = firstLine;
    }

    protected abstract void processRead(String readName, StringBuilder sequence, int readIndex, int[] highQualityRegion) throws DocumentOperationException;

    void parseRead(int readNumber) throws DocumentImportException, IOException, DocumentOperationException {
        // {-1, -1} stands for a read with no QA line; the callers rely on both entries staying -1
        // together.
        int[] highQualityRegion = new int[]{-1, -1};
        // RD tokens 1 and 2 are the read name and its base count; tokens 3 and 4 are required but
        // not used.
        String[] readTokens = AceParseUtils.parseTagLine(currentLine, reader, "RD", 5);
        String readName = readTokens[1];
        int bases = Integer.valueOf(readTokens[2]);
        currentLine = AceParseUtils.readNonEmptyLine(reader);
        String seqLine = firstToken(currentLine);
        StringBuilder builder = new StringBuilder();
        // Only the first token of each sequence line is taken; collecting stops once the base
        // count is reached or the file ends, and the following line is read raw into currentLine.
        do {
            builder.append(AceParseUtils.normalizeBases(seqLine));
            currentLine = reader.readLine();
            if(builder.length() >= bases || currentLine == null) {
                break;
            }
            seqLine = firstToken(currentLine);
        } while(true);

        // After skipping blanks and blocks, a QA line supplies the 1-based start and end of the
        // high-quality region.
        currentLine = AceParseUtils.readRecordLine(currentLine, reader);
        if(currentLine != null) {
            String tag = firstToken(currentLine);
            if(tag.equalsIgnoreCase("QA")) {
                try {
                    int start = Integer.parseInt(tokenAt(currentLine, 1));
                    int end = Integer.parseInt(tokenAt(currentLine, 2));
                    highQualityRegion = new int[] {start, end};
                } catch (NumberFormatException e) {
                    throw new DocumentImportException("Error at line: \"" + currentLine + "\". \n\nExpected high quality region after QA (numbers invalid)", e);
                } catch (DocumentImportException e) {
                    throw new DocumentImportException("Error at line: \"" + currentLine + "\". \n\nExpected high quality region after QA", e);
                }
                currentLine = AceParseUtils.readNonEmptyLine(reader);
                // Blank lines after QA are skipped; readLine can return null here, which ends the
                // loop and leaves the tag as QA.
                while("".equals(currentLine)) {
                    currentLine = reader.readLine();
                }
                if(currentLine != null) {
                    tag = firstToken(currentLine);
                }
            }
            if(tag.equalsIgnoreCase("DS")) {
                currentLine = reader.readLine();
            }
        }
        // Too many bases is rejected as well as too few.
        if(builder.length() != bases) {
            throw new DocumentImportException("Expected " + bases + " bases but found only " + builder.length());
        }

        // currentLine already points past this read, so the next parseRead call starts at the
        // following record.
        processRead(readName, builder, readNumber, highQualityRegion);
    }

    String getCurrentLine() {
        return currentLine;
    }

    private String firstToken(String line) throws DocumentImportException {
        try {
            return LineTokenizer.forLine(line).nextToken(true);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * index is 0-based: tokenAt("QA 5 40 5 40", 1) reads two tokens and returns "5".
     */
    private String tokenAt(String line, int index) throws DocumentImportException {
        try {
            LineTokenizer tokens = LineTokenizer.forLine(line);
            String token = null;
            for(int i=0; i<index+1; i++) {
                token = tokens.nextToken(true);
            }
            return token;
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
