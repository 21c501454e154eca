/*
 * Reads a signal feature spread over several lines and turns it into one annotation.
 * readMultiLineEntry feeds lines, starting from the first text after the signal prefix, into a
 * ParenthesisBlockReader until the entry closes. parseEntry then takes the name and numeric
 * feature type from the body tokens. It takes the intervals from CLocSeg segments in the header,
 * falling back to explicit start and end tokens when the header has none.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ParseUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

class SignalFeatureParser extends FeatureParser {
    private static final String SIGNAL_PREFIX = "(CFSignal";

    @Override
    public boolean canParse(String line) {
        return line.contains(SIGNAL_PREFIX);
    }

    @Override
    protected List<SequenceAnnotation> parseEntry(Entry entry, int seqLength) throws IOException, DocumentImportException {
        // Body tokens are split on any whitespace, with quoted blocks kept whole. Token 0 is the
        // name and token 1 is a numeric feature type code.
        List<String> items = Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\s+"), entry.body);
        String name = unquote(items.get(0));
        String type = ParseUtilities.getFeatureType(ParseUtilities.parseInt(items.get(1)));

        SequenceAnnotation signalAnnotation = ParseUtilities.createAnnotation(name, type, null);
        signalAnnotation.addIntervals(resolveIntervals(entry.header, items, seqLength));
        return Collections.singletonList(signalAnnotation);
    }

    private List<SequenceAnnotationInterval> resolveIntervals(String lineText, List<String> items, int seqLength) throws DocumentImportException {
        List<SequenceAnnotationInterval> result = parseLocationSegments(lineText);
        if(result.isEmpty()) {
            result = parseDirectIntervals(items, seqLength);
        }
        return result;
    }

    private List<SequenceAnnotationInterval> parseDirectIntervals(List<String> items, int seqLength) throws DocumentImportException {
        // Token 3 is the direction and tokens 4 and 5 are the start and end, passed to
        // ParseUtilities.createInterval with the sequence length.
        boolean reverse = ParseUtilities.isReversed(items.get(3));
        return Collections.singletonList(ParseUtilities.createInterval(ParseUtilities.parseInt(items.get(4)), ParseUtilities.parseInt(items.get(5)), reverse, seqLength));
    }

    private static String LOCATION_PREFIX = "(CLocSeg ";

    private static List<SequenceAnnotationInterval> parseLocationSegments(String line) throws DocumentImportException {
        if(!line.contains(LOCATION_PREFIX)) {
            return Collections.emptyList();
        }
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        int start = line.indexOf(LOCATION_PREFIX);
        // Each CLocSeg in the line gives one interval, in the order they appear.
        while(start != -1) {
            start += LOCATION_PREFIX.length();
            intervals.add(parseSegment(line, start));
            start = line.indexOf(LOCATION_PREFIX, start + 1);
        }
        return intervals;
    }

    private static SequenceAnnotationInterval parseSegment(String line, int start) throws DocumentImportException {
        int nextSpace = line.indexOf(" ", start);
        String offsetString = line.substring(start, nextSpace);
        int offset = ParseUtilities.parseInt(offsetString);
        nextSpace++;
        // The length is read up to the next closing parenthesis and one is added. So (CLocSeg 9 4)
        // gives offset 9, length 5 and the interval 10 to 14.
        String lengthString = line.substring(nextSpace, line.indexOf(")", nextSpace));
        int length = ParseUtilities.parseInt(lengthString) + 1;
        return new SequenceAnnotationInterval(offset + 1, offset + length);
    }

    @Override
    protected int getParserVersion() {
        return 4;
    }

    @Override
    protected Entry readMultiLineEntry(String line, BufferedReader tempFileReader, int seqLength) throws IOException, DocumentImportException {
        // Block mode is used unless the line holds the exact text (CFSignal) with its closing
        // parenthesis.
        ParenthesisBlockReader parenthesisBlockReader = new ParenthesisBlockReader(!line.contains("(CFSignal)"));
        String toTest;
        // When the prefix ends the line, the entry starts on the next line. Otherwise it starts
        // one character past the prefix, skipping the separator after it.
        if (line.endsWith(SIGNAL_PREFIX)) {
            toTest = tempFileReader.readLine();
        } else {
            toTest = line.substring(line.indexOf(SIGNAL_PREFIX) + SIGNAL_PREFIX.length() + 1);
        }
        while (!parenthesisBlockReader.consumeLine(toTest)) {
            toTest = tempFileReader.readLine();
            // Running out of input before the entry closes is an import error rather than a
            // partial feature.
            if (toTest == null) {
                throw new DocumentImportException("Never reached end of feature starting: " + line);
            }
        }
        Entry mz7Entry = parenthesisBlockReader.toResult();
        return mz7Entry;
    }
}
