/*
 * Recognises full backup zip files and, instead of importing their contents as documents, hands
 * the file to RestoreBackupAction.importArchiveBackup. It then throws
 * DocumentImportException.Canceled, so the normal import produces no documents.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BackupFileImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".backup.zip"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Geneious full backup";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBytesOfFileAsString) {
        // Files starting with the standard ZIP local file header signature are a possible match;
        // any other file is rejected outright.
        return hasZipHeader(firstBytesOfFileAsString) ? AutoDetectStatus.MAYBE : AutoDetectStatus.REJECT_FILE;
    }

    private static boolean hasZipHeader(String firstBytesOfFileAsString) {
        return firstBytesOfFileAsString.startsWith("PK\003\004");
    }

    @Override
    public void importDocuments(final File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The restore is scheduled through ThreadUtilities.invokeNowOrLater, and the Canceled
        // exception below is thrown whether or not the restore has run yet.
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                RestoreBackupAction.importArchiveBackup(file);
            }
        });
        throw new DocumentImportException.Canceled();
    }
}
