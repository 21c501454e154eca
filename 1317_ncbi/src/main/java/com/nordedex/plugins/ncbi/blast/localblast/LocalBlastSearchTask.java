/*
 * Runs one BLAST search against a local database. The constructor writes the query sequences as
 * FASTA, then builds a BlastProcessRunner for the job, which is given the piped stream for its XML
 * output. start launches the runner, isFinished polls it, and finish blocks until it completes, so
 * callers create, start, then finish. Because the FASTA write happens in the constructor, a failed
 * write throws before any runner exists.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.SequenceFastaFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.List;

/**
 * Responsible for doing a single BLAST search of a local database.
 *
 */
public class LocalBlastSearchTask {

    private final BlastProcessRunner worker;

    LocalBlastSearchTask(LocalBlastJob job,File temporaryDirectory,List<? extends SequenceDocument> sequences, RetrieveCallback callback,
                         PipedInputStream xmlInputStream) throws DatabaseServiceException {
        writeDocumentsToFile(temporaryDirectory,sequences);
        this.worker = new BlastProcessRunner(callback, job,
                xmlInputStream);
    }

    void start() {
        worker.start();
    }

    void finish() throws DatabaseServiceException {
        worker.waitForCompletion();
    }

    boolean isFinished() {
        return worker.isFinished();
    }

    private static void writeDocumentsToFile(File temporaryDirectory,List<? extends SequenceDocument> nucleotideSequences) throws DatabaseServiceException {
        // The temporaryDirectory argument is used as the path of the FASTA file itself, not as a
        // folder to write into.
        writeFasta(nucleotideSequences, temporaryDirectory.getAbsolutePath());
    }

    private static void writeFasta(List<? extends SequenceDocument> sequences, String filePath) throws DatabaseServiceException {
        Writer writer=null;
        try {
            writer = new FileWriter(new File(filePath));
            try {
                for (SequenceDocument d : sequences) {
                    // Each record is ">" plus the document name, CRLF, the whole sequence on one
                    // line, then CRLF; names are written as they are.
                    writer.write(">" + d.getName() + "\r\n" + SequenceFastaFormatter.getSequenceString(d) + "\r\n");
                }
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                // If a selected document changed during the write, this unchecked exception ends
                // the search and tells the user to restart; the partly written file is not
                // removed.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(
                        "<html><b>One or more documents have changed since the sequence search was started.</b><br/><br/>" +
                        "You will need to restart the operation.</html>"
                ));
            }
            // Closing inside the try lets a failure to flush surface as an IOException;
            // attemptClose in finally covers the paths that exit early.
            writer.close();
        } catch (IOException e) {
            // I/O errors surface as a DatabaseServiceException carrying the IOException and its
            // message.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }


}
