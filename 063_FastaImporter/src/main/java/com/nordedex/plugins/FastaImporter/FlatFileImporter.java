/*
 * Imports a file of bare residues, with no header, as one sequence document. Auto-detection calls
 * it a possible match when the first line holds only letters, '?' and whitespace. Reading makes
 * two passes over the file: the first counts non-whitespace characters to size a byte array, and
 * the second fills it, with progress split evenly between them. The sequence type is detected from
 * the content. The document is named after the file minus its last extension and dated by the
 * file's modification time.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.SequenceTypeDetector;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports unformatted sequence files as nucleotide or protein
 *
 */
public class FlatFileImporter extends DocumentFileImporter {
    public String getFileTypeDescription() {
        return "Unformatted sequence";
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".seq", ".txt"};
    }

    public String getUniqueId() {
        return "flatfile";
    }

    /**
     * "ACGT NNNN" gives MAYBE, while "ACGT1" or ">id" gives REJECT_FILE.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstLineLowerCase) {
        if (firstLineLowerCase.trim().matches("[A-Za-z\\?\\s]+")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Stores each non-whitespace character as one byte; the array length comes from the first
     * pass, so both passes must skip exactly the same characters.
     */
    private CharSequence readSequence(File f, ProgressListener task) throws IOException, DocumentImportException {
        CompositeProgressListener compositeProgress = new CompositeProgressListener(task, 2);
        compositeProgress.beginSubtask();
        int sequenceLen = countSequenceChars(f, compositeProgress);
        byte[] bytes = new byte[sequenceLen];
        compositeProgress.beginSubtask();
        //Pre-initialise this array so we don't have to bother going back and deleting whitespace
        Reader in = new InputStreamReader(new ProgressInputStream(compositeProgress, f));
        int read;
        int i = 0;
        while ((read = in.read()) != -1) {
            if (!Character.isWhitespace(read)) {
                bytes[i++] = (byte) read;
            }
        }
        return new ByteBackedCharSequence(bytes);
    }


    /**
     * Stops with DocumentImportException once the count reaches Integer.MAX_VALUE, since the count
     * becomes a byte array length.
     */
    private static int countSequenceChars(File f, ProgressListener task) throws IOException, DocumentImportException {
        Reader in = new InputStreamReader(new ProgressInputStream(task, f));
        int sequenceLen = 0;
        int read;
        while ((read = in.read()) != -1) {
            if (!Character.isWhitespace(read)) {
                sequenceLen++;
            }
            if (sequenceLen == Integer.MAX_VALUE) {
                throw new DocumentImportException("Sequence too long to import");
            }
        }
        return sequenceLen;
    }

    public void importDocuments(File f, ImportCallback importCallback, ProgressListener task) throws IOException, DocumentImportException {
        CharSequence seq = readSequence(f, task);
        SequenceType type = SequenceTypeDetector.detectSequenceType(seq, false);
        String name = f.getName();
        // Only the last extension is dropped: "gene.seq.txt" gives "gene.seq", and a name with no
        // dot is kept whole.
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex >= 0) {
            name = name.substring(0, dotIndex);
        }
        // The document gets an empty description.
        importCallback.addDocument(SequenceUtilities.createSequenceDocument(type, name, "", seq, new Date(f.lastModified())));
    }
}
