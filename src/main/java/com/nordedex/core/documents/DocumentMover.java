package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Moves documents between folders for the databases it supports.
 */
public interface DocumentMover {

    /**
     * Moves the given documents into the given folder
     *
     * @param existingDocuments The documents to be moved
     * @param folderToHoldDocuments The folder to move the documents into
     * @param progressListener A progress listener to allow updating of and listening for canceling of progress
     * @throws DatabaseServiceException If the documents cannot be moved for any reason
     */
    public void moveDocuments(List<AnnotatedPluginDocument> existingDocuments, WritableDatabaseService folderToHoldDocuments, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Callers should check this before moveDocuments for a given destination.
     */
    public boolean supportsMovingTo(WritableDatabaseService destinationDatabase);
}
