/*
 * Recognises HIN files by the first token of each of their first two lines and imports each file
 * whole as one HinDocument through DocumentImportHelper. Detection reads only the preview string,
 * never the file itself.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.implementations.structure.HinDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import jebl.util.ProgressListener;

public class HinImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".hin"};
    }

    @Override
    public String getFileTypeDescription() {
        return "HIN 3D structure";
    }

    @Override
    public String getUniqueId() {
        return "hin";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        try {
            // Reading the preview through a StringReader gives line-by-line access without
            // reopening the file.
            BufferedReader reader = new BufferedReader(new StringReader(firstTwoHundredLines));
            String firstLine = reader.readLine();
            if(firstLine == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            firstLine = firstLine.trim();
            String[] split = firstLine.split("\\s+");
            // After trim, a blank line splits into one empty token, which fails the equals test. A
            // line such as "mol 1" passes because only the first token is compared.
            if(split.length == 0 || !split[0].equals("mol")) {
                return AutoDetectStatus.REJECT_FILE;
            }
            String secondLine = reader.readLine();
            if(secondLine == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            split = secondLine.trim().split("\\s+");
            // The very next line must start with the token atom; a blank line or any other line in
            // between rejects the file.
            if(split.length == 0 || !split[0].equals("atom")) {
                return AutoDetectStatus.REJECT_FILE;
            }
            return AutoDetectStatus.ACCEPT_FILE;
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, HinDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
