/*
 * Static line-reading helpers shared by the importer and ContigParser. Every read trims the line
 * and turns end of file into a DocumentImportException. skipToNextRecord passes over blank lines,
 * DS TEMPLATE: lines and WR{, RT{, CT{ and WA{ blocks, and readTaggedLine runs that skip before
 * checking the leading tag and the token count. Callers pass in the line they already hold and get
 * back the line they should process next.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

class AceLineReader {

    private AceLineReader() { }

    static void checkNotEndOfFile(String line) throws DocumentImportException {
        if(line == null) {
            throw new DocumentImportException("Unexpected end of file");
        }
    }

    static String readTaggedLine(String line, BufferedReader bufferedReader, String tag, int expectedSize) throws DocumentImportException, IOException {
        line = skipToNextRecord(line, bufferedReader);
        checkNotEndOfFile(line);

        String[] tokens = line.split("\\s+");
        if(!tokens[0].equals(tag)) {
            throw new DocumentImportException("Expected " + tag + " tag on line " + line);
        }

        // The token count must match exactly; e.g. a CO line needs 6 tokens, so one with 5 is
        // rejected.
        if(tokens.length != expectedSize) {
            throw new DocumentImportException(tag + " tag should have " + expectedSize + " tokens but had " + tokens.length + "on line " + line);
        }
        return line;
    }

    static String readTrimmedLine(BufferedReader bufferedReader) throws IOException, DocumentImportException {
        String line = bufferedReader.readLine();
        checkNotEndOfFile(line);
        // Because of the trim, callers that compare against "" treat lines holding only whitespace
        // as blank too.
        return line.trim();        
    }

    static String skipToNextRecord(String line, BufferedReader bufferedReader) throws DocumentImportException, IOException {
        checkNotEndOfFile(line);
        boolean emptyLine = line.equals("") || line.startsWith("DS TEMPLATE:"); //blank lines and DS TEMPLATE: lines are skipped

        // Compares at most the first three characters, so "CT{" or "CT{ extra" starts a block,
        // while a shorter line is compared whole.
        while(emptyLine || Arrays.asList("WR{", "RT{", "CT{", "WA{").contains(line.substring(0, Math.min(line.length(), "WR{".length())))) { //jump over records                    
            // Consumes lines until one ends with "}", discarding the whole block body including
            // that closing line.
            if(!emptyLine) {
                while(!readTrimmedLine(bufferedReader).endsWith("}")) ;
            }
            line = readTrimmedLine(bufferedReader);
            emptyLine = line.equals("") || line.startsWith("DS TEMPLATE:");
        }
        return line;
    }
}
