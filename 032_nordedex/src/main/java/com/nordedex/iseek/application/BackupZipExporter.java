/*
 * Writes the whole data directory into the chosen file as an uncompressed zip and reports progress
 * to a shared composite listener. The boolean result tells the caller whether the backup
 * completed.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.IOException;

import jebl.util.CompositeProgressListener;

class BackupZipExporter implements FileUtils.FileExporter {
    final CompositeProgressListener listener;
    final BackupAction$1 owner;

    BackupZipExporter(BackupAction$1 owner, CompositeProgressListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public boolean exportify(File file) {
        try {
            FileUtilities.zipWithoutCompression(DataLocation.getDataDirectory(), file, true, this.listener);
            // A cancelled zip returns false before the last-backup date is reset, so an
            // interrupted backup is not recorded as done.
            if(this.listener.isCanceled()) {
                return false;
            }

            BackupAction.resetLastBackupDate();
        } catch(IOException e) {
            // An IOException is shown to the user as a warning dialog and reported as false
            // instead of being propagated.
            ErrorUtilities.showErrorDialog(e, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
            return false;
        }

        // Reached only after a successful, uncancelled zip; it moves the composite listener on to
        // its next subtask before reporting success.
        this.listener.beginSubtask();
        return true;
    }
}
