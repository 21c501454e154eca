/*
 * Recognises CML structure files and imports each one whole as a single CmlDocument through
 * DocumentImportHelper. Detection first lets Utilities.a veto the preview text. It then looks for
 * the CML 2 core namespace declaration, or for a plain or cml-prefixed molecule start tag, and
 * accepts on the first hit.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.implementations.structure.CmlDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

public class CmlImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".cml"};
    }

    @Override
    public String getFileTypeDescription() {
        return "CML 3D structure";
    }

    @Override
    public String getUniqueId() {
        return "cml";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        try {
            // A false result from Utilities.a rejects the file before the file itself is opened.
            if(!Utilities.a(firstTwoHundredLines)) {
                return AutoDetectStatus.REJECT_FILE;
            }
            BufferedReader reader = new g(new FileReader(file));
            String currentLine = firstTwoHundredLines;
            // The first pass tests the whole preview string at once. Later passes test lines read
            // afresh from the start of the file, so at most 101 checks run: the preview plus up to
            // 100 file lines. Reaching the end of the file stops the loop and falls through to
            // rejection.
            for (int j = 0; j <= 100 && currentLine != null; j++) {
                String trimmedLine = currentLine.trim();
                if(trimmedLine.contains("xmlns=\"http://www.xml-cml.org/schema/cml2/core\"")) {
                    // Definitely CML, no need to check any more
                    return AutoDetectStatus.ACCEPT_FILE;
                }
                else if(trimmedLine.contains("<molecule ") || trimmedLine.contains("<cml:molecule ") ||
                        trimmedLine.contains("<molecule>") || trimmedLine.contains("<cml:molecule>")) {
                    // Probably a CML file, confidence should be very high that this is right
                    // However it could possibly be that the CML file is defining a molecule using inChI or some other string defined molecule format
                    return AutoDetectStatus.ACCEPT_FILE;

                }
                currentLine = reader.readLine();
            }
        }
        catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // Reached when none of the checked text matched either marker within the line limit.
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The raw text, name and date go into a new CmlDocument, with no CML-specific handling in
        // this importer.
        DocumentImportHelper.importFile(file, importCallback, CmlDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
