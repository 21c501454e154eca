/*
 * Imports a local BLAST XML file by running the NCBI BLAST retrieval machinery against the file
 * instead of a remote request. BlastXmlParser first reads the program and query id. An anonymous
 * retriever hands the file path back as the request URL and adds no per-hit data. A
 * BlastSummaryDownloader then turns the parsed hits into documents, which BlastImportListener
 * passes to the import callback.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRequest;
import com.nordedex.plugins.ncbi.blast.ncbiblast.AbstractNcbiBlastRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomHitResult;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BlastSummaryImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[]{".xml"};
    }

    public String getFileTypeDescription() {
        return "BLAST XML summaries";
    }

    @Override
    public String getUniqueId() {
        return "blastXml";
    }

    /**
     * Accepts the file only when the preview text contains the BlastOutput root tag; every other
     * file is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String preview) {
        return preview.contains("<BlastOutput>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        BlastXmlParser parser = new BlastXmlParser(file);
        BlastProgram blastProgram = parser.getProgram();
        BlastImportListener listener = new BlastImportListener(importCallback, progressListener, blastProgram);

        AbstractNcbiBlastRetriever documentRetriever = new AbstractNcbiBlastRetriever(blastProgram) {
            @Override
            protected JdomHitResult createResultRetriever(com.nordedex.geneious.plugins.a context, String hitRef) throws IOException {
                return JdomHitResult.EMPTY;
            }

            @Override
            protected String makeRequestUrl(String rid) {
                return rid;
            }
        };

        String queryId = parser.getQueryId();

        try {
            BlastRequest request = createDownloader(listener, queryId, blastProgram);
            documentRetriever.retrieve(request, Integer.MAX_VALUE, file.getPath(), listener);
            // A non-null warning is shown to the user without stopping the import.
            String warning = request.getWarning(false);
            if(warning != null) {
                Dialogs.showMessageDialog(warning, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Rewraps service failures as the importer's declared exception type, keeping the
            // original as the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * The callback serves as both retrieve callback and progress listener, and the source name is
     * fixed to "Download".
     */
    BlastRequest createDownloader(RetrieveCallback callback, String queryId, BlastProgram blastProgram) throws DatabaseServiceException {
        return new BlastSummaryDownloader(callback, callback, "Download", blastProgram);
    }
}
