/*
 * Imports an MSF/PileUp file as one PileUpImportedSequence. The text is read whole, parsed by
 * ExtractPileUp with progress reporting, and wrapped together with the raw text under the "pileup"
 * label. Detection accepts files that start with a PileUp line or a multiple-alignment header, or
 * that hold MSF:, Type:, Check: and ".." markers. The static parse method does the same parsing
 * without progress.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports a PileUp, producing a single {@link AlignmentDocument}.
 */
public class PileUpDocumentImporter extends DocumentFileImporter {


    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        String pileup;
        Reader reader = new FileReader(file);
        pileup = Utils.readerToString(reader);

        ExtractPileUp parse = new ExtractPileUp(pileup);
        List sequences = parse.parse(progress);

        callback.addDocument(new PileUpImportedSequence(sequences, file.getName(), new Date(file.lastModified()), "pileup", pileup, -1));
        progress.setProgress(1.0);
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".msf"};
    }

    public String getFileTypeDescription() {
        return "PileUp";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String startOfFile) {
        startOfFile = startOfFile.trim();
        // The input is trimmed first, so leading blank lines do not defeat the prefix checks.
        boolean isForSequences = startOfFile.startsWith("PileUp\n");
        boolean isForAlignments = startOfFile.startsWith("!!AA_MULTIPLE_ALIGNMENT 1.0") || startOfFile.startsWith("!!NA_MULTIPLE_ALIGNMENT 1.0") ||
                (startOfFile.contains(" MSF: ") && startOfFile.contains(" Type:") && startOfFile.contains(" Check:") && startOfFile.contains(" .."));
        if(isForAlignments || isForSequences) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }




    public static List parse(String pileup) throws DocumentImportException {
        ExtractPileUp parse = new ExtractPileUp(pileup);
        List sequences = parse.parse();
        return sequences;
    }


}
