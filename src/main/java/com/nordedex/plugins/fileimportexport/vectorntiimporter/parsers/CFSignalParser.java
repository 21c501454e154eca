/*
 * Reads one CFSignal block through a BracketTracker and builds one annotation from it, named and
 * typed from the body entries. Its intervals come from the header's CLocSeg records, offset by
 * body entry 4. When the header has no CLocSeg records, they come from the body's own position
 * entries instead.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses regular features
 *
 */
class CFSignalParser extends FeatureParser {

    private static final String signalMarker = "(CFSignal";

    @Override
    public boolean canParse(String blockHeader) {
        return blockHeader.contains(signalMarker);
    }

    @Override
    protected List<SequenceAnnotation> parseAnnotations(Section section, int i) throws IOException, DocumentImportException {
        // Entries used: 0 is the quoted name, 1 the numeric type code, 3 the reverse flag, and 4
        // and 5 the positions given to createInterval. Entry 4 also sets the CLocSeg offset.
        List<String> entries = Utils.a(Pattern.compile("\\s+"), section.body);
        SequenceAnnotation annotation = VectorNtiUtilities.createAnnotation(unquote(entries.get(0)), VectorNtiUtilities.lookupFeatureType(VectorNtiUtilities.parseInteger(entries.get(1))), null);
        annotation.addIntervals(parseIntervals(section.header, entries, i));
        return Collections.singletonList(annotation);
    }

    private List<SequenceAnnotationInterval> parseIntervals(String sectionString, List<String> entries, int i) throws DocumentImportException {
        // CLocSeg offsets count from entry 4 minus one. An empty result means the header had no
        // CLocSeg, which is always the case in single-block mode, where the header is empty.
        List<SequenceAnnotationInterval> intervals = parseLocSegs(sectionString, VectorNtiUtilities.parseInteger(entries.get(4)) - 1);
        if(intervals.isEmpty()) {
            intervals = parseSingleInterval(entries, i);
        }
        return intervals;
    }

    private List<SequenceAnnotationInterval> parseSingleInterval(List<String> entries, int i) throws DocumentImportException {
        boolean reverse = VectorNtiUtilities.parseBoolean(entries.get(3));
        return Collections.singletonList(VectorNtiUtilities.createInterval(VectorNtiUtilities.parseInteger(entries.get(4)), VectorNtiUtilities.parseInteger(entries.get(5)), reverse, i));
    }

    private static String locSegMarker = "(CLocSeg ";

    private static List<SequenceAnnotationInterval> parseLocSegs(String sectionString, int pos) throws DocumentImportException {
        if(!sectionString.contains(locSegMarker)) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (int i = sectionString.indexOf(locSegMarker); i != -1; i = sectionString.indexOf(locSegMarker, i+1)) {
            i += locSegMarker.length();
            intervals.add(parseLocSeg(sectionString, i, pos));
        }
        return intervals;
    }

    /**
     * Reads an offset up to the next space and a second number up to the next ')'. Example: pos 99
     * and "(CLocSeg 5 9)" give start 5, len 10 and an interval from 105 to 114.
     */
    private static SequenceAnnotationInterval parseLocSeg(String sectionString, int i, int pos) throws DocumentImportException {
        int next = sectionString.indexOf(" ", i);
        int start = VectorNtiUtilities.parseInteger(sectionString.substring(i, next));
        int len = VectorNtiUtilities.parseInteger(sectionString.substring(next+1, sectionString.indexOf(")", next+1))) + 1;
        return new SequenceAnnotationInterval(start + pos + 1, pos + start + len);
    }

    @Override
    protected int getRequiredParens() {
        return 4;
    }

    @Override
    protected Section readFeatureBlock(String firstLine, BufferedReader reader, int i) throws IOException, DocumentImportException {
        // A first line containing "(CFSignal)" selects single-block mode; any other form is
        // multi-block, with the first group as the header.
        BracketTracker tracker = new BracketTracker(!firstLine.contains("(CFSignal)"));
        String currentLine;
        // The tracker gets the text from one character past the end of "(CFSignal", or the next
        // line if the first line ends with that marker, so the block's own opening bracket is
        // never counted.
        if(firstLine.endsWith("(CFSignal")) {
            currentLine = reader.readLine();
        } else {
            int cFSignalIndex = firstLine.indexOf("(CFSignal") + "(CFSignal".length();
            currentLine = firstLine.substring(cFSignalIndex + 1);
        }

        while(!tracker.feedLine(currentLine)) {
            currentLine = reader.readLine();
            if(currentLine == null) {
                throw new DocumentImportException("Never reached end of feature starting: " + firstLine);
            }
        }
        return tracker.toSection();
    }
}
