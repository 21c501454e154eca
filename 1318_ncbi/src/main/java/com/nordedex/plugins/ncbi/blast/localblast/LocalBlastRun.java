/*
 * Prepares one local BLAST run: the constructor writes the query sequences to a file, then creates
 * the process thread that pipes output to the XML reader. The constructor does not start the
 * thread, so calls must go start() and then awaitFinish(). The other methods pass through what the
 * thread recorded.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import com.nordedex.plugins.ncbi.blast.DatabaseValidator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nullable;

public class LocalBlastRun {
    private final BlastProcessThread blastThread;
    
    LocalBlastRun(LocalBlastArguments arguments, File queryFile, List<? extends SequenceDocument> sequences,
                             RetrieveCallback callback, PipedInputStream xmlInput,
                             AbstractBlastXmlHandler xmlHandler) throws DatabaseServiceException {
        // Written before the thread is created, so a write failure aborts construction and no
        // process is prepared.
        writeQueryFile(queryFile, sequences);
        blastThread = new BlastProcessThread(callback, arguments, xmlInput, xmlHandler);
    }

    void start() {
        blastThread.start();
    }

    void awaitFinish() throws DatabaseServiceException {
        blastThread.finishAndWait();
    }

    boolean hasOutputWritten() {
        return blastThread.hasStdoutWritten();
    }

    @Nullable
    String getOutputText() {
        return blastThread.getOutputText();
    }

    private static void writeQueryFile(File queryFile, List<? extends SequenceDocument> sequences) throws DatabaseServiceException {
        writeDocumentsToFile(sequences, queryFile.getAbsolutePath());
    }

    /**
     * Writes FASTA-style records, each a ">" name line followed by the sequence line, both ended
     * by CRLF.
     */
    private static void writeDocumentsToFile(List<? extends SequenceDocument> sequences, String fileName) throws DatabaseServiceException {
        Writer writer = null;
        try {
            writer = new FileWriter(new File(fileName));
            try {
                for (SequenceDocument seq : sequences) {
                    writer.write(">" + seq.getName() + "\r\n" + DatabaseValidator.getSequenceString(seq) + "\r\n");
                }
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException("<html>" +
                        "<b>One or more documents have changed since the BLAST search was started.</b>" +
                        "<br/><br/>You will need to restart the operation.</html>"));
            }
            writer.close();
            // Clearing writer after a successful close stops the finally block from closing it
            // again; after an exception the finally block does the close.
            writer = null;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
