/*
 * Renames documents in a batch by rewriting the value of one chosen document field in each
 * document. The constructor collects the documents' fields into a combo box option. Both rename
 * and getPreviewNames read the selected field's current value and pass it to a NameFormatter,
 * together with a map of the document's field and qualifier values. Only rename writes the
 * formatted result back to the document. The value provider built in the constructor supplies both
 * that map and the list of insertable values offered by getFieldOptions.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.BatchRenameMethod;
import com.nordedex.plugins.batchRename.NameFormatter;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;
import com.nordedex.plugins.batchRename.renamingthings.implementations.DocumentValueProvider;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class FieldRenameMethod implements BatchRenameMethod
{
    /**
     * Button labels for the dialog in applyRename; the label the dialog returns is compared with
     * CANCEL_OPTION to decide whether to stop.
     */
    public static final String CONTINUE_OPTION = "Continue";
    public static final String CANCEL_OPTION = "Cancel";

    /**
     * The list is kept by reference, so getPreviewNames index i and getDocumentCount both refer to
     * this same list that rename walks in order.
     */
    private List<AnnotatedPluginDocument> documents;

    private DocumentValueProvider valueProvider;

    private Options options;
    private Options.ComboBoxOption<OptionWithAssociatedValue<DocumentField>> fieldComboOption;

    /**
     * @param documents The documents to be renamed
     */
    public FieldRenameMethod(List<AnnotatedPluginDocument> documents) throws DocumentOperationException
    {
        this.documents = documents;
        // Built once from the same documents, so the insertable values and the per-document maps
        // come from one source.
        valueProvider = new DocumentValueProvider(documents);
        initOptions();
    }

    private void initOptions() throws DocumentOperationException
    {
        options = new Options(this.getClass());
        List<OptionWithAssociatedValue<DocumentField>> optionList = new ArrayList<OptionWithAssociatedValue<DocumentField>>();
        for(DocumentField documentField : DocumentBatchRenameUtilities.getFields(documents))
        {
            // Each option name is "fieldOption" plus the field code, which keeps options distinct
            // by code. The field itself is stored as the associated value, so a selection maps
            // straight back to a DocumentField.
            optionList.add(new OptionWithAssociatedValue<DocumentField>(
                    "fieldOption"+documentField.getCode(),
                    documentField.getName(),
                    documentField.getDescription(),
                    documentField));
        }
        // The first collected field is preselected, so optionList must hold at least one entry
        // here.
        fieldComboOption = options.addComboBoxOption("selectedFieldComboOption", "Field to rename:",
                optionList, optionList.get(0));
    }

    private DocumentField getSelectedField()
    {
        // Read at call time rather than cached, so a change to the combo box between preview and
        // rename alters which field is written.
        return fieldComboOption.getValue().getAssociatedValue();
    }

    /** {@inheritDoc} */
    @Override
    public Options getOptions()
    {
        return options;
    }

    /** {@inheritDoc} */
    @Override
    public void rename(NameFormatter renamer, ProgressListener progressListener) throws DocumentOperationException.Canceled, ParsingFailedException, ProblemsDuringBatchRenameException {
        int numberDone = 0;
        // Systematic failures are gathered here so that one failing document does not stop the
        // others; they are raised together after the loop.
        ProblemsDuringBatchRenameException problems = new ProblemsDuringBatchRenameException();
        for (AnnotatedPluginDocument document : documents) {
            DocumentField field = getSelectedField();
            Object value = document.getFieldValue(field.getCode());
            // A missing value becomes the empty string, so the formatter receives "" rather than
            // "null".
            String sourceString = value == null ? "" : value.toString();
            try {
                String renamedDocument = renamer.format(sourceString, buildValueMap(document));
                // Canceled from applyRename is not caught, so it ends the loop at once; documents
                // handled earlier keep their new values.
                applyRename(document, field, renamedDocument);
            } catch (SystematicRenameFailureException e) {
                problems.addSystematicFailure(e);
            }
            numberDone++;
            // A true return means the user asked to stop. For example, after the 3rd of 10
            // documents, 3/10 is reported and Canceled is thrown, and problems collected so far
            // are dropped.
            if(progressListener.setProgress(numberDone, documents.size())) {
                throw new DocumentOperationException.Canceled();
            }
        }
        // Reached only when every document has been processed without cancellation.
        problems.throwMeIfAnyReasonToDoSo();
    }

    /** {@inheritDoc} */
    @Override
    public int getDocumentCount() {
        return documents.size();
    }

    /** {@inheritDoc} */
    @Override
    public List<String> getPreviewNames(NameFormatter renamer, int index) throws ParsingFailedException, BatchRenameMethod.CantGetNameException
    {
        AnnotatedPluginDocument annotatedPluginDocument = documents.get(index);
        DocumentField field = getSelectedField();
        // Uses the same null-to-empty rule as rename, so the preview matches what rename would
        // format.
        String sourceString = annotatedPluginDocument.getFieldValue(field.getCode()) == null ? "" : annotatedPluginDocument.getFieldValue(field.getCode()).toString();
        String renamedDocument;
        try {
            renamedDocument = renamer.format(sourceString, buildValueMap(annotatedPluginDocument));
        } catch (SystematicRenameFailureException e) {
            // The document's name is attached, and the cause of the systematic failure is passed
            // on in place of the wrapper.
            throw new CantGetNameException(annotatedPluginDocument.getName(),
                                           "could not be loaded", e.getCause());
        }

        // The pair is always [current value, formatted value] for one document.
        return Arrays.asList(sourceString, renamedDocument);
    }

    @Override
    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> fieldList = new ArrayList<OptionWithAssociatedValue<String>>();

        // A heading entry with a null associated value is added only before a non-empty group. For
        // example, with no qualifiers the list is just the fields heading followed by the fields.
        List<OptionWithAssociatedValue<String>> fields = valueProvider.getFieldOptions();
        if(fields.size() > 0) {
            fieldList.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("fieldHeading", "Fields of Documents", ""), null));
            fieldList.addAll(fields);
        }

        List<OptionWithAssociatedValue<String>> qualifiers = valueProvider.getQualifierOptions();
        if(qualifiers.size() > 0) {
            fieldList.add(new OptionWithAssociatedValue<String>(new Options.OptionValue("qualifierHeading", "Qualifiers of Sequences in this Alignment", ""), null));
            fieldList.addAll(qualifiers);
        }

        return fieldList;
    }

    private Map<String, String> buildValueMap(AnnotatedPluginDocument adDocument) throws SystematicRenameFailureException {
        // ImmutableMap.Builder.build rejects duplicate keys, so field keys and qualifier keys must
        // not overlap.
        ImmutableMap.Builder<String, String> valueMap = ImmutableMap.builder();
        for (Map.Entry<String, String> field : valueProvider.getFieldValues(adDocument)) {
            valueMap.put(field.getKey(), field.getValue());
        }
        // Only the qualifier lookup declares DocumentOperationException; it is wrapped so that
        // callers can treat it as a per-document systematic failure.
        try {
            for (Map.Entry<String, String> qualifier : valueProvider.getQualifierValues(adDocument)) {
                valueMap.put(qualifier.getKey(), qualifier.getValue());
            }
        } catch (DocumentOperationException e) {
            throw new SystematicRenameFailureException(e);
        }
        return valueMap.build();
    }

    /** {@inheritDoc} */
    @Override
    public String getDisplayName() {
        return "Fields of Document";
    }

    /**
     * Applies the given rename to the given document using the specified field.
     * In the case that the field is not editable, will ask the user whether they want to perform the rename anyway.
     * This dialog respects the "don't ask again" preference setting. So in the case the user selects the checkbox or
     * the user has previously asked not to be asked then the rename will be performed without user interaction. In
     * the case that the user selects to NOT perform the rename this method will throw {@link DocumentOperationException.Canceled}
     *
     * @param document the document the rename will be applied to
     * @param field the field to apply the rename to
     * @param newValue the new name
     * @throws DocumentOperationException.Canceled if the user asks not to rename (see above)
     */
    private static void applyRename(AnnotatedPluginDocument document, DocumentField field, String newValue) throws DocumentOperationException.Canceled {
        // Under tests a non-editable field is only logged, and the rename goes ahead without a
        // dialog.
        if(!field.isEditable() && TestGeneious.isRunningTest()) {
            System.out.println("Whilst running test, the field " + field.getCode() + " was flagged as not editable");
        }
        // The dialog is shown only for a non-editable field outside tests, and the stored checkbox
        // preference is keyed by "batchRenameOperation.checkboxForRename".
        if(!field.isEditable() && !TestGeneious.isRunningTest() && CANCEL_OPTION.equals(Dialogs.showDialogWithDontShowAgain(
                new Dialogs.DialogOptions(new String[] {
                    CONTINUE_OPTION, CANCEL_OPTION
                },
                "Batch Rename"),
                "This value in this field may have come from an external source and should not be renamed. Rename anyway?", "batchRenameOperation.checkboxForRename", "Don't show me this again"))) {
            throw new DocumentOperationException.Canceled();
        }
        // The field value is written for editable fields, during tests, or when the dialog did not
        // return Cancel.
        document.setFieldValue(field, newValue);
    }
}
