/*
 * Base class for parsers that each recognise one kind of feature by a marker in a line and turn
 * the feature into sequence annotations. parse reads the block through readFeatureBlock, which
 * subclasses may override, passing the subclass's depth. It then hands the text to parseBlock and
 * drops annotations that have no intervals. A null from parseBlock is passed through unchanged to
 * signal a failed block. Subclasses set name while parsing, and callers read it through getName
 * afterwards.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.featureparser;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Responsible for parsing features into {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation}s
 */
public abstract class FeatureParser {
    protected static final String QUOTE = "\"";
    protected static final String EQUALS = "=";

    public static List<FeatureParser> defaultParsers() {
        // FeatureFileReader tries parsers in this order; each call returns new instances.
        return Arrays.asList(new MotifFeatureParser(), new SignalFeatureParser(), new SiteFeatureParser());
    }

    public abstract boolean matches(String line);

    protected abstract List<SequenceAnnotation> parseBlock(FeatureText text, int length) throws IOException, DocumentImportException;

    /**
     * The block is read until its text holds more closing parentheses than this number.
     */
    protected abstract int getParenDepth();

    /**
     * Empty until parseBlock sets it, and afterwards it keeps the last parsed name.
     */
    protected String name = "";

    public List<SequenceAnnotation> parse(String startData, BufferedReader reader, int length) throws DocumentImportException, IOException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        FeatureText text = readFeatureBlock(startData, reader, getParenDepth());
        List<SequenceAnnotation> parsedAnnotations = parseBlock(text, length);
        if(parsedAnnotations == null) {
            return null;
        }
        for (SequenceAnnotation annotation : parsedAnnotations) {
             if(!annotation.getIntervals().isEmpty()) {
                 annotations.add(annotation);
             }
        }
        return annotations;
    }

    public String getName() {
        return name;
    }

    protected FeatureText readFeatureBlock(String data, BufferedReader reader, int parenDepth) throws IOException, DocumentImportException {
        // The trailing space and the trimmed, space-joined lines give one single-line body, so
        // parsers can split it into tokens without line breaks.
        StringBuilder lines = new StringBuilder(data).append(" ");
        while(Utils.a(Pattern.compile("\\)"), lines.toString()).size() <= parenDepth) {
            String s = reader.readLine();
            if(s == null) {
                // End of input before the block closes aborts the import with the text gathered so
                // far.
                throw new DocumentImportException("Feature starting with " + lines.toString() + " never finished");
            }
            lines.append(s.trim()).append(" ");
        }
        // The name is left empty here; SignalFeatureParser's override fills it from its tracker.
        return new FeatureText("", lines.toString());
    }

    /**
     * Holds the two parts of a feature block: in raw signal mode the name holds the first group,
     * and the body holds the text parsers split into tokens.
     */
    static class FeatureText {
        final String name;
        final String body;

        FeatureText(String name, String body) {
            this.name = name;
            this.body = body;
        }
    }

    /**
     * Strips exactly one quote from each end and keeps any inner quotes: "\"abc\"" gives abc,
     * "\"\"" gives an empty string, and a single character throws.
     */
    protected static String unquote(String s) throws DocumentImportException {
        if(s.length() < 2) {
            throw new DocumentImportException("String wasn't enclosed by quotes");
        }
        if(!s.substring(0, 1).equals(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't start with \"");
        }
        int end = s.length();
        if(!s.substring(end - 1, end).equals(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't end with \"");
        }
        return s.substring(1, end - 1);
    }
}
