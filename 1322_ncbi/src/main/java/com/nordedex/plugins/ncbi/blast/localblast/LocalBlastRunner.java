/*
 * Prepares and drives one local BLAST run. The constructor first writes the query sequences to a
 * FASTA file and only then builds the worker thread that will run BLAST and stream its stdout into
 * the given pipe. Callers must call start before waitForCompletion, because waitForCompletion
 * blocks until the thread marks itself finished and then rethrows any failure it stored. The
 * remaining methods read state from the thread.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastQueryUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nullable;

public class LocalBlastRunner {

	private final LocalBlastThread thread;

	LocalBlastRunner(BlastOptions options, File outFile, List<? extends SequenceDocument> subdocs, RetrieveCallback callback, PipedInputStream blastPipeInputStream) throws DatabaseServiceException {
		// The query file is written before the thread is built, so a write failure throws before
		// any process is prepared.
		writeSequences(outFile, subdocs);
		thread = new LocalBlastThread(callback, options, blastPipeInputStream);
	}

	void start() {
		thread.start();
	}

	void waitForCompletion() throws DatabaseServiceException {
		// Besides waiting, this sets the cancel flag that lets the execution stop its stdout
		// reader, and it rethrows the thread's stored failure.
		thread.cancelAndWait();
	}

	boolean hasStdout() {
		return thread.hasStdout();
	}

	@Nullable
	String getVersion() {
		return thread.getVersion();
	}

	private static void writeSequences(File outFile, List<? extends SequenceDocument> subdocs) throws DatabaseServiceException {
		writeSequenceFile(subdocs, outFile.getAbsolutePath());
	}

	/**
	 * @param subdocs Subdocuments to write to the file
	 * @param outputFile the path to store the file
	 */
	private static void writeSequenceFile(List<? extends SequenceDocument> subdocs, String outputFile) throws DatabaseServiceException {
		Writer out = null;

		try {
			File file = new File(outputFile); /* File to be blasted */
			out = new FileWriter(file);

			try {
				for(SequenceDocument doc : subdocs) {
					// Each query becomes a ">name" header line followed by its sequence line, with
					// CRLF line endings.
					out.write(">" + doc.getName() + "\r\n" + BlastQueryUtilities.getQuerySequence(doc) + "\r\n");
				}
			} catch(SequenceSelectionWithDocuments.SelectedDocumentsModifiedException e) {
				// Wrapped in an unchecked exception because this method can only declare
				// DatabaseServiceException.
				throw new RuntimeDocumentOperationException(new DocumentOperationException("<html><b>One or more documents have changed since " +
						"the BLAST search was started.</b><br/><br/>You will need to restart the operation.</html>"));
			}
			// Closing here lets a failed flush or close reach the IOException handler, and
			// clearing the reference leaves the finally block no open writer to close after
			// success.
			out.close();
			out = null;
		} catch (final IOException e) {
			throw new DatabaseServiceException(e, e.getMessage(), false);
		} finally {
			GeneralUtilities.attemptClose(out);
		}
	}

	
}
