/*
 * Reads a template one character at a time, passing literal characters to the builder and turning
 * each {...} placeholder into a TemplatePart. Inside braces, the reserved words match, dup, count
 * and anno build special parts, and any other name accepted by nameParser becomes a property
 * substitution. Every placeholder must end with }. TemplateRenamer calls each part's expand once
 * per name with a RenameContext: dup and count read numbers stored under BatchRenamer's keys, and
 * match reads groups from the shared Matcher.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.R;
import com.nordedex.plugins.batchRename.annotation.AnnotationKeys;
import com.nordedex.plugins.batchRename.annotation.AnnotationParser;
import com.nordedex.plugins.batchRename.annotation.AnnotationRef;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.d;
import com.nordedex.utilities.parsing.implementations.j;
import com.nordedex.utilities.parsing.implementations.m;
import com.nordedex.utilities.parsing.implementations.p;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a rename template into its literal text and its placeholder parts.
 */
public class TemplateParser implements f<TemplateParser.ParsedTemplate> {

    private Map<String, f<?>> parsers;
    private j nameParser;
    private j keywordParser;
    /**
     * Null when no pattern was given, which makes match placeholders fail with GroupIndexParser's
     * regex-off error. Otherwise it is the value from countGroups, which can be -1.
     */
    private Integer groupCount;

    public TemplateParser(Map<String, f<?>> parsers, Pattern pattern, Set<String> extraParseableKeywords) {
        this.parsers = parsers;
        this.groupCount = null;

        if(pattern != null) {
            //Pattern has no public method for the group count, so it is read from its internal field via reflection
            this.groupCount = countGroups(pattern);
        }
        this.nameParser = new j(extraParseableKeywords);
        // Reserved words get their own parser, separate from user property names; the branch on
        // res.a below decides which kind was read.
        this.keywordParser = new j(new LinkedHashSet<String>(Arrays.asList("match", "dup", "count", "anno")));
    }

    @Override
    public ParsedTemplate a(m ir) throws ParsingFailedException {
        R.a builder = new R.a();
        List<TemplatePart> parts = new ArrayList<TemplatePart>();
        // The loop ends only when ir.a() gives -1 or an exception is thrown. Each pass handles one
        // literal character, one escape or one whole placeholder.
        for (int ch = ir.a(); ; ch = ir.a()) {
            if(ch == -1) {
                break;
            } else if(ch == '\\') {
                //for escaping curly brackets so that they are included in template
                int qch = ir.a();
                // After a backslash only { or \ may follow; anything else, or the end of input, is
                // a syntax error. A closing brace needs no escape, because only { starts a
                // placeholder.
                if(qch != -1 && qch != '{' && qch != '\\') {
                    throw new SyntaxException("Illegal escape character (expected '{' or '\\')", ir.b() - 1);
                }
                if(qch == -1) {
                    throw new SyntaxException("Unfinished escape character sequence (expected '{' or '\\')", ir.b() - 1);
                }
                builder.a(""+(char)qch);
                continue;
            } else if(ch != '{') {
                builder.a(""+(char)ch);
                continue;
            }
            TemplatePart part;
            final int start = ir.b();
            p.a res = new p(new f[]{keywordParser, nameParser}).a(ir);

            if (res.a == keywordParser) {
                final String keyword = (String) res.a_3;
                if (keyword.equals("match")) {
                    part = buildMatchPart(ir, start);
                    
                } else if (keyword.equals("dup")) {
                    final com.nordedex.utilities.parsing.implementations.d width = parseWidth(ir);
                    part = new TemplatePart() {
                        @Override
                        public String expand(RenameContext renameContext) throws ParsingFailedException {
                            // dupNumber is absent during TemplateRenamer's first pass and for
                            // names that are not duplicates, so in those cases the part expands to
                            // nothing.
                            String result = renameContext.findProperty(BatchRenamer.dupNumberKey);
                            if(result == null) {
                                return "";
                            }
                            return padWithZeros(result, width);
                        }
                    };
                    
                } else if (keyword.equals("count")) {
                    final com.nordedex.utilities.parsing.implementations.d width = parseWidth(ir);
                    part = new TemplatePart() {
                        @Override
                        public String expand(RenameContext renameContext) throws ParsingFailedException {
                            // countNumber is only set when TemplateRenamer has a SequenceCounter;
                            // without one this part is empty.
                            String result = renameContext.findProperty(BatchRenamer.countNumberKey);
                            if(result == null) {
                                return "";
                            }
                            return padWithZeros(result, width);
                        }
                    };
                
                } else if (keyword.equals("anno")) {
                    //annotation values are looked up under a key built from the annotation type and qualifier name;
                    //an unset annotation expands to an empty string
                    final AnnotationRef annotationRef = new AnnotationParser().a(ir);
                    String keyName = AnnotationKeys.buildKey(annotationRef.type, annotationRef.qualifier);
                    final SubstringParser.SubstringSpec spec = new SubstringParser(keyName, parsers).a(ir);

                    part = new TemplatePart() {
                        @Override
                        public String expand(RenameContext renameContext) throws ParsingFailedException {
                            // MULTIPLE_VALUES is compared by identity, so only that exact object
                            // triggers the failure, not an equal string. In that case the rename
                            // stops instead of picking one of the values.
                            String annotation = renameContext.findProperty(AnnotationKeys.keyFor(annotationRef));
                            if(annotation == null) {
                                return "";
                            } else if(annotation == AnnotationRef.MULTIPLE_VALUES) {
                                throw new ParsingFailedException("There were multiple annotations of type \"" +
                                        annotationRef.type + "\" with qualifier name \"" + annotationRef.qualifier + "\", but their values for the qualifier differed. Cannot continue.");
                            }
                            return spec.extract(annotation);
                        }
                    };

                } else {
                    throw new IllegalStateException("unknown special keyword: " + keyword);
                }
            } else if (res.a == nameParser) {

                part = buildSubstitutionPart(ir, (String) res.a_3);
            } else {
                throw new IllegalStateException("parser: " + res.a);
            }

            builder.a();
            parts.add(part);
            // Each placeholder's own parse must stop right before the closing brace, which is read
            // and checked here.
            if(ir.a() != '}') {
                throw new SyntaxException("Expected a closing brace '}'", ir.b() - 1);
            }
        }

        return new ParsedTemplate(builder.a(), parts);
        
    }

    /**
     * The group index is parsed once, but it is checked against the live Matcher at each
     * expansion, because the matcher is only available then. Example: with two capturing groups,
     * an index of 3 fails as out of range, while 0 returns the whole match.
     */
    private TemplatePart buildMatchPart(m ir, final int startPos) throws ParsingFailedException {
        final d indexSpec = new GroupIndexParser(groupCount, parsers).a(ir);
        return new TemplatePart() {
            @Override
            public String expand(RenameContext renameContext) throws ParsingFailedException {
                int groupNumber = Integer.valueOf(indexSpec.a());
                Matcher m = renameContext.getMatcher();
                if(groupNumber > m.groupCount()) {
                    throw new SemanticsException("Match group '" + groupNumber + "' was out of range", startPos);
                }
                return m.group(groupNumber);
            }
        };
    }

    /**
     * Reads an optional bracketed width after dup or count. If no [ follows, the result is null,
     * meaning no padding; otherwise exactly one expression is required.
     */
    private d parseWidth(m ir) throws ParsingFailedException {
        com.nordedex.utilities.parsing.b.a(ir);
        Character ch = ir.a();
        if(ch == null || ch != '[') {
            return null;
        }
        List<d> exprs = new com.nordedex.utilities.parsing.implementations.b(parsers).a(ir);

        if(exprs.size() != 1) {
            throw new SemanticsException("Expected exactly one number here", ir.b());
        }

        return exprs.get(0);
    }

    /**
     * Prepends zeros until the string reaches the width; a number that is already as long or
     * longer is returned as is. Example: 7 with width 3 becomes 007, while 1234 with width 3 stays
     * 1234.
     */
    private String padWithZeros(String numberStr, d widthSpec) throws ParsingFailedException {
        if(widthSpec == null) {
            return numberStr;
        }
        int width = Integer.valueOf(widthSpec.a());
        int extra = width-numberStr.length();
        if(extra > 0) {
            for (int i = 0; i < extra; i++) {
                numberStr = "0" + numberStr;
            }
        }
        return numberStr;
    }

    /**
     * Unlike dup, count and anno, a plain name uses getProperty, so a name missing from the
     * properties throws IllegalStateException instead of expanding to empty text.
     */
    private TemplatePart buildSubstitutionPart(m ir, String source) throws ParsingFailedException {
        final SubstringParser.SubstringSpec spec = new SubstringParser(source, parsers).a(ir);
        return new TemplatePart() {
            @Override
            public String expand(RenameContext renameContext) throws ParsingFailedException {
                String val = renameContext.getProperty(spec.propertyName);
                return spec.extract(val);
            }
        };
    }

    /**
     * One is subtracted from the field's value. If the field is missing or cannot be read, the
     * result is -1, which is not null, so match placeholders are still accepted by
     * GroupIndexParser.
     */
    private int countGroups(Pattern pattern) {
        try {
            Field field = Pattern.class.getDeclaredField("capturingGroupCount");
            field.setAccessible(true);
            return (Integer)field.get(pattern)-1;
        } catch (NoSuchFieldException e) {
            return -1;
        } catch (IllegalAccessException e) {
            return -1;
        }
    }

    /**
     * Built once per placeholder at parse time and expanded once per name. expand may throw
     * ParsingFailedException when a value can only be checked against the current name.
     */
    public interface TemplatePart {
        String expand(RenameContext renameContext) throws ParsingFailedException;
    }

    public static class ParsedTemplate {
        public final R combiner;
        public final List<TemplateParser.TemplatePart> parts;

        public ParsedTemplate(R combiner, List<TemplateParser.TemplatePart> parts) {
            this.combiner = combiner;
            this.parts = parts;
        }
    }

}
