/*
 * Imports saved BLAST XML output as documents. Detection only checks the sample text for a
 * BlastOutput tag. Import reads the program and database from the file and gives the program to
 * both a callback wrapper and a loader. It then feeds the file path through the loader into a
 * retriever with no hit limit, and afterwards warns if the retriever reports hits that were left
 * out.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.q;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.d;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BlastSummaryImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[] {".xml"};
    }

    public String getFileTypeDescription() {
        return "Blast output summary documents in XML format";
    }

    public String getUniqueId() {
        return "blastXml";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String text) {
        // Acceptance depends only on the literal "<BlastOutput>" appearing in the supplied text;
        // any other content is rejected outright.
        return text.contains("<BlastOutput>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File f, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        c parser = new c(f);
        BlastProgram program = parser.a();

        a importCallbackWrapper = new a(importCallback, progressListener, program);
        
        com.nordedex.plugins.ncbi.blast.ncbiblast.b loader = new com.nordedex.plugins.ncbi.blast.ncbiblast.b(program, d.a, null);
        String database = parser.a_4();
        q retriever;
        try {
            retriever = createRetriever(importCallbackWrapper, database, program);
            loader.a(retriever, Integer.MAX_VALUE /* no limit */, f.getPath(), importCallbackWrapper);
            // A non-null result is shown to the user as a warning dialog; null means there is
            // nothing to report.
            String excessDocumentsMessage = retriever.a(false);
            if (excessDocumentsMessage != null) {
                Dialogs.showMessageDialog(excessDocumentsMessage, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Database errors are rethrown as import errors that keep the same message and carry
            // the original exception as the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * It is package-private and non-final, so a subclass in this package can supply another
     * retriever. The same callback fills both callback arguments.
     */
    q createRetriever(RetrieveCallback callback, String database, BlastProgram program) throws DatabaseServiceException {
        return new b(callback, callback, "Download", program);
    }

}
