/*
 * Gathers the documents' field list and qualifier names once, in the constructor; the option lists
 * and the per-document value lists are then built from those same two lists in the same order.
 * Each option carries the same encoded key as its matching value entry. The key is built by
 * encodeUniqueName with the "APD" prefix and a flag that is false for fields and true for
 * qualifiers, so a chosen option can be found among a document's values. A document passed in
 * later is read only for the gathered fields and qualifiers.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.batchRename.OptionWithAssociatedValue;
import com.nordedex.plugins.batchRename.renamingthings.DocumentBatchRenameUtilities;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Supplies the field and qualifier choices of a list of documents and, per document, their values
 * keyed by the encoded field or qualifier name.
 */
public class DocumentValueProvider {
    private static final String PREFIX = "APD";

    private final List<DocumentField> fields;
    private final List<String> qualifiers;

    public DocumentValueProvider(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        fields = DocumentBatchRenameUtilities.distinctByCode(DocumentBatchRenameUtilities.getFieldsForDocuments(documents));
        qualifiers = DocumentBatchRenameUtilities.getQualifierNames(documents);
    }

    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        for (DocumentField field : fields) {
            // The option shows the field's name and description, and its associated value is the
            // encoded key rather than the field's value.
            options.add(new OptionWithAssociatedValue<String>("fieldOption" + field.getCode(),
                    field.getName(), field.getDescription(), fieldKey(field)));
        }
        return options;
    }

    public List<OptionWithAssociatedValue<String>> getQualifierOptions() {
        List<OptionWithAssociatedValue<String>> options = new ArrayList<OptionWithAssociatedValue<String>>();
        for (String qualifier : qualifiers) {
            // Qualifiers have no description, so an empty one is passed.
            options.add(new OptionWithAssociatedValue<String>("qualifierOption" + qualifier,
                    qualifier, "", qualifierKey(qualifier)));
        }
        return options;
    }

    /** @return encoded field key to value ("" when the document has no value) for each field */
    public List<Map.Entry<String, String>> getFieldValues(AnnotatedPluginDocument document) {
        List<Map.Entry<String, String>> values = new ArrayList<Map.Entry<String, String>>();
        for (DocumentField field : fields) {
            Object value = document.getFieldValue(field.getCode());
            // A null value becomes "" so that each field gets an entry, keeping this list the same
            // length and order as getFieldOptions.
            values.add(new AbstractMap.SimpleEntry<String, String>(fieldKey(field), value == null ? "" : value.toString()));
        }
        return values;
    }

    /** @return encoded qualifier key to value ("" when absent) for each qualifier */
    public List<Map.Entry<String, String>> getQualifierValues(AnnotatedPluginDocument document) throws DocumentOperationException {
        List<Map.Entry<String, String>> values = new ArrayList<Map.Entry<String, String>>();
        for (String qualifier : qualifiers) {
            // Entries follow the order of the qualifier names, matching getQualifierOptions.
            values.add(new AbstractMap.SimpleEntry<String, String>(qualifierKey(qualifier),
                    DocumentBatchRenameUtilities.getQualifierValueFromDocument(document, qualifier)));
        }
        return values;
    }

    private static String fieldKey(DocumentField field) {
        return DocumentBatchRenameUtilities.encodeUniqueName(field.getCode(), false, PREFIX);
    }

    private static String qualifierKey(String qualifier) {
        return DocumentBatchRenameUtilities.encodeUniqueName(qualifier, true, PREFIX);
    }
}
