/*
 * Imports an sff file in two passes, each with its own buffered stream and SffReader over the same
 * file. The first pass calls readName for every read and reports each name through
 * addNucleotideSequenceNameOnFirstPass. The second pass iterates the reader and hands each parsed
 * sequence to addDocument. A CompositeProgressListener splits progress between the passes, and
 * both passes turn data and I/O errors into DocumentImportException.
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

    public String getFileTypeDescription() {
        return "Standard Flowgram Format";
    }

    public String getUniqueId() {
        return "sff";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String startOfFile) {
        // Only the leading characters are checked here; SffReader validates the full header later.
        return startOfFile.startsWith(".sff") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws DocumentImportException {
        // Gives the two passes weights of 1.0 and 4.0, so the name pass fills the first fifth of
        // the progress and the full import fills the other four fifths.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 1.0, 4.0);
        {
            InputStream is = null;
            DataInputStream dis = null;
            try {
                is = new FileInputStream(file);
                is = new BufferedInputStream(is);
                dis = new DataInputStream(is);
                try {
                    // The constructor reads and checks the header and leaves the stream at the
                    // first record. Its DocumentImportException for a bad magic number, version or
                    // flowgram format is not caught here and reaches the caller unchanged.
                    SffReader reader = new SffReader(dis);
                    int totalReads = reader.getReadCount();
                    progress.setMessage(String.format("Importing %,d reads", totalReads));
                    int readsFound = 0;
                    // Loops on the header's read count because readName has no stopping check of
                    // its own.
                    for (int i = 0; i < totalReads; i++) {
                        importCallback.addNucleotideSequenceNameOnFirstPass(reader.readName());
                        readsFound++;
                        // Progress updates only every 1000 reads, so a file with 999 reads shows
                        // no intermediate progress.
                        if (totalReads > 0 && readsFound % 1000 == 0) {
                            progress.setMessage(String.format("Found %,d of %,d reads", readsFound, totalReads));
                            progress.setProgress(readsFound, totalReads);
                        }
                    }
                } catch (IllegalDataException e) {
                    // Data errors keep the IllegalDataException as the cause, while the I/O
                    // handler below keeps only the message.
                    throw new DocumentImportException("Invalid SFF file contents", e);
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage());
            }
        }

        // Switches to the second, heavier subtask before the file is reopened.
        progress.beginNextSubtask();

        {
            InputStream is = null;
            DataInputStream dis = null;
            try {
                is = new FileInputStream(file);
                is = new BufferedInputStream(is);
                dis = new DataInputStream(is);
                try {
                    // A fresh reader is needed because the first pass consumed the stream, and
                    // readName leaves recordsRead unchanged.
                    SffReader reader = new SffReader(dis);
                    int totalReads = reader.getReadCount();
                    progress.setMessage(String.format("Importing %,d reads", totalReads));
                    int readsImported = 0;
                    // SffReader feeds this iteration through load, which returns null once the
                    // header's read count is reached.
                    while (reader.hasNext()) {
                        importCallback.addDocument((NucleotideSequenceDocument) reader.next());
                        readsImported++;
                        if (totalReads > 0 && readsImported % 1000 == 0) {
                            progress.setMessage(String.format("Imported %,d of %,d reads", readsImported, totalReads));
                            progress.setProgress(readsImported, totalReads);
                        }
                    }
                } catch (IllegalDataException e) {
                    throw new DocumentImportException("Invalid SFF file contents", e);
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                }
            } catch (IOException e) {
                throw new DocumentImportException(e.getMessage());
            }
        }
    }
}
