package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter} for Geneious JSON files.
 *
 */
public class GeneiousJsonImporter extends DocumentFileImporter {

    /**
     * @return file extensions this importer supports
     */
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".js", ".json"};
    }

    /**
     * @return how this file type is displayed in various parts of Geneious
     */
    @Override
    public String getFileTypeDescription() {
        return "Geneious JSON";
    }

    /**
     * @param file             contents being auto-detected might be an object, an array or neither
     * @param fileContentsStart the start of the file contents
     * @return positive tentative auto-detect for JSON files
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Accepts both objects and arrays outright; the actual format is chosen at import time
        // from the file contents.
        if (ConversionUtilities.looksLikeJsonObject(fileContentsStart)
                || ConversionUtilities.looksLikeJsonArray(fileContentsStart)
                ) { // '{' or '['
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }



    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Hand off to whichever JSON importer matches the top level structure of the file

        DocumentFileImporter best = BestImportFormatDetector.getFor(file);
        if(best != null){
            best.importDocuments(file, callback, progressListener);
        }else {
            throw new DocumentImportException("None of the recognized Geneious JSON formats matched for the file " + file.getName());
        }
    }

}
