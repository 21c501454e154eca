/*
 * Writes the query sequences to a FASTA file when constructed and then hands everything else to a
 * BlastResultReader built over a piped stream and the shared results object. The file is fully
 * written and closed before the reader exists, so start, isDone, finish and getErrorMessage only
 * forward to that reader.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastResults;
import com.nordedex.plugins.ncbi.blast.BlastUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nullable;

public class BlastSearchTask {
    private final BlastResultReader worker;

    BlastSearchTask(BlastSearchOptions options, File commandFile, List<? extends SequenceDocument> sequences, RetrieveCallback callback, PipedInputStream inputStream, BlastResults blastSearchResults) throws DatabaseServiceException {
        // Runs first: if writing the query file fails, the constructor throws and no reader is
        // created.
        writeFasta(commandFile, sequences);
        worker = new BlastResultReader(callback, options, inputStream, blastSearchResults);
    }

    void start() {
        worker.start();
    }

    void finish() throws DatabaseServiceException {
        worker.finish();
    }

    boolean isDone() {
        return worker.isDone();
    }

    @Nullable String getErrorMessage() {
        return worker.getErrorMessage();
    }

    private static void writeFasta(File commandFile, List<? extends SequenceDocument> sequences) throws DatabaseServiceException {
        String queryFileName = commandFile.getAbsolutePath();
        writeSequencesTo(sequences, queryFileName);
    }

    /**
     * Each sequence becomes a header line of '>' plus its name, then a line holding the cleaned
     * sequence string from BlastUtils, both ended with CRLF. For example, name seqA with cleaned
     * string ACGT adds the lines >seqA and ACGT. An empty list leaves an empty file.
     */
    private static void writeSequencesTo(List<? extends SequenceDocument> sequences, String queryFileName) throws DatabaseServiceException {
        Writer writer = null;
        try {
            writer = new FileWriter(new File(queryFileName));
            try {
                for (SequenceDocument sequence : sequences) {
                    writer.write(">" + sequence.getName() + "\r\n" + BlastUtils.getCleanSequenceString(sequence) + "\r\n");
                }
            } catch (SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
                // Changed documents surface as an unchecked exception, so it passes by the
                // IOException handler below while the finally block still closes the writer.
                throw new RuntimeDocumentOperationException(new DocumentOperationException(
                        "<html><b>One or more documents have changed since the BLAST search was started.</b>" +
                                "<br/><br/>You will need to restart the operation.</html>"));
            }
            // Closing here lets a failure on close reach the IOException handler; nulling the
            // writer afterwards means finally gets null instead of the already-closed writer.
            writer.close();
            writer = null;
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }
}
