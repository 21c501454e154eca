/*
 * Turns one SFF file into a single sequence-list document and hands it to the import callback.
 * importDocuments splits progress into three stages. The first is readDocument, which opens the
 * file as a buffered data stream and pulls every read from an SffReader into a list named after
 * the file. That list is then wrapped as an annotated document and passed to the callback. An
 * IllegalDataException raised while reading becomes a DocumentImportException that keeps it as the
 * cause. An IOException becomes one that carries only its message.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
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
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SffDocumentImporter extends DocumentFileImporter {
    public String[] getPermissibleExtensions() {
        return new String[] { ".sff" };
    }

    public boolean isProOnly() {
        return true;
    }

    public String getFileTypeDescription() {
        return "Standard Flowgram Format";
    }

    public String getUniqueId() {
        return "sff";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String firstFourBytes) {
        // The file is accepted only when the leading characters start with ".sff", and every other
        // file is rejected outright.
        return firstFourBytes.startsWith(".sff") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws DocumentImportException {
        // The three units match the three beginSubtask calls below, so each stage advances a third
        // of the overall progress.
        CompositeProgressListener taskListener = new CompositeProgressListener(progressListener, 3);
        taskListener.beginSubtask("Reading file");
        DefaultSequenceListDocument doc = readDocument(file, taskListener);
        taskListener.beginSubtask("Creating document");
        AnnotatedPluginDocument packedDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
        taskListener.beginSubtask("Saving document");
        // The same composite listener is passed on, so the host's saving progress is reported
        // inside the third subtask.
        callback.addDocument(packedDoc, taskListener);
    }

    public DefaultSequenceListDocument readDocument(File file, ProgressListener taskListener) throws DocumentImportException {
        InputStream in = null;
        List<NucleotideSequenceDocument> seqs = new ArrayList<NucleotideSequenceDocument>();
        try {
            // The inner finally closes the stream on success and on failure, and the outer catch
            // also converts an IOException thrown by close itself.
            try {
                in = new FileInputStream(file);
                in = new BufferedInputStream(in);
                DataInputStream inData = new DataInputStream(in);
                try {
                    SffReader reader = new SffReader(inData);
                    int reads = reader.getNumReads();
                    taskListener.setMessage("Importing " + reads + " reads");
                    int nRead = 0;
                    while (reader.hasMore()) {
                        seqs.add(reader.next2());
                        nRead += 1;
                        // A header count of zero would divide by zero, so progress is skipped
                        // then; the loop itself is driven by hasMore, not by this count.
                        if (reads > 0) {
                            taskListener.setProgress((double)nRead / (double)reads);
                        }
                    }
                    DefaultSequenceListDocument ret = DefaultSequenceListDocument.forNucleotideSequences(seqs);
                    ret.setName(file.getName());
                    return ret;
                } catch (IllegalDataException e) {
                    throw new DocumentImportException("Invalid SFF file contents", e);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException e) {
            // The resulting import error keeps the IOException's message text but not the
            // exception object.
            throw new DocumentImportException(e.getMessage());
        }
    }
}
