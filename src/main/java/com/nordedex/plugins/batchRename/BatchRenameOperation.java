/*
 * Renames a selection of documents in place, or the sequences that one selected alignment
 * references, by building a new name for each from the choices in BatchRenameOptions and saving
 * each renamed document. performOperation first swaps the alignment for its non-null referenced
 * documents when internal renaming is chosen, then asks the user to confirm. It then computes all
 * new names in one pass and only afterwards writes them, so cancelling during name building leaves
 * every document untouched. Names get the prefix and suffix, fall back to the current name when a
 * chosen field is missing, and are counted in a map so duplicates can be numbered.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jebl.util.ProgressListener;

class BatchRenameOperation extends DocumentOperation {
    /**
     * When true, every confirmation and warning dialog in performOperation is passed over as if
     * Continue were chosen; it starts false and is never assigned elsewhere in this class.
     */
    private boolean skipWarnings = false;

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Rename...", "Permanently rename sets of documents using the values from another column such as Organism")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit)
                .setProOnly(true);
    }

    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts documents of any plugin type, from one up to Integer.MAX_VALUE at once.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The field choices are gathered from the selected documents themselves, so the options
        // offered depend on what was selected.
        return new BatchRenameOptions(documents);
    }

    @Override
    public boolean isDocumentGenerator() {
        // The operation changes existing documents rather than creating new ones, and
        // performOperation returns null on every path.
        return false;
    }

    public String getUniqueId() {
        return "batchRename";
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        BatchRenameOptions renameOptions = (BatchRenameOptions)options;
        AnnotatedPluginDocument alignment = null;
        if(renameOptions.isRenameInternalSequences()) {
            assert annotatedDocuments.length == 1 : "More than one document selected, renameInternalSequences must be false";
            if(SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
                alignment = annotatedDocuments[0];
                AnnotatedPluginDocument alignmentPluginDocument = annotatedDocuments[0];
                SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)alignmentPluginDocument.getDocument();

                // Null entries are alignment rows with no referenced document; the loop below
                // strips all of them, because List.remove(Object) removes one occurrence per call
                // and returns false once none remain.
                List<AnnotatedPluginDocument> referencedSequences = alignmentDocument.getReferencedDocuments();
                while(referencedSequences.remove(null));

                // A list shorter than the row count means some rows will keep their names, and the
                // user may cancel here before anything changes.
                if(referencedSequences.size() != alignmentDocument.getNumberOfSequences() && !skipWarnings) {
                    Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Missing Referenced Sequences", null, Dialogs.DialogIcon.WARNING), "Some of the sequences in the selected alignment/tree do not reference original sequences. These sequence cannot and will not be renamed.");
                    if(!result.equals("Continue")) {
                        return null;
                    }
                }
                // From here on the referenced sequences are the documents to rename, while the
                // alignment itself stays in alignment so it can be saved at the end.
                annotatedDocuments = referencedSequences.toArray(new AnnotatedPluginDocument[referencedSequences.size()]);
            }
            else {
                assert false : "Non-alignment selected, renameInternalSequences must be false";
            }
        }

        if(!skipWarnings) {
            // The preview uses field labels rather than values; for example, a prefix X_ and a
            // first part labelled Organism read X_Organism.
            Object result = confirmRename(renameOptions.getReplacementPreview(), annotatedDocuments.length);
            if(!"Continue".equals(result)) {
                return null;
            }
        }

        String prepend = renameOptions.getPrependText();
        String append = renameOptions.getAppendText();

        boolean appendNumber = renameOptions.isAppendUniqueNumber();
        List<String> newNames = new ArrayList<String>();
        HashMap<String, Integer> previousNames = new HashMap<String, Integer>();

        // Seeding both flags from skipWarnings means neither dialog appears when warnings are
        // skipped, and otherwise each appears at most once per run.
        boolean nullWarningShown = skipWarnings;
        boolean dupeNameWarningShown = skipWarnings;
        for (AnnotatedPluginDocument apd : annotatedDocuments) {
            // Null means the document lacks a value for at least one chosen field.
            String replacement = renameOptions.getNewName(apd);
            if (!nullWarningShown && replacement == null) {
                String toAsk = "Not all documents have " + renameOptions.getReplacementFieldsDescription() +
                        ". Do you wish to continue and only rename those with the required data? Additions to the beginning " +
                        "and end will still be made to all names.";
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Missing Data", null, Dialogs.DialogIcon.WARNING), toAsk);
                if (!result.equals("Continue")) {
                    return null;
                }
                nullWarningShown = true;
            }

            // A document with missing data keeps its current name, but it still gets the prefix
            // and suffix.
            if (replacement == null) {
                replacement = apd.getName();
            }
            replacement = prepend + replacement + append;

            // previousNames maps each final name to how often it has occurred so far, and newNames
            // keeps names in the same order as annotatedDocuments so they can be paired by index
            // later.
            if (previousNames.containsKey(replacement)) {
                if(!appendNumber && !dupeNameWarningShown) {
                    // When the container is a tree, duplicate names are refused with an exception
                    // instead of a dialog, before any name is written.
                    if (alignment != null && PhylogenyDocument.class.isAssignableFrom(alignment.getDocumentClass())){
                        throw new DocumentOperationException("Renaming will produce some documents with identical names and you have chosen not to append a unique number to these. Tree documents do not support identical names so the operation must be canceled.");
                    } else {
                        Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Duplicate Names", null, Dialogs.DialogIcon.WARNING), "Renaming will produce some documents with identical names. You have chosen not to append a unique number to these, so the names will remain identical.");
                        if (!result.equals("Continue")) {
                            return null;
                        }
                    }
                    dupeNameWarningShown = true;
                }
                int count = previousNames.get(replacement);
                // Second occurrence of this name: number the first occurrence with 1
                if (count == 1 && appendNumber) {
                    // Example for three names A with numbering on: the second A finds count 1, so
                    // the earlier entry is rewritten at its index as A 1, the count becomes 2 and
                    // this one becomes A 2; the third becomes A 3.
                    int pos = newNames.indexOf(replacement);
                    newNames.remove(pos);
                    // An empty name is numbered without a space, so three empty names become 1, 2
                    // and 3.
                    newNames.add(pos, replacement + (replacement.length() > 0 ? " 1" : "1"));
                }
                previousNames.put(replacement, ++count);
                if (appendNumber) {
                    if (replacement.length() > 0) {
                        replacement += " ";
                    }
                    replacement += count;
                }
            } else {
                previousNames.put(replacement, 1);
            }
            newNames.add(replacement);
        }

        // Each document is saved as soon as it is renamed, so cancelling partway leaves earlier
        // documents renamed and later ones unchanged.
        progressListener.setMessage("Renaming");
        progressListener.setIndeterminateProgress();
        for (int i = 0; i < annotatedDocuments.length; i++) {
            if(progressListener.isCanceled()) {
                return null;
            }
            annotatedDocuments[i].setName(newNames.get(i));
            annotatedDocuments[i].save();
        }
        // The alignment is saved last, after its referenced sequences have been renamed.
        if (alignment != null) {
            alignment.save();
        }
        return null;
    }

    /**
     * Returns the label of the button the user chose, which performOperation compares with
     * Continue.
     */
    private static Object confirmRename(String replacementPreview, int count) {
        String toAsk = "This operation cannot be undone, and will produce "
                + describeFormat(replacementPreview)
                +  " Are you sure you want to rename the "
                + count + " selected documents?";
        return Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Confirm Batch Rename", null, Dialogs.DialogIcon.WARNING), toAsk);
    }

    private static String describeFormat(String replacementPreview) {
        // An empty preview arises only when replacing is on with no parts or delimiter and no
        // prefix or suffix, so every name would be empty apart from any duplicate numbering.
        if(replacementPreview.equals("")) {
            return "empty names.  ";
        }
        return "names of the following format:\n\n" + replacementPreview + "\n\n";
    }
}
