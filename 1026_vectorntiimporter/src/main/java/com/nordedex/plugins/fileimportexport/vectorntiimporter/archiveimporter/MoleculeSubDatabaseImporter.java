/*
 * Configures a folder import of the "MolData" folder with fixed arguments, handing the shared
 * MoleculeArchiveImporter to the superclass as well as keeping it here. The finishing step and the
 * URN lookup both go back to that same importer: finishImport always passes false to the
 * importer's finishImport, and computeTotalSize returns the importer's map of imported URNs keyed
 * by string.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.Map;

import jebl.util.ProgressListener;

class MoleculeSubDatabaseImporter extends ArchiveFolderImport {
    private final MoleculeArchiveImporter importer;

    MoleculeSubDatabaseImporter(File file, WritableDatabaseService database, MoleculeArchiveImporter importer) throws DocumentImportException {
        super(file, database, "MolData", "DNA and RNA Molecules", importer, "MSList", ".mol");
        this.importer = importer;
    }

    @Override
    public void finishImport(ProgressListener progressListener) {
        importer.finishImport(false, progressListener);
    }

    Map<String, URN> computeTotalSize() {
        return importer.getImportedUrns();
    }
}
