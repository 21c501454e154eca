/*
 * Turns one GFF feature line into a GFFFeature. parseLine drops any text from the first '#', asks
 * the subclass's tokenize for at least eight columns, then converts the name, type, range, score,
 * strand, frame and optional attribute columns, throwing DocumentImportException on a bad value.
 * There are two tokenizers: TabLineParser splits on tabs only, and createWhitespaceParser splits
 * the first eight columns on runs of tabs or spaces. One GffAttributeParser instance is reused for
 * every line, and createStrategy later picks an AnnotationReader from its state, so the reader it
 * yields depends on what earlier lines left in that parser.
 */
package com.nordedex.plugins.gff;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.bJ;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.jdom.Verifier;

public abstract class FeatureLineParser {

    /**
     * Kept for the life of the parser: parseLine feeds every attribute column through it, and
     * isStrict reads its cache.
     */
    private final GffAttributeParser tokenParser = new GffAttributeParser();
    /**
     * May be null; it is passed to every GFFFeature.decode call this parser makes.
     */
    private final AtomicBoolean cancelFlag;

    /**
     * A null cache is treated as false by ParserSelector.
     */
    @SuppressWarnings("unchecked")
    Boolean isStrict() {
        return tokenParser.getSpaceSeparatedCache();
    }

    /**
     * Each call returns a new selector, which picks its reader on the first getReader call rather
     * than here.
     */
    AnnotationReader.ReaderFactory createStrategy() {
        return new ParserSelector();
    }

    /**
     * Chooses the AnnotationReader once, then returns that same instance on every later call.
     */
    private class ParserSelector implements AnnotationReader.ReaderFactory {

        private AnnotationReader parser = null;

        @Override
        public AnnotationReader getReader() {
            // The choice reflects isStrict at the first call; later changes to the cache are
            // ignored.
            if(parser == null) {
                // The null test must come first, because unboxing a null Boolean would throw
                // NullPointerException.
                if(isStrict() != null && isStrict()) {
                    parser = new TranscriptAnnotationMerger();
                }
                else {
                    parser = new GffFeatureLinker();
                }
            }
            return parser;
        }

    }

    /**
     * Private, so only the nested TabLineParser and the anonymous whitespace parser can subclass
     * it.
     */
    private FeatureLineParser(@Nullable AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }


    /**
     * Parse the given GFF line to return a feature object.
     *
     * @param line The GFF line to parse
     * @return The feature object resulting from this line.
     * @throws DocumentImportException If there was an error parsing the line.  Most likely because it was somehow
     * malformed.
     */
    @SuppressWarnings("IfMayBeConditional")
    GFFFeature parseLine(final String line) throws DocumentImportException, IOException {
        // Track lines carry no feature, so callers get null and must skip the line.
        if(line.startsWith("track ")) {
            return null;
        }

        List<String> tokens;

        
        GFFFeature.Strand strand;
        int frame;

        List<String[]> attributes = new ArrayList<String[]>();


        // Everything from the first '#' onward is dropped, including any '#' inside the attribute
        // column.
        String toParse = line;
        if(toParse.contains("#")) {
            toParse = toParse.substring(0, toParse.indexOf("#"));
        }
        tokens = tokenize(toParse);

        // Indexes 0 to 7 are read below, so fewer tokens would otherwise fail with
        // IndexOutOfBoundsException.
        if(tokens.size() < 8) {
            throw new DocumentImportException("The line " + toParse + " is not a valid GFF feature line.  It contains fewer than 8 tab-delimited elements.");
        }

        String seqNameInLine;
        String name;
        try {
            // Columns 1 and 2 are decoded here; column 0, the sequence name, stays raw and is only
            // checked further down.
            seqNameInLine = GFFFeature.decode(tokens.get(1), cancelFlag);
            name = GFFFeature.decode(tokens.get(2), cancelFlag);
        } catch (UnsupportedEncodingException e) {
            throw new DocumentImportException("Attributes not correctly encoded");
        }
        catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        int min;
        int max;
        boolean swapOccurred = false;

        String start = tokens.get(3);
        String end = tokens.get(4);
        try {
            // A "." start means 0 and a "." end means Integer.MAX_VALUE, so "." in both columns
            // gives the range 0 to Integer.MAX_VALUE.
            int fmin = 0;
            //noinspection StringEquality
            if(!start.equals(".")) {
                fmin = Integer.parseInt(start);
            }
            int fmax = Integer.MAX_VALUE;
            //noinspection StringEquality
            if(!end.equals(".")) {
                fmax = Integer.parseInt(end);
            }
            // Example: start 200 and end 100 give min 100 and max 200. Because min then differs
            // from the parsed start, the swap is recorded. Equal ends do not count as a swap.
            min = Math.min(fmin, fmax); // ensure min and max are in 'correct' order.
            max = Math.max(fmin, fmax);

            if(min != fmin) {
                swapOccurred = true;
            }
        } catch (NumberFormatException ex) {
            throw new DocumentImportException("Error parsing feature range \"" + start + "\", \"" + end + "\".  Expected: A number.  Found: A free man.");
        }

        double score;
        String text = tokens.get(5);
        String trimmed = text.trim();
        try {
            //noinspection StringEquality,UseOfObsoleteCollectionType
            if(trimmed.equals(".")) {
                // Only "." (ignoring surrounding whitespace) means no score, which is stored as 0.
                score = 0;
            }
            else {
                score = Double.parseDouble(text);
            }
        } catch(NumberFormatException ex) {
            throw new DocumentImportException("Error parsing score: \"" + trimmed + "\".  Expected: A number.  Found: A free man.");
        }

        strand = parseStrand(tokens);

        text = tokens.get(7).trim();
        try {
            //noinspection StringEquality,UseOfObsoleteCollectionType
            if(".".equals(text)) {
                // A "." frame is stored as -1; any other value must be an integer, and its range
                // is not checked.
                frame = -1;
            }
            else {
                frame = Integer.parseInt(text);
            }
        } catch(NumberFormatException ex) {
            throw new DocumentImportException("Error parsing \"" + text + "\".  Expected: A number.");
        }
        String seqName = tokens.get(0);
        // Verifier.checkCharacterData returns null for legal XML character data and a reason
        // string otherwise.
        if(Verifier.checkCharacterData(seqName) != null) {
            throw new DocumentImportException("The sequence name \"" + seqName + "\" contains invalid characters");
        }
        boolean hasName = false;
        String featName = null;

        // The ninth column is optional; without it the feature has no name and an empty attribute
        // list.
        if (tokens.size() > 8) {
            text = tokens.get(8);
            List<String[]> results = tokenParser.parseAttributes(text, false);
            for(String[] elements : results) {
                // A key/value pair: both parts are trimmed and decoded, and a decode failure is
                // rethrown with the whole line for context.
                if(elements.length == 2) {
                    String key;
                    String value;
                    try {
                        key = GFFFeature.decode(elements[0].trim(), cancelFlag);
                        value = GFFFeature.decode(elements[1].trim(), cancelFlag);
                    }
                    catch(IllegalArgumentException e) {
                        throw new IllegalArgumentException("Errors parsing string: " + toParse, e);
                    }

                    // A "name" key in any letter case becomes the feature name instead of an
                    // attribute; if it appears more than once, the last value wins.
                    if ("name".equals(key.toLowerCase())) {
                        hasName = true;
                        featName = value;
                    } else {
                        // Surrounding double quotes are removed only when something lies between
                        // them: a quoted abc becomes abc, while a bare pair of quotes is kept.
                        if (value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                            value = value.substring(1, value.length() - 1);
                        }
                        attributes.add(new String[] { key, value });
                    }
                }
                else if(elements.length == 0 || elements.length > 2) {
                    // An empty or over-long entry discards every attribute gathered so far and
                    // stops reading the column; a name already found is kept.
                    attributes = Collections.emptyList();
                    break;
                }
                else {
                    // A single bare token is kept under the key "GFF Attribute" unless it is
                    // blank.
                    String name1 = elements[0].trim();
                    if (!"".equals(name1)) {
                        attributes.add(new String[]{ "GFF Attribute", name1 });
                    }
                }
            }
        }

        GFFFeature feature = new GFFFeature(seqName, featName, seqNameInLine, name, min, max, score, strand, frame, attributes, hasName, swapOccurred);
        return feature;
    }

    /**
     * The trimmed column 6 maps +, -, . and ? to PLUS, MINUS, NONE and UNKNOWN; anything else,
     * including an empty column, is an error.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private GFFFeature.Strand parseStrand(List<String> tokens) throws DocumentImportException {
        GFFFeature.Strand toReturn;

        String text = tokens.get(6);
        String trimmed = text.trim();

        if("+".equals(trimmed)) {
            toReturn = GFFFeature.Strand.PLUS;
        }
        else if("-".equals(trimmed)) {
            toReturn = GFFFeature.Strand.MINUS;
        }
        else if(".".equals(trimmed)) {
            toReturn = GFFFeature.Strand.NONE;
        }
        else if("?".equals(trimmed)) {
            toReturn = GFFFeature.Strand.UNKNOWN;
        }
        else  {
            throw new DocumentImportException("Error parsing the strand.  Found \"" + text + "\".  Expected '+', '-', '?' or '.'.");
        }

        return toReturn;
    }

    /**
     * Splits a comment-free line into columns; parseLine needs at least eight and treats a ninth
     * as the attribute column.
     */
    abstract List<String> tokenize(String line) throws DocumentImportException;

    /**
     * Tab or space; only the whitespace tokenizer uses it.
     */
    private static boolean isSeparator(char chr) {
        return chr == '\t' || chr == ' ';
    }

    /**
     * Fallback tokenizer for lines whose columns are separated by spaces or by mixed whitespace.
     */
    static FeatureLineParser createWhitespaceParser(@Nullable AtomicBoolean cancelFlag) {
        return new FeatureLineParser(cancelFlag) {
            @Override
            List<String> tokenize(String line) throws DocumentImportException {
                List<String> tokens = new ArrayList<String>();
                int position = 0;
                // Collects exactly eight tokens, each a maximal run of non-separator characters,
                // skipping any number of separators between them.
                while(tokens.size() < 8) {
                    int end;
                    while(position < line.length() && isSeparator(line.charAt(position))) {
                        position++;
                    }
                    // Example: "chr1 src gene 1 10" runs out of input after five tokens and throws
                    // here.
                    if(position == line.length()) {
                        if(tokens.size() < 8) {
                            throw new DocumentImportException("Fewer than 8 tokens on line: " + line);
                        }
                        return tokens;
                    }
                    for(end = position + 1; end < line.length() && !isSeparator(line.charAt(end)); end++);
                    tokens.add(line.substring(position, end));
                    position = end;
                }
                // Everything after the eighth token, including the separator that ends it, becomes
                // a single ninth token, so spaces inside the attribute column survive; "... .
                // ID=a; Note=b c" yields " ID=a; Note=b c" before decoding.
                if(position < line.length()) {
                    try {
                        tokens.add(GFFFeature.decode(line.substring(position), cancelFlag));
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new DocumentImportException("Attributes not correctly encoded");
                    } catch (IllegalArgumentException e) {
                        throw new DocumentImportException("Attributes not correctly encoded");
                    }
                }
                return tokens;
            }
        };
    }

    /**
     * The char test accepts only '\t', so spaces stay inside columns; the no-argument method
     * always returns false.
     */
    private static final bJ.a TAB_DELIMITER = new bJ.a() {
        public boolean a(char chr) {
            return chr == '\t';
        }

        public boolean a() {
            return false;
        }
    };

    /**
     * Default tokenizer, which SingleGffFileImporter tries first.
     */
    static class TabLineParser extends FeatureLineParser {

        public TabLineParser(@Nullable AtomicBoolean cancelFlag) {
            super(cancelFlag);
        }

        @Override
        List<String> tokenize(String line) throws DocumentImportException {
            try {
                bJ tokenizer = bJ.a(line, TAB_DELIMITER);
                List<String> tokens = new ArrayList<String>();
                // The first seven columns are read with c(), and the eighth and an optional ninth
                // with a(true), so the result always has eight or nine entries.
                for (int i = 0; i < 7; i++) {
                    String token = tokenizer.c();
                    tokens.add(token);
                }
                tokens.add(tokenizer.a(true));
                if (!tokenizer.a()) {
                    tokens.add(tokenizer.a(true));
                }
                return tokens;
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            } catch (StringIndexOutOfBoundsException e) {
                // String index failures from the tokenizer become a "too few tokens" import error,
                // which lets SingleGffFileImporter retry the line with the whitespace parser.
                throw new DocumentImportException("Too few tokens on line: " + line, e);
            }
        }
    }
}
