/*
 * Imports colour-space FASTA files by streaming records from a CsFastaReader and handing each one
 * to the import callback. tentativeAutoDetect runs the same reader over the already-read start of
 * the file to decide whether to claim it. importDocuments reads the whole file through a
 * progress-reporting stream and stops early on cancellation.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.g;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;
import com.nordedex.plugins.nextGenSequencing.util.SequenceRecordReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import jebl.util.ProgressListener;

public class CsFastaDocumentFileImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".csfasta" };
    }

    public String getFileTypeDescription() {
        return "CSFASTA SOLiD ColorSpace sequences";
    }

    public String getUniqueId() {
        return "csfasta";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        BufferedReader reader = null;
        AutoDetectStatus ret = AutoDetectStatus.MAYBE;
        try {
            reader =  new BufferedReader(new StringReader(fileContentsStart));
            final SequenceRecordReader fastaReader =
                    new CsFastaReader(reader);

            // A parsed record accepts the file. With none, text starting with # or > is left as
            // MAYBE instead of being rejected, and any other start is rejected.
            if(fastaReader.hasNext()) {
                ret = AutoDetectStatus.ACCEPT_FILE;
            }
            else {
                if (fileContentsStart.startsWith("#") || fileContentsStart.startsWith(">")) {
                    ret = AutoDetectStatus.MAYBE;
                }
                else {
                    ret = AutoDetectStatus.REJECT_FILE;
                }
            }        
        } catch (IllegalDataException e) {
            // A parse or read failure on the sample means the content doesn't fit this format.
            ret = AutoDetectStatus.REJECT_FILE;
        } catch (IOException e) {
            ret = AutoDetectStatus.REJECT_FILE;
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // A failure to close replaces any earlier verdict with REJECT_FILE.
                ret = AutoDetectStatus.REJECT_FILE;
            }
        }

        return ret;
    }

    @Override
    public void importDocuments(File file, ImportCallback documentImporter, ProgressListener progressListener) throws IOException, DocumentImportException {
        ProgressInputStream progressInputStream = null;
        try {
            progressInputStream = new ProgressInputStream(progressListener, file);
            // The progress stream is closed in finally, even when the import throws.
            importSequences(new g(new InputStreamReader(progressInputStream)), documentImporter, progressListener);
        } finally {
            GeneralUtilities.attemptClose(progressInputStream);
        }
    }

    private void importSequences(Reader csFastaReader, ImportCallback documentImporter, ProgressListener progressListener) throws DocumentImportException, IOException {
        try {
            int sequenceCount = 0;
            final SequenceRecordReader fastaReader =
                    new CsFastaReader(csFastaReader);

            while(fastaReader.hasNext()) {
                sequenceCount++;
                // Only every 1000th sequence updates the message, for example "Importing sequence
                // 2,000", so the text changes at most once per thousand records.
                if(sequenceCount % 1000 == 0) {
                    progressListener.setMessage(String.format("Importing sequence %,d",sequenceCount));
                }
                DefaultNucleotideSequence sequence = (DefaultNucleotideSequence) fastaReader.next();
                documentImporter.addDocument(sequence);
                // Cancellation is checked after the add, so the sequence just read is still
                // imported before the loop stops.
                if(progressListener.isCanceled()) {
                    break;
                }
            }

        } catch (IllegalDataException e) {
            // Only the message is carried over; the original exception is not attached as a cause.
            throw new DocumentImportException(e.getMessage());
        }
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

}
