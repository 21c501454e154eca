/*
 * Line-level helpers shared by the ace parsers. They read trimmed lines that fail at end of file,
 * skip blank lines and bracketed tag blocks, and check that a line starts with an expected tag and
 * has an expected token count.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

class AceParsingUtils {
    /**
     * BufferedReader returns null at end of stream, and this turns that null into a
     * DocumentImportException, so callers can treat every line they get back as non-null.
     */
    static void requireNotEof(String line) throws DocumentImportException {
        if (line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
    }

    static String expectTag(String line, BufferedReader bufferedReader, String tag, int expectedLength) throws DocumentImportException, ImportCancelledException, IOException {
        // Blank lines and WR/RT/CT/WA blocks before the tag are skipped first, so the line
        // returned can differ from the one passed in; callers must use the return value.
        line = skipToContent(line, bufferedReader);
        requireNotEof(line);
        String[] contents = line.split("\\s+");
        if(!contents[0].equals(tag)) {
            throw new DocumentImportException("Expected " + tag + " tag on line " + line);
        }
        // The token count must match exactly; for example "CO name 10 2 1 U" passes with tag CO
        // and length 6, and one extra token fails.
        if(contents.length != expectedLength) {
            throw new DocumentImportException(tag + " tag should have " + expectedLength + " tokens but had " + contents.length + "on line " + line);
        }
        return line;
    }

    static String readTrimmedLine(BufferedReader bufferedReader) throws IOException, DocumentImportException {
        String result = bufferedReader.readLine();
        requireNotEof(result);
        // Because the line is trimmed, leading spaces never affect the tag checks, and a line of
        // only spaces becomes empty.
        return result.trim();
    }

    /**
     * Loops until the current line is not empty, not a DS TEMPLATE: line, and not the opening of a
     * WR{, RT{, CT{ or WA{ block. For a block it reads through the line whose first token is },
     * then reads one more line and checks again. Reaching end of file inside a block throws.
     */
    static String skipToContent(String currentLine, BufferedReader reader) throws DocumentImportException, ImportCancelledException, IOException {
        String trimmedFirstToken = currentLine.split("\\s+")[0];
        // "DS TEMPLATE:" lines are skipped like empty lines
        boolean isEmptyLine = currentLine.equals("") || currentLine.startsWith("DS TEMPLATE:");
        while (isEmptyLine || Arrays.asList("WR{", "RT{", "CT{", "WA{").contains(trimmedFirstToken)) {
            if (!isEmptyLine) {
                do {
                    currentLine = readTrimmedLine(reader);
                    trimmedFirstToken = currentLine.split("\\s+")[0];
                } while (!trimmedFirstToken.equals("}"));
            }
            currentLine = readTrimmedLine(reader);
            trimmedFirstToken = currentLine.split("\\s+")[0];
            isEmptyLine = currentLine.equals("") || currentLine.startsWith("DS TEMPLATE:");
        }
        return currentLine;
    }
}
