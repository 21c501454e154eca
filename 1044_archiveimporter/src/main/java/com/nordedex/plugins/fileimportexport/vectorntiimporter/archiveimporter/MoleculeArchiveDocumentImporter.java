package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;

import jebl.util.ProgressListener;

/**
 * Implementation of {@link DatabaseImporter} that imports molecules from an
 * access database belonging to a VNTI archive
 *
 */
class MoleculeArchiveDocumentImporter extends ArchiveDocumentImporter {

    private final MoleculeArchiveImporter archiveImporter;

    /**
     * @param dbFile database to import
     * @param downloadArchiveDatabaseService database service to import into
     * @param archiveImporter Archive importer which created this
     * @throws DocumentImportException if an error occurs creating the importer
     */
    MoleculeArchiveDocumentImporter(File dbFile, WritableDatabaseService downloadArchiveDatabaseService, MoleculeArchiveImporter archiveImporter) throws DocumentImportException {
        // Imports the MolData table, shown as "DNA and RNA Molecules".
        super(dbFile, downloadArchiveDatabaseService, "MolData", "DNA and RNA Molecules", archiveImporter, "MSList", ".mol");
        this.archiveImporter = archiveImporter;
    }

    @Override
    public void finishImport(ProgressListener progress) {
        // Hands the final step to the archive importer that created this one. Progress here only
        // moves past loading if getImportWeight is given a weight above 0.
        archiveImporter.finishImport(progress);
    }
}
