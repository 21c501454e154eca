/*
 * Runs an annotation import against a reference DocumentIndex and keeps the accepted documents by
 * name, so index lookups by key value can be turned back into documents. Every document is
 * accepted, and a later document with the same name replaces the earlier entry. reportMatch adds a
 * matching query document to a partial index under its key field value. Listeners registered with
 * addListener receive validity flags from notifyListeners.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationImportResult;
import com.nordedex.fileimportexport.annotationimporter.AnnotationImporter;
import com.nordedex.fileimportexport.annotationimporter.DocumentIndex;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public final class ReferenceImporter extends AnnotationImporter {
    private final DocumentIndex referenceIndex;
    private final Map<String, AnnotatedPluginDocument> documentsByName = new HashMap<String, AnnotatedPluginDocument>();
    private final FieldValueExtractor fieldExtractor;
    private final List<Consumer<Boolean>> listeners = new ArrayList<Consumer<Boolean>>();

    public ReferenceImporter(DocumentIndex referenceIndex, FieldValueExtractor fieldExtractor) {
        this.fieldExtractor = fieldExtractor;
        this.referenceIndex = referenceIndex;
    }

    @Override
    public AnnotationImportResult importAnnotations(boolean allowAdding, boolean allowChanging, DocumentIndex index) {
        // Without a reference index, the caller's index is used instead.
        return super.importAnnotations(allowAdding, allowChanging, referenceIndex != null ? referenceIndex : index);
    }


    protected boolean acceptDocument(AnnotatedPluginDocument document, boolean allowAdding, boolean allowChanging) {
        documentsByName.put(document.getName(), document);
        return true;
    }

    public DocumentField getKeyField() {
        return getFieldExtractor().getKeyField();
    }

    private FieldValueExtractor getFieldExtractor() {
        return fieldExtractor;
    }

    /**
     * The key value is read with the field extractor. A matched document whose key field is null
     * cannot be indexed, so it throws.
     */
    public void reportMatch(@Nonnull DocumentIndex partialIndex, AnnotatedPluginDocument queryDocument, List<String> values, boolean allowAdding, boolean allowChanging) {
        Object fieldValue = getFieldExtractor().getValue(queryDocument);
        if(fieldValue == null) {
            throw new IllegalStateException("Document '" + queryDocument.getName() +
                    "' supposedly matches a reference but contains null in key reference field!");
        }
        partialIndex.add(fieldValue.toString(), queryDocument.getName());
    }

    /**
     * getFieldNames, getReferenceKeys and getAllKeys read the reference index directly, so they
     * need one to have been supplied.
     */
    public List<String> getFieldNames() {
        return referenceIndex.getFieldNames();
    }

    protected void cleanUp() {
    }

    public void notifyListeners(boolean valid) {
        for (Consumer<Boolean> listener : listeners) {
            listener.accept(valid);
        }
    }

    public boolean canImport(List<AnnotatedPluginDocument> queryDocuments, boolean allowChanging) {
        return true;
    }

    /**
     * Maps each document name stored in the reference index under this value to the document
     * accepted under that name. A name that was never accepted yields a null entry in the list.
     */
    List<AnnotatedPluginDocument> getDocumentsFor(@Nonnull String fieldValue) {
        return referenceIndex.getDocumentNames(fieldValue).stream().map(documentsByName::get)
                                                                                     .collect(Collectors.toList());
    }

    List<String> getReferenceKeys(String message) {
        return referenceIndex.getDocumentNames(message);
    }

    Set<String> getAllKeys() {
        return referenceIndex.getKeys();
    }

    public void addListener(Consumer<Boolean> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }
}
