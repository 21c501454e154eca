package com.nordedex.plugins.fileimportexport.vectorntiimporter.sequenceImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses feature annotations. There are subclasses for the different kinds
 * of feature.
 *
 * We cannot determine when we're finished with a feature until we hit a
 * line that isn't our feature.
 */
abstract class FeatureParser {
    private static String obListPrefix = "  (CObList";
    private String terminator = null;
    private List<SequenceAnnotation> featureAnnotations = null;

    /**
     * @param firstLine first line pertinent to a feature.
     * @return true if the line matches the feature type parsed by the instance.
     */
    abstract boolean accepts(String firstLine);


    /**
     * Parse a feature
     * @param feature holder of the text of a feature
     * @param sequenceLength length of the sequence the feature belongs to
     * @return the annotations parsed from a feature
     */
    protected abstract List<SequenceAnnotation> parseFeature(FeatureLine feature, int sequenceLength)
            throws IOException, DocumentImportException;

    /**
     * @return the number of data fields in a feature line. This determines when
     * the instance will stop reading lines for a feature.
     */
    protected abstract int fieldCount();

    void parseFeatureBlock(String firstLine, BufferedReader in, int sequenceLength)
            throws IOException, DocumentImportException {
        List<SequenceAnnotation> featureAnnotations = new ArrayList<SequenceAnnotation>();
        // The caller must pass a line of at least twelve characters. Only the comment body is
        // checked for a feature marker.
        String line = firstLine.substring("COMMENT     ".length());
        if (!(line.startsWith("   #") || line.startsWith(obListPrefix + " #"))) {
            throw new DocumentImportException("Line " + firstLine + " not in the right format");
        }
        String terminator = firstLine;
        // Feature blocks run until the next read line is not accepted by this parser. That line is
        // kept as the terminator for the caller to reprocess.
        while (accepts(terminator)) {
            FeatureLine feat = readFeatureLines(terminator, in, fieldCount());

            List<SequenceAnnotation> anns = parseFeature(feat, sequenceLength);
            for (SequenceAnnotation a: anns) {
                // Annotations with no intervals are dropped rather than added empty.
                if (!a.getIntervals().isEmpty()) {
                    featureAnnotations.add(a);
                }
            }
            // A null at end of file reaches accepts() and would throw, since subclasses call
            // contains on the line.
            terminator = in.readLine();
        }
        setResults(featureAnnotations, terminator);
    }


    protected void setResults(List<SequenceAnnotation> featureAnnotations, String terminator) {
        this.featureAnnotations = featureAnnotations;
        this.terminator = terminator;
    }

    /** @return The next un-used line from the file. This may be null. */
    String getNextLine() throws DocumentImportException {
        // A null annotation list is the marker that parseFeatureBlock has not run yet. After a run
        // it is never null, even when empty.
        if (featureAnnotations == null) {
            throw new DocumentImportException("You cannot call getNextLine() before calling parse()");
        }
        return terminator;
    }

    /** @return the annotations parsed by calling parse(). May not be null */
    List<SequenceAnnotation> getFeatureAnnotations() throws DocumentImportException {
        if (featureAnnotations == null) {
            throw new DocumentImportException("You cannot call getFeatureAnnotations() before calling parse()");
        }
        return featureAnnotations;
    }

    /**
     * Different features have different numbers of fields which are on separate lines. This
     * reads lines from the input until we get all of them. We can't know when we've finished
     * a feature until we hit the next feature or find some other line.
     */
    protected FeatureLine readFeatureLines(String firstLine, BufferedReader input, int fieldCount)
            throws IOException, DocumentImportException {
        StringBuilder b = new StringBuilder(firstLine);
        // The loop keeps appending lines until splitting on ")" outside quotes gives more than
        // fieldCount tokens. With fieldCount 1, two closing parentheses are needed. The pattern is
        // recompiled on every pass.
        while (Utils.tokenizeAllowingQuotedBlocks(Pattern.compile("\\)"), b.toString()).size() <= fieldCount) {
            String line = input.readLine();
            if (line == null) {
                throw new DocumentImportException("Feature starting with " + b.toString() + " never finished");
            }
            // Each continuation line is assumed to carry the comment prefix. A shorter line would
            // throw StringIndexOutOfBounds.
            line = line.substring("COMMENT     ".length()).trim();
            b.append(line).append(" ");
        }
        // The prefix is always empty here, so CLocSeg parsing depends on a subclass override.
        return new FeatureLine("", b.toString());
    }

    /** A feature with or without a "(CLocSeg". */
    static class FeatureLine {
        final String prefix;
        final String text;

        FeatureLine(String prefix, String text) {
            this.prefix = prefix;
            this.text = text;
        }
    }

    protected static String unquote(String s) throws DocumentImportException {
        // Strings under two characters are rejected first, so a lone quote cannot count as both
        // the opening and closing quote.
        if (s.length() < 2) {
            throw new DocumentImportException("String wasn't enclosed by quotes");
        }
        if (!s.substring(0, 1).equals("\"")) {
            throw new DocumentImportException("String " + s + " didn't start with " + "\"");
        }
        int len = s.length();
        if (!s.substring(len-1, len).equals("\"")) {
            throw new DocumentImportException("String " + s + " didn't end with " + "\"");
        }
        return s.substring(1, len - 1);
    }
}
