/*
 * Collects sequence annotations from an archive file by reading it line by line and passing each
 * trimmed line to the first feature parser that accepts it. That parser may read more lines from
 * the same reader, and scanning resumes after whatever it consumed. positionOfRecordTag is passed
 * unchanged to each parser.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers.FeatureParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SequenceAnnotationReader {
    /**
     * Parsers are tried in list order and the first one that accepts a line wins, so order matters
     * when more than one can parse a line. Lines that no parser accepts are skipped.
     */
    private static final List<FeatureParser> ANNOTATION_TYPES = FeatureParser.getParsers();

    static List<SequenceAnnotation> readAnnotations(File vntiFile, int positionOfRecordTag) throws IOException, DocumentImportException {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        BufferedReader stream = new BufferedReader(new FileReader(vntiFile));

        String line;
        while((line = stream.readLine()) != null) {
            line = line.trim();
            for (FeatureParser featureParser : ANNOTATION_TYPES) {
                if(featureParser.canParse(line)) {
                    List<SequenceAnnotation> sequenceAnnotations = featureParser.parse(line, stream, positionOfRecordTag);
                    result.addAll(sequenceAnnotations);
                    break;
                }
            }
        }
        return result;
    }
}
