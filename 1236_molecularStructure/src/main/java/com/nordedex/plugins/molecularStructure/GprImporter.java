/*
 * Accepts GPR structure files by their opening tokens and imports each whole as one GprDocument
 * through DocumentImportHelper.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.implementations.structure.GprDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class GprImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".gpr"};
    }

    public String getFileTypeDescription() {
        return "GPR 3D structure";
    }

    public String getUniqueId() {
        return "gpr";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        // The split runs over the whole trimmed preview, and \s+ also matches line breaks, so the
        // two tokens need not share a line: both "!Header gpr" and "!Header" followed by "gpr" on
        // the next line pass. Leading blank lines are removed by trim, and the comparison is
        // case-sensitive.
        String firstLine = firstTwoHundredLines.trim();
        String[] split = firstLine.split("\\s+");
        if (split.length > 1 && split[0].equals("!Header") && split[1].equals("gpr")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, GprDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

}
