/*
 * Recognises output files, with extension .nwo or .out, whose header names NWChem, and imports
 * each whole as one NwoDocument through DocumentImportHelper. Detection re-reads the file and
 * looks for "argument 1" within the first ten lines. It then requires consecutively numbered
 * argument lines up to a blank line and skips blank lines and an optional echoed input deck. It
 * accepts only if the next non-blank line contains NWChem.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.implementations.structure.NwoDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

public class NwoImporter extends DocumentFileImporter {


    public String[] getPermissibleExtensions() {
        return new String[]{".nwo", ".out"};
    }

    public String getFileTypeDescription() {
        return "NWO 3D structure";
    }

    public String getUniqueId() {
        return "nwo";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        // NWO files are not clearly marked up, so only files with a numbered argument list
        // followed by an NWChem header are accepted
        if(!Utilities.a(firstTwoHundredLines)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        try {
            BufferedReader input = new g(new FileReader(file));
            // Only the first ten lines are searched for the start of the argument list. Lines
            // before it are passed over, and a file that ends before a match is rejected.
            int numberOfLinesWeCheckFor = 10;
            for (int j = 0; j < numberOfLinesWeCheckFor; j++) {
                String actualLine = input.readLine();
                if(actualLine == null) {
                    return AutoDetectStatus.REJECT_FILE;
                }
                actualLine = actualLine.trim();
                String[] split = actualLine.split("\\s+");
                // Found the start of the list, as in "argument  1 = job.nw". From here the outcome
                // is decided without returning to the outer loop.
                if(split.length >= 2 && split[0].equals("argument") && split[1].equals("1")) {
                    int expectedNumberOfArgument = 1;
                    String line = actualLine;
                    while(!"".equals(line.trim())) {
                        // The post-increment tests the current number and then advances it, so the
                        // lines must read argument 1, argument 2, argument 3 and so on; a gap or a
                        // repeat rejects. The first pass rechecks the line already matched.
                        if(split.length < 2 || !split[0].equals("argument") || !split[1].equals(Integer.toString(expectedNumberOfArgument++))) {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                        line = input.readLine();
                        // The argument list must be followed by more text, so reaching the end of
                        // the file inside it rejects.
                        if(line == null) {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                        split = line.trim().split("\\s+");
                    }
                    // Skips the blank lines after the list to reach the first line of content.
                    while("".equals(line.trim())) {
                        line = input.readLine();
                        if(line == null) {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                    }

                    // The echo block is optional; when it is absent, the line reached above is
                    // tested for NWChem directly.
                    if("============================== echo of input deck ==============================".equals(line.trim())) {
                        // Skip the echoed input deck up to its closing separator line
                        while(line != null && !"================================================================================".equals(line.trim())) {
                            line = input.readLine();
                        }
                        if(line == null) {
                            return AutoDetectStatus.REJECT_FILE;
                        }
                        // Steps past the closing separator before skipping the blank lines that
                        // follow it.
                        line = input.readLine();
                        while("".equals(line.trim())) {
                            line = input.readLine();
                            if(line == null) {
                                return AutoDetectStatus.REJECT_FILE;
                            }
                        }
                    }
                    // A plain substring test, so NWChem anywhere in that line is enough to accept.
                    if(line.contains("NWChem")) {
                        return AutoDetectStatus.ACCEPT_FILE;
                    }
                    return AutoDetectStatus.REJECT_FILE;
                }
            }
        }
        catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // No argument list was found in the first lines, so this does not match the format
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, NwoDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

}
