/*
 * Shared import path for each importer in this package. It reads the file's full text and builds
 * an instance of the requested document class. It fills that instance with the file name minus its
 * extension, the last-modified time and the text, then hands it to the callback. Any failure
 * surfaces as a DocumentImportException.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class DocumentImportHelper {

    static void importFile(File file, DocumentFileImporter.ImportCallback importCallback, Class<? extends DefaultMolecularStructureDocument> documentClass) throws DocumentImportException {
        String source = null;
        try {
            source = FileUtilities.getTextFromFile(file);
        } catch (IOException e) {
            // Only the IOException's message is carried over into the new exception, not the
            // exception itself.
            throw new DocumentImportException(e.getMessage());
        }
        String documentName = FileUtilities.getFileNameWithoutExtension(file);
        // File.lastModified returns 0 when the time cannot be read, which yields the epoch as the
        // date.
        Date modificationDate = new Date(file.lastModified());
        try {
            // The class needs an accessible no-argument constructor; otherwise newInstance throws
            // one of the reflection exceptions caught below.
            DefaultMolecularStructureDocument document = documentClass.newInstance();
            document.setDefaultValues(documentName, modificationDate, source);
            Logs.fine("Document name: %s", document.getName());
            importCallback.addDocument(document);
        } catch (InstantiationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
