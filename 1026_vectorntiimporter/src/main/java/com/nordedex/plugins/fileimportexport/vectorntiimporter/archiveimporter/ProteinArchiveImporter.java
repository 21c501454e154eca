/*
 * Imports the protein folder of an archive by passing fixed folder, display, list and extension
 * names to ArchiveFolderImport. When the import finishes, it hands completion back to the shared
 * molecule archive controller.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;

import jebl.util.ProgressListener;

public class ProteinArchiveImporter extends ArchiveFolderImport {
    private final MoleculeArchiveImporter archiveImporter;
    private final MoleculeSubDatabaseImporter parentImporter;

    ProteinArchiveImporter(File spDirectory,
                           WritableDatabaseService service,
                           MoleculeArchiveImporter controller,
                           MoleculeSubDatabaseImporter parentImporter) throws DocumentImportException {
        super(
                spDirectory,
                service,
                "ProData",
                "Protein Molecules",
                controller,
                "PSList",
                ".pro"
        );
        this.archiveImporter = controller;
        this.parentImporter = parentImporter;
    }

    @Override
    public void finishImport(ProgressListener listener) {
        if(parentImporter != null) {
            // The total size comes from the parent importer before completion; with no parent,
            // completeImport runs without updating the size.
            archiveImporter.setTotalSize(parentImporter.computeTotalSize());
        }
        archiveImporter.completeImport(true, listener);
    }
}
