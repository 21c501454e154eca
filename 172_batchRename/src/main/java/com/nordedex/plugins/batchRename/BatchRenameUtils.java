/*
 * Runs a batch rename and supplies the pieces it is built from: a count of names that would
 * collide, counters for duplicate and running numbers, and ReplaceRenamer, which turns each old
 * name into a new one. ReplaceRenamer parses its "Replace with" expression once with
 * ReplaceTemplateParser. Then, for each name, it fills a template from Parts evaluated against a
 * NameEnvironment, either as the whole name or in place of each literal or regex match. Duplicate
 * numbering needs countDuplicateNames to run first, because its result seeds the NameCounter given
 * to the renamer. Problems reported by the rename method go either to a shared static
 * ProblemHandler or to a dialog, and toUserException turns parse errors into HTML messages.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.P;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.a.f;
import com.nordedex.utilities.parsing.implementations.n;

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

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class BatchRenameUtils {
    /**
     * Shared by all callers; it receives rename problems only in the branch of performRename that
     * shows no dialog, and while it is null those problems are dropped.
     */
    public static ProblemHandler problemHandler = null;

    /**
     * Performs a rename
     *
     * @param progress optional ProgressListener
     * @param options details of the renaming to occur
     * @throws DocumentOperationException
     */
    public static void performRename(ProgressListener progress, final BatchRenameOptions options) throws DocumentOperationException {
        BatchRenameMethod method = options.getSelectedMethod();
        Renamer replacer = options.buildReplacer();

        // Parse failures become DocumentOperationException. Problems with individual names are
        // reported here and not rethrown, so performRename returns normally.
        try {
            method.performRename(replacer, progress);
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException(e);
        } catch (final BatchRenameMethod.ProblemsDuringBatchRenameException problems) {
            // When this condition holds no dialog is shown, and the handler, if set, is the only
            // place the problems go.
            if (p.m() || TestGeneious.isRunningTest()) {
                if (problemHandler != null) {
                    problemHandler.onProblems(problems);
                }
            } else {
                try {
                    // invokeAndWait runs the dialog call on the Swing event thread and blocks this
                    // thread until that call returns; an interruption or an exception inside the
                    // dialog is swallowed.
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            Dialogs.showMessageDialog(problems.getDialogText(), "Some names not renamed", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    });
                } catch (InterruptedException ignore) {
                } catch (InvocationTargetException ignore) {   
                }
            }
        }
    }

    /**
     * Package-private setter for the static handler; the new value replaces any earlier handler
     * for every later rename.
     */
    static void setProblemHandler(ProblemHandler problemHandler) {
        BatchRenameUtils.problemHandler = problemHandler;
    }

    /**
     * Keys that rename puts into its copied namespace and that the {dup} and {count} template
     * parts read back.
     */
    static final String DUP_NUMBER = "dupNumber";
    static final String COUNT_NUMBER = "countNumber";
    static final String START_NUMBER = "startNumber";

    /**
     * counts the number of duplicate names which would occur if the method was run on the given documents
     * @param progress
     * @param replacer the Renamer to calculate the duplicate names for
     * @param currentMethod the method used to obtain document to rename
     * @return map of duplicate name to the number of times that name occurs
     * @throws DocumentOperationException
     */
    static Map<String, Integer> countDuplicateNames(ProgressListener progress, Renamer replacer, BatchRenameMethod currentMethod) throws DocumentOperationException {
        // Insertion-ordered count of every resulting name, including names that occur only once.
        Map<String, Integer> occurs = new LinkedHashMap<String, Integer>();

        try {
            // Holds names seen at least twice; because it is a TreeSet, the result is ordered by
            // String natural order, not by first appearance.
            Set<String> collisions = new TreeSet<String>();

            // Progress is reported only when i is a multiple of this, that is at 0, 50000, 100000
            // and so on. progress is used unguarded, so it must be non-null whenever there is at
            // least one name.
            int showProgressAfter = 50000;

            int nFiles = currentMethod.getNameCount();
			for (int i = 0; i < nFiles; i++) {
				String newName;
                try {
                    // The second element of the list from getNames is taken as the new name; a
                    // name that cannot be produced is skipped and counted nowhere.
                    newName = currentMethod.getNames(replacer, i).get(1);
                } catch (BatchRenameMethod.CantGetNameException ignore) {
                    continue;
                }

                Integer currentCount = occurs.get(newName);
                // A name joins collisions on its second occurrence, and adding it again later
                // changes nothing because collisions is a set. Example: A, B, A gives occurs {A=2,
                // B=1} and collisions {A}.
                if (currentCount == null) {
                    currentCount = 0;
                } else if (currentCount > 0) {
                    collisions.add(newName);
                }
                occurs.put(newName, currentCount + 1);
				// A true result from setProgress is treated as a cancel request and aborts the
				// count.
				if (i % showProgressAfter == 0) {
					if (progress.setProgress(i + 1, nFiles)) {
						throw new DocumentOperationException.Canceled();
					}
				}
			}

            // turn it into a map showing just the number of occurrances,
            // filtered just for the names that occur more than once
            Map<String, Integer> output = new LinkedHashMap<String, Integer>();
            // Keeps only colliding names with their total counts, so A, B, A gives {A=2}; an empty
            // map means there are no duplicates.
            for (String name : collisions) {
                output.put(name, occurs.get(name));
            }
            return output;
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Keeps track of numbering for duplicate names across all documents to be replaced.
      */
    static class NameCounter {
        // only contains values that will need renumbering
        private Map<String, Integer> totalCounts;
        /**
         * Next number to hand out for each duplicate name, starting at 1.
         */
        private Map<String, Integer> nextNumbers;

        NameCounter(Map<String, Integer> duplicateCounts) {
            // Copied, so later changes to the caller's map do not alter which names count as
            // duplicates.
            this.totalCounts = new LinkedHashMap<String, Integer>(duplicateCounts);

            nextNumbers = new LinkedHashMap<String, Integer>();
            for (String name : totalCounts.keySet()) {
                nextNumbers.put(name, 1);
            }
        }

        /**
         * returns the next number for the specified name, or -1 if the name is not a duplicate.
         * @param name name
         * @return
         */
        public synchronized int nextNumber(String name) {
            // A name that never collided gets -1, which rename treats as no numbering because it
            // only uses numbers above zero.
            if (!totalCounts.containsKey(name)) {
                return -1;
            }
            // Numbers run 1, 2, 3 for each name; three renames that all become Seq get 1, 2 and 3.
            // synchronized keeps two concurrent calls from receiving the same number.
            int nextNumber = nextNumbers.get(name);
            nextNumbers.put(name, nextNumber + 1);
            return nextNumber;
        }
    }

    /**
     * Running number shared by every rename that uses it. It starts at 1, and AtomicInteger gives
     * each call a distinct value even across threads.
     */
    static class Counter {
        private AtomicInteger count = new AtomicInteger(1);

        /**
         * returns the next number.
         * @return
         */
        public int next() {
            return count.getAndIncrement();
        }
    }

    /**
     * Renamer driven by a parsed "Replace with" template. With no ReplacementSpec the template
     * becomes the whole new name; otherwise it replaces each literal or regex match of the search
     * string inside the old name.
     */
    public static class ReplaceRenamer implements Renamer {
        /**
         * What to search for in the old name; ignoreCase applies to both literal and regex search.
         */
        public static class ReplacementSpec {
            public final String searchString;
            public final boolean useRegex;
            public final boolean ignoreCase;

            public ReplacementSpec(String searchString, boolean useRegex, boolean ignoreCase) {
                this.searchString = searchString;
                this.useRegex = useRegex;
                this.ignoreCase = ignoreCase;
            }
        }

        private ReplacementSpec replacement;
        /**
         * Set only when the spec asks for regex; a null pattern selects literal replacement or
         * whole-name building.
         */
        private Pattern pattern = null;
        private String expression;
        /**
         * Template from the parser, filled with one value per entry of parts, in the same order.
         */
        private P formatter;
        private List<ReplaceTemplateParser.Part> parts;
        /**
         * Optional; when present, a second pass inserts a duplicate number into names that would
         * otherwise collide.
         */
        private NameCounter duplicateCounter;
        /**
         * Optional; when present, each rename call takes the next running number.
         */
        private Counter numberCounter;

        @SuppressWarnings({"unchecked"})
        public ReplaceRenamer(ReplacementSpec replacement, String replaceWith, Set<String> propertyNames, NameCounter duplicateCounter, Counter numberCounter) throws ParsingFailedException, DocumentOperationException {
            this.replacement = replacement;

            if (replacement != null && replacement.useRegex) {
                try {
                    // UNICODE_CASE makes case-insensitive matching apply beyond ASCII letters.
                    pattern = Pattern.compile(replacement.searchString, replacement.ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                } catch (PatternSyntaxException e) {
                    // The message is HTML-escaped because it is shown inside html dialog text,
                    // where a '<' in the regex would otherwise be read as markup. The hint is
                    // added only for the "Illegal repetition" error that a bare brace causes.
                    String errorMessage = e.getMessage();
                    String bracketHint = "";
                    if(errorMessage.contains("Illegal repetition")) {
                        bracketHint = "In Java regex, braces are used in representing repetitions of groups of characters. If you want to insert a brace character, escape it using \\{ or \\}";
                    }
                    throw new DocumentOperationException("<html>Java reports a syntax error in your regular expression.<pre>" +
                            e.getMessage().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
                            "</pre><br>" + bracketHint + "</html>");
                }
            }

            this.expression = replaceWith;

            // The parser gets an empty map of extra parsers. The pattern is passed only so the
            // parser knows whether regex is on.
            ReplaceTemplateParser parser = new ReplaceTemplateParser(Collections.<String, f<?>>emptyMap(), pattern, propertyNames);

            // Parsed once here, so errors in the expression surface from the constructor and not
            // once per name.
            ReplaceTemplateParser.ParseResult result = parser.parse(new n(replaceWith));
            this.formatter = result.template;
            this.parts = result.parts;

            this.duplicateCounter = duplicateCounter;
            this.numberCounter = numberCounter;
        }

        public String getExpression() {
            return expression;
        }

        /**
         * implements the replacement logic
         * @param old existing name
         * @param namespace namespace for the old name
         * @return
         * @throws ParsingFailedException
         */
        public String rename(String old, Map<String, String> namespace) throws ParsingFailedException {
            Matcher matcher = null;
            if (pattern != null) {
                matcher = pattern.matcher(old);
            }
            // The namespace is copied before any numbers are added, so the caller's map is left
            // unchanged.
            if (duplicateCounter != null || numberCounter != null) {
                namespace = new LinkedHashMap<String, String>(namespace);
            }
            // Taken once per rename call, so every match within one name shares the same count
            // value.
            if (numberCounter != null) {
                namespace.put(COUNT_NUMBER, "" + numberCounter.next());
            }
            // In the first pass DUP_NUMBER is absent, so any {dup} part yields an empty string.
            // The result is the name used to look up duplicates.
            String firstPassReplacement = applyReplacement(old, matcher, new NameEnvironment(matcher, namespace));
            if (duplicateCounter != null) {
                // The first pass moved the matcher through all its finds, so a fresh matcher is
                // needed to replace again from the start.
                if (pattern != null) {
                    matcher = pattern.matcher(old);
                }
                // Example: if countDuplicateNames reported Seq three times, the three renames
                // whose first pass gives Seq get 1, 2 and 3 and are rebuilt with that number. A
                // name not in the counter gets -1, and the first-pass result is kept.
                int number = duplicateCounter.nextNumber(firstPassReplacement);
                if (number > 0) {
                    namespace.put(DUP_NUMBER, "" + number);
                    return applyReplacement(old, matcher, new NameEnvironment(matcher, namespace));
                }
            }
            return firstPassReplacement;
        }

        /**
         * Chooses the mode: with no spec the whole name is built, a spec without a matcher gives
         * literal search, and otherwise regex search is used.
         */
        private String applyReplacement(String old, @Nullable Matcher matcher, NameEnvironment nameEnvironment) throws ParsingFailedException {
            if (replacement == null) {
                return buildName(nameEnvironment);
            } else if (matcher == null) {
                return replaceLiteral(old, nameEnvironment);
            } else {
                return replaceRegex(old, matcher, nameEnvironment);
            }
        }

        /**
         * replaces all occurrances of the search string in <code>old</code> with a name built from the template
         *
         * @param old the string to search and replace in
         * @return the resulting string from the replacement
         * @throws NullPointerException     if any parameters are null
         */
        private String replaceLiteral(String old, NameEnvironment name) throws ParsingFailedException {
            if (replacement == null) {
                throw new NullPointerException("Null replacement!");
            }

            if (replacement.searchString == null) {
                throw new NullPointerException("Null replacementString!");
            }

            if (old == null) {
                throw new NullPointerException("Null searchString!");
            }
            // An empty search string returns old unchanged. Without this check, indexOf would keep
            // finding the empty needle at i and the loop would never advance.
            if (replacement.searchString.length() == 0 || old.length() == 0) {
                return old;
            }

            // The lowercased copies are used only to find positions; the text copied to the output
            // comes from old, so unmatched parts keep their case.
            String needle = replacement.ignoreCase ? replacement.searchString.toLowerCase() : replacement.searchString;
            String hay = replacement.ignoreCase ? old.toLowerCase() : old;

            int i = 0;
            int searchStringLength = needle.length();

            StringBuilder output = new StringBuilder();
            // Matches do not overlap, because the search resumes after each one. Example:
            // searching "a" in "banana" with template X gives "bXnXnX".
            while (true) {
                int nextMatch = hay.indexOf(needle, i);
                if (nextMatch == -1) {
                    break;
                }
                // The template is rebuilt for each match, with the same environment each time.
                String replacement = buildName(name);
                output.append(old.substring(i, nextMatch));
                output.append(replacement);
                i = nextMatch + searchStringLength;
            }
            // Appends the tail after the last match, or all of old when nothing matched.
            output.append(old.substring(i, old.length()));
            return output.toString();
        }

        private String replaceRegex(String old, Matcher matcher, NameEnvironment nameEnvironment) throws ParsingFailedException {
            int i = 0;
            StringBuilder output = new StringBuilder();
            // Only the first match may be empty; later zero-length matches are skipped. Example:
            // pattern x* on "ab" with template X gives "Xab", not "XaXbX".
            boolean firstIteration = true;
            while (true) {
                if (!matcher.find()) {
                    break;
                }
                if (!firstIteration) {
                    if (matcher.group().length() == 0) {
                        continue;
                    }
                }
                firstIteration = false;
                int nextMatch = matcher.start();
                String replacement = buildName(nameEnvironment);
                output.append(old.substring(i, nextMatch));
                output.append(replacement);
                // Copying resumes after the match; after an empty first match i stays where it
                // was, so no text is lost.
                i = nextMatch + matcher.group().length();
            }
            output.append(old.substring(i, old.length()));
            return output.toString();
        }

        /**
         * builds a name from the parsed template parts
         * @return
         */
        private String buildName(NameEnvironment nameEnvironment) throws ParsingFailedException {
            // Makes one value per part, in parse order, matching the template's slots; a failing
            // part aborts the whole name.
            List<String> values = new ArrayList<String>();
            for (ReplaceTemplateParser.Part part : parts) {
                values.add(part.get(nameEnvironment));
            }

            return formatter.a(values);
        }
    }

    /**
     * Receives the problems from performRename in the branch where no dialog is shown.
     */
    public interface ProblemHandler {
        void onProblems(BatchRenameMethod.ProblemsDuringBatchRenameException problems);
    }

    /**
     * Builds an HTML message for a parse error. When the error has a position, the expression is
     * shown in a pre block with a caret under that position.
     */
    public static DocumentOperationException toUserException(ParsingFailedException e, String details) {
        if (e.getPositionOfError() != -1) {
            String msg = "<html>";
            msg += "<b>";
            // Chooses the heading: "Syntax e" or "Semantic e" plus "rror", or "E" plus "rror" for
            // any other failure.
            msg += (e instanceof SyntaxException ? "Syntax e" : e instanceof SemanticsException ? "Semantic e" : "E") + "rror in \"Replace with\" expression.";
            msg += "</b><br><br>";
            msg += e.getMessage() + "<br><br>";
            msg += "<pre>" + details + "\n";
            // Adds one space per character before the error, so in the monospaced pre block the
            // caret sits under it; position 3 in "{ab}x" puts ^ beneath "}".
            for (int i = 0; i < e.getPositionOfError(); i++) {
                msg += " ";
            }
            msg += "^";
            msg += "</pre></html>";
            return new DocumentOperationException(msg, e);
        } else {
            String msg = "<html>";
            msg += "<b>Error in \"Replace with\" expression.</b><br><br>";
            msg += e.getMessage();
            msg += "</html>";
            return new DocumentOperationException(msg);
        }
    }
}
