/*
 * Parses a "Replace with" expression into a TextTemplate of literal text and placeholders, plus a
 * parallel list of ReplacementPart objects with one part per {...} token. parse reads one
 * character at a time. A backslash escapes only '{' or '\'. An opening brace starts a token naming
 * either a keyword (match, dup, count, anno) or a known property, and each token must end in '}'.
 * Every part later renders against a MatchContext, reading either the current regex match or the
 * per-name property map that PatternRenamer builds. The constructor fixes the known properties
 * and, when a regex pattern is given, a group count used when parsing match references.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.TextTemplate;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.ParsingUtils;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.ChoiceParser;
import com.nordedex.utilities.parsing.implementations.NumberExpression;
import com.nordedex.utilities.parsing.implementations.NumberListParser;
import com.nordedex.utilities.parsing.implementations.ParseInput;
import com.nordedex.utilities.parsing.implementations.WordSetParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AnnotationKey;
import unnamed.AnnotationKeyParser;
import unnamed.AnnotationQualifiers;
import unnamed.TokenParser;

public class ReplacementParser implements TokenParser<ReplacementParser.ParseResult> {
    private WordSetParser propertyParser;
    private WordSetParser keywordParser;
    private Map<String,TokenParser<?>> parsers;

    // The INDEX of the last group (0-based). Null if no regex pattern is in use, -1 if the number of groups
    // cannot be determined
    private Integer groupCount;

    public interface ReplacementPart {
        /**
         * Renders a replacement
         * @param context
         *      a context for the current replacement.
         * @return
         *      the rendered string.
         */
        public String render(MatchContext context) throws ParsingFailedException;
    }


    /**
     *
     * @param parsers
     *      property parser
     * @param pattern
     *      the java pattern being used, if "null" is passed, the current string
     *      does not use regex, and there is no current java pattern
     * @param knownProperties
     *      a set of property names that will be available at renaming time (i.e. the argument "tokens" in
     *      NameGenerator.rename() will have key/value pairs for all of these names).  Must include the
     *      standard values {@link BatchRenamer#DUP_NUMBER_PROPERTY} and {@link BatchRenamer#COUNT_NUMBER_PROPERTY} if relevant.
     */
    public ReplacementParser(Map<String, TokenParser<?>> parsers, Pattern pattern, Set<String> knownProperties) {
        this.parsers = parsers;

        if(pattern == null) {
            this.groupCount = null;
        } else {
            this.groupCount = countCapturingGroups(pattern);
        }

        // Only names in knownProperties are accepted as property tokens. Those names must then be
        // present at render time, because named parts use requireProperty.
        propertyParser = new WordSetParser(knownProperties);
        keywordParser = new WordSetParser(new LinkedHashSet<String>(Arrays.asList("match", "dup", "count", "anno")));
    }

    @Override
    public ParseResult parse(ParseInput input) throws ParsingFailedException {

        TextTemplate.Builder text = new TextTemplate.Builder();
        List<ReplacementParser.ReplacementPart> parts = new ArrayList<ReplacementParser.ReplacementPart>();

        while (true) {
            int c = input.read();
            if (c == -1) {
                break;
            }
            // "\{" yields a literal brace and "\\" a literal backslash; any other escaped
            // character, or a backslash at the end, raises a SyntaxException.
            if (c == '\\') {
                int nextChar = input.read();
                if (nextChar != -1 && nextChar != '{' && nextChar != '\\') {
                    throw new SyntaxException("Illegal escape character (expected '{' or '\\')", input.getPosition() - 1);
                }
                if (nextChar == -1) {
                    throw new SyntaxException("Unfinished escape character sequence (expected '{' or '\\')", input.getPosition() - 1);
                }
                text.append("" + ((char) nextChar));
            } else if (c == '{') {
                int tokenPosition = input.getPosition();
                // The token name is read as a keyword or as a known property. Anything after the
                // name, such as a group number, padding or format, is consumed by the branch below
                // before the closing brace is checked.
                ChoiceParser.Result match = new ChoiceParser(keywordParser, propertyParser).parse(input);
                final ReplacementPart part;
                if (match.parser == keywordParser) {
                    // Then this is a keyword specific to this parser
                    String keyword = (String) match.value;

                    if (keyword.equals("match")) {
                        part = createMatchPart(input, tokenPosition);
                    } else if (keyword.equals("dup")) {
                        // An optional "[n]" sets a zero-padded width. The token renders empty
                        // whenever dupNumber is absent, which includes every first rename pass and
                        // every name that is not a duplicate.
                        final NumberExpression dupPadding = parseNumberFormat(input);
                        part = new ReplacementPart() {
                            @Override
                            public String render(MatchContext context) throws ParsingFailedException {
                                String value = context.findProperty(BatchRenamer.DUP_NUMBER_PROPERTY);
                                return value == null ? "" : padNumber(value, dupPadding);
                            }
                        };
                    } else if (keyword.equals("count")) {
                        // Same as dup, but it renders empty when countNumber is not in the
                        // context.
                        final NumberExpression countPadding = parseNumberFormat(input);
                        part = new ReplacementPart() {
                            @Override
                            public String render(MatchContext context) throws ParsingFailedException {
                                String value = context.findProperty(BatchRenamer.COUNT_NUMBER_PROPERTY);
                                return value == null ? "" : padNumber(value, countPadding);
                            }
                        };
                    } else if(keyword.equals("anno")) {
                        // The annotation key is followed by a format expression. A missing value
                        // renders empty, while the INVALID_VALUE sentinel, compared by reference,
                        // stops the rename with an error.
                        AnnotationKey key = new AnnotationKeyParser().parse(input);
                        String propertyName = AnnotationQualifiers.keyOf(key.annotationType, key.qualifierName);
                        TemplateExpression.Formatter fmt = new TemplateExpression(propertyName, parsers).parse(input);
                        part = new ReplacementPart() {
                            @Override
                            public String render(MatchContext context) throws ParsingFailedException {
                                String value = context.findProperty(AnnotationQualifiers.keyOf(key));
                                if(value == null) {
                                    return "";
                                }
                                if(value == AnnotationKey.INVALID_VALUE) {
                                    throw new ParsingFailedException("There were multiple annotations of type \"" + key.annotationType+"\" with qualifier name \"" + key.qualifierName + "\", but their values " +
                                            "for the qualifier differed. Cannot continue.");
                                }
                                return fmt.format(value);
                            }
                        };
                    } else {
                        throw new IllegalStateException("unknown special keyword: " + keyword);
                    }
                } else if (match.parser == propertyParser) {
                    // Else this is a single parser inserting data into the header
                    part = createNamedPart(input, (String) match.value);
                } else {
                    throw new IllegalStateException("parser: " + match.parser);
                }

                // The placeholder and its part are added together, so the n-th placeholder is
                // filled by the n-th part.
                text.addPlaceholder();
                parts.add(part);

                // Every token needs its closing brace; a '}' outside a token is copied as plain
                // text by the final branch.
                if (input.read() != '}') {
                    throw new SyntaxException("Expected a closing brace '}'", input.getPosition() - 1);
                }
            } else {
                text.append("" + ((char) c));
            }
        }

        return new ParseResult(text.build(), parts);
    }

    static public class ParseResult {
        public final TextTemplate text;
        public final List<ReplacementPart> parts;

        public ParseResult(TextTemplate text, List<ReplacementPart> parts) {
            this.text = text;
            this.parts = parts;
        }
    }

    /**
     * The group number is parsed now but evaluated at each render. Rendering throws a
     * SemanticsException pointing at the token when the number exceeds the matcher's group count,
     * and getMatcher throws when no regex is in use. Example: with pattern "(a)(b)", group 2
     * yields "b" and group 3 fails.
     */
    private ReplacementPart createMatchPart(ParseInput input, final int position) throws ParsingFailedException {
        final NumberExpression groupReference = new NumberParser(groupCount, parsers).parse(input);
        return new ReplacementPart() {
            @Override
            public String render(MatchContext context) throws ParsingFailedException {
                int groupNumber = Integer.valueOf(groupReference.evaluate());
                Matcher matcher = context.getMatcher();
                if (groupNumber > matcher.groupCount()) {
                    throw new SemanticsException("Match group '" + groupNumber + "' was out of range", position);
                }
                return matcher.group(groupNumber);
            }
        };
    }

    /**
     * After skipping whitespace, it returns null (meaning no padding) unless a '[' follows. A
     * bracketed list must hold exactly one number.
     */
    private NumberExpression parseNumberFormat(ParseInput input) throws ParsingFailedException {
        ParsingUtils.skipWhitespace(input);
        Character c = input.peek();
        if (c != null && c == '[') {
            List<NumberExpression> l = new NumberListParser(parsers).parse(input);
            if (l.size() != 1) {
                throw new SemanticsException("Expected exactly one number here", input.getPosition());
            }
            return l.get(0);
        } else {
            return null;
        }
    }


    /**
     * Left-pads with zeros up to the evaluated width: "7" with width 3 becomes "007", while "1234"
     * with width 3 stays unchanged because the pad length is not positive.
     */
    private String padNumber(String stringRep, NumberExpression numberFormat) throws ParsingFailedException {
        if (numberFormat == null) {
            return stringRep;
        }

        int padLength = Integer.valueOf(numberFormat.evaluate()) - stringRep.length();
        if (padLength > 0) {
            for (int i = 0; i < padLength; i++) {
                stringRep = "0" + stringRep;
            }
        }
        return stringRep;
    }

    /**
     * Named properties use requireProperty, so a property missing at render time throws
     * IllegalStateException instead of rendering empty as dup and count do.
     */
    private ReplacementPart createNamedPart(ParseInput input, String property) throws ParsingFailedException {
        final TemplateExpression.Formatter formatter = new TemplateExpression(property, parsers).parse(input);
        return new ReplacementPart() {
            @Override
            public String render(MatchContext context) throws ParsingFailedException {
                String value = context.requireProperty(formatter.propertyName);
                return formatter.format(value);
            }
        };
    }

    /**
     * Finds the number of capturing groups in a Java-valid regular expression.  If the number could not be found,
     * it return -1
     *
     * @param pattern
     *      the Java regular expression to check
     * @return
     *      the number of capturing groups, in the range 0.. If the number could not be found, it returns -1
     */
    private int countCapturingGroups(Pattern pattern) {
        try {
            //the number of capturing groups is encapsulated within the pattern, but there is no
            //public accessor to it, so reflection is used
            Field f = Pattern.class.getDeclaredField("capturingGroupCount");
            f.setAccessible(true);
            // The stored field value minus one is returned, as the index of the last group the
            // groupCount field describes. If the field is absent or inaccessible, -1 is returned
            // instead.
            return (Integer)f.get(pattern) - 1;
        } catch (NoSuchFieldException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }
}
