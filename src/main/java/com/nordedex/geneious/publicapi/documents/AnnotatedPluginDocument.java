package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Represents a document and meta data about the document obtained from a DatabaseService.
 *
 */
public abstract class AnnotatedPluginDocument implements XMLSerializable {

    /** Key of the temporary field holding the location of the annotated document. */
    public static final String TEMPORARY_FIELD_KEY_ANNOTATED_DOCUMENT_LOCATION = "annotatedDocumentLocation";

    /** Key of the temporary field holding the location of the plugin document. */
    public static final String TEMPORARY_FIELD_KEY_PLUGIN_DOCUMENT_LOCATION = "pluginDocumentLocation";

    /**
     * Get the name of the document.
     *
     * @return The name of the document.
     */
    public abstract String getName();

    /**
     * Get the URN of the document.  The URN uniquely identifies the document.
     *
     * @return The URN of the document.
     */
    public abstract URN getURN();

    /**
     * Gets the date the document was created.
     *
     * @return The date the document was created.
     */
    public abstract Date getCreationDate();

    /**
     * Get a short summary of the document.
     *
     * @return A summary of the document.
     * @deprecated Use {@link #getDisplayableFields()} or {@link #getFieldValue(DocumentField)}
     */
    @Deprecated
    public abstract String getSummary();

    /**
     * Get the fields that should be displayed for this document.
     *
     * @return Fields that should be displayed for this document
     * @see #getFieldValue(DocumentField)
     */
    public abstract List<DocumentField> getDisplayableFields();

    /**
     * Get the extended fields that should be displayed for this document.
     *
     * @return Extended fields that should be displayed for this document.
     */
    public abstract List<DocumentField> getExtendedDisplayableFields();

    /**
     * Given the code of a document field gets the value of the document field.
     *
     * @param field - code of the DocumentField to find the value of
     *
     * @return The value of the field, or null if the field value is not stored.
     */
    public abstract Object getFieldValue(String field);

    /**
     * Given a document field gets the value of the document field.
     *
     * @param field - DocumentField to find the value of
     *
     * @return The value of the DocumentField, or null if the field value is not stored.
     */
    public abstract Object getFieldValue(DocumentField field);

    /**
     * Sets the value to return for a hidden field in {@link #getFieldValue(DocumentField)}
     * @param field the document field
     * @param value the value that will be returned by {@link #getFieldValue(DocumentField)}
     * for the field
     */
    public abstract void setHiddenFieldValue(DocumentField field, Object value);

    /**
     * Sets the value for a field.
     * @param field the document field
     * @param value the value that will be returned by {@link #getFieldValue(DocumentField)}
     * for the field
     */
    public abstract void setFieldValue(DocumentField field, Object value);

    /**
     * Sets the short summary of the document.
     *
     * @param description - the description of the document.
     * @deprecated Use {@link #setFieldValue(DocumentField, Object)}
     */
    @Deprecated
    public abstract void setSummary(String description);

    /**
     * Sets the name of the document.
     *
     * @param name - the new name of the document.
     */
    public abstract void setName(String name);

    /**
     * Gets the URNs of documents referenced by this document.
     *
     * @return URNs of documents referenced by this document.
     */
    public abstract Set<URN> getReferencedDocuments();

    /**
     * Indicates whether the document is marked as unread.
     *
     * @return {@code true} if the document is unread.
     */
    public abstract boolean isUnread();

    /**
     * Marks the document as read/unread.
     *
     * @param unread False if the document should be marked read, true if it should be marked unread.
     * @return True if successfully marked as read/unread otherwise false.
     */
    public abstract boolean setUnread(boolean unread);

    /**
     * Get document notes.
     *
     * @param create Whether to create new notes if none exist yet.
     * @return Document notes
     */
    public abstract DocumentNotes getDocumentNotes(boolean create);

    /**
     * Returns the document history for this document.
     *
     * @return The document history for this document.
     *
     * @throws IOException If an error occurs retrieving the document history.
     */
    public abstract DocumentHistory getDocumentHistory() throws IOException;

    /**
     * Get the document.
     * @param deserialize Whether to create the document from its XML if it doesn't yet exist.
     * @param progressListener listener for the progress of loading the document
     * @param type The exception type to throw
     * @return The document.
     */
    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(boolean deserialize, ProgressListener progressListener, Class<T> type) throws T;

    /**
     * Get the document.
     * @param type The exception type to throw
     * @return The document.
     */
    public abstract <T extends Exception> PluginDocument getDocumentOrThrow(Class<T> type) throws T;

    /**
     * Get the document.
     * @return The document or null if the document could not be loaded.
     */
    public abstract PluginDocument getDocumentOrNull();

    /**
     * Get the document.
     * @return The document.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException If loading the document failed.
     */
    public abstract PluginDocument getDocument() throws DocumentOperationException;

    /**
     * Get the document.
     * @return The document.
     */
    public abstract PluginDocument getDocumentOrCrash();

    /**
     * Gets the class of the plugin document.
     */
    public abstract Class<? extends PluginDocument> getDocumentClass();

    /**
     * Checks whether the document is valid.
     */
    public abstract String confirmDocumentValid();

    /**
     * Saves the document.
     */
    public abstract void saveDocument();

    /**
     * Persists the current state and XML representation of the document.
     *
     */
    public abstract void save();

    /**
     * @return True iff this document is in the local repository
     */
    public abstract boolean isInLocalRepository();

    /**
     * Returns true iff this AnnotatedPluginDocument was deleted from a writable database service.
     */
    public abstract boolean isDeletedFromWritableDatabaseService();

    /**
     * Set the database that is the source of this document.
     *
     * @param source Source database.
     */
    public abstract void setDatabase(DatabaseService source);

    /**
     * Get the source database of this document.
     *
     * @return The source of this document.
     */
    public abstract DatabaseService getDatabase();

    /**
     * Return the summary equivalent of this document.
     */
    public abstract AnnotatedPluginDocument toSummaryDocument();

    /**
     * Returns this AnnotatedPluginDocument converted to XML but excluding
     * the {@link PluginDocument}.
     */
    public abstract Element toXMLExcludingInternalPluginDocument();

    /**
     * Gets the searchable fields of this AnnotatedPluginDocument and their values.
     *
     * @return Map of searchable fields to their values.
     */
    public abstract Map<DocumentField, List<Object>> getSearchableFieldsAndValues() throws IOException;

    /**
     * Sets the value of a temporary field.
     * @param key key to set
     * @param value value to set to the key
     */
    public abstract void setTemporaryFieldValue(String key, Object value);

    /**
     * Gets a temporary field value that was set by {@link #setTemporaryFieldValue(String, Object)}.
     * @param key The key.
     * @return The value of the temporary field that was set by {@link #setTemporaryFieldValue(String,Object)}
     */
    public abstract Object getTemporaryFieldValue(String key);

    /**
     * Sets new URNs of documents referenced by this document.
     * @param oldURNToNewURN map of old URNs to new URNs.
     */
    public abstract void changeReferencedDocumentURNs(Map<URN, URN> oldURNToNewURN);

    /**
     * The name suggests the listener is held weakly, so the caller must keep its own reference or
     * the listener may stop being called.
     */
    public abstract void addWeakReferenceDocumentListener(DocumentListener weakReference);

    public abstract void removeWeakReferenceDocumentListener(DocumentListener weakReference);

    /**
     * Receives the element of a changed document.
     */
    public abstract void documentChanged(Element element);

    /**
     * The revision number of this document. Use this to check if a document has changed.
     */
    public abstract int getRevisionNumber();

    /**
     * The revision number of the plugin document inside this document: it changes when the document's own data
     * changes (e.g. its sequences), not when only fields or notes change.
     */
    public abstract int getInternalPluginDocumentRevisionNumber();

    /**
     * Sets the database service this document came from.
     */
    public abstract void setSourceService(DatabaseService source);

    /**
     * Size of the document.
     */
    public abstract long getSize();

    /**
     * Gets the XML of the plugin document, reporting progress to the given listener.
     */
    public abstract Element getPluginDocumentXml(ProgressListener progressListener) throws IOException;

    /**
     * Allows arbitrary XML to be saved against a AnnotatedPluginDocument.
     *
     * @param key A key that can be used to obtain the same XML back.
     * @param includeInDocumentLocalDetails Whether the content should be included in the local details of the document.
     * @param additionalXml The xml to save.
     */
    public abstract void setAdditionalXml(String key, boolean includeInDocumentLocalDetails, Element additionalXml) throws IOException;

    /**
     * Gets the additional XML set with {@link #setAdditionalXml(String, boolean, org.jdom.Element)}.
     * 
     * @param key The key that was used to set the additional XML.
     * @return The additional XML for the given key.
     */
    public abstract Element getAdditionalXml(String key, boolean detail) throws IOException;

    /**
     * Keys that may have additional XML stored, for the local details document or for the full
     * one.
     */
    public abstract List<String> getPotentialAdditionalXmlKeys(boolean forLocalDetailsDocument)  throws IOException;

    /**
     * Notes attached to a document, looked up by search field code.
     */
    /**
     * What saving a document does to the documents actively linked to it (its operation record
     * parents and descendants).
     */
    public enum ActiveLinkSaveBehaviour {
        /** Ask the user whether to propagate the changes or deactivate the links. */
        PromptUser,
        /** Propagate the changes to the linked documents. */
        PropagateChanges,
        /** Deactivate the links, leaving the linked documents unchanged. */
        DeactivateLinks,
        /** Leave the linked documents unchanged but keep the links active. */
        DoNotPropagateChangesButKeepActive
    }

    /**
     * Saves the document, updating its modified date.
     *
     * @param activeLinkSaveBehaviour what to do with actively linked documents
     * @param progressListener progress of the save
     * @return true if the document was saved
     */
    public boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, ProgressListener progressListener) {
        return saveDocument(activeLinkSaveBehaviour, true, progressListener);
    }

    /**
     * Saves the document.
     *
     * @param activeLinkSaveBehaviour what to do with actively linked documents
     * @param updateModifiedDate whether to set the modified date to now
     * @param progressListener progress of the save
     * @return true if the document was saved
     */
    public abstract boolean saveDocument(ActiveLinkSaveBehaviour activeLinkSaveBehaviour, boolean updateModifiedDate, ProgressListener progressListener);

    /** @return URNs of the documents this document depends on and keeps hold of. */
    public abstract Set<URN> getStronglyReferencedDocuments();

    /** @return URNs of the documents this document only refers to. */
    public abstract Set<URN> getWeaklyReferencedDocuments();

    /** @return the operation record that produced this document, or null. */
    public abstract URN getParentOperationRecord();

    /** @param urn the operation record that produced this document, or null for none */
    public abstract void setParentOperationRecord(URN urn);

    /** @return the operation records that used this document as input. */
    public abstract List<URN> getDescendantOperationRecords();

    /** @param urn an operation record that used this document as input */
    public abstract void addDescendantOperationRecord(URN urn);

    /** @return whether the document may not be modified. */
    public abstract boolean isReadOnly();

    /** @return the icons of the document. */
    public abstract Icons getIcons();

    /** @return the type of the plugin document. */
    public abstract DocumentType getDocumentType();

    public static interface DocumentNotes {
        DocumentNote getNote(String searchFieldCode);

        void setNote(DocumentNote note);

        void removeNote(String searchFieldCode);

        List<DocumentNote> getAllNotes();

        /**
         * Persists the notes.
         */
        void saveNotes();
    }
}
