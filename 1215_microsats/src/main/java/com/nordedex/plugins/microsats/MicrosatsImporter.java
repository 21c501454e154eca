/*
 * Offers an importer for ".fsa" files that recognises ABIF content but never imports anything:
 * every import path ends in a DocumentImportException whose HTML message points to the separate
 * Microsatellite plugin. Detection stands aside whenever MicrosatsPlugin reports that plugin as
 * active. The multiple-file check validates extensions, then feeds the first file's first line to
 * tentativeAutoDetect.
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

public class MicrosatsImporter extends DocumentFileImporter{

    /**
     * Kept with its leading dot; the multiple-file check strips it with substring(1) to compare
     * against an extension without a dot, e.g. "fsa".
     */
    private String extension = ".fsa";

    public String[] getPermissibleExtensions() {
        return new String[] {extension};
    }

    public String getFileTypeDescription() {
        return "Microsatellite raw trace (view-only)";
    }

    /**
     * Plugin state is checked before content, so a file starting with "ABIF" is still rejected
     * while the Microsatellite plugin is active.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewBytesUnzipped) {
        if(MicrosatsPlugin.isMicrosatellitePluginActive()) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if(firstFewBytesUnzipped.startsWith("ABIF")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public File getPrimaryFileForMultipleFileImporter(List<File> selectedFiles) {
        // One file with any other extension rules out the whole selection.
        for(File file : selectedFiles) {
            if(!FileUtilities.getFileNameExtension(file).equals(extension.substring(1))) {
                return null;
            }
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(selectedFiles.get(0)));
            String firstLine = reader.readLine();
            if(firstLine == null) {
                return null;
            }
            // Only the first file's content is tested; the others pass on extension alone.
            return tentativeAutoDetect(selectedFiles.get(0), firstLine) == AutoDetectStatus.ACCEPT_FILE ? selectedFiles.get(0) : null;
        } catch (IOException e) {
            return null;
        }
        finally {
            if(reader != null) {
                // A return inside finally replaces the earlier result, so a close failure yields
                // null even after the detection accepted.
                try {
                    reader.close();
                } catch (IOException e1) {
                    // a failure to close the file means it can't be used
                    return null;
                }
            }
        }
    }

    public List<File> importDocumentsFromMultipleFilesReturningUnimported(Options options, List<File> selectedFiles, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // importDocuments always throws, so the exception reaches the caller and the empty list is
        // never returned.
        importDocuments(null, null, null);
        return Collections.emptyList();
    }

    /**
     * The arguments are ignored, which lets the multiple-file path pass nulls.
     */
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        throw new DocumentImportException(
        "<b>Microsatellite Plugin not installed!</b><br><br>" +
        "A fully featured plugin for analyzing microsatellite data is now available. " +
        "The plugin supports ladder matching, peak calling and allele binning." +
        "<br><br>" +
        "<a href=\"http://links.example/web/download-microsats\">Get Microsatellite Plugin</a>" +
        "<br><br>"
        );

    }
}
