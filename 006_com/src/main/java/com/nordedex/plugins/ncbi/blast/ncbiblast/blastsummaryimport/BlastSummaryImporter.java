/*
 * Imports BLAST XML output files as hit documents. importDocuments first scans the file for its
 * program and database, then runs a BlastHitRetriever over the file with a BlastSummaryRetriever
 * as hit handler. Hit documents reach the import callback through an ImportingRetrieveCallback,
 * which also forwards progress.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitHandler;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastHitRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports Blast summary files
 */
public class BlastSummaryImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".xml"};
    }

    public String getFileTypeDescription() {
        return "Blast output summary documents in XML format";
    }

    public String getUniqueId() {
        return "blastXml";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String firstCharactersOfFile) {
        // Only the first characters are checked: a file is accepted when they contain the
        // BlastOutput opening tag, so a file where that tag appears later is rejected.
        return firstCharactersOfFile.contains("<BlastOutput>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File blastOutputFile, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        BlastSummaryReader fileReader = new BlastSummaryReader(blastOutputFile);
        BlastProgram program = fileReader.getProgram();
        BlastHitRetriever retriever = new BlastHitRetriever(program, JdomRetriever.fileRetriever);
        ImportingRetrieveCallback importingRetrieveCallback = new ImportingRetrieveCallback(callback, progress, program);
        String database = fileReader.getDatabase();
        try {
            HitHandler hitHandler = createHitHandler(importingRetrieveCallback, database, program);
            // Integer.MAX_VALUE lifts any cap on the number of hits, and the file's path is passed
            // to a retriever built on JdomRetriever.fileRetriever.
            retriever.retrieve(hitHandler, importingRetrieveCallback, Integer.MAX_VALUE, blastOutputFile.getPath());
            String errorSummary = hitHandler.getErrorSummary(false);
            // Hits that failed to load do not fail the import; their summary is shown as a warning
            // and the documents already added stay imported.
            if(errorSummary != null) {
                Dialogs.showMessageDialog(errorSummary, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Retrieval errors are rethrown as import errors, keeping the original exception as
            // the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Builds the handler that turns hit XML into documents; databaseName is accepted but not read
     * here.
     */
    @SuppressWarnings({"UnusedDeclaration", "unused", "RedundantThrows"})
    HitHandler createHitHandler(RetrieveCallback callback, String databaseName, BlastProgram program) throws DatabaseServiceException {
        return new BlastSummaryRetriever(callback, "Download", program);
    }
}
