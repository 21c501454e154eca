/*
 * Imports the reads of an sff file as nucleotide sequence documents in two passes over the file.
 * The first pass lets SffReader parse the header and then reports each read's name to the
 * callback. The second pass reopens the file from the start and adds one document per record. A
 * composite listener splits progress between the passes with weights of one and four, and messages
 * are updated every 1000 reads. Malformed record data and I/O errors both surface as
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

    public String[] getPermissibleExtensions() {
        return new String[] {".sff"};
    }

    public String getFileTypeDescription() {
        return "SFF/454 sequences";
    }

    public String getUniqueId() {
        return "sff";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLineAscii) {
        // Detection looks only at whether the first line, read as ASCII, starts with the four
        // characters shown; any other file is rejected outright rather than left undecided.
        if(firstLineAscii.startsWith(".sff")) {
            return AutoDetectStatus.ACCEPT_FILE;   
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File fileToImport, ImportCallback importCallback, ProgressListener progressListener) throws DocumentImportException {
        // First pass registers the read names, second pass imports the documents
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[] {1, 4});

        InputStream is = null;
        DataInputStream input = null;
        try {
            try {
                is = new FileInputStream(fileToImport);
                is = new BufferedInputStream(is);
                input = new DataInputStream(is);
                try {
                    // Constructing the reader consumes and checks the global header, so the stream
                    // sits at the first read record when the loop starts.
                    SffReader reader = new SffReader(input);
                    int numReads = reader.getReadCount();

                    String msg = String.format("Importing %,d reads", numReads);
                    compositeProgress.setMessage(msg);

                    int readCount=0;
                    for (int i = 0; i < numReads; i++) {
                        // Each readName call consumes one whole record and skips its sequence
                        // data, so the names are reported in file order before any document is
                        // added.
                        importCallback.addNucleotideSequenceNameOnFirstPass(reader.readName());
                        readCount++;
                        // Progress moves only every 1000 reads: with 2500 reads it updates at 1000
                        // and 2000, and the last 500 are not reported separately.
                        if(numReads > 0 && (readCount % 1000 == 0)) {
                            compositeProgress.setMessage(String.format("Found %,d of %,d reads", readCount, +numReads));
                            compositeProgress.setProgress(readCount, numReads);
                        }
                    }
                } catch (IllegalDataException e) {
                    throw new DocumentImportException("Invalid SFF file contents: " + e.getMessage(), e);
                }
            } finally {
                if(input != null) {
                    input.close();
                }
                if(is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage());
        }
        compositeProgress.beginNextSubtask();
        is = null;
        input = null;
        try {
            try {
                is = new FileInputStream(fileToImport);
                is = new BufferedInputStream(is);
                input = new DataInputStream(is);
                try {
                    SffReader reader = new SffReader(input);
                    int numReads = reader.getReadCount();

                    String msg = String.format("Importing %,d reads", numReads);
                    compositeProgress.setMessage(msg);

                    int readCount=0;
                    // The loop ends once SffReader's computeNext, through readDocument, yields
                    // null after readCount records have been read as documents.
                    for(;reader.hasNext2();) {
                        importCallback.addDocument((NucleotideSequenceDocument) reader.next2());
                        readCount++;
                        if(numReads > 0 && (readCount % 1000 == 0)) {
                            compositeProgress.setMessage(String.format("Imported %,d of %,d reads", readCount, +numReads));
                            compositeProgress.setProgress(readCount, numReads);
                        }
                    }
                } catch (IllegalDataException e) {
                    throw new DocumentImportException("Invalid SFF file contents", e);
                }
            } finally {
                if(input != null) {
                    input.close();
                }
                if(is != null) {
                    is.close();
                }
            }
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage());
        }
    }
}
