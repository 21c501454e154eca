/*
 * Imports an archive folder of molecules through ArchiveFolderImporter, using the given
 * MoleculeArchiveImporter for each record. afterImport then calls connectRelationships on that
 * same importer instance, so it acts on whatever that importer gathered during the folder import.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.util.ProgressListener;

class MoleculeSetImporter extends ArchiveFolderImporter {

    /**
     * The same object passed to the superclass, kept with its own type so connectRelationships can
     * be called on it.
     */
    private final MoleculeArchiveImporter moleculeImporter;

    MoleculeSetImporter(String zipFileName, WritableDatabaseService database, MoleculeArchiveImporter recordImporter) throws DocumentOperationException {
        super(zipFileName, database, "MolData", "DNA and RNA Molecules", recordImporter, "MSList", ".mol");
        moleculeImporter = recordImporter;
    }

    @Override
    protected void afterImport(ProgressListener progress) throws DocumentOperationException  {
        moleculeImporter.connectRelationships(progress);
    }
}
