/*
 * Declares a folder that takes documents and scores them for relevance against the documents it
 * already holds, exposing that score as a Percentage through the RELEVANCE field. Instances come
 * from SmartFolderFactory for a given writable database service.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.implementations.Percentage;

import jebl.util.ProgressListener;

public interface SmartFolder {

    public static final DocumentField RELEVANCE = DocumentField.createCustomField("Relevance", "Relevance relative to existing documents", "RELEVANCE", Percentage.class);

    public static final String SMART_FOLDER = "smart";
    public static final String REJECT_FOLDER = "reject";

    public AnnotatedPluginDocument smartAddDocumentCopy(AnnotatedPluginDocument document, ProgressListener progress) throws DatabaseServiceException;

    public void updateRelevance(boolean incremental);

    public boolean isUpdatingRelevance();
}
