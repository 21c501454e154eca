/*
 * Makes importDocuments public and abstract for callers. It takes files to import, the target
 * database, a callback, documents to update and a progress listener.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * This extension of DocumentFileImporter allows the importDocuments method to be called directly.
 */

public abstract class InternalDocumentFileImporter extends DocumentFileImporter {

    public abstract void importDocuments(List<File> fileToImport, WritableDatabaseService database, DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> adfsToUpdate, ProgressListener progress);

}
