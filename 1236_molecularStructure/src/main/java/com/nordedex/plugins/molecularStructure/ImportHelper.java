/*
 * Reads a whole text file, builds a molecular-structure document of the caller's chosen subclass
 * named after the file without its extension and dated by its last-modified time, and passes it to
 * the import callback, turning read or construction failures into DocumentImportException.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.implementations.structure.DefaultMolecularStructureDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;

class ImportHelper {

    /**
     * classDocument needs an accessible no-argument constructor, because the instance is made
     * through newInstance.
     */
    static void importFile(File fileToImport, DocumentFileImporter.ImportCallback documentImporter, Class<? extends DefaultMolecularStructureDocument> classDocument) throws DocumentImportException {
        String strFile;
        try {
            strFile = FileUtilities.getTextFromFile(fileToImport);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage());
        }
        String name = FileUtilities.getFileNameWithoutExtension(fileToImport);
        // If the time can't be read, lastModified returns 0, so the date falls back to the epoch
        // start.
        Date creationDate = new Date(fileToImport.lastModified());

        DefaultMolecularStructureDocument document;
        try {
            document = classDocument.newInstance();
            document.setDefaultValues(name, creationDate, strFile);
            documentImporter.addDocument(document);
        } catch (InstantiationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
}
