/*
 * Imports a PileUp/MSF alignment file as one document. The whole file is read as text, MsfParser
 * turns it into equal-length sequences, and one PileUpImportedSequence built from those sequences,
 * the file name, the modification time and the raw text is passed to the callback.
 * tentativeAutoDetect decides from the file's first part alone, and getAlignmentSequences runs the
 * same parser on a string without progress reporting.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.util.ProgressListener;

/**
 * Imports multiple sequence alignments from PileUp (MSF) documents
 */
public class PileUpDocumentImporter extends DocumentFileImporter {

    public static final String defaultFileExtension = ".msf";


    @Override
    public void importDocuments(File file, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {
        String fileContents = FileUtilities.getTextFromFile(file);
        MsfParser parser = new MsfParser(fileContents);
        List<Sequence> sequences = parser.parse(progressListener);

        callback.addDocument(new PileUpImportedSequence(sequences, file.getName(), new Date(file.lastModified()), "pileup", fileContents, -1));
        // Progress is set to complete only after the document has been handed to the callback; a
        // parse failure throws before either happens.
        progressListener.setProgress(1.0);
    }

    public String[] getPermissibleExtensions() {
        return new String[] { defaultFileExtension };
    }

    public String getFileTypeDescription() {
        return "PileUp";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
        firstPartOfFile = firstPartOfFile.trim();
        boolean foundGCG = firstPartOfFile.startsWith("PileUp\n");

        boolean foundClustal = (firstPartOfFile.startsWith("!!AA_MULTIPLE_ALIGNMENT 1.0") ||
                                firstPartOfFile.startsWith("!!NA_MULTIPLE_ALIGNMENT 1.0"));
        // All four markers must appear; for example a header line such as ' MSF: 120  Type: N
        // Check: 1234 ..' satisfies them.
        boolean foundMSF = (firstPartOfFile.contains(" MSF: "))
                && (firstPartOfFile.contains(" Type:"))
                && (firstPartOfFile.contains(" Check:"))
                && (firstPartOfFile.contains(" .."));

        
        return (foundMSF || foundClustal || foundGCG) ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    //uses the parsing code below to return a list of Sequences
    public static List<Sequence> getAlignmentSequences(String contents) throws DocumentImportException {
        MsfParser parser = new MsfParser(contents);
        return parser.getSequences();
    }

}
