/*
 * Reads the program's own save files, either plain or compressed depending on the constructor
 * flag, which selects the unique id, accepted extensions and description. Detection and the actual
 * import both go to LocalDatabaseExporterImporter, with the flag passed through.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

public class GeneiousFileImporter extends InternalDocumentFileImporter {

    private boolean compressed;

    public GeneiousFileImporter(boolean compressed) {
        this.compressed = compressed;
    }

    @Override
    public String getUniqueId() {
        return "geneious" + (compressed ? "Compressed" : "");
    }

    @Override
    public String[] getPermissibleExtensions() {
        if(compressed) {
            // One extension per supported compression, each being the base extension plus that
            // compression's suffix, in array order.
            String[] extensions = new String[FileUtils.geneiousSupportedCompressions.length];
            for(int i=0; i < extensions.length; i++) {
                extensions[i] = ".geneious" + FileUtils.geneiousSupportedCompressions[i];
            }
            return extensions;
        } else {
            // Uncompressed files are also accepted with an .xml extension.
            return new String[] { ".geneious", ".xml" };
        }
    }

    @Override
    public String getFileTypeDescription() {
        return Program.name() + (compressed ? " compressed" : "");
    }

    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File source, String fileExtension) {
        DocumentFileImporter.AutoDetectStatus autoDetect = LocalDatabaseExporterImporter.detectGeneiousSaveFile(source, fileExtension, compressed);
        return autoDetect;
    }

    @Override
    public void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener) {
        // Imports arrive through the list-based overload below; with assertions enabled, reaching
        // this one fails, otherwise it does nothing.
        assert(false);
    }

    @Override
    public void importDocuments(List<File> importFiles, WritableDatabaseService importDestination, DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> fileBackedDocumentsToImport, ProgressListener progressListener) {
        // The destination, callback, file-backed document list and progress listener are forwarded
        // unchanged.
        LocalDatabaseExporterImporter.importDocumentsFromFiles(importFiles, importDestination, callback, fileBackedDocumentsToImport, false, progressListener, compressed);
    }

}
