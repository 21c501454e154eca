/*
 * Runs a batch rename and turns its failures into messages for the user. run asks the options for
 * the selected method and a NameTemplate, then lets the method perform the rename. It wraps parse
 * failures in DocumentOperationException and reports per-name problems either in an information
 * dialog or to the static problemListener. findDuplicateNames counts the new name of every entry
 * and returns the names seen more than once, in the shape DuplicateCounter takes. TemplateRenamer
 * renders one name per apply call and passes SequenceCounter and DuplicateCounter numbers to the
 * template through a copied property map, under countNumberKey and dupNumberKey.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.R;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.o;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * Provides entry point to perform a batch rename operation.
 */
public class BatchRenamer {
    /**
     * Shared by every run call. It is only used when the problem dialog is not shown, and it stays
     * null until setProblemListener assigns it.
     */
    public static ProblemListener problemListener = null;

    /**
     * Problems reported by the method are handled here and not rethrown, so run returns normally
     * even when some names were left unchanged.
     */
    public static void run(ProgressListener progress, BatchRenameOptions options) throws DocumentOperationException {
        BatchRenameMethod method = options.getSelectedMethod();
        NameTemplate renamer = options.createReplacer();
        try {
            method.performRename(renamer, progress);
        } catch (ParsingFailedException e) {
            // Wraps the parse failure so callers see it as a DocumentOperationException.
            throw new DocumentOperationException(e);
        } catch (final BatchRenameMethod.ProblemsDuringBatchRenameException e) {
            // The dialog is skipped while TestGeneious reports a running test and when p.c()
            // returns true; in those cases the exception goes to problemListener instead.
            if(!p.c() && !TestGeneious.isRunningTest()) {
                try {
                    // invokeAndWait runs the dialog on the Swing event thread and blocks this
                    // thread until the Runnable returns. The exception is declared final so the
                    // anonymous Runnable can read its dialog text.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            Dialogs.showMessageDialog(e.getDialogText(), "Some names not renamed", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    });
                } catch (InterruptedException e1) {
                } catch (InvocationTargetException e1) {
                }
            } else if(problemListener != null) {
                // If problemListener is null, nothing further is done with the problems.
                problemListener.onProblems(e);
            }
        }
    }

    /**
     * Package-private, so only code in this package can replace the shared listener; the new
     * listener applies to all later run calls.
     */
    static void setProblemListener(ProblemListener problemListener) {
        BatchRenamer.problemListener = problemListener;
    }

    /**
     * Counts the new name that the method produces for each index from 0 up to getSortOrder(). It
     * returns, sorted by name, each name produced more than once together with its total count.
     * Example: new names a, b, a, a give counts {a=3, b=1} and the result {a=3}. Entries whose
     * name cannot be produced are left out of the counts entirely.
     */
    static Map<String, Integer> findDuplicateNames(ProgressListener progress, NameTemplate renamer,
                                                   BatchRenameMethod method) throws DocumentOperationException {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        try {
            // A TreeSet, so the returned map lists the duplicates alphabetically and records each
            // name once no matter how often it repeats.
            Set<String> duplicates = new TreeSet<String>();

            // The value of getSortOrder() is used as the number of entries to walk.
            int count = method.getSortOrder();
            for (int i = 0; i < count; i++) {
                String name;
                try {
                    List<String> names = method.getNewNames(renamer, i);
                    name = names.get(1);
                } catch (BatchRenameMethod.CantGetNameException e) {
                    //entries without a new name are skipped
                    continue;
                }

                // The first sighting of a name stores 1. The second finds 1, which is above 0, and
                // marks the name as a duplicate; later sightings add it to the set again with no
                // effect.
                Integer integer = counts.get(name);
                if(integer == null) {
                    integer = 0;
                } else if(integer > 0) {
                    duplicates.add(name);
                }
                counts.put(name, integer+1);

                // Progress is reported only every 50000 entries, starting with entry 0, so large
                // batches are not slowed by reporting. A true result from setProgress ends the
                // scan with Canceled.
                if ((i % 50000) == 0) {
                    if (progress.setProgress(i+1, count)) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }

            // Copies counts only for the duplicated names, keeping the TreeSet's sorted order.
            Map<String,Integer> result = new LinkedHashMap<String, Integer>();
            for (String name : duplicates) {
                result.put(name, counts.get(name));
            }
            return result;
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException(e);
        }
    }

    public interface ProblemListener {
        public void onProblems(BatchRenameMethod.ProblemsDuringBatchRenameException exception);
    }

    /**
     * Builds an HTML error for a bad "Replace with" expression. With a known position, it shows
     * the template in a pre block with a caret under the failing character: for position 3, the
     * line below the template is three spaces and then ^. The heading starts with "Syntax e",
     * "Semantic e" or "E", so with "rror" appended it reads Syntax error, Semantic error or Error.
     * A position of -1 gives only the heading and the message.
     */
    public static DocumentOperationException buildError(ParsingFailedException e, String t) {
        if(e.getPositionOfError() != -1) {
            String msg = "";
            msg += "<html><b>";
            msg += e instanceof SyntaxException ? "Syntax e" : e instanceof SemanticsException ? "Semantic e" : "E";
            msg += "rror in \"Replace with\" expression.</b><br><br>";
            msg += e.getMessage() + "<br><br><pre>";
            msg += t+"\n";
            for (int i = 0; i < e.getPositionOfError(); i++) {
                msg += ' ';
            }
            msg += "^";
            msg += "</pre></html>";
            return new DocumentOperationException(msg, e);
        } else {
            return new DocumentOperationException("<html><b>Error in \"Replace with\" expression.</b><br><br>" + e.getMessage() + "</html>");
        }
    }

    /**
     * Property keys under which TemplateRenamer stores the duplicate and sequence numbers, and
     * from which the dup and count template parts read them.
     */
    static final String dupNumberKey = "dupNumber";
    static final String countNumberKey = "countNumber";

    /**
     * A NameTemplate that renders a parsed template in one of two ways. With no ReplaceOptions,
     * the template is the whole new name. Otherwise it replaces each occurrence of a literal or
     * regular-expression search string.
     */
    public static class TemplateRenamer implements NameTemplate {
        private ReplaceOptions options;
        private Pattern pattern = null;
        private String template;
        private R combiner;
        private List<TemplateParser.TemplatePart> parts;
        private DuplicateCounter duplicateCounter;
        private SequenceCounter sequenceCounter;
        /**
         * Search settings: regex is the search text, and isRegex decides whether it is compiled as
         * a Pattern or matched literally.
         */
        public static class ReplaceOptions {
            public final String regex;
            public final boolean isRegex;
            public final boolean caseInsensitive;
            public ReplaceOptions(String regex, boolean regexp, boolean caseInsensitive) {
                this.regex = regex;
                this.isRegex = regexp;
                this.caseInsensitive = caseInsensitive;
            }
        }

        public TemplateRenamer(ReplaceOptions options, String template, Set<String> extraParseableKeywords,
                               DuplicateCounter duplicateCounter, SequenceCounter sequenceCounter)
                throws ParsingFailedException, DocumentOperationException {
            this.options = options;

            // Only regex mode compiles a Pattern. Otherwise pattern stays null, which makes render
            // choose literal replacement. UNICODE_CASE is added so that case-insensitive matching
            // is not limited to ASCII.
            if (this.options != null && this.options.isRegex) {
                try {
                    pattern = Pattern.compile(this.options.regex, this.options.caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                } catch(PatternSyntaxException e) {
                    String messageStart = e.getMessage();
                    String helpMessage = "";
                    if(messageStart.contains("Illegal repetition")) {
                        helpMessage = "In Java regex, braces are used in representing repetitions of groups of characters. If you want to insert a brace character, escape it using \\{ or \\}";
                    }
                    // Java's message is HTML-escaped before it goes into the dialog text. The
                    // ampersand is escaped first, so the entities added for < and > are not
                    // escaped a second time.
                    throw new DocumentOperationException("<html>Java reports a syntax error in your regular expression.<pre>" +
                            e.getMessage().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre><br>" + helpMessage + "</html>");
                }
            }

            this.template = template;
            // The pattern goes to the parser so that match placeholders know whether regex is in
            // use and how many groups it has. The template is parsed once here and reused for
            // every name.
            TemplateParser.ParsedTemplate parsedTemplate = new TemplateParser(Collections.<String, f<?>>emptyMap(),
                    pattern, extraParseableKeywords).a(new o(template));
            this.combiner = parsedTemplate.combiner;
            this.parts = parsedTemplate.parts;
            this.duplicateCounter = duplicateCounter;
            this.sequenceCounter = sequenceCounter;
        }

        public String getTemplate() {
            return template;
        }

        /**
         * Each call renders one name. When a DuplicateCounter is set, the name is rendered twice.
         * In the first pass there is no dupNumber property, so dup parts expand to nothing, and
         * that first result is looked up in the counter. If the counter knows the name, the second
         * pass fills in its number. Example: with a counter built from {sample=3}, the three
         * inputs whose first pass gives sample receive 1, 2 and 3 in call order. Any other name
         * gets -1 and keeps its first-pass result.
         */
        @Override
        public String apply(String input, Map<String, String> properties) throws ParsingFailedException {
            Matcher matcher = null;
            if(pattern != null) {
                matcher = pattern.matcher(input);
            }

            if(duplicateCounter != null || sequenceCounter != null) {
                //copy the properties so the counter numbers can be added to them
                properties = new LinkedHashMap<String, String>(properties);
            }

            if(sequenceCounter != null) {
                // The sequence number is taken before rendering, so each apply call uses up one
                // number whether or not the template contains count.
                properties.put(countNumberKey, sequenceCounter.next()+"");
            }
            // The RenameContext holds the same Matcher that replaceRegex steps through, so match
            // parts read the groups of the current match.
            String newName = render(input, matcher, new RenameContext(matcher, properties));
            if(duplicateCounter != null) {
                if(pattern != null) {
                    //the first render consumed the matcher, so start with a fresh one
                    matcher = pattern.matcher(input);
                }
                int number = duplicateCounter.nextNumber(newName);
                // The counter never returns 0 because its counts start at 1; -1 marks a name that
                // is not in the duplicate map.
                if(number > 0) {
                    properties.put(dupNumberKey, number+"");
                    newName = render(input, matcher, new RenameContext(matcher, properties));
                }
            }

            return newName;
        }

        /**
         * Chooses the mode. No options means the template alone is the new name; options without a
         * compiled pattern mean a literal search; otherwise it is a regex search.
         */
        private String render(String input, Matcher matcher, RenameContext renameContext) throws ParsingFailedException {
            if(options == null) {
                return expandTemplate(renameContext);
            } else if(matcher == null) {
                return replaceLiteral(input, renameContext);
            } else {
                return replaceRegex(input, matcher, renameContext);
            }
        }

        /**
         * Replaces every non-overlapping occurrence of the search text, scanning left to right and
         * resuming just past each hit. Example: case-insensitive search ab in xABy finds the hit
         * at index 1 of the lowercased copy xaby, so the result is x, then the expansion, then y.
         */
        private String replaceLiteral(String original, RenameContext auxillaryData) throws ParsingFailedException {
            if(options == null) {
                throw new NullPointerException("Null replacement!");
            }

            if(options.regex == null) {
                throw new NullPointerException("Null replacementString!");
            }

            if(original == null) {
                throw new NullPointerException("Null searchString!");
            }

            // An empty search text returns the input unchanged. Without this, indexOf would find
            // an empty needle at the same offset every time and the loop would never advance.
            if(options.regex.length() == 0 || original.length() == 0) {
                return original;
            }

            // Both strings are lowercased only for matching. Text copied into the result always
            // comes from original, so unchanged parts keep their case.
            String needle = options.caseInsensitive ? options.regex.toLowerCase() : options.regex;
            String haystack = options.caseInsensitive ? original.toLowerCase() : original;

            int offset = 0;
            int foundAt;
            int l = needle.length();
            StringBuilder sb = new StringBuilder();

            while(((foundAt = haystack.indexOf(needle, offset)) != -1)) {
                // The template is expanded once per hit, with the same context for every hit.
                String templateResult = expandTemplate(auxillaryData);
                sb.append(original.substring(offset, foundAt));
                sb.append(templateResult);
                offset = foundAt + l;
            }
            sb.append(original.substring(offset, original.length()));
            return sb.toString();

        }

        /**
         * Walks the matcher's finds, copying the text between matches from original and putting a
         * template expansion in place of each match. Example: x* on ab matches empty at 0, 1 and
         * 2. Only the first of these is replaced, so the result is the expansion followed by ab.
         */
        private String replaceRegex(String original, Matcher matcher, RenameContext renameContext) throws ParsingFailedException {
            int lastOffset = 0;

            StringBuilder result = new StringBuilder();
            boolean isFirst = true;
            while (matcher.find()) {
                //empty matches are only replaced when they are the first match
                if(!isFirst) {
                    if(matcher.group().length() == 0) {
                        continue;
                    }
                }
                isFirst = false;
                int foundAt = matcher.start();
                String templateExpansion = expandTemplate(renameContext);
                result.append(original.substring(lastOffset, foundAt));
                result.append(templateExpansion);
                // matcher.start() plus the match length equals matcher.end(), so the next copy
                // starts right after this match.
                lastOffset = foundAt + matcher.group().length();
            }
            result.append(original.substring(lastOffset, original.length()));
            return result.toString();
        }

        /**
         * Expands every parsed part in template order against the same context and passes the list
         * of expansions to combiner.a, whose result is the rendered text.
         */
        private String expandTemplate(RenameContext renameContext) throws ParsingFailedException {
            List<String> partExpansions = new ArrayList<String>();
            for (TemplateParser.TemplatePart templatePart : parts) {
                partExpansions.add(templatePart.expand(renameContext));
            }
            return combiner.a(partExpansions);
        }
    }

    /**
     * Hands out 1, 2, 3 and so on in call order; getAndIncrement keeps the numbers distinct even
     * across threads.
     */
    static class SequenceCounter {
        private AtomicInteger counter = new AtomicInteger(1);

        public int next() {
            return counter.getAndIncrement();
        }
    }

    /**
     * Numbers the occurrences of each duplicated name: the first nextNumber call for a name
     * returns 1, the next returns 2, and so on. A name that is not in the constructor's map
     * returns -1. Only the keys of that map are used; its counts set no limit.
     */
    static class DuplicateCounter {
        private Map<String, Integer> initialCounts;
        private Map<String, Integer> counts;
        DuplicateCounter(Map<String, Integer> duplicateCounts) {
            // The map is copied, so later changes to the caller's map do not change which names
            // are numbered.
            initialCounts = new LinkedHashMap<String, Integer>(duplicateCounts);

            counts = new LinkedHashMap<String, Integer>();
            for(String key : initialCounts.keySet()) {
                counts.put(key, 1);
            }
        }

        /**
         * synchronized, so that reading and updating a name's count happen together and the
         * numbers handed out stay distinct.
         */
        public synchronized int nextNumber(String key) {
            if(!initialCounts.containsKey(key)) {
                return -1;
            }

            int x = counts.get(key);

            counts.put(key, x+1);

            return x;
        }
    }


}
