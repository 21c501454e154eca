/*
 * Imports .geneious, .geneious.zip, .geneious.gz and .xml files into a writable database, leaving
 * both format detection and the import itself to RepositoryTransfer.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports documents from .geneious files.
 */
public class GeneiousFileImporter extends InternalDocumentFileImporter {
    public String getUniqueId() {
        return "geneious";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".geneious", ".geneious.zip", ".geneious.gz", ".xml"};
    }

    public String getFileTypeDescription() {
        return ApplicationInfo.getApplicationName();
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String extension) {
        // Detection receives both the file and its extension, so files with any of the four
        // permitted extensions are judged by RepositoryTransfer.
        return RepositoryTransfer.detectFileStatus(file, extension);
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) {
        assert false;
    }

    @Override
    public void importFilesToDatabase(List<File> fileList, WritableDatabaseService destination, ImportCallback callback, List<AnnotatedPluginDocument> allDocuments, ProgressListener progressListener) {
        // The whole file list goes to the destination in a single call, with false as the fifth
        // argument.
        RepositoryTransfer.importFiles(fileList, destination, callback, allDocuments, false, progressListener);
    }
}
