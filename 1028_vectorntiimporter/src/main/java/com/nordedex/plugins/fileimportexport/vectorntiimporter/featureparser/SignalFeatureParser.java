/*
 * Parses "(CFSignal" blocks into one annotation each. readFeatureBlock is overridden to feed lines
 * to a FeatureBlockTracker, in raw mode unless the line contains "(CFSignal)". In raw mode the
 * tracker's name text can hold "(CLocSeg" segment groups, and the body holds whitespace-separated
 * tokens. parseBlock takes the quoted name and the numeric type from tokens 0 and 1. It builds
 * intervals from the segments when any are present, and otherwise from the strand, start and end
 * in tokens 3 to 5. A single interval that createInterval rejects makes parseBlock return null,
 * which FeatureFileReader then records under this parser's name.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiParseUtils;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses signal features.
 */
class SignalFeatureParser extends FeatureParser {
    private static final String SIGNAL_MARKER = "(CFSignal";

    @Override
    public boolean matches(String line) {
        return line.contains(SIGNAL_MARKER);
    }

    @Override
    protected List<SequenceAnnotation> parseBlock(FeatureText text, int length) throws IOException, DocumentImportException {
        List<String> tokens = Utils.a(Pattern.compile("\\s+"), text.body);
        SequenceAnnotation annotation = VectorNtiParseUtils.createAnnotation(unquote(tokens.get(0)), VectorNtiParseUtils.featureType(VectorNtiParseUtils.parseInt(tokens.get(1))), null);
        // The name is set before the intervals are parsed, so a failed block is still reported
        // under the signal's name.
        name = annotation.getName();

        List<SequenceAnnotationInterval> intervals = parseIntervals(text.name, tokens, length);
        if(intervals == null) {
            // failed to parse
            return null;
        }

        annotation.addIntervals(intervals);      
        return Collections.singletonList(annotation);
    }

    private List<SequenceAnnotationInterval> parseIntervals(String allBlocks, List<String> tokens, int length) throws DocumentImportException {
        // Token 4 minus one is added to every segment start, so a token 4 of 101 shifts each
        // segment by 100.
        int segments = VectorNtiParseUtils.parseInt(tokens.get(4)) - 1;
        List<SequenceAnnotationInterval> intervals = parseSegments(allBlocks, segments);
        // A block without segment groups falls back to the single start and end tokens.
        return intervals.isEmpty() ? parseSingleInterval(tokens, length) : intervals;
    }

    /**
     * Only a rejection from createInterval is turned into null; a token that fails parseInt still
     * throws.
     */
    private List<SequenceAnnotationInterval> parseSingleInterval(List<String> tokens, int length) throws DocumentImportException {
        boolean isComplement = VectorNtiParseUtils.parseComplement(tokens.get(3));
        int start = VectorNtiParseUtils.parseInt(tokens.get(4));
        int end = VectorNtiParseUtils.parseInt(tokens.get(5));
        try {
            return Collections.singletonList(VectorNtiParseUtils.createInterval(start, end, isComplement, length));
        } catch(DocumentImportException e1) {
            return null;
        }
    }

    private static String SEGMENT_MARKER = "(CLocSeg ";

    /**
     * Returns an empty list when there is no segment marker; otherwise it gives one interval per
     * marker in text order, each search resuming just past the previous one.
     */
    private static List<SequenceAnnotationInterval> parseSegments(String data, int count) throws DocumentImportException {
        if(!data.contains(SEGMENT_MARKER)) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        int index = data.indexOf(SEGMENT_MARKER);
        while(index != -1) {
            int segmentStart = index + SEGMENT_MARKER.length();
            SequenceAnnotationInterval interval = parseSegment(data, segmentStart, count);
            intervals.add(interval);
            index = data.indexOf(SEGMENT_MARKER, segmentStart + 1);
        }
        return intervals;
    }

    /**
     * With count 100, "(CLocSeg 5 9)" gives start 105 and length 10, so the interval is 106 to
     * 115.
     */
    private static SequenceAnnotationInterval parseSegment(String data, int index, int count) throws DocumentImportException {
        int firstSpace = data.indexOf(" ", index);
        String startString = data.substring(index, firstSpace);
        int start = count + VectorNtiParseUtils.parseInt(startString);
        int nextBracket = data.indexOf(")", firstSpace + 1);
        String lengthString = data.substring(firstSpace + 1, nextBracket);
        int length = VectorNtiParseUtils.parseInt(lengthString) + 1;
        return new SequenceAnnotationInterval(start + 1, start + length);
    }

    @Override
    protected int getParenDepth() {
        return 4;
    }

    @Override
    protected FeatureText readFeatureBlock(String line, BufferedReader reader, int depth) throws IOException, DocumentImportException {
        // Raw mode keeps the first group apart as name text for parseSegments; a line containing
        // "(CFSignal)" sends all content to the body.
        FeatureBlockTracker tracker = new FeatureBlockTracker(!line.contains("(CFSignal)"));
        String current;
        // When the marker ends the line, the feature's content is read from the next line.
        if(line.endsWith("(CFSignal")) {
            // the feature's content starts on the next line
            current = reader.readLine();
        } else {
            // skip past the marker on the first line
            String signalMarker = "(CFSignal";
            // The extra one skips the character after the marker, so "x (CFSignal \"n\" 3"
            // continues from "\"n\" 3".
            current = line.substring(line.indexOf(signalMarker) + signalMarker.length() + 1);
        }
        // Lines are fed until the tracker reports the block closed, and end of input before that
        // throws.
        while(!tracker.feedLine(current)) {
            current = reader.readLine();
            if(current == null) {
                throw new DocumentImportException("Never reached end of feature starting: " + line);
            }
        }

        return tracker.toFeatureText();
    }
}
