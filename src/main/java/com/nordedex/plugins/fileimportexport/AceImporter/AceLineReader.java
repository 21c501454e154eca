/*
 * Static line-reading helpers shared by the ACE contig parser. readTrimmedLine and checkNotEof
 * turn end of file into a DocumentImportException. skipToRecord moves past blank lines, DS
 * TEMPLATE lines and brace-delimited tag blocks. readTaggedTokens builds on skipToRecord, checks a
 * record line's leading tag and splits the line into a fixed number of tokens.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class AceLineReader {
    private AceLineReader() {}

    static void checkNotEof(final String string) throws DocumentImportException {
        if(string == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
    }

    /**
     * Returns exactly numTokens tokens with the tag at index 0; string is the line already in
     * hand, so callers pass their lookahead rather than having a fresh line read.
     */
    static String[] readTaggedTokens(String string, BufferedReader in, String tag, int numTokens) throws DocumentImportException, IOException {
        // ignore comments and other tag lines by removing them
        try {
            string = skipToRecord(string, in);
            checkNotEof(string);

            Tokenizer tokenizer = Tokenizer.forward(string);
            String[] parts = new String[numTokens];

            // parse the line and turn to string array
            parts[0] = tokenizer.nextToken();
            if(!parts[0].equals(tag)) {
                throw new DocumentImportException("Expected " + tag + " tag on line " + string);
            }

            for(int i=1; i<parts.length; i++) {
                parts[i] = tokenizer.nextToken(true);
            }
            return parts;
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Trims both ends, so an all-whitespace line comes back empty.
     */
    static String readTrimmedLine(BufferedReader in) throws IOException, DocumentImportException {
        final String line = in.readLine();
        checkNotEof(line);
        return line.trim();
    }

    // tags that open a block which ends with a line ending in '}'
    private static final List<String> blockTags = Arrays.asList("WR{", "RT{", "CT{", "WA{");

    /**
     * Returns the first record line, starting with the given one; null input or end of file gives
     * null instead of an exception.
     */
    static String skipToRecord(String string, BufferedReader in) throws DocumentImportException, IOException {
        if (string == null) {
            return null;
        }

        checkNotEof(string);

        // ignore empty lines, template descriptions and tag blocks by skipping them
        boolean blankLine = string.equals("") || string.startsWith("DS TEMPLATE:");
        // A block tag is recognised by the line's first three characters; the following lines are
        // read until one ends with '}', and the line after that is examined next.
        while(blankLine || blockTags.contains(string.substring(0, Math.min(string.length(), 3)))) {

            // skip to end of block
            if(!blankLine) {
                do {
                    string = readTrimmedLine(in);
                }while (!string.endsWith("}"));
            }

            // The line returned from here comes straight from readLine and is not trimmed.
            string = in.readLine();

            if (string == null)
                return null;

            blankLine = string.equals("") || string.startsWith("DS TEMPLATE:");
        }

        return string;
    }
}
