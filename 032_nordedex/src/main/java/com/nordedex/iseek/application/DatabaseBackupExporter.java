/*
 * Exports the database held in the owner's selectedDatabase field into the chosen file. A
 * DatabaseServiceException becomes a warning dialog and a false result; true means the export
 * finished.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.utilities.FileUtils;

import java.io.File;

class DatabaseBackupExporter implements FileUtils.FileExporter {
    final BackupAction$2 owner;

    DatabaseBackupExporter(BackupAction$2 owner) {
        this.owner = owner;
    }

    public boolean exportify(File file) {
        try {
            // The database is read from the owner when exportify runs, not when this exporter was
            // built.
            LocalDatabaseExporterImporter.exportLocalDatabase(file, this.owner.selectedDatabase);
            return true;
        } catch(DatabaseServiceException e) {
            ErrorUtilities.showErrorDialog(e, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
            return false;
        }
    }
}
