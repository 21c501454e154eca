/*
 * Parses signal features into one annotation each, with a name, a type mapped from a numeric code,
 * and one or more intervals. A CommentParser collects the lines instead of the base class's field
 * counting. It returns a FeatureLine whose prefix may hold location segments and whose text holds
 * the name, type code, strand flag and bounds. Segments in the prefix take priority; a single
 * interval is read from the text only when there are none.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtils;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses CFSignal features.
 *
 * These look like:
 * <pre>
 * COMMENT     (object (CFMisc) (CFSignal)
 * COMMENT     "TATA Box" 1 0 (CLocSeg 1 0 (CSeg 0 5))
 * COMMENT     (object (CFMisc) (CFSignal)
 * COMMENT     "dyad AT" 0 0 (CLocSeg 1046 0 (CSeg 1046 5)) (CLocSeg 1086 0 (CSeg 1086 5))
 * </pre>
 */
class SignalFeatureParser extends FeatureParser {
    /**
     * The trailing space puts the cursor on the first number after the marker.
     */
    private static String locSegMarker = "(CLocSeg ";

    @Override
    boolean accepts(String firstLine) {
        // Matches with or without the closing parenthesis, so both forms of the marker are
        // accepted.
        return firstLine.contains("(CFSignal");
    }

    @Override
    protected List<SequenceAnnotation> parseFeature(FeatureLine feat, int sequenceLength)
            throws IOException, DocumentImportException {
        // Token 0 is the quoted name, token 1 the type code, token 3 the strand flag, and tokens 4
        // and 5 the interval bounds.
        List<String> parts = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), feat.text);
        SequenceAnnotation annotation = VectorNtiUtils.createAnnotation(
                unquote(parts.get(0)),
                VectorNtiUtils.toAnnotationType(VectorNtiUtils.parseInt(parts.get(1))),
                (String) null);
        annotation.getIntervals().addAll(parseLocations(feat.prefix, parts, sequenceLength));
        return Collections.singletonList(annotation);
    }

    private List<SequenceAnnotationInterval> parseLocations(
            String locSegPrefix,
            List<String> parts,
            int sequenceLength)
            throws DocumentImportException {
        List<SequenceAnnotationInterval> intervals = parseLocSegs(locSegPrefix);
        if (intervals.isEmpty()) {
            intervals = parseSingleInterval(parts, sequenceLength);
        }
        return intervals;

    }

    private List<SequenceAnnotationInterval> parseSingleInterval(List<String> parts, int sequenceLength) throws DocumentImportException {
        boolean reverseComplement = VectorNtiUtils.isReverse(parts.get(3));
        SequenceAnnotationInterval interval = VectorNtiUtils.createInterval(
                VectorNtiUtils.parseInt(parts.get(4)),
                VectorNtiUtils.parseInt(parts.get(5)),
                reverseComplement, sequenceLength);
        return Collections.singletonList(interval);
    }

    private static List<SequenceAnnotationInterval> parseLocSegs(String locSegPrefix) throws DocumentImportException {
        if (!locSegPrefix.contains(locSegMarker)) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationInterval> locSegs = new ArrayList<SequenceAnnotationInterval>();
        int cursor = locSegPrefix.indexOf(locSegMarker);
        while (cursor != -1) {
            cursor += locSegMarker.length();
            SequenceAnnotationInterval interval = parseLocSeg(locSegPrefix, cursor);
            locSegs.add(interval);
            // The next search starts past the current marker, so each segment is read once.
            cursor = locSegPrefix.indexOf(locSegMarker, cursor + 1);
        }
        return locSegs;
    }

    private static SequenceAnnotationInterval parseLocSeg(String locSeg, int start) throws DocumentImportException {
        int end = locSeg.indexOf(" ", start);
        int min = VectorNtiUtils.parseInt(locSeg.substring(start, end));
        // The first number ends at the next space and the second at the next ')'. With "(CLocSeg
        // 10 4)", min is 10, length is 4 + 1 = 5, and the interval runs from 11 to 15.
        int length = VectorNtiUtils.parseInt(locSeg.substring(end + 1, locSeg.indexOf(")", end + 1))) + 1;
        // Unlike the single-interval path, this path applies no strand flag and no sequence
        // length.
        return new SequenceAnnotationInterval(min + 1, min + length);
    }


    @Override
    protected int fieldCount() {
        return 4;
    }

    @Override
    protected FeatureLine readFeatureLines(String firstLine, BufferedReader input, int fieldCount)
            throws IOException, DocumentImportException {
        CommentParser comment = new CommentParser(!firstLine.contains("(CFSignal)"));
        // Parsing starts one character past "(CFSignal", which skips the ')' or space after it;
        // lines are then fed in until the parser reports the feature complete.
        String line = firstLine.substring(firstLine.indexOf("(CFSignal") + "(CFSignal".length() + 1);
        while (!comment.consumeLine(line)) {
            line = input.readLine();
            // Running out of input before the parser reports completion is an import error.
            if (line == null) {
                throw new DocumentImportException("Never reached end of feature starting: " + firstLine);
            }
        }
        return comment.toResult();
    }

}
