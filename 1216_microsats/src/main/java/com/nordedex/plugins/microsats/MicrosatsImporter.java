/*
 * Offers a view-only importer for ABIF trace files with the .fsa extension that only steps aside
 * or fails. Detection and primary-file selection accept a file when its content starts with "ABIF"
 * and the full microsatellite plugin is not active. Every import entry point ends in the same
 * DocumentImportException, whose HTML message points users to that plugin. For multi-file imports,
 * getPrimaryFileForMultipleFileImporter reruns tentativeAutoDetect on the first file's opening
 * line.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class MicrosatsImporter extends DocumentFileImporter {

    private String extension = ".fsa";

    public String[] getPermissibleExtensions() {
        return new String[] { extension };
    }

    @Override
    public String getFileTypeDescription() {
        return "Microsatellite raw trace (view-only)";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // This check comes first so that, while the full plugin is active, even genuine ABIF files
        // are rejected and left to it.
        if (MicrosatsPlugin.isMicrosatellitePluginActive()) return AutoDetectStatus.REJECT_FILE;
        if(fileContentsStart.startsWith("ABIF")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public File getPrimaryFileForMultipleFileImporter(List<File> selectedFilesList) {
        for (File f : selectedFilesList) {
            // The extension is compared without its leading dot, as "fsa", and a single
            // mismatching file rejects the whole selection.
            if (!FileUtilities.getFileNameExtension(f).equals(extension.substring(1))) {
                return null;
            }
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(selectedFilesList.get(0)));
            try {
                // Only the first line of the first file is read, which is enough because detection
                // inspects just the first four characters; an empty file gives null and no primary
                // file.
                String firstLine = reader.readLine();
                if (firstLine == null) {
                    return null;
                } else if (tentativeAutoDetect(selectedFilesList.get(0), firstLine) == AutoDetectStatus.ACCEPT_FILE) {
                    return selectedFilesList.get(0);
                } else {
                    return null;
                }
            } finally {
                // Runs on every return path above, so the reader is closed whichever branch
                // decides.
                reader.close();
            }
        } catch (IOException e) {
            // A read failure counts as an unrecognised selection rather than an error.
            return null;
        }
    }

    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> filesToImport,
                                                                          ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Null arguments are harmless because importDocuments ignores them and always throws, so
        // the empty list below is never returned.
        importDocuments(null, null, null);
        return Collections.emptyList();
    }

    @Override
    public void importDocuments(
            File file, ImportCallback addDocuments, ProgressListener progress
    ) throws IOException, DocumentImportException {
        // Always thrown, so this importer never creates a document.
        throw new DocumentImportException("<b>Microsatellite Plugin not installed!</b>" +
                "<br><br>" +
                "A fully featured plugin for analyzing microsatellite data is now available. " +
                "The plugin supports ladder matching, peak calling and allele binning." +
                "<br><br>" +
                "<a href=\"https://plugin-links.example/download-microsats\">" +
                    "Get Microsatellite Plugin" +
                "</a>" +
                "<br><br>"
        );
    }

}
