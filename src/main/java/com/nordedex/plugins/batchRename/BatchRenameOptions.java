/*
 * Builds the option panel for batch renaming and turns the user's choices into new names. The
 * constructor decides from the selection whether to offer renaming the contents of a single tree
 * or alignment, and in that case gathers field choices from the referenced sequences instead of
 * from the selected document. Each name is built as first part, delimiter, then second part, where
 * a part is a RenameField read from the document and the none value leaves that slot empty. The
 * operation adds the prefix and suffix itself, while getReplacementPreview and
 * getReplacementFieldsDescription walk the same choices but show field labels for dialogs.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

class BatchRenameOptions extends Options {
    /**
     * This name is shared by the none delimiter and the none field, and a choice with this name
     * adds nothing to a name.
     */
    static final String NONE = "none";

    /**
     * Each entry's name is the text inserted between the two parts, and its label is what the
     * combo box shows, with spaces spelled out.
     */
    private static final OptionValue[] DELIMITERS = new OptionValue[] {
            new OptionValue(NONE, NONE),
            new OptionValue(" ", "(space)"),
            new OptionValue("-", "-"),
            new OptionValue(" - ", "(space)-(space)"),
            new OptionValue(".", "."),
            new OptionValue(",", ","),
            new OptionValue(", ", ",(space)"),
            new OptionValue("_", "_"),
            new OptionValue("/", "/"),
            new OptionValue(":", ":"),
            new OptionValue("|", "|")
    };

    private final Options.BooleanOption replaceNamesOption;
    private final Options.ComboBoxOption<RenameField> replacementPartOneOption;
    private final Options.ComboBoxOption<OptionValue> replacementDelimiterOption;
    private final Options.ComboBoxOption<RenameField> replacementPartTwoOption;

    private final Options.StringOption appendTextOption;
    private final Options.BooleanOption appendOption;
    private final Options.StringOption prependTextOption;
    private final Options.BooleanOption prependOption;

    private final Options.BooleanOption appendUniqueNumberOption;
    /**
     * Null unless the selection is a single tree or alignment; isRenameInternalSequences treats
     * null as false.
     */
    private final BooleanOption renameInternalSequencesOption;

    public BatchRenameOptions(AnnotatedPluginDocument[] archives) throws DocumentOperationException {
        String renameInternalsMessage = null;
        if(archives.length == 1) {
            if(PhylogenyDocument.class.isAssignableFrom(archives[0].getDocumentClass())) {
                renameInternalsMessage = "Rename taxa in tree";
            }
            else if(SequenceAlignmentDocument.class.isAssignableFrom(archives[0].getDocumentClass())) {
                renameInternalsMessage = "Rename sequences in alignment";
            }
        }
        if(renameInternalsMessage != null) {
            // Defaults to true, so a single tree or alignment renames its sequences unless the
            // user unticks the box.
            this.renameInternalSequencesOption = addBooleanOption("renameInternalSequences", renameInternalsMessage, true);
            AnnotatedPluginDocument alignmentPluginDocument = archives[0];
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)alignmentPluginDocument.getDocument();
            // Field choices are then built from the referenced sequences, since those are the
            // documents that get renamed.
            List<AnnotatedPluginDocument> referencedSequences = alignmentDocument.getReferencedDocuments();
            while(referencedSequences.remove(null));  // Now with nulls removed
            archives = referencedSequences.toArray(new AnnotatedPluginDocument[referencedSequences.size()]);
        }
        else {
            this.renameInternalSequencesOption = null;
        }
        // As RenameFieldFactory builds it, index 0 of this list is the none entry, followed by
        // Name, Description and Date Created.
        List<RenameField> replacementFields = RenameFieldFactory.createRenameFields(archives);



        beginAlignHorizontally("", false);

        replaceNamesOption = addBooleanOption("replaceName", "Replace names with:", true);

        // The first part defaults to index 2, Description, and the second part at the later combo
        // defaults to index 0, none.
        replacementPartOneOption = addComboBoxOption("replacementPartOne", "", replacementFields, replacementFields.get(2));
        // Both parts and the delimiter are enabled only while Replace names is ticked.
        replaceNamesOption.addDependent(replacementPartOneOption, true);

        replacementDelimiterOption = addComboBoxOption("replacementDelimiter", "", DELIMITERS, DELIMITERS[0]);
        replaceNamesOption.addDependent(replacementDelimiterOption, true);

        replacementPartTwoOption = addComboBoxOption("replacementPartTwo", "", replacementFields, replacementFields.get(0));
        replaceNamesOption.addDependent(replacementPartTwoOption, true);

        endAlignHorizontally();

        beginAlignHorizontally(" ", true);

        prependOption = addBooleanOption("prepend", "Add to beginning of all names:", false);
        prependTextOption = addStringOption("prependText", "", "");
        prependOption.addDependent(prependTextOption, true);

        endAlignHorizontally();

        beginAlignHorizontally(" ", true);

        appendOption = addBooleanOption("append", "Add to end of all names:", false);
        appendTextOption = addStringOption("appendText", "", "");
        appendOption.addDependent(appendTextOption, true);

        endAlignHorizontally();

        appendUniqueNumberOption = addBooleanOption("appendNumbers", "Append a unique number when name is duplicated", true);
    }

    String getNewName(AnnotatedPluginDocument archive) throws DocumentOperationException {
        StringBuilder newNameStringBuilder = new StringBuilder();
        // With replacing off, the current name is returned unchanged.
        if(replaceNamesOption.getValue()) {
            if (!replacementPartOneOption.getValue().getName().equals(NONE)) {
                String part = replacementPartOneOption.getValue().getValue(archive);
                // Returning null as soon as any chosen part is missing tells the operation to keep
                // that document's current name.
                if (part == null) {
                    return null;
                }
                newNameStringBuilder.append(part);
            }

            if(!replacementDelimiterOption.getValue().getName().equals(NONE)) {
                // The delimiter is added whenever it is not none, even if a part is none; for
                // example, a first part Homo sapiens, delimiter _ and second part none give Homo
                // sapiens_.
                newNameStringBuilder.append(replacementDelimiterOption.getValue().getName());
            }
            
            if (!replacementPartTwoOption.getValue().getName().equals(NONE)) {
                String part = replacementPartTwoOption.getValue().getValue(archive);
                if (part == null) {
                    return null;
                }
                newNameStringBuilder.append(part);
            }

            return newNameStringBuilder.toString();
        } else {
            return archive.getName();
        }
    }

    public String getReplacementPreview() {
        // Starts with the prefix and ends with the suffix, the same order the operation uses for
        // real names.
        StringBuilder preview = new StringBuilder(getPrependText());
        if (replaceNamesOption.getValue()) {
            if (!replacementPartOneOption.getValue().getName().equals(NONE)) {
                preview.append(replacementPartOneOption.getValue().getLabel());
            }

            if(!replacementDelimiterOption.getValue().getName().equals(NONE)) {
                preview.append(replacementDelimiterOption.getValue().getName());
            }

            if (!replacementPartTwoOption.getValue().getName().equals(NONE)) {
                preview.append(replacementPartTwoOption.getValue().getLabel());
            }
        } else {
            preview.append("Name");
        }
        preview.append(getAppendText());
        return preview.toString();
    }

    /**
     * Joins the labels of the chosen parts with and, for example Organism and Date Created; the
     * result is empty when replacing is off or both parts are none.
     */
    String getReplacementFieldsDescription() {
        StringBuilder description = new StringBuilder();
        if(replaceNamesOption.getValue()) {
            if(!replacementPartOneOption.getValue().getName().equals(NONE)) {
                description.append(replacementPartOneOption.getValue().getLabel());
            }

            if(!replacementPartTwoOption.getValue().getName().equals(NONE)) {
                if(description.length() != 0) {
                    description.append(" and ");
                }
                description.append(replacementPartTwoOption.getValue().getLabel());
            }

            return description.toString();
        }
        return description.toString();
    }

    String getPrependText() {
        // The typed text is ignored unless its checkbox is ticked.
        if (prependOption.getValue()) {
            return prependTextOption.getValue();
        }
        return "";
    }

    String getAppendText() {
        if (appendOption.getValue()) {
            return appendTextOption.getValue();
        }
        return "";
    }

    boolean isAppendUniqueNumber() {
        return appendUniqueNumberOption.getValue();
    }

    boolean isRenameInternalSequences() {
        if(renameInternalSequencesOption == null) {
            return false;
        }
        return renameInternalSequencesOption.getValue();
    }
}
