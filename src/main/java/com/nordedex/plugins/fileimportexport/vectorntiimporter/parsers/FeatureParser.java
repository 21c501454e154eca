/*
 * Defines the path the three parsers share: getParsers supplies one instance of each subclass and
 * canParse tests a block header. parse reads the block into a Section, passes it to the subclass's
 * parseAnnotations and keeps only annotations that got at least one interval. Subclasses may
 * replace readFeatureBlock, as CFSignalParser does.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.parsers;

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
 * Superclass of parsers for regions on Vector NTI documents
 *
 */
public abstract class FeatureParser {
    protected static final String QUOTE = "\"";
    protected static final String EQUALS = "=";

    public static List<FeatureParser> getParsers() {
        return Arrays.asList(new CMSiteParser(), new CFSignalParser(), new RestrictionSiteParser());
    }

    public abstract boolean canParse(String blockHeader);

    protected abstract List<SequenceAnnotation> parseAnnotations(Section section, int i)
            throws IOException, DocumentImportException;

    protected abstract int getRequiredParens();

    public List<SequenceAnnotation> parse(String blockHeader, BufferedReader bufferedReader, int i)
            throws DocumentImportException, IOException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        // getRequiredParens tells the reader how much text to gather for this subclass.
        Section blockData = readFeatureBlock(blockHeader, bufferedReader, getRequiredParens());
        for (SequenceAnnotation annotation : parseAnnotations(blockData, i)) {
            if(!annotation.getIntervals().isEmpty()) {
                annotations.add(annotation);
            }
        }

        return annotations;
    }

    /**
     * Appends each next line, trimmed and followed by a space, until the list Utils.a returns for
     * the ')' pattern over the text has more than parensRequired entries. All the text becomes the
     * body and the header is empty. Running out of lines first raises an import error.
     */
    protected Section readFeatureBlock(String firstLine, BufferedReader reader, int parensRequired)
            throws IOException, DocumentImportException {
        StringBuilder builder = new StringBuilder(firstLine).append(" ");
        while(Utils.a(Pattern.compile("\\)"), builder.toString()).size() <= parensRequired) {
            String line = reader.readLine();
            if (line == null) {
                throw new DocumentImportException(
                        "Feature starting with " + builder.toString() + " never finished");
            }
            builder.append(line.trim()).append(" ");
        }
        return new Section("", builder.toString());
    }

    /**
     * Holds the header and body of one block. Only BracketTracker's multi-block mode produces a
     * non-empty header.
     */
    static class Section {
        final String header;
        final String body;

        Section(String header, String featureString) {
            this.header = header;
            this.body = featureString;
        }
    }

    /**
     * Needs at least two characters with a double quote at each end and returns what lies between
     * them. So "abc" with its quotes gives abc, and a lone quote is rejected.
     */
    protected static String unquote(String s) throws DocumentImportException {
        if(s.length() < 2) {
            throw new DocumentImportException("String wasn't enclosed by quotes");
        }
        if(!s.substring(0,1).equals(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't start with " + QUOTE);
        }
        int length = s.length();
        if(!s.substring(length - 1, length).equals(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't end with " + QUOTE);
        }
        return s.substring(1, length -1);
    }
}
