package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Verifier;

/**
 * Parser for extracting the fields from a feature lines of a GFF file.
 * <p/>
 * Subclasses decide how a line is split into its columns.
 *
 */
public abstract class GffLineParser {

    private final FormatSettings settings = new FormatSettings();

    Boolean isStrictFormat() {
        return settings.isStrict();
    }

    /**
     * Factory that delays choosing how to split feature lines until the parser is first requested.
     *
     * @return a line parser factory that will produce either the tab-split or the whitespace-tolerant parser, but
     * not both.
     */
    LineParser.LineParserFactory getParserFactory() {
        return new ParserSelector();
    }

    private class ParserSelector implements LineParser.LineParserFactory {
        private LineParser parser = null;

        /**
         * The parser is chosen once and reused, so every line from this factory goes through the
         * same kind of parser.
         */
        public LineParser getParser() throws DocumentImportException {
            if (parser == null) {
                // The setting is a Boolean that may be null, so a null setting falls back to the
                // whitespace parser.
                if (isStrictFormat() != null && isStrictFormat()) {
                    parser = new TabLineParser();
                } else {
                    parser = new WhitespaceLineParser();
                }
            }
            return parser;
        }
    }

    private GffLineParser() {}

    /**
     * Parses a single GFF feature line, used to extract, construct and return a GffFeature object.
     *
     * @param line the line to parse
     * @return The GffFeature corresponding to the supplied GFF file line
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *          if the line is malformed.
     * @throws java.io.IOException
     */

    GffFeature parseLine(String line) throws DocumentImportException, IOException {
        String name;
        String seqName;
        String source;
        String type;
        int start;
        int end;
        double score;
        GffFeature.Strand strand;
        int frame;
        List<String[]> attributes = new ArrayList<String[]>();

        // Everything from the first '#' is cut, including any '#' inside an attribute value.
        if (line.indexOf("#") >= 0) { // Anything after a # is a comment
            line = line.substring(0, line.indexOf("#"));
        }
        List<String> parsedLine = splitLine(line);
        if (parsedLine.size() < 8) {
            throw new DocumentImportException("The line " + line + " is not a valid GFF feature line.  It contains fewer " +
                    "than 8 tab-delimited elements.");
        }

        try {
            // Source and type are URL-decoded, so "%20" becomes a space and a literal "+" becomes
            // a space.
            source = URLDecoder.decode(parsedLine.get(1), "UTF-8").trim();
            type = URLDecoder.decode(parsedLine.get(2), "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new DocumentImportException("Attributes not correctly encoded");
        }

        String startStr = parsedLine.get(3);
        String endStr = parsedLine.get(4);
        try {
            int a = 0;
            if (!startStr.equals(".")) {
                a = Integer.parseInt(startStr);
            }
            // An open "." end becomes Integer.MAX_VALUE, which buildAnnotation later replaces with
            // the sequence length; an open start becomes 0.
            int b = Integer.MAX_VALUE;
            if (!endStr.equals(".")) {
                b = Integer.parseInt(endStr);
            }
            // Start and end are swapped if they are reversed, so "200 100" is stored as 100 to
            // 200.
            start = Math.min(a, b);
            end = Math.max(a, b);
        } catch (NumberFormatException nfe) {
            throw new DocumentImportException("Error parsing feature range \"" + startStr + "\", \"" + endStr + "\".  " +
                    "Expected: A number.  Found: A free man.");
        }
        String scoreStr = parsedLine.get(5);
        String trim = scoreStr.trim();
        try {
            if (trim.equals(".")) {
                score = 0.0;
            } else {
                // The untrimmed string is parsed; Double.parseDouble allows surrounding
                // whitespace, so this gives the same result as parsing the trimmed one.
                score = Double.parseDouble(scoreStr);
            }
        } catch (NumberFormatException nfe) {
            throw new DocumentImportException("Error parsing score: \"" + trim + "\".  " +
                    "Expected: A number.  Found: A free man.");
        }

        strand = parseStrand(parsedLine);

        String frameStr = parsedLine.get(7).trim();
        try {
            if (".".equals(frameStr)) {
                frame = -1;
            } else {
                frame = Integer.parseInt(frameStr);
            }
        } catch (NumberFormatException nfe) {
            throw new DocumentImportException("Error parsing \"" + frameStr + "\".  Expected: A number.");
        }

        seqName = parsedLine.get(0);
        if (Verifier.checkCharacterData(seqName) != null) {
            throw new DocumentImportException("The sequence name \"" + seqName + "\" contains invalid characters");
        }

        name = null;

        boolean hasNameAttribute = false;
        if (parsedLine.size() > 8) { // If there is an attributes column
            String attr = parsedLine.get(8);


            for (String[] vals : settings.parseAttributes(attr)) {
                if (vals.length == 2) {
                    String attribute = vals[0].trim();
                    String value = vals[1].trim();
                    // Any case of "name" sets the feature name and is not kept as an attribute;
                    // the last one wins.
                    if ("name".equals(attribute.toLowerCase())) {
                        name = value;
                        hasNameAttribute = true;
                    } else {
                        // Quotes are removed only when the value is longer than 2 characters, so
                        // the value "" keeps its quotes.
                        if (value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                            value = value.substring(1, value.length() - 1);
                        }
                        attributes.add(new String[]{attribute, value});
                    }
                } else if (vals.length > 2) { // Probably not wrapped in quotes, attributes can contain '=' but just ignore attributes in this case.
                    attributes = Collections.emptyList();
                    break;
                } else { // Probably just this attribute on its own. e.g. "is_circular"
                    String attribute = vals[0].trim();
                    if (!"".equals(attribute)) {
                        // A bare flag with no value is kept under the fixed name "GFF Attribute".
                        attributes.add(new String[]{"GFF Attribute", attribute});
                    }
                }
            }
        }
        return new GffFeature(seqName, name, source, type, start, end, score, strand, frame, attributes, hasNameAttribute);
    }

    /**
     * Parses the strand field.
     *
     * @param parsedLine the columns of the feature line
     * @return the strand
     * @throws DocumentImportException if it can't decide what strand should be used
     */
    private GffFeature.Strand parseStrand(List<String> parsedLine) throws DocumentImportException {
        String raw = parsedLine.get(6);
        String trimmed = raw.trim();
        if ("+".equals(trimmed)) {
            return GffFeature.Strand.PLUS;
        }
        if ("-".equals(trimmed)) {
            return GffFeature.Strand.MINUS;
        }
        if (".".equals(trimmed)) {
            return GffFeature.Strand.NONE;
        }
        throw new DocumentImportException("Error parsing the strand.  Found \"" + raw + "\".  Expected '+', '-', or '.'.");
    }

    /**
     * splits the line into a list of values, one for each column of the GFF feature line.
     *
     * @param line the line to split
     * @return the feature line elements
     * @throws DocumentImportException if an error occurs
     */
    abstract List<String> splitLine(String line) throws DocumentImportException;

    private static boolean isDelimiter(char ch) {
        return ch == '\t' || ch == ' ';
    }

    /**
     * Returns a parser that handles arbitrary (non-zero) amounts of whitespace between columns.
     * <p/>
     * Stops splitting as soon as it has 8 fields; the rest of the line is URL-decoded and kept as the attributes
     * column.
     *
     * @return parser treating tabs and spaces as delimiters
     */
    static GffLineParser createWhitespaceParser() {
        return new GffLineParser() {

            @Override
            List<String> splitLine(String line) throws DocumentImportException {
                List<String> strs = new ArrayList<String>();
                int pos = 0;
                // Only the first 8 columns are split on runs of spaces or tabs; the rest of the
                // line becomes one attributes column.
                while (strs.size() < 8) {
                    while (pos < line.length() && isDelimiter(line.charAt(pos))) {
                        pos++;
                    }
                    // Running out of text before 8 columns is always an error here, since the loop
                    // runs only while there are fewer than 8.
                    if (pos == line.length()) {
                        if (strs.size() >= 8) {
                            return strs;
                        } else {
                            throw new DocumentImportException("Fewer than 8 tokens on line: " + line);
                        }
                    }
                    int end = pos + 1;
                    while (end < line.length() && !isDelimiter(line.charAt(end))) {
                        end++;
                    }
                    strs.add(line.substring(pos, end));
                    pos = end;
                }
                if (pos < line.length()) {
                    try {
                        // This column is URL-decoded here and decoded again in attribute parsing,
                        // so "%2525" ends up as "%".
                        strs.add(URLDecoder.decode(line.substring(pos), "UTF-8").trim());
                    } catch (UnsupportedEncodingException e) {
                        throw new DocumentImportException("Attributes not correctly encoded");
                    }
                }

                return strs;
            }
        }
                ;
    }

    /**
     * splits the line assuming that each column is separated by '\t'
     */
    static class TabSplitParser
            extends GffLineParser
    {
        TabSplitParser() {
        }

        @Override
        List<String> splitLine(String line) throws DocumentImportException {
            // String.split drops trailing empty strings, so a line ending in empty columns can
            // fall below 8 and be rejected.
            List<String> strs = Arrays.asList(line.split("\t"));
            if (strs.size() < 8) {
                throw new DocumentImportException("Too few tab-delimited tokens on line: " + line);
            }
            // More than 9 columns means a tab inside the attributes, which this parser rejects.
            if (strs.size() > 9) {
                throw new DocumentImportException("Too many tab-delimited tokens on line: " + line);
            }
            return strs;
        }
    }
}
