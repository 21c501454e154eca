package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;

import java.util.List;

/**
 * A {@link DatabaseService} that is not a {@link WritableDatabaseService} but still lets the user edit some
 * field values of its documents and delete some of its documents.
 */
public abstract class PartiallyWritableDatabaseService extends DatabaseService {

    /**
     * @return true if the user may change the value of the field in the document
     */
    public abstract boolean canEditDocumentField(AnnotatedPluginDocument document, DocumentField field);

    /**
     * Stores a new value (null to clear it) for a field of a document in the database.
     *
     * @throws DatabaseServiceException if the value cannot be stored
     */
    public abstract void editDocumentField(AnnotatedPluginDocument document, DocumentFieldAndValue newValue) throws DatabaseServiceException;

    /**
     * @return true if all the documents may be deleted from the database
     */
    public abstract boolean canDeleteDocuments(List<AnnotatedPluginDocument> documents);

    /**
     * Deletes the documents from the database.
     *
     * @throws DatabaseServiceException if they cannot be deleted
     */
    public abstract void deleteDocuments(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException;
}
