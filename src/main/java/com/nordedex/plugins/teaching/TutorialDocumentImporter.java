/*
 * Declares ".tutorial.zip" files as a pro-only import type. Auto-detection accepts a file as a
 * possible match only when it can be opened and its header starts with "PK", the ZIP signature.
 * The import itself is done entirely by constructing a TutorialPluginDocument from the file,
 * progress listener and callback.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

public class TutorialDocumentImporter extends DocumentFileImporter {

    public TutorialDocumentImporter() {
        super();
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".tutorial.zip"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Tutorial Files";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public final AutoDetectStatus tentativeAutoDetect(File file, String header) {
        AutoDetectStatus retVal = AutoDetectStatus.REJECT_FILE;
        try {
            // A file that cannot be opened is rejected at once; an error while closing it is
            // ignored.
            new FileReader(file).close();
        } catch (FileNotFoundException e) {
            return retVal;
        } catch (IOException e) {
            // the file could be opened; failing to close it doesn't affect detection
        }

        if (header.startsWith("PK")) {
            retVal = AutoDetectStatus.MAYBE; 
        }

        return retVal;
    }




    @Override
    public void importDocuments(File file, ImportCallback ir, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The new object is not kept here; its constructor reads the file and reports through the
        // callback and progress listener.
        new TutorialPluginDocument(file, progressListener, ir);
    }

}
