/*
 * Reads an ace text file and passes each contig to the import callback as a document. The AS line
 * gives the number of contigs. Each contig is parsed by an AceContigReader, which consumes its own
 * lines and hands back the first line it did not use, and that line starts the next contig.
 * Cancellation is checked before each contig and ends the import quietly, keeping contigs already
 * added.
 */
package com.nordedex.plugins.fileimportexport.AceImporter;

import com.nordedex.fileimportexport.ImportCancelledException;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import jebl.util.ProgressListener;

/**
 * Attempts to import an ace file.
 */
class AceDocumentImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[] { ".ace", ".ace.1", ".txt" };
    }

    public String getFileTypeDescription() {
        return "ace (PHRAP) file format";
    }

    public String getUniqueId() {
        return "ace";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        // Only the first two characters are compared, so any file starting with AS in either case
        // is accepted.
        String upperCaseBeginning = fileBeginning.substring(0, 2);
        return upperCaseBeginning.equalsIgnoreCase("AS") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new BufferedInputStream(new ProgressInputStream(progressListener, file)));
            readDocuments(reader, importCallback, progressListener);
        } finally {
            // Closing in finally releases the file even when parsing throws.
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static void readDocuments(Reader reader, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        BufferedReader in = null;
        try {
            in = new BufferedReader(reader);
            String line = AceLineReader.readTrimmedLine(in);
            String[] asTokens = AceLineReader.readTaggedTokens(line, in, "AS", 3);
            // Token 1 of the AS line is the contig count; a non-numeric value leads to the
            // DocumentImportException below.
            int numContigs = Integer.valueOf(asTokens[1]);

            //continue with next line in sequence
            line = AceLineReader.readTrimmedLine(in);
            for(int i = 0; i < numContigs; i++) {

                // Stops with an error if the file ends before the declared number of contigs has
                // been read.
                AceLineReader.checkNotEof(line);
                if(progressListener.isCanceled()) {
                    throw new ImportCancelledException();
                }
                AceContigReader contigReader = new AceContigReader(line, in);
                // The lookahead line is taken from the contig reader so the next iteration starts
                // where this contig ended.
                line = contigReader.getNextLine();
                importCallback.addDocument(contigReader.getDocument());
            }
        } catch (NumberFormatException e) {
            throw new DocumentImportException("NumberFormatException ", e);
        } catch (ImportCancelledException e) {
            //do nothing
        } finally {
            GeneralUtilities.attemptClose(in);
        }
    }
}
