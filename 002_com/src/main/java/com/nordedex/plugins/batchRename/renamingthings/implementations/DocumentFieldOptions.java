/*
 * Collects the fields and qualifier names of a fixed list of documents and presents them in two
 * forms: as selectable options and as per-document key/value entries. The constructor gathers the
 * fields, with duplicates removed, and the qualifier names once. getFieldOptions and
 * getQualifierOptions wrap each one in an option whose associated value is an encoded key.
 * getFieldEntries and getQualifierEntries read one document's values under the same encoded keys,
 * so the key of a chosen option can be looked up among that document's entries. Both entry methods
 * accept only documents passed to the constructor, and getFieldEntries keeps just the result for
 * the most recent document.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.privateApi.Pair;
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
 * A utility class to encapsulate behaviour for working with caches of the fields and values of a list of documents.
 */
public class DocumentFieldOptions {
    private List<AnnotatedPluginDocument> documents;
    private List<DocumentField> documentFields;
    private List<String> qualifierCodes;
    /**
     * Single-slot cache holding the document last passed to getFieldEntries and the entry list
     * built for it; a call for any other document replaces it.
     */
    private Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>> lastFieldEntries = null;
    private static final String FIELD_PREFIX_APDOCUMENT = "APD";

    public DocumentFieldOptions(List<AnnotatedPluginDocument> annotatedDocuments) throws DocumentOperationException {
        // Copied into a new list, so later changes to the caller's list do not alter which
        // documents the entry methods accept.
        this.documents = new ArrayList<AnnotatedPluginDocument>(annotatedDocuments);
        List<DocumentField> regularFields = DocumentBatchRenameUtilities.getFieldsForDocuments(annotatedDocuments);
        List<DocumentField> extendedNonStringFields = DocumentBatchRenameUtilities.getExtendedNonStringFields(annotatedDocuments);

        documentFields = new ArrayList<DocumentField>();
        // Regular fields are visited first, so when an extended field shares a code with a regular
        // one, the regular one is kept. For example, regular [name, description] and extended
        // [description, length] give [name, description, length]. The check is a linear scan per
        // field, so the cost grows with the square of the field count.
        for (DocumentField field : new ListFromCombinationOfLists<DocumentField>(regularFields, extendedNonStringFields)) {
            boolean found = false;
            for (DocumentField existingField : documentFields) {
                if(field.getCode().equals(existingField.getCode())) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                documentFields.add(field);
            }
        }

        this.qualifierCodes = DocumentBatchRenameUtilities.getQualifierNames(annotatedDocuments);
    }

    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> fieldOptions = new ArrayList<OptionWithAssociatedValue<String>>();
        for (DocumentField field : documentFields) {
            // Encoded with the qualifier flag false and the APD prefix; getFieldEntries makes the
            // identical call, which is what lets an option's key match a document's entry.
            String key = DocumentBatchRenameUtilities.encodeUniqueName(field.getCode(), false, FIELD_PREFIX_APDOCUMENT);
            fieldOptions.add(new OptionWithAssociatedValue<String>(
                    "fieldOption" + field.getCode(),
                    field.getName(),
                    field.getDescription(),
                    key
            ));
        }
        return fieldOptions;
    }

    public List<OptionWithAssociatedValue<String>> getQualifierOptions() {
        List<OptionWithAssociatedValue<String>> qualifierOptions = new ArrayList<OptionWithAssociatedValue<String>>();
        for (String qualifier : qualifierCodes) {
            // The qualifier flag is true here, matching the call in getQualifierEntries, so a
            // qualifier's key is built the same way in both places.
            String key = DocumentBatchRenameUtilities.encodeUniqueName(qualifier, true, FIELD_PREFIX_APDOCUMENT);
            qualifierOptions.add(new OptionWithAssociatedValue<String>(
                    "qualifierOption" + qualifier,
                    qualifier,
                    "",
                    key
            ));
        }
        return qualifierOptions;
    }

    public List<Map.Entry<String, String>> getFieldEntries(AnnotatedPluginDocument annotatedDocument) {
        // Membership is checked with a linear equals scan over the documents given at
        // construction.
        if(!documents.contains(annotatedDocument)) {
            throw new IllegalArgumentException("Document " + annotatedDocument + " wasn't in list!");
        }

        List<Map.Entry<String, String>> fieldEntries;
        // Documents are compared by identity, so alternating between two documents rebuilds the
        // list on every call. The cached list itself is returned, so callers must not modify it.
        if(lastFieldEntries != null && lastFieldEntries.getKey() == annotatedDocument) {
            fieldEntries = lastFieldEntries.getValue();
        } else {
            fieldEntries = new ArrayList<Map.Entry<String, String>>();
            for (DocumentField field : documentFields) {
                // A missing value (null) becomes an empty string, so every field in documentFields
                // yields exactly one entry, in the same order as getFieldOptions.
                Object currentValue = annotatedDocument.getFieldValue(field.getCode());
                fieldEntries.add(new AbstractMap.SimpleEntry<String, String>(
                        DocumentBatchRenameUtilities.encodeUniqueName(field.getCode(), false, FIELD_PREFIX_APDOCUMENT),
                        currentValue == null ? "" : currentValue.toString()
                ));
            }

            lastFieldEntries = new Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>>(annotatedDocument, fieldEntries);
        }
        return fieldEntries;
    }

    public List<Map.Entry<String, String>> getQualifierEntries(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        if(!documents.contains(annotatedDocument)) {
            throw new IllegalArgumentException("Document " + annotatedDocument + " wasn't in list!");
        }

        List<Map.Entry<String, String>> qualifierEntries = new ArrayList<Map.Entry<String, String>>();
        for(String qualifier : qualifierCodes) {
            // Unlike field entries, qualifier values are looked up again on every call and passed
            // through exactly as the utility returns them.
            String currentValue = DocumentBatchRenameUtilities.getQualifierValueFromDocument(annotatedDocument, qualifier);
            qualifierEntries.add(
                    new AbstractMap.SimpleEntry<String, String>(
                            DocumentBatchRenameUtilities.encodeUniqueName(qualifier, true, FIELD_PREFIX_APDOCUMENT),
                            currentValue
                    )
            );
        }
        return qualifierEntries;
    }
}
