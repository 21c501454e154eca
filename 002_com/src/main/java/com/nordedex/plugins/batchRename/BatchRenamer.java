/*
 * Applies a batch rename and provides the name generation it relies on. renameDocuments asks the
 * options for a rename method and a NameGenerator, runs the method, and sends rename problems to
 * one of two places: an information dialog on the Swing event thread, or the static errorHandler
 * when headless or under test. PatternRenamer is the generator. It can compile a regex, parses the
 * "Replace with" expression into a template plus parts through ReplacementParser, and renders
 * those parts for each input through a MatchContext. findDuplicateNames counts generated names so
 * that a NameCounter can number repeats, and SequentialCounter supplies running numbers; these
 * feed the dupNumber and countNumber qualifiers.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.TextTemplate;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.StringParseInput;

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

import unnamed.TokenParser;

/**
 * Does bulk renaming operations (BatchRenameMethod) on Documents.
 */
@SuppressWarnings("UnusedDeclaration")
public class BatchRenamer {
    /**
     * Static and shared by every call in the process. It is consulted only when running headless
     * or under test, and if it is null there, rename problems are dropped without any report.
     */
    public static ProblemHandler errorHandler = null;

    public static void renameDocuments(
            ProgressListener progress,
            BatchRenameOptions options) throws DocumentOperationException
    {

        BatchRenameMethod method = options.getSelectedRenameMethod();
        NameGenerator renamer = options.createRenamer();

        // Parse errors from apply become a DocumentOperationException and fail the operation,
        // while a ProblemsDuringBatchRenameException is only reported and the method returns
        // normally.
        try {
            method.apply(renamer, progress);
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException(e);
        } catch (BatchRenameMethod.ProblemsDuringBatchRenameException problems) {
            // No dialog can be shown headless or in tests, so the problems go to the registered
            // handler if one exists.
            if (com.nordedex.geneious.common.privateapi.Environment.isHeadless() || TestGeneious.isRunningTest()) {
                if (errorHandler != null) {
                    errorHandler.onProblems(problems);
                }
            } else {
                try {
                    // invokeAndWait blocks this thread until the dialog call on the event thread
                    // returns. Interruption or an exception raised inside the dialog is swallowed,
                    // so the rename still ends normally.
                    SwingUtilities.invokeAndWait(new Runnable() { @Override public void run() {
                        Dialogs.showMessageDialog(
                                problems.getDialogText(),
                                "Some names not renamed",
                                null, Dialogs.DialogIcon.INFORMATION);
                    }});
                } catch (InterruptedException ignore) {
                } catch (InvocationTargetException ignore) {}
                return;
            }
        }
    }

    /**
     * Package-private; it replaces the single shared handler for all later calls.
     */
    static void setErrorHandler(ProblemHandler handler) {
        BatchRenamer.errorHandler = handler;
    }

    /**
     * Generates every name the method would produce and returns only the names produced more than
     * once, each with its total count. Index 1 of getParts is taken as the generated name, and
     * items whose name cannot be produced are skipped. Example: names a, b, a, a give counts {a=3,
     * b=1} and the result {a=3}.
     */
    static Map<String, Integer> findDuplicateNames(ProgressListener progress, NameGenerator renameVisitor, BatchRenameMethod method) throws DocumentOperationException {
        Map<String, Integer> duplicates = new LinkedHashMap<String, Integer>();
        Set<String> countNameOccurrences;
        try {
            // Because this is a TreeSet, the pruned map built below lists duplicate names in
            // sorted string order, not in the order they were first seen.
            countNameOccurrences = new TreeSet<String>();

            int totalIterations = method.getCount();
            for (int i=0; i<totalIterations; i++) {
                String name;
                try {
                    List<String> parts = method.getParts(renameVisitor, i);
                    name = parts.get(1);
                } catch (BatchRenameMethod.CantGetNameException e) {
                    continue;
                }
                Integer nameCount = duplicates.get(name);
                if(nameCount == null) {
                    nameCount = 0;

                } else if(nameCount > 0) {  // name has been found before
                    countNameOccurrences.add(name);
                }

                duplicates.put(name, nameCount + 1);

                // Progress is reported only when i is a multiple of 50000 (0, 50000, 100000, ...).
                // A true result from setProgress is treated as cancellation.
                if ((i % 50000) == 0 && progress.setProgress(i + 1, totalIterations)) {
                    throw new DocumentOperationException.Canceled();
                }
            }

            // We'll make a new map, keeping the order of the "duplicate" names
            Map<String, Integer> pruned = new LinkedHashMap<String, Integer>();
            for (String name : countNameOccurrences) {
                pruned.put(name, duplicates.get(name));
            }

            return pruned;
        } catch (ParsingFailedException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Hands out successive numbers, starting at 1, for each name in the given map. The map is
     * copied, so later changes to the caller's map have no effect here.
     */
    static class NameCounter {
        private Map<String, Integer> names;
        private Map<String, Integer> nextNumbers;


        NameCounter(Map<String, Integer> names) {
            this.names = new LinkedHashMap<String, Integer>(names);
            nextNumbers = new LinkedHashMap<String, Integer>();
            for(String name : this.names.keySet()) {
                nextNumbers.put(name, 1);
            }
        }

        /**
         * Returns -1 for a name not in the map; otherwise it returns the current number and
         * advances it, so repeated calls for one name return 1, 2, 3. The read and update share
         * one synchronized block, so concurrent callers get distinct numbers.
         */
        public int nextDuplicateNumber(String name) {
            synchronized(this) {
                if(!names.containsKey(name)) {
                    return -1;
                }
                int val = nextNumbers.get(name);
                nextNumbers.put(name, ++val);
                return val - 1;
            }
        }

    }

    /**
     * Thread-safe running counter: next() returns 1, 2, 3, ... through getAndIncrement.
     */
    static class SequentialCounter {
        private AtomicInteger counter = new AtomicInteger(1);

        public int next() {
            return counter.getAndIncrement();
        }
    }

    /**
     * Keys that PatternRenamer.rename puts into the qualifiers map and that the {dup} and {count}
     * parts of ReplacementParser read back.
     */
    static final String DUP_NUMBER_PROPERTY = "dupNumber", COUNT_NUMBER_PROPERTY = "countNumber";


    /**
     * With ReplaceOptions, the rendered template replaces every occurrence of the pattern in the
     * input. Without them, the rendered template alone becomes the new name.
     */
    public static class PatternRenamer implements NameGenerator {
        private ReplaceOptions options;
        /**
         * Stays null unless the options ask for regex; replaceInString uses its nullness to choose
         * literal or regex replacement.
         */
        private Pattern pattern = null;
        private String inputName;

        private TextTemplate replacement;
        private List<ReplacementParser.ReplacementPart> parts;

        private NameCounter dupCounter;
        private SequentialCounter countCounter;

        /**
         * pattern is regex source when useRegex is set and a literal search string otherwise;
         * ignoreCase applies in both modes.
         */
        public static class ReplaceOptions {
            public final String pattern;
            public final boolean useRegex;
            public final boolean ignoreCase;
            public ReplaceOptions(String pattern, boolean useRegex, boolean ignoreCase) {
                this.pattern = pattern;
                this.useRegex = useRegex;
                this.ignoreCase = ignoreCase;
            }
        }

        /**
         * @param options
         *      the options
         * @param inputName
         *      the "Replace with" expression that new names are built from
         * @param knownProperties
         *      a set of property names that will be available at renaming time (i.e. the argument "tokens" in
         *      NameGenerator.rename() will have key/value pairs for all of these names).  Must include the
         *      standard values {@link #DUP_NUMBER_PROPERTY} and {@link #COUNT_NUMBER_PROPERTY} if relevant.
         * @param dupMap
         *      if this is non-null, inserting the value of {@link #DUP_NUMBER_PROPERTY} will be turned on and will
         *      get its values from this counter, which numbers each name that occurs more than once.
         *      See {@link #findDuplicateNames}
         * @param countProvider
         *      if this is non-null, the value of {@link #COUNT_NUMBER_PROPERTY} will come from this
         *      provider (the value is then available at renaming time in the "tokens" argument of
         *      {@link #rename}
         */
        public PatternRenamer(
                ReplaceOptions options,
                String inputName,
                Set<String> knownProperties,
                NameCounter dupMap,
                SequentialCounter countProvider
        ) throws ParsingFailedException, DocumentOperationException {
            this.options = options;

            if (this.options != null && options.useRegex) {
                try {
                    // UNICODE_CASE is added so case-insensitive matching also covers non-ASCII
                    // letters.
                    pattern = Pattern.compile(options.pattern, options.ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                } catch (PatternSyntaxException e) {
                    String message = e.getMessage();
                    String notes = "";
                    // Matches the message Java gives for an unescaped brace that does not form a
                    // valid repetition, and adds a hint on escaping it.
                    if (message.contains("Illegal repetition")) {
                        notes =
                                "In Java regex, braces are used in representing repetitions of groups of characters. " +
                                        "If you want to insert a brace character, escape it using \\{ or \\}";
                    }
                    throw new DocumentOperationException(
                    "<html>" +
                            "Java reports a syntax error in your regular expression." +
                    "<pre>" + e.getMessage().
                            replace("&", "&amp;").
                            replace("<", "&lt;").
                            replace(">","&gt;") +
                    "</pre>" +
                    "<br>" + notes +
                    "</html>");
                }
            }

            this.inputName = inputName;

            // Passes the compiled pattern (null for literal search) so the parser can derive a
            // group count from it; no extra token parsers are supplied. Errors in the expression
            // propagate as ParsingFailedException.
            ReplacementParser.ParseResult result = new ReplacementParser(Collections.<String, TokenParser<?>>emptyMap(), pattern, knownProperties).parse(new StringParseInput(inputName));
            this.replacement = result.text;
            this.parts = result.parts;

            dupCounter = dupMap;
            countCounter = countProvider;
        }


        public String getInputName() {
            return inputName;
        }


        @Override
        public String rename(String input, Map<String,String> qualifiers) throws ParsingFailedException {

            Matcher initMatcher = null;
            if(pattern != null) {
                initMatcher = pattern.matcher(input);
            }

            //We need to do this if we want to add the special {count} and {dup} properties, as
            //otherwise we are adding to the supplied Map.
            if(dupCounter != null || countCounter != null) {
                // Copies the map so the added keys do not leak into the caller's map.
                qualifiers = new LinkedHashMap<String, String>(qualifiers);
            }
            if(countCounter != null) {
                // Taken once per call, before either pass, so both passes see the same count
                // value.
                qualifiers.put(COUNT_NUMBER_PROPERTY, countCounter.next() + "");
            }

            String result = replaceInString(input, initMatcher, new MatchContext(initMatcher, qualifiers));
            if(dupCounter != null) {
                // A fresh matcher is needed because the first pass already ran find() to the end
                // on the first one.
                Matcher matcher = null;
                if(pattern != null) {
                    matcher = pattern.matcher(input);
                }
                // Looks up the name as rendered without a dup number, because dupNumber is not yet
                // in the qualifiers.
                int dupNum = dupCounter.nextDuplicateNumber(result);
                if(dupNum > 0) {
                    qualifiers.put(DUP_NUMBER_PROPERTY, dupNum + "");
                    return replaceInString(input, matcher, new MatchContext(matcher, qualifiers));
                }
            }

            return result;
        }

        private String replaceInString(String input, Matcher matcher, MatchContext context)
                throws ParsingFailedException {
            // With no search options the template is the entire name, and the input is not used.
            if(options == null) {
                return buildReplacement(context);
            }
            if(matcher == null) {
                return replaceLiteral(input, context);
            } else {
                return replaceMatches(input, matcher, context);
            }
        }

        /**
         * Replaces each non-overlapping occurrence of the literal pattern, scanning left to right.
         * With ignoreCase the search runs on lower-cased copies, while text is copied from the
         * original input and keeps its case. Example: input "AbcABC", pattern "bc" and template
         * "X" give "AXAX"; input "aaa" with pattern "aa" gives the template followed by "a".
         */
        private String replaceLiteral(String input, MatchContext context) throws ParsingFailedException {
            if (options == null) {
                throw new NullPointerException("Null replacement!");
            }
            if (options.pattern == null) {
                throw new NullPointerException("Null replacementString!");
            }
            if (input == null) {
                throw new NullPointerException("Null searchString!");
            }
            // An empty pattern would match at every position, so the input is returned unchanged;
            // an empty input has nothing to replace.
            if (options.pattern.length() == 0 || input.length() == 0) {
                return input;
            }

            final String lowerSearchPattern = options.ignoreCase ? options.pattern.toLowerCase() : options.pattern;
            final String lowerInput = options.ignoreCase ? input.toLowerCase() : input;

            final int lengthToSkip = lowerSearchPattern.length();
            int currentSearchPos = 0;

            StringBuilder result = new StringBuilder();

            while (true) {
                int matchPos = lowerInput.indexOf(lowerSearchPattern, currentSearchPos);
                if (matchPos == -1) {
                    // Then no more occurrences of the search pattern were found.
                    result.append(input.substring(currentSearchPos, input.length()));
                    break;
                }

                String replacement = buildReplacement(context);

                // We have found an occurrence of the search pattern.
                result.append(input.substring(currentSearchPos, matchPos));  // append the string up to the match
                result.append(replacement);                                 // append the replacement

                currentSearchPos = matchPos + lengthToSkip;                 // keep searching after the matched portion
            }

            return result.toString();
        }

        /**
         * Replaces every regex match of the matcher. The context holds this same matcher, so
         * {match} parts read the groups of the match currently found. An empty match is replaced
         * only when it is the first match. Example: pattern "x*" on "ab" with template "R" gives
         * "Rab".
         */
        private String replaceMatches(String input, Matcher matcher, MatchContext context) throws ParsingFailedException {

            int currentSearchPos = 0;

            StringBuilder result = new StringBuilder();
            boolean first = true;
            while(matcher.find()) {
                if(!first) {
                    // After the first match, empty matches are skipped.
                    if(matcher.group().length() == 0) {
                        continue;
                    }
                }

                int matchPos = matcher.start();

                String replacement = buildReplacement(context);

                // We have found an occurrence of the search pattern.
                result.append(input.substring(currentSearchPos, matchPos));  // append the string up to the match
                result.append(replacement);                                 // append the replacement

                currentSearchPos = matchPos + matcher.group().length();                 // keep searching after the matched portion

                first = false;
            }

            // Copies the tail after the last replaced match, or the whole input when nothing
            // matched.
            result.append(input.substring(currentSearchPos, input.length()));

            return result.toString();
        }

        /**
         * Renders each part in list order and fills the results into the template's placeholders.
         * This relies on parse having added parts in the same order as placeholders.
         */
        private String buildReplacement(MatchContext context) throws ParsingFailedException {
            List<String> partsRendered = new ArrayList<String>();
            for (ReplacementParser.ReplacementPart p : parts) {
                partsRendered.add(p.render(context));
            }

            return replacement.fill(partsRendered);
        }
    }

    /**
     * Turns a parse failure into an HTML message naming the error kind. When a position is known,
     * the expression is echoed in a pre block with a caret under the failing character; for
     * position 3, three spaces precede "^", marking the fourth character. Without a position only
     * the message is shown and the cause is not attached.
     */
    public static DocumentOperationException toDocumentException(ParsingFailedException pfe, String replacement) {
        if(pfe.getPositionOfError() != -1) {
                             String msg = "";
                             msg += "<html>";
                             if (pfe instanceof SyntaxException) {
                                 msg += "<b>Syntax e";
                             } else if (pfe instanceof SemanticsException) {
                                 msg += "<b>Semantic e";
                             } else {
                                 msg += "<b>E";
                             }
                             msg += "rror in \"Replace with\" expression.</b>";
                             msg += "<br><br>";
                             msg += pfe.getMessage();
                             msg += "<br><br>";
                             msg += "<pre>";
                             msg += replacement + "\n";
                             for (int i = 0; i < pfe.getPositionOfError(); i++) {
                                 msg += " ";
                             }
                             msg += "^";
                             msg += "</pre>";
                             msg += "</html>";

                             return new DocumentOperationException(msg, pfe);
                         } else {
                             String msg = "";
                             msg += "<html>";
                             msg += "<b>Error in \"Replace with\" expression.</b>";
                             msg += "<br><br>";
                             msg += pfe.getMessage();
                             msg += "</html>";

                             return new DocumentOperationException(msg);
            }

    }

    /**
     * Receives rename problems in place of the dialog when running headless or under test; it is
     * registered through setErrorHandler.
     */
    public static interface ProblemHandler {
        public void onProblems(BatchRenameMethod.ProblemsDuringBatchRenameException dialogText);
    }
}
