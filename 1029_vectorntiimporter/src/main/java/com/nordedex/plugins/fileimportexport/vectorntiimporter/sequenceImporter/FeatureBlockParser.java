package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers.FeatureParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a block of text whose lines all describe annotations of a given fixed type.
 */
class FeatureBlockParser {

    private String nextLine = null;
    private List<SequenceAnnotation> annotations = null;
    private final FeatureParser annotationType;
    private static final String HASH_PREFIX = "#";
    private static String COB_LIST_PREFIX = "(CObList";

    /**
     * Creates an Annotation parser which gives resulting annotations of type annotationType
     *
     * @param annotationType specifies the type of annotation to be produced
     */
    FeatureBlockParser(FeatureParser annotationType) {
        this.annotationType = annotationType;
    }

    /**
     * @param firstLine first line of the block, begins with # or "(CObList #"
     * @param reader initialised on the line following firstLine
     * @param length sequence length
     * @throws DocumentImportException if firstLine is not in the expected format
     * @throws IOException             if there is a problem reading from reader
     */
    void parse2(String firstLine, BufferedReader reader, int length) throws IOException, DocumentImportException {
        List<SequenceAnnotation> results = new ArrayList<SequenceAnnotation>();
        // Accepts "#..." or "(CObList #..."; the single space between them is required.
        if (firstLine.startsWith(HASH_PREFIX) || firstLine.startsWith(COB_LIST_PREFIX + " "+HASH_PREFIX)) {
            String nextLine = firstLine;
            // Each call to annotationType.parse may consume further lines from the reader. The
            // loop stops at the first line the type can't parse, which is returned as nextLine.
            while (annotationType.canParse(nextLine)) {
                List<SequenceAnnotation> resultAnnots = annotationType.parse(nextLine, reader, length);
                results.addAll(resultAnnots);
                nextLine = reader.readLine();
            }
            setResults(results, nextLine);
        } else {
            throw new DocumentImportException("Line " + firstLine + " not in the right format");
        }
    }

    /**
     * Sets the annotations to non-null, which is the flag the getters check to confirm parse2 has
     * run.
     */
    protected void setResults(List<SequenceAnnotation> annotations, String nextLine) {
        this.annotations = annotations;
        this.nextLine = nextLine;
    }

    /**
     *
     * @return String nextLine the next line to be parsed
     * @throws DocumentImportException if parse2 has not been run before this method is called
     */
    String getNextLine2() throws DocumentImportException {
        if (annotations == null) {
            throw new DocumentImportException("You cannot call getNextLine() before calling parse()");
        }
        return nextLine;
    }

    /**
     *
     * @return List<SequenceAnnotation> a list of SequenceAnnotation
     * @throws DocumentImportException Exception if parse is not run before this method is called
     */
    List<SequenceAnnotation> getAnnotations() throws DocumentImportException {
        if (annotations == null) {
            throw new DocumentImportException("You cannot call getFeatureAnnotations() before calling parse()");
        }
        return annotations;
    }
}
