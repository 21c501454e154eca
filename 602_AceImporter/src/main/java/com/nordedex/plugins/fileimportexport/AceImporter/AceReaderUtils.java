/*
 * Helpers for a line-by-line text parser. skipToContent moves past empty lines, lines starting
 * with "DS TEMPLATE:" and brace-delimited blocks, so callers land on the next meaningful line.
 * readTaggedFields then checks that line's leading tag and splits off a fixed number of fields,
 * and normalizeBases rewrites base characters. The BufferedReader is shared with callers and
 * advanced in place. End of input and tokenizer failures are reported as DocumentImportException.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.IOException;

class AceReaderUtils {

    private AceReaderUtils() {
    }

    /**
     * A null line is how BufferedReader.readLine signals end of input, so this turns it into an
     * import error.
     */
    static void requireNotEnd(String line) throws DocumentImportException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
    }

    /**
     *
     * @return data fields; array will be as big as requested. entry zero is the tag that should be
     * the same as expectedTag.
     */
    static String[] readTaggedFields(
            String currentLine, BufferedReader reader, String expectedTag, int length
    ) throws DocumentImportException, IOException {
        try {
            // The starting line may be blank or may open a block, so the first content line is
            // found before the tag check; the reader may move past several lines here.
            currentLine = AceReaderUtils.skipToContent(currentLine, reader);
            AceReaderUtils.requireNotEnd(currentLine);
            Tokenizer tokenizer = Tokenizer.create(currentLine, Tokenizer.UNSAFE_CHARS);
            String[] data = new String[length];
            data[0] = tokenizer.next();
            // For expected tag RD and length 5, a line "RD r1 120 0 0" gives
            // {"RD","r1","120","0","0"}; any other first token aborts.
            if(!data[0].equals(expectedTag)) {
                throw new DocumentImportException("Expected " + expectedTag + " tag on line " + currentLine);
            }
            for(int i = 1; i < length; i++) {
                data[i] = tokenizer.nextToken(true);
            }
            return data;
        } catch (DocumentOperationException e) {
            // Tokenizer errors are rewrapped so callers only deal with import and I/O exceptions.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Never returns null: end of input throws through requireNotEnd, and an OutOfMemoryError from
     * an overlong line becomes an import error.
     */
    static String readTrimmedLine(BufferedReader reader) throws DocumentImportException, IOException {
        try {
            final String line = reader.readLine();
            requireNotEnd(line);
            return line.trim();
        } catch(OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Returns the first line that is not empty, not a "DS TEMPLATE:" line and not inside a block.
     * A null input gives null, and null is also returned if input ends right after a skipped line;
     * lines read here are returned without trimming.
     */
    static String skipToContent(String currentLine, BufferedReader reader) throws DocumentImportException, IOException {
        if(currentLine == null) {
            return null;
        }
        requireNotEnd(currentLine);
        boolean isBlank = isBlankOrTemplate(currentLine);
        while(isBlank || isBlockStart(currentLine)) {
            if(!isBlank) {
                // ends counts open blocks: "A {" then "B {" gives 2, and two lines ending in "}"
                // bring it back to 0. A line that opens a block is not also checked for a closing
                // brace.
                int ends = 1;
                while(ends > 0) {
                    String line = AceReaderUtils.readTrimmedLine(reader);
                    if(line == null) {
                        return null;
                    }
                    if (isBlockStart(line)) {
                        ends++;
                        continue;
                    }
                    if(line.endsWith("}")) {
                        ends--;
                    }
                }
            }
            // After a blank line or a closed block, the next raw line is read and tested again by
            // the loop condition.
            currentLine = reader.readLine();
            if(currentLine == null) {
                return null;
            }
            isBlank = isBlankOrTemplate(currentLine);
        }
        return currentLine;
    }

    /**
     * Only an exactly empty string counts as blank; whitespace is not trimmed here.
     */
    private static boolean isBlankOrTemplate(String line) {
        return line.equals("") || line.startsWith("DS TEMPLATE:");
    }

    private static boolean isBlockStart(String string) {
        //some lines end with } so need a starts with before this
        return string.trim().endsWith("{") || string.startsWith("COMMENT{");
    }

    /**
     * Maps each character independently and keeps the length: "aX*c" becomes "aN-c".
     */
    static String normalizeBases(CharSequence base) {
        char[] chars = new char[base.length()];
        for(int i = 0; i < chars.length; i++) {
            chars[i] = normalizeBase(base.charAt(i));
        }
        return new String(chars);
    }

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
}
