/*
 * Static line-level helpers shared by contig and read parsing. readNonEmptyLine returns one
 * trimmed line and fails at end of file, readRecordLine skips to the next meaningful line past
 * blanks, DS TEMPLATE lines and nested brace blocks, parseTagLine checks a tag and splits off a
 * fixed number of tokens, and normalizeBases maps ACE pad and lower-case x characters.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.LineTokenizer;

import java.io.BufferedReader;
import java.io.IOException;

class AceParseUtils {
    private AceParseUtils() {
    }

    static void checkNotEnd(String line) throws DocumentImportException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
    }

    /**
     * The line is first advanced past skippable lines; only the first numberOfTokensIncludingId
     * tokens are read, and any further tokens on the line are left unread.
     */
    static String[] parseTagLine(String line, BufferedReader reader, String expectedTag, int numberOfTokensIncludingId) throws DocumentImportException, IOException {
        try {
            line = readRecordLine(line, reader);
            checkNotEnd(line);
            LineTokenizer tokens = LineTokenizer.forLine(line);
            String[] toReturn = new String[numberOfTokensIncludingId];
            toReturn[0] = tokens.readTag();
            if(!toReturn[0].equals(expectedTag)) {
                throw new DocumentImportException("Expected " + expectedTag + " tag on line " + line);
            }

            for(int i=1; i<numberOfTokensIncludingId; i++) {
                toReturn[i] = tokens.nextToken(true);
            }
            return toReturn;
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    static String readNonEmptyLine(BufferedReader reader) throws DocumentImportException, IOException {
        try {
            // The returned line is trimmed but may be empty; it is null only in the sense that end
            // of file throws instead.
            String line = reader.readLine();
            checkNotEnd(line);
            line = line.trim();
            return line;
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    // Skips empty lines, DS TEMPLATE lines and brace-delimited blocks, returning the next line of interest
    static String readRecordLine(String line, BufferedReader reader) throws DocumentImportException, IOException {
        if(line == null) {
            return null;
        }
        checkNotEnd(line);
        boolean skip = isSkippable(line);
        boolean start = opensBlock(line);
        // A line ending in "{" starts a block that is read until matching closers bring depth to
        // 0, so "A {", "B {", "}", "}" is skipped whole; the loop then takes the next raw line and
        // tests it again.
        while(skip || start) {
            if(!skip) {
                int depth = 1;
                while (depth > 0) {
                    line = readNonEmptyLine(reader);
                    if(line == null) {
                        return null;
                    }
                    if (opensBlock(line)) {
                        depth++;
                    } else if (line.endsWith("}")) {
                        depth--;
                    }
                }
            }
            line = reader.readLine();
            if(line == null) {
                return null;
            }
            skip = isSkippable(line);
            start = opensBlock(line);
        }
        return line;
    }

    static String normalizeBases(CharSequence bases) {
        char[] chars = new char[bases.length()];
        for(int i=0; i<chars.length; i++) {
            chars[i] = normalizeBase(bases.charAt(i));
        }
        return new String(chars);
    }

    /**
     * x and X become n and N, and the ACE pad '*' becomes the gap '-'; all other characters pass
     * through unchanged.
     */
    private static char normalizeBase(char base) {
        if(base == 'x') {
            return 'n';
        }
        if(base == 'X') {
            return 'N';
        }
        if(base == '*') {
            return '-';
        }
        return base;
    }

    //lines we can skip while searching for a line of interest
    private static boolean isSkippable(String line) {
        return line.equals("") || line.startsWith("DS TEMPLATE:");
    }

    private static boolean opensBlock(String line) {
        line = line.trim();
        return line.endsWith("{");
    }
}
