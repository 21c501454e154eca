/*
 * Treats a list of documents as rows, indexed by list position, and exposes their fields for
 * renaming. Text fields become editable options, while non-text fields and document qualifiers are
 * offered as read-only properties. All editable options share one getter, one setter and one
 * presence check, stored as final fields. Each of these decodes the option key to a field code and
 * works on the document at the given index, reading the documents list at call time.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.batchRename.OptionValuePair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DocumentFieldSource implements RenameSource<DocumentOperationException> {

    //document fields are collected once here; qualifier names are looked up each time the property groups are built.
    protected List<DocumentField> documentFields;
    /**
     * Holds the non-text fields, which are offered as read-only properties alongside the
     * qualifiers.
     */
    protected List<DocumentField> qualifierFields;
    protected List<AnnotatedPluginDocument> documents;

    public DocumentFieldSource(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        this.documents = documents;
        documentFields = DocumentFieldUtils.getTextDocumentFields(documents);
        qualifierFields = DocumentFieldUtils.getNonTextDocumentFields(documents);
    }

    public List<OptionValuePair<List<EditableOption<DocumentOperationException>>>> getEditableGroups() throws DocumentOperationException {
        List<OptionValuePair<List<EditableOption<DocumentOperationException>>>> groups = new ArrayList<OptionValuePair<List<EditableOption<DocumentOperationException>>>>();

        List<EditableOption<DocumentOperationException>> options = new LinkedList<EditableOption<DocumentOperationException>>();
        for(DocumentField field : documentFields) {
            // Each text field gets an id built from its code and an "APD"-tagged key. A field may
            // exist in only some of the documents, so the shared presence check is attached.
            options.add(new EditableOption<DocumentOperationException>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), DocumentFieldUtils.encodeKey(field.getCode(), false, "APD"), valueGetter, valueSetter, fieldPresence));
        }
        // This heading code is the same one used for the non-text field group in
        // getPropertyGroups.
        groups.add(new OptionValuePair<List<EditableOption<DocumentOperationException>>>(options, new Options.OptionValue("fieldsFromDocumentsHeadingCode", "Fields from this Document", "")));

        return groups;
    }

    public Options getOptions() {
        // No settings exist for this source, and null is returned rather than an empty Options
        // object.
        return null;
    }

    public int getDocumentCount() {
        return documents.size();
    }

    public String getTitle() {
        return "A Field of the Document";
    }

    @Override
    public String toString() {
        return "DocumentField: "+getTitle();
    }

    public List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> getPropertyGroups() throws DocumentOperationException {
        List<OptionValuePair<List<PropertyOption<DocumentOperationException>>>> propertyGroups = new ArrayList<OptionValuePair<List<PropertyOption<DocumentOperationException>>>>();
        List<PropertyOption<DocumentOperationException>> options = new LinkedList<PropertyOption<DocumentOperationException>>();

        for(DocumentField field : qualifierFields) {
            // Non-text fields reuse the same value getter as the editable text fields but get no
            // setter.
            options.add(new PropertyOption<DocumentOperationException>("fieldOption" + field.getCode(), field.getName(), field.getDescription(), valueGetter, DocumentFieldUtils.encodeKey(field.getCode(), false, "APD")));
        }
        propertyGroups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(options, new Options.OptionValue("fieldsFromDocumentsHeadingCode", "Fields from this Document", "")));


        ValueGetter<DocumentOperationException> qualifierValueGetter = new ValueGetter<DocumentOperationException>() {
            @Override
            public String getValue(int index, String key) {
                try {
                    // A failed qualifier lookup is turned into null instead of propagating.
                    return DocumentFieldUtils.getQualifierValue(documents.get(index), DocumentFieldUtils.decodeKey(key));
                } catch (DocumentOperationException e) {
                    return null;
                }
            }
        };
        // Qualifier names are looked up from the documents here and tagged "APD" like the field
        // keys.
        List<PropertyOption<DocumentOperationException>> qualifiers = DocumentFieldUtils.createQualifierOptions(DocumentFieldUtils.getDocumentQualifierNames(documents), qualifierValueGetter, "APD");
        propertyGroups.add(new OptionValuePair<List<PropertyOption<DocumentOperationException>>>(qualifiers, new Options.OptionValue("qualifierPropertiesHeadingCode", "Qualifier from a Document", "")));

        return propertyGroups;
    }

    /**
     * These callbacks are declared after the constructor, but field initializers run before the
     * constructor body, so they exist as soon as the object is built. They read the documents
     * field only when called.
     */
    protected final ValueGetter<DocumentOperationException> valueGetter = new ValueGetter<DocumentOperationException>() {
        @Override
        public String getValue(int index, String key) {
            Object value = documents.get(index).getFieldValue(DocumentFieldUtils.decodeKey(key));
            // A missing value becomes an empty string; any other value is converted with toString.
            return value == null ? "" : value.toString();
        }
    };

    protected final ValueSetter<DocumentOperationException> valueSetter = new ValueSetter<DocumentOperationException>() {
        @Override
        public void setValue(int index, String optionId, String value) throws DocumentOperationException {
            AnnotatedPluginDocument doc = documents.get(index);
            DocumentField fieldToSet = null;
            // The loop does not stop at the first match, so if two displayable fields share a
            // code, the last one is used.
            for (DocumentField documentField : doc.getExtendedDisplayableFields()) {
                if(documentField.getCode().equals(DocumentFieldUtils.decodeKey(optionId))) {
                    fieldToSet = documentField;
                }
            }
            if(fieldToSet != null) {
                // During tests, a non-editable field is only logged and then written anyway.
                if(!fieldToSet.isEditable() && TestGeneious.isRunningTest()) {
                    System.out.println("Whilst running test, the field "+fieldToSet.getCode()+" was flagged as not editable");
                }
                // Outside tests, a non-editable field prompts the user. Choosing Cancel aborts the
                // operation through the Canceled exception, and any other result falls through to
                // the write.
                if(!fieldToSet.isEditable() && !TestGeneious.isRunningTest() && "Cancel".equals(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"Continue", "Cancel"}, "Batch Rename"), "This value in this field may have come from an external source and should not be renamed. Rename anyway?", "batchRenameOperation.checkboxForRename", "Don't show me this again"))) {
                    throw new DocumentOperationException.Canceled();
                }
                doc.setFieldValue(fieldToSet, value);
            } else {
                // A key that matches no displayable field of this document is an error rather than
                // a silent skip.
                throw new DocumentOperationException("No field found for key: " + DocumentFieldUtils.decodeKey(optionId));
            }
        }
    };

    protected final FieldPresenceCheck<DocumentOperationException> fieldPresence = new FieldPresenceCheck<DocumentOperationException>() {
        @Override
        public boolean hasField(int index, String optionId) {
            AnnotatedPluginDocument doc = documents.get(index);
            DocumentField fieldToGet = null;
            for (DocumentField documentField : doc.getExtendedDisplayableFields()) {
                // This is the same lookup as the setter; the result only says whether the document
                // at this index has a displayable field with the decoded code.
                if(documentField.getCode().equals(DocumentFieldUtils.decodeKey(optionId))) {
                    fieldToGet = documentField;
                }
            }
            return fieldToGet != null;
        }
    };
}
