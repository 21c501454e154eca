/*
 * Turns a "Replace with" expression into a template of literal text and slots, plus one Part per
 * slot that computes the slot's text when a name is built from a NameEnvironment. Characters are
 * read one at a time: a backslash escapes only '{' or '\'. A brace opens either a keyword (match,
 * dup, count, anno) or a property name, followed by optional arguments and a required closing
 * brace. Each Part keeps what it parsed, such as padding width, start number, group number or
 * substring bounds, and applies it later for each name. Slots and parts are created together, so
 * BatchRenameUtils can fill the template from the parts' values in list order.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.P;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.plugins.batchRename.annotation.AnnotationKey;
import com.nordedex.plugins.batchRename.annotation.AnnotationKeyParser;
import com.nordedex.plugins.batchRename.annotation.AnnotationUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.b;
import com.nordedex.utilities.parsing.implementations.d;
import com.nordedex.utilities.parsing.implementations.i;
import com.nordedex.utilities.parsing.implementations.l;
import com.nordedex.utilities.parsing.implementations.o;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceTemplateParser implements f<ReplaceTemplateParser.ParseResult> {
    private Map<String, f<?>> parsers;
    /**
     * Null when no regex pattern was given; GroupNumberParser uses this to reject {match}.
     */
    private Integer groupCount;

    private i propertyParser;
    private i keywordParser;

    public ReplaceTemplateParser(Map<String, f<?>> parsers, Pattern pattern, Set<String> properties) {
        this.parsers = parsers;

        groupCount = null;
        if (pattern != null) {
            groupCount = countCapturingGroups(pattern);
        }

        // Accepts the names of the properties available for renaming; the keyword set is fixed.
        propertyParser = new i(properties);
        keywordParser = new i(new LinkedHashSet<String>(Arrays.asList("match", "dup", "count", "anno")));
    }

    /**
     * Parses the input and returns a P template together with the list of Parts that supply its arguments.
     *
     * @param string the expression to parse
     * @throws ParsingFailedException
     * @return the template and the Parts which are evaluated at runtime to calculate the name.
     */
    public ParseResult parse(l string) throws ParsingFailedException {
        P.a format = new P.a();

        List<Part> argumentParsers = new ArrayList<Part>();

        while (true) {
            // -1 marks the end of input.
            int patternChar = string.a();
            if (patternChar == -1) {
                break;
            }

            if (patternChar == '\\') {
                int escapedChar = string.a();
                // Example: "\{" yields a literal '{' and "\\" a literal backslash. A trailing
                // backslash, or any other character after one, is a syntax error.
                if (escapedChar == -1 || escapedChar == '{' || escapedChar == '\\') {
                    if (escapedChar == -1) {
                        throw new SyntaxException("Unfinished escape character sequence (expected '{' or '\\')", string.f() - 1);
                    }
                    format.a("" + (char) escapedChar);
                } else {
                    throw new SyntaxException("Illegal escape character (expected '{' or '\\')", string.f() - 1);
                }
            } else if (patternChar == '{') {
                // Position before the keyword, used later to report an out-of-range match group.
                int start = string.f();

                o.a parseResult = new o(new f[]{keywordParser, propertyParser}).a(string);

                Part argumentParser;
                // The result records which of the two parsers accepted the text; its value is the
                // keyword or property name that was read.
                if (parseResult.a == keywordParser) {
                    String keyword = (String) parseResult.b;
                    if (keyword.equals("match")) {
                        argumentParser = makeMatchGroup(string, start);
                    } else if (keyword.equals("dup")) {
                        // Example: {count[3,10]} pads to width 3 and starts at 10, so the first
                        // name gets 010. {dup} with no brackets is unpadded and starts at 1.
                        argumentParser = makeNumberedLookup(parseNumbering(parseArguments(string)), BatchRenameUtils.DUP_NUMBER);
                    } else if (keyword.equals("count")) {
                        argumentParser = makeNumberedLookup(parseNumbering(parseArguments(string)), BatchRenameUtils.COUNT_NUMBER);
                    } else if(keyword.equals("anno")) {

                        final AnnotationKey annotationKey = new AnnotationKeyParser().parse(string);
                        String key = AnnotationUtilities.encodeKey(annotationKey.type, annotationKey.name);
                        final SubstringParser.Substring substringParser = new SubstringParser(key, parsers).parse(string);

                        argumentParser = new Part() {
                            public String get(NameEnvironment nameStack) throws ParsingFailedException {
                                // A missing annotation gives an empty string. The INVALID_VALUE
                                // marker, compared by identity, signals that several matching
                                // annotations disagreed.
                                String value = nameStack.getProperty(AnnotationUtilities.toKeyString(annotationKey));
                                if(value == null) {
                                    return "";
                                } else if(value == AnnotationKey.INVALID_VALUE) {
                                    throw new ParsingFailedException("There were multiple annotations of type \"" + annotationKey.type + "\" with property name \"" + annotationKey.name + "\", but their values for the property differed. Cannot continue.");
                                } else {
                                    return substringParser.apply(value);
                                }
                            }
                        };
                    } else {
                        throw new IllegalStateException("unknown special keyword: " + keyword);
                    }
                } else if (parseResult.a == propertyParser) {
                    argumentParser = makeNamedLookup(string, (String) parseResult.b);
                } else {
                    throw new IllegalStateException("parser: " + parseResult.a);
                }
                // Called once per part, in step with argumentParsers, so template slots and parts
                // stay in the same order.
                format.a();
                argumentParsers.add(argumentParser);

                // After the keyword or property and its arguments, any character other than '}',
                // including end of input, is a syntax error.
                if (string.a() != '}') {
                    throw new SyntaxException("Expected a closing brace '}'", string.f() - 1);
                }
            } else {
                // Any other character is copied into the template as literal text.
                format.a("" + (char) patternChar);
            }
        }

        return new ParseResult(format.b(), argumentParsers);
    }

    private Pair<Integer, d> parseNumbering(List<d> arguments) throws ParsingFailedException {
        d number = null;
        // Without arguments, numbering starts at 1 and is not padded.
        int start = 1;
        if (arguments != null) {
            // The first argument is the padding width. The optional second one is the start
            // number, which is read once at parse time.
            number = arguments.get(0);
            if(arguments.size() == 2) {
                start = Integer.valueOf(arguments.get(1).b());
            }
        }
        return new Pair<Integer, d>(start, number);
    }

    /**
     * returns a Part that looks up the specified numbered property, offset by the start number and zero padded.
     *
     * @param keyword the property to look up
     * @return the resulting Part
     */
    private Part makeNumberedLookup(final Pair<Integer,d> startArguments, final String keyword) {
        return new Part() {
            public String get(NameEnvironment nameStack) throws ParsingFailedException {
                String value = nameStack.getProperty(keyword);
                // Stored numbers begin at 1, so start - 1 is added: with start 10, stored 1
                // becomes 10 and stored 2 becomes 11.
                if(startArguments.getItemA() != 1 && value != null) {
                    value = Integer.toString(Integer.valueOf(value) + startArguments.getItemA() - 1);
                }
                // A missing number, as for a name that is not a duplicate or during the first
                // rename pass, gives an empty string.
                return value == null ? "" : padNumber(value, startArguments.getItemB());
            }
        };
    }

    /**
     * returns a Part that parses the specified number for matching groups.
     *
     * @param string        the input to parse
     * @param currentPlace  the current parse position, before argumentParsers (for error reporting)
     * @return the resulting Part
     * @throws ParsingFailedException
     */
    private Part makeMatchGroup(l string, int currentPlace) throws ParsingFailedException {
        // The group number is parsed now but checked against the matcher only at rename time.
        final d number = new GroupNumberParser(groupCount, parsers).parse(string);
        return new Part() {
            public String get(NameEnvironment nameStack) throws ParsingFailedException {
                int arg = Integer.valueOf(number.b());

                Matcher matcher = nameStack.getMatcher();
                // A group above the pattern's count fails at the position of the opening brace;
                // group 0 is the whole match.
                if (arg > matcher.groupCount()) {
                    throw new SemanticsException("Match group '" + arg + "' was out of range", currentPlace);
                }
                return matcher.group(arg);
            }
        };
    }

    private List<d> parseArguments(l string) throws ParsingFailedException {
        com.nordedex.utilities.parsing.b.a(string);

        Character ch = string.e();
        // Arguments are optional and must start with '['. Without them null is returned, which
        // parseNumbering reads as the defaults.
        if (ch != null && ch == '[') {
            b expressionParser = new b(parsers, ',');

            List<d> parsedExpressions = expressionParser.a(string);
            if (parsedExpressions.size() != 1 && parsedExpressions.size() != 2) {
                throw new SemanticsException("Expected one or two numbers here", string.f());
            }
            return parsedExpressions;
        }

        return null;
    }

    /**
     * Pads the number with leading zeros should the length of <code>number</code> be less than
     * that specified by <code>arguments</code>.
     * @param number  the number to pad
     * @param arguments  the expression giving the minimum length, or null for no padding
     * @return the padded string.
     * @throws ParsingFailedException if the length expression could not be evaluated.
     */
    private String padNumber(String number, d arguments) throws ParsingFailedException {
        if(arguments == null) {
            return number;
        }
        int numberLength = Integer.valueOf(arguments.b());

        // Zeros are added only up to the width, and longer numbers are kept whole. Example: "7" at
        // width 3 gives "007", while "1234" at width 3 stays "1234".
        int extra = numberLength - number.length();
        if (extra > 0) {
            StringBuilder sb = new StringBuilder(number);
            for (int i = 0; i < extra; i++) {
                sb.insert(0, "0");
            }
            number = sb.toString();
        }
        return number;
    }

    /**
     * returns a Part that looks up the named property, optionally taking a substring of its value.
     *
     * @param string the input to parse
     * @param name     the property to look up
     * @return the resulting Part
     * @throws ParsingFailedException
     */
    private Part makeNamedLookup(l string, String name) throws ParsingFailedException {
        final SubstringParser.Substring substringParser = new SubstringParser(name, parsers).parse(string);

        return new Part() {
            /**
             * {@inheritDoc}
             */
            public String get(NameEnvironment nameStack) throws ParsingFailedException {
                // A property missing from the namespace at rename time raises
                // IllegalStateException instead of yielding an empty string.
                return substringParser.apply(nameStack.getRequiredProperty(substringParser.propertyName));
            }
        };
    }

    /**
     * Reads Pattern's private capturingGroupCount through reflection; that count includes group 0,
     * so one is subtracted. -1 is returned when the field can't be read, which still marks regex
     * as on because only nullness is checked.
     */
    private int countCapturingGroups(Pattern pattern) {
        try {
            Field field = Pattern.class.getDeclaredField("capturingGroupCount");
            field.setAccessible(true);
            int value = (Integer) field.get(pattern);
            return value - 1;
        } catch (NoSuchFieldException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object b(l string) throws ParsingFailedException {
        return parse(string);
    }

    /**
     * Computes one slot's text for a single name; with search and replace it is called once per
     * match.
     */
    @FunctionalInterface
    public interface Part {
        String get(NameEnvironment nameStack) throws ParsingFailedException;
    }

    /**
     * Template and parts from one parse, with the parts in slot order.
     */
    public static class ParseResult {
        public final P template;
        public final List<Part> parts;

        public ParseResult(P template, List<Part> parts) {
            this.template = template;
            this.parts = parts;
        }
    }
}
