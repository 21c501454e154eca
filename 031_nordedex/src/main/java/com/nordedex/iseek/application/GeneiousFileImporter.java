/*
 * Registers the .geneious archive type and its variant extensions for import. Auto-detection and
 * multi-file import are handed to DocumentArchive. The file type description is taken from the
 * build's product name rather than a fixed string.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileImporter extends InternalDocumentFileImporter {

    public String getUniqueId() {
        return "geneious";
    }

    public String[] getPermissibleExtensions() {
        // Compressed and XML variants are listed alongside the plain extension.
        return new String[] {".geneious", ".geneious.zip", ".geneious.gz", ".xml"};
    }

    public String getFileTypeDescription() {
        return BuildInfo.getProductName();
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBytesOfFileAsString) {
        return DocumentArchive.detectFileStatus(file, firstBytesOfFileAsString);
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) {
        assert false;
    }

    @Override
    public void importFiles(List<File> files, WritableDatabaseService folder, ImportCallback importCallback, List<AnnotatedPluginDocument> resultDocuments, ProgressListener progressListener) {
        // Whole batches of files go straight to DocumentArchive, with a new default ImportOptions
        // built on every call.
        DocumentArchive.importFiles(files, folder, importCallback, resultDocuments, new ImportOptions(), progressListener);
    }
}
