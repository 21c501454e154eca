/*
 * Recognises MDL MOL files and imports each whole as one MolDocument through DocumentImportHelper.
 * After the Utilities.a check, detection re-reads the file. A first line starting with $MDL
 * accepts at once. Otherwise the fourth line's first token is taken as the atom count, and up to
 * ten following atom lines must each begin with three numbers.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.implementations.structure.MolDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

public class MolImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".mol"};
    }

    @Override
    public String getFileTypeDescription() {
        return "MOL 3D structure";
    }

    @Override
    public String getUniqueId() {
        return "mol";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        try {
            if(!Utilities.a(firstTwoHundredLines)) {
                return AutoDetectStatus.REJECT_FILE;
            }
            BufferedReader firstLines = new g(new FileReader(file));
            // Lines come from the file itself, not the preview string, so the file is opened once
            // more here.
            String firstLine = firstLines.readLine();
            if(firstLine.startsWith("$MDL")) {
                // Defintely an MDL MOL file
                return AutoDetectStatus.ACCEPT_FILE;
            }
            else {
                // Skip the remaining header lines
                for (int j = 0; j < 2; j++) {
                    firstLines.readLine();
                }
                // This is the fourth line of the file, the counts line; its first token is read as
                // the atom count.
                String atomsAndBondsLine = firstLines.readLine();
                if(atomsAndBondsLine == null) {
                    return AutoDetectStatus.REJECT_FILE;
                }
                String[] split = atomsAndBondsLine.trim().split("\\s+");
                if(split.length == 0) {
                    return AutoDetectStatus.REJECT_FILE;
                }
                else {
                    try {
                        // A non-integer first token throws and is rejected by the catch below. For
                        // example, the counts line "  5  4  0  0" gives 5 atoms, so 5 atom lines
                        // are checked; a count of 25 would be capped at 10.
                        int numberOfAtoms = Integer.parseInt(split[0]);
                        // A count of zero or less leaves the loop unrun, so the file is accepted
                        // on the counts line alone.
                        int maxAtomsToCheck = Math.min(10, numberOfAtoms);
                        String line = firstLines.readLine();
                        int currentAtomCount = 0;
                        // If the file ends before the expected number of atom lines, only the
                        // lines seen so far are checked, and the file is accepted.
                        while (line != null && currentAtomCount < maxAtomsToCheck) {
                            String[] atomCoordDataSplit = line.trim().split("\\s+");
                            // An atom line needs at least four fields, three coordinates plus at
                            // least one more, as in "0.0000 1.2000 -0.5000 C".
                            if(atomCoordDataSplit.length < 4) {
                                return AutoDetectStatus.REJECT_FILE;
                            }

                            boolean allNumbers = true;
                            // Only the first three fields are parsed as numbers; the element
                            // symbol and any later fields are not checked.
                            for (int j = 0; j < 3; j++) {
                                try {
                                    Double.parseDouble(atomCoordDataSplit[j]);
                                }
                                catch (NumberFormatException e) {
                                    allNumbers = false;
                                    break;
                                }
                            }
                            if(!allNumbers) {
                                return AutoDetectStatus.REJECT_FILE;
                            }
                            
                            line = firstLines.readLine();
                            currentAtomCount++;
                        }
                        return AutoDetectStatus.ACCEPT_FILE;
                    } catch (NumberFormatException e) {
                        return AutoDetectStatus.REJECT_FILE;
                    }
                }
            }
        }
        catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, MolDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
