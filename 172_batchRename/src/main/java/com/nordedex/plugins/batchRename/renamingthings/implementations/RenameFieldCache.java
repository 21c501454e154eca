/*
 * Collects, once at construction, the distinct fields and the qualifier names of a fixed list of
 * documents. It turns them into option choices and into per-document key/value entries, with keys
 * made by encodeUniqueName using the APD prefix. Option keys and entry keys are built the same
 * way, so a choice from getFieldOptions or getQualifierOptions matches a variable from
 * getFieldEntries or getQualifierEntries. Field entries for the most recently looked-up document
 * are kept, so asking again for the same document skips re-reading its fields. Qualifier entries
 * are rebuilt on every call.
 */
package com.nordedex.plugins.batchRename.renamingthings.implementations;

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
 * Collects the fields and qualifiers of a list of documents and keeps the field values of the last document looked up
 */
public class RenameFieldCache {

    /**
     * A copy of the constructor argument, so later changes to the caller's list do not change
     * which documents the lookups accept.
     */
    private List<AnnotatedPluginDocument> documents;
    private List<DocumentField> fields;
    private List<String> qualifiers;
    /**
     * Holds at most one document with its field entries, and is replaced whenever a different
     * document is looked up.
     */
    private Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>> cachedEntry = null;

    private static final String APD_PREFIX = "APD";

    public RenameFieldCache(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        this.documents = new ArrayList<AnnotatedPluginDocument>(docs);
        fields = new ArrayList<DocumentField>();
        // Fields with the same code are dropped after the first one, e.g. two fields both coded
        // "x" give a single entry. The check is a linear scan over the fields kept so far.
        List<DocumentField> allAdditionalFields = DocumentBatchRenameUtilities.getFieldsForDocuments(docs, false);
        for (DocumentField fieldToAdd : allAdditionalFields) {
            boolean equivalentFound = false;
            for (DocumentField existingField : fields) {
                if (fieldToAdd.getCode().equals(existingField.getCode())) {
                    equivalentFound = true;
                    break;
                }
            }
            if (!equivalentFound) {
                fields.add(fieldToAdd);
            }
        }
        qualifiers = DocumentBatchRenameUtilities.getQualifierNames(docs);
    }

    public List<OptionWithAssociatedValue<String>> getFieldOptions() {
        List<OptionWithAssociatedValue<String>> fieldOptions = new ArrayList<OptionWithAssociatedValue<String>>();
        for (DocumentField field : fields) {
            // The key is built the same way as the entry keys in getFieldEntries, so choosing this
            // option refers to that variable.
            String fieldKey = DocumentBatchRenameUtilities.encodeUniqueName(field.getCode(), false, APD_PREFIX);
            fieldOptions.add(new OptionWithAssociatedValue<String>("fieldOption"+ field.getCode(),
                    field.getName(), field.getDescription(), fieldKey));
        }
        return fieldOptions;
    }

    public List<OptionWithAssociatedValue<String>> getQualifierOptions() {
        List<OptionWithAssociatedValue<String>> fieldOptions = new ArrayList<OptionWithAssociatedValue<String>>();
        for (String qualifier : qualifiers) {
            String fieldKey = DocumentBatchRenameUtilities.encodeUniqueName(qualifier, true, APD_PREFIX);
            fieldOptions.add(new OptionWithAssociatedValue<String>("qualifierOption"+ qualifier,
                    qualifier, "", fieldKey));
        }
        return fieldOptions;
    }

    /**
     * Rejects documents that were not given to the constructor with IllegalArgumentException. A
     * cache hit needs the very same object, since it compares by identity, so an equal but
     * distinct document is read again. The list returned is the cached list itself, shared between
     * calls, and null field values become empty strings.
     */
    public List<Map.Entry<String, String>> getFieldEntries(AnnotatedPluginDocument doc) {
        if (!documents.contains(doc)) {
            throw new IllegalArgumentException("Document " + doc + " wasn't in list!");
        }
        List<Map.Entry<String, String>> result;
        if (cachedEntry != null && cachedEntry.getKey() == doc) {
            result = cachedEntry.getValue();
        }
        else {
            result = new ArrayList<Map.Entry<String, String>>();
            for (DocumentField field : fields) {
                Object value = doc.getFieldValue(field.getCode());
                String stringValue = value == null ? "" : value.toString();
                result.add(new AbstractMap.SimpleEntry<String, String>(
                        DocumentBatchRenameUtilities.encodeUniqueName(field.getCode(), false, APD_PREFIX), stringValue));
            }
            cachedEntry = new Pair<AnnotatedPluginDocument, List<Map.Entry<String, String>>>(doc, result);
        }
        return result;
    }

    /**
     * Unlike getFieldEntries, this reads every qualifier value on each call and keeps nothing. A
     * DocumentOperationException from getQualifierValue is passed on to the caller.
     */
    public List<Map.Entry<String, String>> getQualifierEntries(AnnotatedPluginDocument doc) throws DocumentOperationException {
        if (!documents.contains(doc)) {
            throw new IllegalArgumentException("Document " + doc + " wasn't in list!");
        }
        List<Map.Entry<String, String>> result = new ArrayList<Map.Entry<String, String>>();
        for (String qualifier : qualifiers) {
            String value = DocumentBatchRenameUtilities.getQualifierValue(doc, qualifier);
            result.add(new AbstractMap.SimpleEntry<String, String>(
                    DocumentBatchRenameUtilities.encodeUniqueName(qualifier, true, APD_PREFIX), value));
        }
        return result;
    }
}
