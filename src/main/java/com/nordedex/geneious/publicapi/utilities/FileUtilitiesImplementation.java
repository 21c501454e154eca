/*
 * Supplies FileUtilities with file choosers from FileUtils, the temp folder from DataLocation, and
 * masked-error reporting through TalkbackIncidentFactory. The save chooser builds a filter from
 * the default extension and returns the first chosen file, or null.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.DataLocation;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtilitiesImplementation implements FileUtilities.Implementation {

    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }

    public File getUserSelectedFile(String acceptButtonText, FilenameFilter filenameFilter, int selectionMode) {
        return FileUtils.promptForLoadFile(acceptButtonText, filenameFilter, selectionMode);
    }

    public File getGeneiousUserDataDirectoryTempFolder() {
        return DataLocation.getTempFolder();
    }

    public File getUserSelectedSaveFile(String acceptButtonText, String title, String defaultFileName, String defaultExtension) {
        FileUtils.SaveFileNameFilter fileChooserFilter = new FileUtils.SaveFileNameFilter() {
            @Override
            public String getDefaultExtension() {
                return defaultExtension;
            }

            @Override
            public String getDescription() {
                // The description drops one leading dot, e.g. ".fasta" becomes "fasta files" and
                // "csv" becomes "csv files".
                if (defaultExtension.startsWith(".")) {
                    return defaultExtension.substring(1) + " files";
                }
                return defaultExtension + " files";
            }

            public boolean accept(File dir, String name) {
                // Only the file name is lowercased, e.g. "Reads.FASTA" matches ".fasta".
                return name.toLowerCase().endsWith(defaultExtension);
            }
        };

        List<FileUtils.SaveFileNameFilter> filters = Collections.emptyList();
        // The filter is offered only for a non-null, non-empty extension; otherwise the chooser
        // gets an empty filter list.
        if (defaultExtension != null && !defaultExtension.isEmpty()) {
            filters = Arrays.asList(fileChooserFilter);
        }

        FileUtils.UserSelectedFiles selectedFiles = FileUtils.promptForSaveFile(filters, false, defaultExtension, acceptButtonText, title, defaultFileName);

        // A null result or an empty selection yields null; when several files are chosen, only the
        // first is returned.
        if (selectedFiles != null && selectedFiles.getFiles().length > 0) {
            return selectedFiles.getFiles()[0];
        }
        return null;
    }

    public void addMaskedError(String errorString) {
        TalkbackIncidentFactory.reportMaskedError(errorString);
    }
}
