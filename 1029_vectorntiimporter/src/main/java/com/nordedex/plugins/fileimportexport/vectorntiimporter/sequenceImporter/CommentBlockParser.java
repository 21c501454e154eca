/*
 * Turns a run of COMMENT lines into sequence annotations. The caller's reader is wrapped so that
 * it ends at the first line without the comment prefix. Each remaining line is offered to the
 * registered feature parsers in list order, and the first parser that accepts it drives a
 * FeatureBlockParser over the lines that follow. That block's leftover line becomes the next one
 * tested, and lines that no parser accepts are skipped.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers.FeatureParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a block of comments in a GenBank/GenPept file and returns the annotations described in them
 */
class CommentBlockParser {
    private CommentBlockParser(){}

    /**
     * Order matters: a line goes to the first parser in this list whose canParse accepts it.
     */
    private static final List<FeatureParser> annotationTypes = FeatureParser.getParsers();

    static List<SequenceAnnotation> parseComments(String firstLine, BufferedReader reader, int length) throws IOException, DocumentImportException {
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        // From here on, readLine yields null at the first line that lacks the prefix, and that
        // null ends the loop below.
        reader = new PrefixStrippingReader(reader, "COMMENT     ");
        // firstLine must begin with the prefix. It is stripped and trimmed the same way the
        // wrapper treats later lines, so "COMMENT     #1 x " becomes "#1 x".
        String line = firstLine.substring("COMMENT     ".length()).trim();
        while (line != null){
            boolean found = false;
            for (FeatureParser annotationType : annotationTypes){
                if (!annotationType.canParse(line)){
                    continue;
                }
                FeatureBlockParser parser = new FeatureBlockParser(annotationType);
                parser.parse2(line, reader, length);
                results.addAll(parser.getAnnotations());
                line = parser.getNextLine2();
                found = true;
                break;
            }
            if (!found){
                line = reader.readLine();
            }
        }
        return results;
    }

    /**
     * Returns lines with the prefix removed, or null once a line lacks the prefix
     */
    private static class PrefixStrippingReader extends BufferedReader {
        private final String prefix;

        public PrefixStrippingReader(Reader reader, String prefix) {
            super(reader);
            this.prefix = prefix;
        }

        @Override
        public String readLine() throws IOException {
            String line = super.readLine();
            if (line == null || !line.startsWith(prefix)){
                return null;
            }
            line = line.substring(prefix.length());
            return line.trim();
        }
    }

    static boolean isVectorNtiDisplayData(String firstLine){
        return firstLine.startsWith("COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)");
    }
}
