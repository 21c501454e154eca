/*
 * Renames the selected documents, or their internal sequences, by searching one chosen field's
 * current value for a literal or regular-expression pattern and replacing each match with the
 * result of parsing the "Replace with" template. performOperation builds one placeholder map that
 * the template parser reads. It holds arithmetic, count, dup, $, @ and match, and $, @ and match
 * are rebound for each target before its name is computed. Names that used the dup placeholder get
 * a second parse that numbers repeated names. The user then sees a preview, and applyRenames
 * writes the names and saves each affected document once.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.parsing.ConstantFunction;
import com.nordedex.plugins.batchRename.parsing.CounterValueParser;
import com.nordedex.plugins.batchRename.parsing.FunctionParser;
import com.nordedex.plugins.batchRename.parsing.GroupFunction;
import com.nordedex.plugins.batchRename.parsing.NameSubstitutionParser;
import com.nordedex.plugins.batchRename.parsing.NamedPlaceholderParser;
import com.nordedex.plugins.batchRename.parsing.ParseInput;
import com.nordedex.plugins.batchRename.parsing.Parser;
import com.nordedex.plugins.batchRename.parsing.ParserAdapter;
import com.nordedex.plugins.batchRename.parsing.ParserUtils;
import com.nordedex.plugins.batchRename.parsing.ParsingFailedException;
import com.nordedex.plugins.batchRename.parsing.SemanticsException;
import com.nordedex.plugins.batchRename.parsing.SyntaxException;
import com.nordedex.plugins.batchRename.parsing.TemplateParser;
import com.nordedex.plugins.batchRename.renamefield.RenameField;
import com.nordedex.plugins.batchRename.renamefield.RenameFieldFactory;
import com.nordedex.plugins.batchRename.renamefield.SourceAnnotationRenameField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class BatchRenameOperation extends DocumentOperation {

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Rename...", "Permanently rename sets of documents using the values from another column such as Organism")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type, with no upper limit beyond
        // Integer.MAX_VALUE.
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new BatchRenameOptions(documents);
    }

    /**
     * The documents are changed in place, and performOperation returns null rather than new
     * documents.
     */
    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "batchRename";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocs, ProgressListener progress, Options options) throws DocumentOperationException {
        BatchRenameOptions ourOptions = (BatchRenameOptions) options;
        // In basic mode the advanced fields are first derived from the basic ones, because every
        // value read below comes from the advanced settings.
        if (!ourOptions.getIsAdvancedMode()) {
            ourOptions.updateAdvancedToMatchBasic();
        }
        RenameField fieldToRename = ourOptions.getFieldToRename();
        boolean renameInternalSequence = ourOptions.getRenameInternalSequences();
        final List<RenameField> renameFields = RenameFieldFactory.getRenameFields(annotatedDocs, renameInternalSequence);

        // Progress is split into two subtasks: preparing the preview, then renaming.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
        compositeProgress.beginSubtask("Preparing Preview...");

        // This one map is shared by reference with every parser built below, so later put calls
        // (count, dup, $, @, match) are visible to simpleParser without rebuilding it.
        Map map = new TreeMap();
        ParserUtils.registerArithmetic(map);
        Parser<String> simpleParser = new TemplateParser(map);
        String pattern = ourOptions.getReplaceWhat();
        String replacePattern = ourOptions.getReplaceWith();
        boolean ignoreCase = ourOptions.ignoreCase();
        boolean regex = ourOptions.isRegex();

        // The counter starts at 1 and is bumped once per target after its name is computed, so the
        // first target sees 1, the second 2, and so on.
        final CounterValueParser counterValueParser = new CounterValueParser(map, 1);

        map.put("count", counterValueParser);
        final String DUP_RENAME = "dupRename";
        boolean removedDups = false;
        NamedPlaceholderParser dupValueParser = new NamedPlaceholderParser(DUP_RENAME, map, false);
        map.put("dup", dupValueParser);
        // Counts how many dup-using targets produced each new name; an Integer[] is used as a
        // mutable box so the count can be bumped in place.
        Map<String, Integer[]> nameCountMap = new TreeMap<String, Integer[]>();

        List<Integer> dupIndices = new ArrayList<Integer>();
        List<RenameTarget> renameTargets = RenameTargetFactory.createRenameTargets(renameInternalSequence, annotatedDocs, false);
        List<String> originalNames = new ArrayList<String>();
        List<String> newNames = new ArrayList<String>();
        for (int i = 0; i < renameTargets.size(); i++) {
            // Cancelling during preview preparation returns null before anything is renamed.
            if (compositeProgress.setProgress(i, renameTargets.size())) {
                return null;
            }
            RenameTarget renameTarget = renameTargets.get(i);
            String value = renameTarget.getValue(fieldToRename);
            // A missing field value becomes "", which sends both replace methods into their
            // empty-name branch.
            String oldName = value != null ? value : "";

            originalNames.add(oldName);
            Map<String, String> namedVariables = new TreeMap<String, String>();
            Map<String, String> sourceVariables = new TreeMap<String, String>();
            // Source-annotation fields are keyed by qualifier key for the @ placeholder; all other
            // fields are keyed by field name for $; null values become "".
            for (RenameField renameField : renameFields) {
                if (renameField instanceof SourceAnnotationRenameField) {
                    sourceVariables.put(((SourceAnnotationRenameField) renameField).getSourceQualifierKey(), renameField.getValue(renameTarget) == null ? "" : renameField.getValue(renameTarget));
                } else {
                    namedVariables.put(renameField.getName(), renameField.getValue(renameTarget) == null ? "" : renameField.getValue(renameTarget));
                }
            }

            // rebuilt for each target with that target's field values
            map.put("$", new NameSubstitutionParser(map, namedVariables));
            map.put("@", new NameSubstitutionParser(map, sourceVariables));

            String newName = null;
            try {
                if (regex) {
                    // The pattern is recompiled for each target; case-insensitive mode also sets
                    // UNICODE_CASE so non-ASCII letters fold too.
                    Pattern p = Pattern.compile(pattern, ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
                    Matcher m = p.matcher(oldName);
                    // match wraps the same Matcher that replaceRegex advances, so a template
                    // evaluated for a match can read that match's groups.
                    map.put("match", new FunctionParser<Matcher>(map, new GroupFunction(m)));
                    newName = replaceRegex(oldName, m, replacePattern, simpleParser);
                } else {
                    newName = replaceLiteral(oldName, pattern, replacePattern, ignoreCase, simpleParser);
                }
            } catch (ParsingFailedException e) {
                // reportParsingError always throws, so a parse failure aborts the whole operation.
                reportParsingError(e, replacePattern);
            }
            counterValueParser.setValue(counterValueParser.getValue() + 1);
            // isUsed reports whether this target's template used dup; resetting it afterwards
            // keeps the next target's check independent.
            if (dupValueParser.isUsed()) {
                removedDups = true;
                dupIndices.add(i);
                Integer[] count = nameCountMap.get(newName);
                if (count == null) {
                    count = new Integer[]{0};
                    nameCountMap.put(newName, count);
                }
                nameCountMap.get(newName)[0]++;
                dupValueParser.setUsed(false);
            }
            newNames.add(newName);
        }

        if (removedDups) {
            // The copy shares keys with nameCountMap, but every value is replaced by a fresh {1}
            // box, so the running counters never disturb the totals.
            Map<String, Integer[]> currentDupCountMap = new TreeMap<String, Integer[]>(nameCountMap);
            for (Map.Entry<String, Integer[]> stringEntry : currentDupCountMap.entrySet()) {
                stringEntry.setValue(new Integer[]{1});
            }

            // After clearing, only dupRename is bound, and simpleParser still reads this same map;
            // the first-pass name of each dup target is parsed again with that binding.
            map.clear();
            ConstantFunction<String> dupOption = new ConstantFunction<String>("");
            map.put(DUP_RENAME, new FunctionParser<String>(map, dupOption));

            for (Integer dupIndex : dupIndices) {
                if (progress.isCanceled()) {
                    return null;
                }
                String oldName = newNames.get(dupIndex);
                String dupIndex2;
                // A name produced more than once is numbered in order. For example, three targets
                // yielding "A" get 1, 2 and 3, passed through padLeft with getIndex() when that is
                // not -1. A name produced only once gets an empty string.
                if (nameCountMap.get(oldName)[0] > 1) {
                    dupIndex2 = "" + currentDupCountMap.get(oldName)[0];
                    if (dupValueParser.getIndex() != -1) {
                        dupIndex2 = ParserUtils.padLeft(dupIndex2, dupValueParser.getIndex());
                    }
                    currentDupCountMap.get(oldName)[0]++;
                    dupOption.setValue(dupIndex2);
                } else {
                    dupOption.setValue("");
                }

                try {
                    newNames.set(dupIndex, simpleParser.parse(new ParseInput(newNames.get(dupIndex))));
                } catch (ParsingFailedException e) {
                    // Failures in this second parse are wrapped in a generic message instead of
                    // going through reportParsingError.
                    throw new DocumentOperationException("Batch renamed failed", e);
                }
            }
        }

        // The preview is skipped under tests; any answer but "Continue", including closing the
        // dialog, cancels.
        if (!TestGeneious.isRunningTest() && !"Continue".equals(showPreviewDialog(originalNames, newNames))) {
            throw new DocumentOperationException.Canceled();
        }
        compositeProgress.beginSubtask("Renaming Documents...");
        // Fields that flag themselves get a second confirmation, which the user can suppress
        // through the don't-show-again key.
        if (fieldToRename.warnAgainstRenamingThisField()) {
            String[] names = {"Continue", "Cancel"};
            Dialogs.DialogOptions options1 = new Dialogs.DialogOptions(names, "Batch Rename");
            String reallyRename = "This value in this field may have come from an external source and should not be renamed. Rename anyway?";
            if ("Cancel".equals(Dialogs.showDialogWithDontShowAgain(options1, reallyRename, "batchRenameOperation.checkboxForRename", "Don't show me this again"))) {
                throw new DocumentOperationException.Canceled();
            }
        }
        applyRenames(compositeProgress, renameTargets, newNames, fieldToRename);
        return null;
    }

    /**
     * Builds an HTML error message and always throws. When the position is known, the input is
     * echoed in a pre block with a caret under the failing character; for example, position 4
     * gives four spaces then ^. The prefix "Syntax e", "Semantic e" or "E" is joined to "rror" to
     * form the heading.
     */
    private void reportParsingError(ParsingFailedException e, String userInput) throws DocumentOperationException {
        if (e.getPositionOfError() != -1) {
            String errorMessage = "";
            errorMessage += "<html><b>";
            errorMessage += (e instanceof SyntaxException ? "Syntax e" : (e instanceof SemanticsException ? "Semantic e" : "E")) + "rror in \"Replace with\" expression.</b><br><br>";
            errorMessage += e.getMessage() + "<br><br>";
            errorMessage += "<pre>" + userInput + "\n";
            for (int i = 0; i < e.getPositionOfError(); i++) {
                errorMessage += ' ';
            }
            errorMessage += "^</pre></html>";
            throw new DocumentOperationException(errorMessage);
        } else {
            throw new DocumentOperationException("<html><b>Unknown error in \"Replace with\" expression.</b><br><br>" + e.getMessage() + "</html>");
        }
    }

    /**
     * Replace the regular expression matches found by <code>m</code> in <code>originalName</code> with value of <code>replacementPattern</code>,
     * which is treated as an expression to be parsed by <code>simpleParser</code>.
     */
    private String replaceRegex(String originalName, Matcher m, String replacementPattern, Parser<String> simpleParser) throws ParsingFailedException {
        // The template is parsed anew for each match, so placeholders such as match can yield a
        // different value each time.
        int start = 0;
        StringBuffer result = new StringBuffer("");
        String replacement = null;
        // For an empty name, the whole result is one parse of the template if the pattern matches
        // there (for example "^"), otherwise "".
        if (originalName.length() == 0) {
            if (m.find()) {
                return new ParserAdapter<String>(simpleParser).parse(replacementPattern);
            }
            return "";
        }
        while (true) {
            if (m.find()) {
                // Zero-length matches are skipped, so a pattern like "x*" does not insert the
                // replacement between every character. find() itself moves past an empty match, so
                // the loop still ends.
                if (m.group().length() == 0) continue;
                int i = m.start();
                replacement = new ParserAdapter<String>(simpleParser).parse(replacementPattern);
                result.append(originalName.substring(start, i));
                result.append(replacement);
                // Text between matches is copied from the original name, and start moves past the
                // matched text.
                start = i + m.group().length();
            } else {
                break;
            }
        }
        // Whatever follows the last match is copied through unchanged.
        result.append(originalName.substring(start, originalName.length()));
        return result.toString();
    }

    private String replaceLiteral(String originalName, String pattern, String replacementPattern, boolean ignoreCase, Parser<String> simpleParser) throws ParsingFailedException {
        // For an empty name, an empty pattern yields one parse of the template; any other pattern
        // yields "".
        if (originalName.length() == 0) {
            if (pattern.length() == 0) {
                return new ParserAdapter<String>(simpleParser).parse(replacementPattern);
            } else {
                return "";
            }
        }
        // Case-insensitive search lowercases both strings for indexOf, but the output slices the
        // untouched original, so unmatched text keeps its case. For example, "AbcAB" with "ab"
        // matches at 0 and 3, giving replacement + "c" + replacement.
        String p = ignoreCase ? pattern.toLowerCase() : pattern;
        String s = ignoreCase ? originalName.toLowerCase() : originalName;
        int plength = p.length();
        int start = 0;
        StringBuffer result = new StringBuffer("");
        String replacement = null;
        while (true) {
            int i = s.indexOf(p, start);
            if (i == -1) {
                break;
            }
            replacement = new ParserAdapter<String>(simpleParser).parse(replacementPattern);
            result.append(originalName.substring(start, i));
            result.append(replacement);
            start = i + plength;
        }
        result.append(originalName.substring(start, originalName.length()));
        return result.toString();
    }

    /**
     * Renames each target whose new name is not null and collects the documents each rename
     * returns. Each distinct document is saved once, through a HashSet, even if several of its
     * sequences were renamed.
     */
    private static void applyRenames(ProgressListener progressListener, List<RenameTarget> renameTargets, List<String> values, RenameField renameField) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = new NullIgnoringList<AnnotatedPluginDocument>(new AnnotatedPluginDocument[0]);
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, renameTargets.size());
        for (int i = 0; i < renameTargets.size(); i++) {
            compositeProgressListener.beginSubtask();
            // Cancelling returns before the save loop, so renames already applied in this call are
            // not saved here.
            if (progressListener.isCanceled()) {
                return;
            }
            if (values.get(i) != null) {
                documents.addAll(renameTargets.get(i).rename(values.get(i), renameField));
            }
        }
        for (AnnotatedPluginDocument doc : new HashSet<AnnotatedPluginDocument>(documents)) {
            doc.saveDocument();
        }
    }


    /**
     * Builds an HTML warning listing at most the first 50 old/new name pairs in a table, and
     * returns the button the user chose.
     */
    private static Object showPreviewDialog(List<String> originalNames, List<String> names) {
        String longString = "<html><p>This operation cannot be undone.</p>"
                + "<p>Preview"
                + (names.size() > 50 ? "ing the first 50 renames" : "")
                + ":</p><br>";

        longString += "<center>";
        longString += "<table border=\"1\" border-width=\"thin\">"
                + "<tr>"
                + "<th border=\"1\" border-width=\"thin\">Old name</th>" + "<th border=\"1\" border-width=\"thin\">New name</th>"
                + "</tr>";
        for (int i = 0; i < Math.min(originalNames.size(), 50); i++) {
            String original = originalNames.get(i);
            longString += "<tr><td border=\"1\" border-width=\"thin\">" + original + "</td><td border=\"1\" border-width=\"thin\">" + names.get(i) + "</td></tr>";
        }
        longString += "</table>";
        longString += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        longString += "</center>";
        longString += "</html>";

        return Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Confirm Batch Rename", null,
                Dialogs.DialogIcon.WARNING), longString);
    }
}
