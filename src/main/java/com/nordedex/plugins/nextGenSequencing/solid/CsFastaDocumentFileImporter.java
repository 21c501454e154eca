/*
 * Imports colour-space CSFASTA files, turning each record parsed by CsFastaNucleotideReader into a
 * document passed to the import callback. Auto-detection runs the same reader over the text at the
 * start of the file. importDocuments wraps the file in a progress stream and a line reader before
 * handing it to importSequences. A parse error becomes DocumentImportException during import and a
 * rejection during detection.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.nextGenSequencing.readers.SequenceSource;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import jebl.util.ProgressListener;

public class CsFastaDocumentFileImporter extends DocumentFileImporter{
    /**
     * The file extensions permissible for this importer.
     *
     * @return an array of permissible extensions; the preferred extension goes first
     */
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".csfasta"};
    }

    @Override
    public String getFileTypeDescription() {
        return "CSFASTA SOLiD ColorSpace sequences";
    }

    @Override
    public String getUniqueId() {
        return "csfasta";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        BufferedReader reader = null;

        // Stays MAYBE unless the parse below decides otherwise.
        AutoDetectStatus autoDetectStatus = AutoDetectStatus.MAYBE;

        try {
            reader = new BufferedReader(new StringReader(fileContentsStart));
            CsFastaNucleotideReader sequenceReader = new CsFastaNucleotideReader(reader);

            // A sample that yields at least one record is accepted. One that yields none stays
            // MAYBE if it starts with # or >, since such text can still open a valid file;
            // otherwise it is rejected. For example, text beginning ACGT with no parsable record
            // is rejected.
            autoDetectStatus = sequenceReader.hasNext() ? AutoDetectStatus.ACCEPT_FILE : !(fileContentsStart.startsWith("#") || fileContentsStart.startsWith(">")) ? AutoDetectStatus.REJECT_FILE : AutoDetectStatus.MAYBE;
        } catch(IllegalDataException ide) {
            // Malformed content in the sample is treated as not CSFASTA.
            return AutoDetectStatus.REJECT_FILE;
        } catch(IOException ex) {
            return AutoDetectStatus.REJECT_FILE;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(IOException ioe) {
                    // A return inside finally replaces whatever status the try block produced.
                    return AutoDetectStatus.REJECT_FILE;
                }
            }
        }
        return autoDetectStatus;
    }

    /**
     * Imports documents from a File
     *
     * @param file     The file to import
     * @param callback The callback to use to import each document
     * @throws java.io.IOException if there is an error reading from the stream
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *                             if there is an error interpreting the data from the stream
     */
    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {

        ProgressInputStream stream = null;
        try {
            // The progress stream ties the listener to the file being read.
            stream = new ProgressInputStream(progressListener, file);
            Reader reader = new LineReader(new InputStreamReader(stream));
            importSequences(reader, callback, progressListener);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Counts records as they are read so the message can show how far the import has got.
     */
    private void importSequences(Reader reader, ImportCallback callback, ProgressListener progressListener) throws DocumentImportException, IOException {
        int count = 0;
        try {
            SequenceSource source = new CsFastaNucleotideReader(reader);
            while (source.hasNext()) {
                count++;
                // The message changes only every 1000 records, e.g. at 1000 and 2000.
                if (count % 1000 == 0) {
                    progressListener.setMessage(String.format("Importing sequence %,d", count));
                }
                // Records are cast to DefaultNucleotideSequence, so any other type would raise
                // ClassCastException.
                callback.addDocument((DefaultNucleotideSequence) source.next());

                // Cancellation is checked after each add, so the record already read is added
                // before the loop stops.
                if(progressListener.isCanceled()) {
                    break;
                }
            }
        } catch (IllegalDataException ide) {
            // Only the message is carried over; the original exception is not attached as the
            // cause.
            throw new DocumentImportException(ide.getMessage());
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
