/*
 * Imports BLAST XML output files as hit documents. Detection accepts any sampled content that
 * contains the opening BlastOutput tag. On import the file is read twice. A line scan first finds
 * the BLAST program and database name. A summary loader then reads the file through the file-based
 * XML retriever and feeds an element handler, whose hits reach the caller's import callback
 * through an adaptor that also reports progress.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastElementHandler;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastSummaryDocumentLoader;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlRetriever;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BlastSummaryImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".xml"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Blast output summary documents in XML format";
    }

    @Override
    public String getUniqueId() {
        return "blastXml";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        // A plain substring test, so the file is accepted wherever the tag appears in the text
        // passed in, and rejected outright otherwise.
        return contents.contains("<BlastOutput>") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(final File file, final ImportCallback callback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        // Must run before the loader and adaptor are built, because both need the program parsed
        // from the file.
        ProgramAndDatabaseReader programAndDatabase = new ProgramAndDatabaseReader(file);

        BlastProgram program = programAndDatabase.getProgram();
        NcbiBlastSummaryDocumentLoader loader = new NcbiBlastSummaryDocumentLoader(program, XmlRetriever.fileRetriever);

        ImportCallbackAdaptor callbackAdaptor = new ImportCallbackAdaptor(callback, progressListener, program);
        String databaseName = programAndDatabase.getBlastDatabaseName();
        BlastElementHandler handler;
        try {
            handler = getBlastElementHandler(callbackAdaptor, databaseName, program);
            loader.load(handler, callbackAdaptor, Integer.MAX_VALUE, file.getPath());
            
            // Checked only after the whole load, so one warning covers every hit the handler could
            // not load; a null message means none failed.
            String failedResultsNotice = handler.getFailedResultsMessage(false);
            if(failedResultsNotice != null) {
                Dialogs.showMessageDialog(failedResultsNotice, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Wraps the service failure in the importer's exception type, keeping the message and
            // the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    BlastElementHandler getBlastElementHandler(RetrieveCallback callback, String databaseName, BlastProgram program) throws DatabaseServiceException {
        return new BlastImportElementHandler(callback, "Download", program);
    }
}
