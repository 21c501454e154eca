/*
 * Lets a batch rename rewrite one user-chosen field of each given document, instead of the
 * document name. The constructor builds an options panel whose combo box lists the documents'
 * fields. For each document, performRename reads the chosen field, passes it to the NameGenerator
 * with a map of variables built by collectVariables, and writes the result back with applyRename.
 * getPreviewNames runs the same steps for one document without writing. setIncludeMetadata decides
 * whether sequence annotation qualifiers join that variable map.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.NameGenerator;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.plugins.batchRename.renamingthings.implementations.DocumentFieldOptions;
import com.nordedex.plugins.batchRename.renamingthings.implementations.MetadataToggle;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class FieldRenameMethod implements BatchRenameMethod, MetadataToggle {
    public static final String CONTINUE_LABEL = "Continue";
    public static final String CANCEL_LABEL = "Cancel";
    /**
     * The documents to rename, in the order used for progress counts and preview indexes.
     */
    private List<AnnotatedPluginDocument> documents;
    /**
     * Supplies the field and qualifier variable entries and option lists that collectVariables and
     * getVariableOptions draw on.
     */
    private DocumentFieldOptions optionSource;
    private Options options;
    private Options.ComboBoxOption<OptionWithAssociatedValue<DocumentField>> fieldComboOption;
    /**
     * Set through setIncludeMetadata and read each time collectVariables runs, so it affects
     * renames and previews made after it changes.
     */
    private boolean includeQualifiers;

    /**
     * Builds the options panel before returning, so getOptions and getSelectedField can be used at
     * once. Qualifier variables start switched off.
     */
    public FieldRenameMethod(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        optionSource = new DocumentFieldOptions(documents);
        includeQualifiers = false;
        initOptions();
    }

    /**
     * One combo entry is added per field that DocumentBatchRenameUtilities reports for the
     * documents, and the first entry is the default. If no fields are reported, get(0) throws.
     */
    private void initOptions() throws DocumentOperationException {
        options = new Options(this.getClass());
        List<OptionWithAssociatedValue<DocumentField>> fieldsList = new ArrayList<OptionWithAssociatedValue<DocumentField>>();
        for(DocumentField field : DocumentBatchRenameUtilities.getDocumentFields(documents)) {
            // The option key is "fieldOption" plus the field code, so two fields that share a code
            // get the same key.
            fieldsList.add(new OptionWithAssociatedValue<DocumentField>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), field));
        }
        fieldComboOption = options.addComboBoxOption("selectedFieldComboOption", "Field to rename:", fieldsList, fieldsList.get(0));
    }

    private DocumentField getSelectedField() {
        return fieldComboOption.getValue().getAssociatedValue();
    }

    //------------------------
    //
    // Methods to satisfy BatchRenameMethod Interface
    //
    //------------------------

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public void performRename(NameGenerator generator, ProgressListener progressListener) throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException {
        // Counts finished documents so the listener sees progress from 1 up to documents.size().
        int progress = 0;
        // Collects failures from single documents so that one bad document does not stop the rest
        // of the batch.
        ProblemsDuringBatchRenameException problemsWhileRenaming = new ProblemsDuringBatchRenameException();
        for (AnnotatedPluginDocument document : documents) {
            DocumentField selectedField = getSelectedField();
            Object currentFieldValue = document.getFieldValue(selectedField.getCode());
            // A missing value is treated as an empty string, so the generator always gets a
            // non-null current name.
            String currentNameInField = currentFieldValue == null ? "" : currentFieldValue.toString();

            try {
                String newDocumentName = generator.generateName(currentNameInField, collectVariables(document));
                applyRename(document, selectedField, newDocumentName);
            } catch (SystematicRenameFailureException e) {
                problemsWhileRenaming.addSystematicFailure(e);
            }
            progress++;
            // A true return from the listener means cancel. The check runs after each document, so
            // the document just handled stays renamed.
            if (progressListener.setProgress(progress, documents.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // Throws only after every document has been tried, and only if the collector holds a
        // reason to throw.
        problemsWhileRenaming.throwMeIfAnyReasonToDoSo();
    }

    @Override
    public int getNumberOfItems() {
        return documents.size();
    }

    /**
     * Returns a two-item list: the field's current value, then the name the generator would give
     * it. The document is not changed. For example, an empty field previews as ["", generated].
     */
    @Override
    public List<String> getPreviewNames(NameGenerator generator, int index) throws ParsingFailedException, CantGetNameException {
        AnnotatedPluginDocument testDoc = documents.get(index);
        DocumentField selectedField = getSelectedField();
        String currentNameInField = testDoc.getFieldValue(selectedField.getCode()) == null ? "" : testDoc.getFieldValue(selectedField.getCode()).toString();
        String newName;
        try {
            newName = generator.generateName(currentNameInField, collectVariables(testDoc));
        } catch (SystematicRenameFailureException e) {
            // Variable collection failures become a CantGetNameException named after the document,
            // carrying the original cause.
            throw new CantGetNameException(testDoc.getName(), "could not be loaded", e.getCause());
        }
        return Arrays.asList(currentNameInField, newName);
    }

    /**
     * Builds a flat list in which a heading entry with a null value comes before each group. A
     * group and its heading are left out when the group is empty.
     */
    @Override
    public List<OptionWithAssociatedValue<String>> getVariableOptions() {
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        List<OptionWithAssociatedValue<String>> fieldOptions = optionSource.getFieldOptions();
        if(fieldOptions.size() > 0) {
            options.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("fieldHeading", "Fields of Documents", ""), null));
            options.addAll(fieldOptions);
        }
        List<OptionWithAssociatedValue<String>> qualifierOptions = optionSource.getQualifierOptions();
        if(qualifierOptions.size() > 0) {
            options.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this Document", ""), null));
            options.addAll(qualifierOptions);
        }
        return options;
    }

    @Override
    public void setIncludeMetadata(boolean value) {
        includeQualifiers = value;
    }

    /**
     * Keys are added in a fixed order: field entries, then qualifier entries, then, only for
     * sequence documents with qualifiers switched on, annotation qualifiers from
     * collectQualifiers.
     */
    private Map<String, String> collectVariables(AnnotatedPluginDocument document) throws SystematicRenameFailureException {
        ImmutableMap.Builder<String, String> b = new ImmutableMap.Builder<String, String>();

        for (Map.Entry<String, String> entry : optionSource.getFieldEntries(document)) {
            b.put(entry.getKey(), entry.getValue());
        }
        try {
            for (Map.Entry<String, String> entry : optionSource.getQualifierEntries(document)) {
                b.put(entry.getKey(), entry.getValue());
            }
            // Both conditions are needed: the cast to SequenceDocument below only holds for
            // sequence document classes.
            if (SequenceDocument.class.isAssignableFrom(document.getDocumentClass()) && includeQualifiers) {
                b.putAll(AnnotationQualifiers.collectQualifiers((SequenceDocument) document.getDocument()));
            }
        } catch (DocumentOperationException e) {
            throw new SystematicRenameFailureException(e);
        }
        // ImmutableMap.Builder throws IllegalArgumentException on a repeated key, for example when
        // a field entry and an annotation qualifier share a key. That case is turned into a
        // systematic failure for this document.
        try {
            return b.build();
        } catch (IllegalArgumentException e) {
            throw new SystematicRenameFailureException(e);
        }
    }

    @Override
    public String getDisplayName() {
        return "Fields of Document";
    }

    //------------------
    //
    // Rename operations to make things happen.
    //
    //------------------

    private static void applyRename(AnnotatedPluginDocument document, DocumentField field, String newName) throws DocumentOperationException.Canceled {
        // Under tests a non-editable field is only logged and the rename still goes ahead.
        if(!field.isEditable() && TestGeneious.isRunningTest()) {
            System.out.println("Whilst running test, the field " + field.getCode() + " was flagged as not editable");
        }
        // Outside tests a non-editable field needs confirmation. Only the Cancel answer stops the
        // rename, by throwing Canceled. Any other answer goes on to overwrite the field.
        if(!field.isEditable() && !TestGeneious.isRunningTest() && CANCEL_LABEL.equals(
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{CONTINUE_LABEL, CANCEL_LABEL}, "Batch Rename"),
                "This value in this field may have come from an external source and should not be renamed. Rename anyway?",
                "batchRenameOperation.checkboxForRename", "Don't show me this again")
        )) {
            throw new DocumentOperationException.Canceled();
        }
        document.setFieldValue(field, newName);
    }
}
