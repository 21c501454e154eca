/*
 * Imports SFF read files in two passes over the same file. The first pass builds an SffReader on a
 * buffered DataInputStream and registers each read's name with the callback. The second pass
 * reopens the file from the start and adds each read as a nucleotide sequence document. Both
 * passes report to one composite progress listener split into two weighted subtasks, and each pass
 * closes its streams before the next begins. IOExceptions and data errors are turned into
 * DocumentImportException.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SffDocumentImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".sff"};
    }

    @Override
    public String getFileTypeDescription() {
        return "SFF/454 sequences";
    }

    @Override
    public String getUniqueId() {
        return "sff";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Accepts only when the file text begins with the four characters .sff, so a file that
        // merely carries the extension is rejected.
        return fileContentsStart.startsWith(".sff") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener _progressListener) throws DocumentImportException {

        // Weights 1 and 4 give the name pass one fifth of the progress bar and the document pass
        // the other four fifths.
        CompositeProgressListener progressListener = new CompositeProgressListener(_progressListener, 1, 4);
        {
            InputStream is = null;
            DataInputStream dis = null;
            try {
                try {
                    is = new FileInputStream(file);
                    is = new BufferedInputStream(is);
                    dis = new DataInputStream(is);
                    try {
                        // A fresh reader is built so that name reading starts at the beginning of
                        // the file.
                        SffReader reader = new SffReader(dis);
                        int c = reader.getReadCount();
                        progressListener.setMessage(String.format("Importing %,d reads", c));
                        int i = 0;
                        // Loops exactly as many times as the reported read count rather than
                        // testing hasNext, so readName is called once per declared read.
                        for (int read = 0; read < c; read++) {
                            callback.addNucleotideSequenceNameOnFirstPass(reader.readName());
                            i++;
                            if (c > 0) {
                                // Progress is reported every 1000 names, e.g. at 1000, 2000 and
                                // 3000 of 3500; the final 500 produce no update.
                                if (i % 1000 == 0) {
                                    progressListener.setMessage(String.format("Found %,d of %,d reads", i, c));
                                    progressListener.setProgress(i, c);
                                }
                            }
                        }
                    } catch (IllegalDataException idex) {
                        throw new DocumentImportException("Invalid SFF file contents: " + idex.getMessage(), idex);
                    }
                } finally {
                    // dis wraps is, so closing dis also closes the streams beneath it; is is
                    // closed on its own for when opening failed before dis existed.
                    if (dis != null) dis.close();
                    if (is != null) is.close();
                }
            } catch (IOException ex) {
                throw new DocumentImportException(ex.getMessage());
            }
        }

        // Switches the composite listener to the heavier second subtask before the file is
        // reopened.
        progressListener.beginNextSubtask();
        InputStream is = null;
        DataInputStream dis = null;
        try {
            try {
                is = new FileInputStream(file);
                is = new BufferedInputStream(is);
                dis = new DataInputStream(is);
                try {
                    SffReader reader = new SffReader(dis);
                    int c = reader.getReadCount();
                    progressListener.setMessage(String.format("Importing %,d reads", c));
                    int i = 0;
                    // Documents are pulled until the reader has none left; c is used only for
                    // progress here.
                    while (reader.hasNext()) {
                        // Each item is cast to NucleotideSequenceDocument, so any other type would
                        // raise ClassCastException.
                        callback.addDocument((NucleotideSequenceDocument) reader.next());
                        i++;
                        // Skipped when the read count is zero, so setProgress never receives a
                        // zero total.
                        if (c > 0) {
                            if (i % 1000 == 0) {
                                progressListener.setMessage(String.format("Imported %,d of %,d reads", i, c));
                                progressListener.setProgress(i, c);
                            }
                        }
                    }
                } catch (IllegalDataException idex) {
                    throw new DocumentImportException("Invalid SFF file contents", idex);
                }
            } finally {
                if (dis != null) dis.close();
                if (is != null) is.close();
            }
        } catch (IOException ex) {
            throw new DocumentImportException(ex.getMessage());
        }
    }
    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
