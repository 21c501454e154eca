/*
 * Recognises XYZ coordinate files and imports each whole as one XyzDocument through
 * DocumentImportHelper. After the Utilities.a check, detection re-reads the file. The first line
 * must be a bare integer atom count and the second line is skipped. Up to ten atom lines must then
 * each hold a label followed by three numbers.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.implementations.structure.XyzDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

public class XyzImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".xyz"};
    }

    @Override
    public String getFileTypeDescription() {
        return "XYZ 3D structure";
    }

    @Override
    public String getUniqueId() {
        return "xyz";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {

        try {
            if(!Utilities.a(firstTwoHundredLines)) {
                return AutoDetectStatus.REJECT_FILE;
            }
            // Lines come from the file itself, not the preview string.
            BufferedReader firstLines = new g(new FileReader(file));
            String firstLine = firstLines.readLine();
            if(firstLine == null) {
                return AutoDetectStatus.REJECT_FILE;
            }
            int numberOfAtoms;
            try {
                // Surrounding whitespace is allowed but nothing else, so "  12 " parses while "12
                // atoms" is rejected.
                numberOfAtoms = Integer.parseInt(firstLine.trim());
            } catch (NumberFormatException e) {
                // The number of atoms is not parseable as a single element on the first line
                // So can't be XYZ
                return AutoDetectStatus.REJECT_FILE;
            }

            // The second line is a free comment and is skipped unchecked, even when it is absent.
            firstLines.readLine();

            // For example, a count of 3 checks three atom lines and a count of 40 checks only ten.
            // A count of zero or less checks none and accepts.
            int numAtomsMax = Math.min(10, numberOfAtoms);
            String line = firstLines.readLine();
            int currentAtomCount = 0;
            // A file that ends early is judged on the lines it has and then accepted.
            while(line != null && currentAtomCount < numAtomsMax) {
                String[] split = line.trim().split("\\s+");
                if(split.length < 4) {
                    // Each atom line should have a label followed by three coordinates
                    return AutoDetectStatus.REJECT_FILE;
                }
                // Fields 1 to 3 are the coordinates, as in "C 0.0 1.4 -0.7". The label in field 0
                // and anything after field 3 are not checked.
                for (int j = 1; j < 4; j++) {
                    try {
                        Double.parseDouble(split[j]);
                    } catch (NumberFormatException e) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                }
                line = firstLines.readLine();
                // Blank lines between atom lines are skipped, so they neither fail the check nor
                // count as atoms.
                while(line != null && line.trim().length() == 0) {
                    line = firstLines.readLine();
                }
                currentAtomCount++;
            }
            return AutoDetectStatus.ACCEPT_FILE;
        }
        catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, XyzDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

}
