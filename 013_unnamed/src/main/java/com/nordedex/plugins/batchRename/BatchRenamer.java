/*
 * Computes a new name for each document of a rename source, shows a preview, and writes the names
 * back once the user confirms. A first pass reads each old name and registers that document's user
 * keywords as macros. It then replaces the search text, literal or regex, with the evaluated
 * "Replace with" expression and notes which results used the dup macro. A second pass gives
 * colliding dup names a running number through the dupRename macro. Progress is split into two
 * subtasks, and a cancel during either pass returns before any name is written.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.parsing.MacroUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.CountMacro;
import com.nordedex.utilities.parsing.implementations.DelegateMacro;
import com.nordedex.utilities.parsing.implementations.DuplicateMacro;
import com.nordedex.utilities.parsing.implementations.Expression;
import com.nordedex.utilities.parsing.implementations.ExpressionEvaluator;
import com.nordedex.utilities.parsing.implementations.MatcherValue;
import com.nordedex.utilities.parsing.implementations.SemanticsException;
import com.nordedex.utilities.parsing.implementations.TextValue;
import com.nordedex.utilities.parsing.implementations.ValueMacro;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.EditableOption;
import unnamed.PropertyOption;
import unnamed.RenameSource;
import unnamed.Resolver;

/**
 * Perform Batch Renaming for Geneious.
 */
public class BatchRenamer {
    public static <U extends Exception> void performBatchRename(ProgressListener progressListener, BatchRenameOptions<U> options) throws U, DocumentOperationException {
        final RenameSource source = options.getRenameSource();
        EditableOption option = options.getNameOption();
        List<PropertyOption> properties = options.getUserOptions();
        String searchPattern = options.getSearchText();
        String replacement = options.getReplacement();
        boolean ignoreCase = options.isIgnoreCase();
        boolean useRegex = options.isUseRegex();

        // Two subtasks: calculating names, then renaming.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        // One shared keyword table; every macro is given this map so it can look up other
        // keywords, and the resolver evaluates against it.
        Map macros = new TreeMap();
        MacroUtilities.addDefaultMacros(macros);
        Resolver<String> resolver = new KeywordResolver(macros);
        // Bumped by one after each document's name is computed, so later documents see a higher
        // count.
        CountMacro count = new CountMacro(macros, 1);
        macros.put("count", count);
        // Names built with dup are resolved again in the second pass against a map holding only
        // dupRename, which is how the numbers get filled in.
        DuplicateMacro dupMacro = new DuplicateMacro("dupRename", macros, false);
        macros.put("dup", dupMacro);


        // Iterate through and get the new names
        Map<String, Integer[]> newNameCount = new TreeMap<String, Integer[]>();

        List<Integer> duplicateIndices = new ArrayList<Integer>();// Keep track of indices with duplicates
        List<String> newNames = new ArrayList<String>();
        List<String> oldNames = new ArrayList<String>();
        int numDocs = source.getDocumentCount();
        compositeProgress.beginSubtask("Calculating names...");
        for (int i = 0; i < numDocs; i++) {
            String o = option.getValueGetter().getValue(i, option.getKey());
            // setProgress returning true means the user cancelled; nothing has been renamed yet.
            if (compositeProgress.setProgress(i, numDocs)) {
                return;
            }
            String oldName;
            // A missing name is treated as the empty string, which the replace helpers handle
            // specially.
            if (o == null) {
                oldName = "";
            } else {
                oldName = o;
            }
            oldNames.add(oldName);

            // Add the user defined options to the macro list
            List<String> userOptions = new LinkedList<String>();
            if (properties != null) {
                for (PropertyOption optionValue : properties) {
                    // Runs for every document, which works only because the user keywords are
                    // removed again at the end of each iteration.
                    if (macros.containsKey(optionValue.getKeyword())) {
                        throw new IllegalStateException("The keyword '" + optionValue.getKeyword() + "' already has a meaning " +
                                "in Batch Rename. The new meaning cannot override the existing one");
                    }
                    userOptions.add(optionValue.getKeyword());

                    // The value is fetched per document index, so each document sees its own
                    // property under the same keyword.
                    macros.put(optionValue.getKeyword(), new ValueMacro(optionValue.getValueGetter().getValue(i, optionValue.getKeyword()), macros));
                }
            }

            String newName = null;
            try {
                if (useRegex) {
                    try {
                        // The pattern is recompiled for each document; case-insensitive mode also
                        // folds Unicode case.
                        Pattern regex = Pattern.compile(searchPattern, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);

                        Matcher matcher = regex.matcher(oldName);
                        // Exposes the current matcher under the keyword match, replacing the
                        // previous document's entry.
                        macros.put("match", new DelegateMacro(macros, new MatcherValue(matcher)));

                        newName = replaceRegex(oldName.toString(), matcher, replacement, resolver);
                    } catch (PatternSyntaxException e1) {
                        e1.printStackTrace();

                        String extraMessage = "";

                        String errorDescription = e1.getMessage();
                        // Unescaped braces are the usual cause of this message, so a hint is
                        // appended.
                        if (errorDescription.contains("Illegal repetition")) {
                            extraMessage =
                                    "In Java regex, braces are used in representing repetitions of groups of characters. " +
                                            "If you want to insert a brace character, escape it using \\{ or \\}";
                        }
                        throw new DocumentOperationException(
                                "<html>" +
                                        "Java reports a syntax error in your regular expression." +
                                        "<pre>" + e1.getMessage().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</pre>" +
                                        "<br>" + extraMessage +
                                        "</html>");

                    }
                } else {
                    newName = replaceLiteral(oldName.toString(), searchPattern, replacement, ignoreCase, resolver);
                }
            } catch (ParsingFailedException e) {
                // reportParsingError always throws, so the loop never continues with a null
                // newName from this path.
                reportParsingError(e, replacement);
            }

            count.setCount(count.getCount() + 1);
            if (dupMacro.wasUsed()) {
                duplicateIndices.add(i);
                // Example: if three dup-using documents all produce "A", the counter for "A" ends
                // at 3.
                if (newNameCount.get(newName) == null) {
                    Integer[] currentCount = {0};
                    newNameCount.put(newName, currentCount);
                }

                Integer[] currentCoutn = newNameCount.get(newName);
                currentCoutn[0]++;
                // Reset so the next document's use of dup is detected on its own.
                dupMacro.setUsed(false);
            }

            newNames.add(newName);

            //remove the user defined options from the macro list
            for (String optionValue : userOptions) {
                // Removing the keywords keeps them from leaking into the next document and from
                // tripping the collision check above.
                macros.remove(optionValue);
            }
        }

        // We now need to add the numbers to the duplicate names
        if (duplicateIndices.size() != 0)  {
            // Keep track of the current count
            TreeMap<String, Integer[]> currentCountMap = new TreeMap<String, Integer[]>(newNameCount);
            // Every name's running number restarts at 1 for the second pass.
            for (Map.Entry entry : currentCountMap.entrySet()) {
                entry.setValue(new Integer[]{1});
            }

            // From here on only dupRename is defined, so other keywords in the stored names can no
            // longer resolve.
            macros.clear();
            TextValue dup = new TextValue("");
            macros.put("dupRename", new DelegateMacro(macros, dup));

            for (int dupIndex : duplicateIndices) {
                if (progressListener.isCanceled()) {
                    return;
                }

                String newName = newNames.get(dupIndex);
                // Only names shared by two or more dup-using documents are numbered, in document
                // order: three "A" names get 1, 2 and 3. A unique name gets empty text. Digits are
                // padded to dupMacro's padding unless that padding is -1.
                if (newNameCount.get(newName)[0] > 1) {
                    String digits = "" + currentCountMap.get(newName)[0];
                    if (dupMacro.getPadding() != -1) {
                        // Apply padding
                        digits = MacroUtilities.pad(digits, dupMacro.getPadding());
                    }
                    currentCountMap.get(newName)[0]++;
                    dup.setText(digits);
                } else {
                    dup.setText("");
                }

                try {
                    // The name from the first pass is parsed again as an expression, so dupRename
                    // is replaced by the current digits.
                    newNames.set(dupIndex, resolver.resolve(new Expression(newNames.get(dupIndex))));
                } catch (ParsingFailedException e) {
                    throw new DocumentOperationException("Batch renamed failed", e);
                }
            }
        }

        // Under tests the preview dialog is skipped and renaming goes ahead; a declined preview
        // aborts with Canceled.
        if (!TestGeneious.isRunningTest() && !confirmPreview(oldNames, newNames)) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgress.beginSubtask("Renaming...");
        for (int i = 0; i < numDocs; i++) {
            // Update the progress bar
            if (compositeProgress.setProgress(i + 1, numDocs)) {
                return;
            }

            // Documents whose name is not editable keep their old name silently.
            if (option.getEditableChecker().isEditable(i, option.getKey())) {
                option.getValueSetter().setValue(i, option.getKey(), newNames.get(i));
            }
        }
        compositeProgress.setComplete();
    }

    private static void reportParsingError(ParsingFailedException e, String replacement) throws DocumentOperationException {
        // -1 means the parser gave no position; otherwise a caret is drawn under the replacement
        // text at the failing character.
        if (e.getPositionOfError() != -1) {
            String errorText = "";

            errorText += "<html><b>" +

                    (e instanceof SyntaxException ? "Syntax e" : e instanceof SemanticsException ? "Semantic e" : "E") +
                    "rror in \"Replace with\" expression.</b><br><br>" + e.getMessage()
                    + "<br><br><pre>" + replacement + "\n";

            for (int i = 0; i < e.getPositionOfError(); i++) {
                errorText += ' ';
            }

            errorText += "^</pre></html>";

            throw new DocumentOperationException(errorText);
        } else {
            throw new DocumentOperationException("<html><b>Unknown error in \"Replace with\" expression.</b><br><br>" + e.getMessage() + "</html>");
        }
    }

    // Replaces using literals
    private static String replaceLiteral(String oldName, String searchPattern, String replacement, boolean ignoreCase, Resolver<String> resolver)
            throws ParsingFailedException {
        // An empty name becomes the evaluated replacement only when the search text is empty too;
        // otherwise it stays empty.
        if(oldName.length() == 0) {
            if(searchPattern.length() == 0) {
                return (String) new ExpressionEvaluator(resolver).evaluate(replacement);
            }
            return "";
        }
        // Both sides are lowercased for case-insensitive search, but the text copied into the
        // result comes from the original name.
        String pattern = ignoreCase ? searchPattern.toLowerCase() : searchPattern;
        String name = ignoreCase ? oldName.toLowerCase() : oldName;

        int patternLength = pattern.length();
        int previous = 0;

        // An empty search text matches everywhere without advancing, so nothing is replaced
        if(patternLength == 0) {
            return oldName;
        }

        StringBuffer buffer = new StringBuffer("");

        while(true) {
            int i = name.indexOf(pattern, previous);
            if(i == -1) {
                break;
            }
            // The replacement is evaluated again at every match, so a name with two matches gets
            // two separate evaluations of the expression.
            ExpressionEvaluator replacementResolver = new ExpressionEvaluator(resolver);
            String escaped = (String) replacementResolver.evaluate(replacement);
            buffer.append(oldName.substring(previous, i));
            buffer.append(escaped);
            // Resumes after the match, so matches never overlap: "aaa" with search "aa" replaces
            // only once.
            previous = i+patternLength;
        }
        buffer.append(oldName.substring(previous, oldName.length()));

        return buffer.toString();
    }

    private static String replaceRegex(String oldName, Matcher matcher, String replacement, Resolver<String> resolver) throws ParsingFailedException {
        int previous = 0;

        StringBuffer buffer = new StringBuffer("");

        // An empty name is replaced as a whole only when the pattern can match the empty string,
        // such as ".*".
        if(oldName.length() == 0) {
            if(matcher.find()) {
                return (String) new ExpressionEvaluator(resolver).evaluate(replacement);
            }
            return "";
        }

        while(true) {
            if(!matcher.find()) {
                break;
            }

            // For zero length matches, don't replace. And prevent infinite loop too
            if(matcher.group().length() == 0) {
                // find() moves past an empty match by itself, so skipping here neither replaces it
                // nor loops forever.
                continue;
            }
            int i = matcher.start();
            ExpressionEvaluator replacementResolver = new ExpressionEvaluator(resolver);
            String escaped = (String) replacementResolver.evaluate(replacement);
            buffer.append(oldName.substring(previous, i));
            buffer.append(escaped);
            // Text between matches is copied from previous, which moves to the end of each
            // replaced match.
            previous = i+matcher.group().length();
        }
        buffer.append(oldName.substring(previous, oldName.length()));

        return buffer.toString();
    }

    private static boolean confirmPreview(final List<? extends CharSequence> oldNames, final List<? extends CharSequence> newNames) {
        // At most 20 rows are previewed, whatever the document count.
        final int maxPreview = Math.min(oldNames.size(), 20);

        final AtomicBoolean accepted = new AtomicBoolean();
        // The dialog is shown on the Swing event thread; the AtomicBoolean carries the user's
        // answer back to this thread.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                accepted.set(Dialogs.showOptionsDialog(new BatchRenamePreviewOptions(oldNames, newNames, maxPreview),
                        "Confirm Batch Rename", false, null));
            }
        });

        return accepted.get();
    }
}
