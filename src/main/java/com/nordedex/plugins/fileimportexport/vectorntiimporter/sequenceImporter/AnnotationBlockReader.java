package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses display data and constructs a set of SequenceAnnotations.
 */
class AnnotationBlockReader {

    private AnnotationBlockReader() {
        // not instantiated
    }

    private static final List<FeatureParser> parsers = Arrays.asList(new FeatureParser[] {
            new RestrictionSiteParser(), new MotifFeatureParser(), new SignalFeatureParser()
    });

    /**
     * Reads comment lines until the first line that is not a comment.
     *
     * @param firstLine first annotation line
     * @param in the rest of the input
     * @param sequenceLength length of the sequence the annotations belong to
     * @return the annotations read
     */
    static List<SequenceAnnotation> parseAnnotations(String firstLine, BufferedReader in, int sequenceLength)
            throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        String line = firstLine;
        // Every non-comment line ends annotation parsing. Unrecognised comment lines are skipped
        // one at a time.
        while (line.startsWith("COMMENT     ")) {
            boolean recognisedFeature = false;
            for (FeatureParser p: parsers) {
                // Parsers are tried in list order, and the first one that accepts the line wins.
                // The parser instances are shared and static, so their stored results are
                // overwritten on every call.
                if (p.accepts(line)) {
                    p.parseFeatureBlock(line, in, sequenceLength);
                    annotations.addAll(p.getFeatureAnnotations());
                    // The parser has already read one line past its block, so that line is reused
                    // instead of reading a new one.
                    line = p.getNextLine();
                    recognisedFeature = true;
                    break;
                }
            }
            if (!recognisedFeature) {
                // A null line at end of file makes the loop condition throw, so the input is
                // expected to end with a non-comment line.
                line = in.readLine();
            }
        }
        return annotations;
    }

    /**
     * @param line line from a vnt sequence
     * @return true if the line indicates the start of annotation parsing
     */
    static boolean isDisplayDataLine(String line) {
        return line.startsWith("COMMENT     Vector_NTI_Display_Data_(Do_Not_Edit!)");
    }
}
