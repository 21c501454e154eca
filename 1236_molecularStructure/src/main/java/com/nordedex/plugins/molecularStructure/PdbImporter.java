/*
 * Recognises PDB files by their first record name and imports each whole as one PdbDocument
 * through DocumentImportHelper. Detection compares only the start of the preview text against a
 * list of record-name prefixes and never opens the file.
 */
package com.nordedex.plugins.molecularStructure;

import com.nordedex.geneious.publicapi.implementations.structure.PdbDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class PdbImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".pdb"};
    }

    @Override
    public String getFileTypeDescription() {
        return "PDB 3D structure";
    }

    @Override
    public String getUniqueId() {
        return "pdb";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstTwoHundredLines) {
        // A trailing space narrows a match: "HET " matches text beginning "HET " but not "HETATM".
        // Entries without one, such as "SITE" or "ORIGX", match any text starting with those
        // letters. The order of the list does not change the result, since any match accepts.
        String[] pdbEntryHeaders = new String[]{
                "HEADER ",
                "OBSLTE ",
                "TITLE  ",
                "CAVEAT ",
                "COMPND ",
                "SOURCE ",
                "KEYWDS ",
                "EXPDTA ",
                "AUTHOR ",
                "REVDAT ",
                "SPRSDE ",
                "JRNL  ",
                "REMARK ",
                "DBREF ",
                "SEQADV ",
                "SEQRES ",
                "MODRES ",
                "HET ",
                "HETNAM ",
                "HETSYN ",
                "FORMUL ",
                "HELIX ",
                "TURN ",
                "SHEET ",
                "ATOM ",
                "SSBOND",
                "LINK ",
                "CISPEP ",
                "SITE",
                "CRYST1",
                "ORIGX",
                "SCALE",
                "MTRIX",
                "TVECT ",
                "ATOM ",
                "MODEL ",
                "SIGATM ",
                "ANISOU ",
                "SIGUIJ ",
                "TER ",
                "HETATM ",
                "ENDMDL ",
        };
        for(String entryType : pdbEntryHeaders) {
            // startsWith is tested on the whole preview, so only its first line decides. The test
            // is case-sensitive, and leading whitespace or a blank first line means rejection.
            if(firstTwoHundredLines.startsWith(entryType)) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentImportHelper.importFile(file, importCallback, PdbDocument.class);
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
