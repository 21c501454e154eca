/*
 * Lets the user pick one document field and rewrites that field's value on every given document
 * through a Renamer. The constructor builds a RenameFieldCache and the option set. The field
 * chosen in the combo box is the one both methods use: getNames previews the old and new value for
 * one document, and performRename writes the new value to all of them. buildVariables merges
 * cached field values, qualifier values and, when the toggle is on, sequence annotation properties
 * into the map the Renamer fills its pattern from. Systematic failures are gathered and thrown
 * together after the loop, while a cancel throws at once.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.Renamer;
import com.nordedex.plugins.batchRename.annotation.AnnotationUtilities;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * A Batch Rename Method that allows changing the value of a selected field
 */
public class DocumentFieldRenameMethod implements BatchRenameMethod, ExtendedPropertyToggle {

    /**
     * Button labels for the dialog shown by writeFieldValue; the returned label is compared with
     * CANCEL_OPTION to decide whether to stop.
     */
    public static final String CONTINUE_OPTION = "Continue";
    public static final String CANCEL_OPTION = "Cancel";

    /**
     * Documents in the order that getNames indexes them and performRename visits them.
     */
    private List<AnnotatedPluginDocument> documents;
    private RenameFieldCache fieldCache;
    
    private Options options;

    private Options.ComboBoxOption<OptionWithAssociatedValue<DocumentField>> fieldOption;
    /**
     * Changed through the ExtendedPropertyToggle interface; false until then, so annotation
     * properties stay out of the variable map by default.
     */
    private boolean includeExtendedProperties;

    /**
     * @param docs The documents whose fields should be renamed
     * @throws DocumentOperationException If the field information could not be retrieved from the documents
     */
    public DocumentFieldRenameMethod(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        this.documents = docs;
        this.fieldCache = new RenameFieldCache(docs);
        this.includeExtendedProperties = false;
        initOptions();
    }

    /**
     * Builds one combo choice for each field returned by getFieldsForDocuments with true, and each
     * choice carries its DocumentField so getSelectedField can hand it back. The first choice
     * becomes the default, so an empty field list makes fieldChoices.get(0) throw
     * IndexOutOfBoundsException and the constructor fails.
     */
    private void initOptions() throws DocumentOperationException {
        options = new Options(this.getClass());
        List<OptionWithAssociatedValue<DocumentField>> fieldChoices = new ArrayList<OptionWithAssociatedValue<DocumentField>>();
        List<DocumentField> fields = DocumentBatchRenameUtilities.getFieldsForDocuments(documents, true);
        for (DocumentField field : fields) {
            fieldChoices.add(new OptionWithAssociatedValue<DocumentField>("fieldOption"+field.getCode(),
                    field.getName(), field.getDescription(), field));
        }
        fieldOption = options.addComboBoxOption("selectedFieldComboOption", "Field to rename:",
                fieldChoices, fieldChoices.get(0));

    }

    /**
     * Reads the combo box on every call, so a change of selection between a preview and the rename
     * is picked up.
     */
    private DocumentField getSelectedField() {
        return fieldOption.getValue().getAssociatedValue();
    }


    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void performRename(Renamer renamer, ProgressListener progressListener) throws DocumentOperationException.Canceled, ParsingFailedException, BatchRenameMethod.ProblemsDuringBatchRenameException {
        int renamesCompleted = 0;
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();
        for (AnnotatedPluginDocument document : documents) {
            DocumentField field = getSelectedField();
            Object currentValue = document.getFieldValue(field.getCode());
            // A missing value is renamed as an empty string, so the Renamer always gets a non-null
            // input.
            String currentStringValue = currentValue == null ? "" : currentValue.toString();
            // A systematic failure on one document is recorded and the loop moves on to the next
            // document. A Canceled thrown by writeFieldValue is not caught here, so it ends the
            // whole rename.
            try {
                writeFieldValue(document, field, renamer.rename(currentStringValue, buildVariables(document)));
            } catch (SystematicRenameFailureException e) {
                problems.addSystematicFailure(e);
            }
            renamesCompleted++;
            // Progress counts finished documents out of the total, e.g. 3 of 12 after the third. A
            // true return from setProgress ends the rename with Canceled.
            if (progressListener.setProgress(renamesCompleted, documents.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // Throws the collected problems, if there are any, only after every document has been
        // tried.
        problems.throwMeIfAnyReasonToDoSo();
    }

    @Override
    public int getNameCount() {
        return documents.size();
    }

    /**
     * nameCount is the index of one document, from 0 to getNameCount()-1. The result is the pair
     * [current value, new value] of the selected field.
     */
    @Override
    public List<String> getNames(Renamer renamer, int nameCount) throws ParsingFailedException, CantGetNameException {
        AnnotatedPluginDocument document = documents.get(nameCount);

        DocumentField field = getSelectedField();
        String currentValue = document.getFieldValue(field.getCode()) == null ? ""
                : document.getFieldValue(field.getCode()).toString();
        String newValue;
        try {
            newValue = renamer.rename(currentValue, buildVariables(document));
        } catch (SystematicRenameFailureException e) {
            // A failure while building the variables becomes a CantGetNameException that names the
            // document and keeps the underlying cause.
            throw new CantGetNameException(document.getName(), "could not be loaded", e.getCause());
        }
        return Arrays.asList(currentValue, newValue);
    }

    /**
     * A section gets its heading only when it has entries, so an empty section leaves no heading
     * behind.
     */
    @Override
    public List<OptionWithAssociatedValue<String>> getValueChoices() {
        List<OptionWithAssociatedValue<String>> result = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> fieldOptions = fieldCache.getFieldOptions();
        if (fieldOptions.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(result, "Fields of Documents");
            result.addAll(fieldOptions);
        }
        List<OptionWithAssociatedValue<String>> qualifierOptions = fieldCache.getQualifierOptions();
        if (qualifierOptions.size() > 0) {
            OptionWithAssociatedValue.addSectionHeading(result, "Annotation Properties of Sequences in this Document");
            result.addAll(qualifierOptions);
        }
        return result;
    }

    @Override
    public void setIncludeExtendedProperties(boolean includeExtendedProperties) {
        this.includeExtendedProperties = includeExtendedProperties;
    }

    /**
     * Field entries go in first, then qualifier entries, then annotation properties.
     * ImmutableMap.Builder rejects duplicate keys when build() is called, so a key repeated across
     * these sources raises IllegalArgumentException. That exception is turned into a
     * SystematicRenameFailureException.
     */
    private Map<String, String> buildVariables(AnnotatedPluginDocument doc) throws SystematicRenameFailureException {
        ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();

        for (Map.Entry<String, String> entry : fieldCache.getFieldEntries(doc)) {
            mapBuilder.put(entry.getKey(), entry.getValue());
        }

        try {
            for (Map.Entry<String, String> entry : fieldCache.getQualifierEntries(doc)) {
                mapBuilder.put(entry.getKey(), entry.getValue());
            }

            // Annotation properties are added only for sequence documents, and only when the
            // toggle is on. Loading the document can throw DocumentOperationException, which is
            // wrapped below.
            if (SequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) && includeExtendedProperties) {
                mapBuilder.putAll(AnnotationUtilities.getAnnotationMap((SequenceDocument)doc.getDocument()));
            }
        } catch (DocumentOperationException e) {
            throw new SystematicRenameFailureException(e);
        }

        try {
            return mapBuilder.build();
        } catch (IllegalArgumentException e) {
            throw new SystematicRenameFailureException(e);
        }
    }

    @Override
    public String getName2() {
        return "Fields of Document";
    }

    /**
     * performRename writes into the documents' own fields, so the documents are reported as
     * needing a save.
     */
    @Override
    public boolean isBatchSaveRequired() {
        return true;
    }

    /**
     * A read-only field is still written. During a test run only a line is printed. Otherwise the
     * user is asked on each call, and only the Cancel answer stops the rename, by throwing
     * Canceled out through performRename.
     */
    private static void writeFieldValue(AnnotatedPluginDocument document, DocumentField field, String newValue) throws DocumentOperationException.Canceled {
        if (!field.isEditable() && TestGeneious.isRunningTest()) {
            System.out.println("Whilst running test, the field " + field.getCode() + " was flagged as not editable");
        }

        if (!field.isEditable() && !TestGeneious.isRunningTest()) {
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {
                    CONTINUE_OPTION, CANCEL_OPTION }, "Batch Rename");

            if(CANCEL_OPTION.equals(Dialogs.showDialogWithDontShowAgain(options, "This value in this field may have " +
                    "come from an external source and should not be renamed. Rename anyway?", "batchRenameOperation." +
                    "checkboxForRename", "Don't show me this again"))) {
                throw new DocumentOperationException.Canceled();
            }
        }

        document.setFieldValue(field, newValue);
    }

}
