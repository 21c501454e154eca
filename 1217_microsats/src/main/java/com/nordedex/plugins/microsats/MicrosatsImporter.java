/*
 * Offers a placeholder importer for .fsa ABIF trace files that never imports anything. Both the
 * single-file and multi-file paths end in a DocumentImportException that points the user to the
 * separate microsatellite plugin. Auto-detection, and the multi-file choice of a primary file
 * through it, rely on the plugin's static check for that other plugin. Once that plugin is active,
 * this importer rejects every file.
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
    /**
     * The stored extension keeps its leading dot, so the multi-file check compares file extensions
     * against substring(1), which is "fsa".
     */
    private String extension = ".fsa";
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {extension};
    }

    @Override
    public String getFileTypeDescription() {
        return "ABI raw trace files";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstBit) {
        if(MicrosatsPlugin.isMicrosatellitePluginActive()) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // A file is accepted only when its first text begins with the ABIF signature; a null
        // prefix is rejected.
        return firstBit != null && firstBit.startsWith("ABIF") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        for (File file : files) {
            // A single file with another extension makes the whole group unclaimed, so [a.fsa,
            // b.txt] yields null.
            if (!FileUtilities.getFileNameExtension(file).equals(extension.substring(1))) {
                return null;
            }
        }
        try {
        // Only the first line of the first file is examined, through tentativeAutoDetect, so the
        // active-plugin check applies here too; a read failure yields null.
        BufferedReader reader = new BufferedReader(new FileReader(files.get(0)));
        try {
            String firstLine = reader.readLine();
            return tentativeAutoDetect(files.get(0), firstLine) == AutoDetectStatus.ACCEPT_FILE ? files.get(0) : null;
        }
        finally {
            reader.close();
        }
        } catch (IOException ex) {
            return null;
        }
    }

    @Override
    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> files, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Nulls are passed because importDocuments ignores its arguments and always throws, so the
        // empty list below is never reached.
        importDocuments(null, null, null);
        return Collections.emptyList();
    }

    // Always fails, pointing the user to the separate microsatellite plugin.
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        throw new DocumentImportException("<b>Microsatellite Plugin not installed!</b>" +
                "<br><br>A fully featured plugin for analyzing microsatellite data is now available. The plugin supports " +
                "ladder matching, peak calling and allele binning.<br><br>" +
                "<a href=\"http://downloads.example/plugins/download-microsats\">Get Microsatellite Plugin</a><br><br>");
    }
}
