package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.documents.sequence.ByteBackedCharSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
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

public class FlatFileImporter extends DocumentFileImporter {
    public String getFileTypeDescription() {
        return "Unformatted sequence";
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".seq", ".txt"};
    }

    public String getUniqueId() {
        return "flatfile";
    }

    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        // The text is trimmed first, so leading and trailing whitespace are ignored. An empty or
        // whitespace-only beginning is rejected because the pattern needs at least one character.
        // Only letters, '?' and whitespace are accepted, so digits or punctuation reject the file.
        if (fileBeginning.trim().matches("[A-Za-z\\?\\s]+")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    private CharSequence readSequence(File fileToRead, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Progress is split into two equal subtasks: the counting pass in allocateBuffer and the
        // copying pass below.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        compositeProgressListener.beginSubtask();
        byte[] data;
        //allocate buffer to hold sequence without white space. We can't use the file length for the buffer
        //because the file is larger than the sequence when it contains white space,
        //therefore we must allocate the exact size necessary for the sequence
        data = allocateBuffer(fileToRead, compositeProgressListener);
        // The file is read a second time, so its non-whitespace content must not change after
        // counting. data is sized exactly to the count, and any extra residue would overflow it.
        compositeProgressListener.beginSubtask();
        Reader reader = null;
        int residueIndex = 0;
        try {
            reader = new InputStreamReader(new ProgressInputStream(compositeProgressListener, fileToRead));
            int nextSymbolValue;
            while((nextSymbolValue = reader.read()) != -1) {
                // This whitespace test must stay the same as the one in countResidues, or
                // residueIndex would no longer match the buffer size.
                if (Character.isWhitespace(nextSymbolValue)) {
                    continue;
                }
                // The cast keeps only the low 8 bits of each decoded char, so each residue is
                // stored as one byte.
                data[residueIndex++] = (byte)nextSymbolValue;
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }

        return new ByteBackedCharSequence(data);
    }

    /**
     * Returns an array large enough to hold every residue in the sequence in file <code>fileToRead</code>. Occurrences
     * of white space characters in the file are not included in the count (neither the data of the array).
     *
     * @param fileToRead file to be read
     * @param progressListener listener notified of progress of the file read
     * @return A byte array large enough to hold every residue in the sequence in file <code>fileToRead</code>
     * @throws IOException if the file could not be read
     * @throws DocumentImportException if there is not enough memory to allocate for the buffer
     */
    private byte[] allocateBuffer(final File fileToRead, final CompositeProgressListener progressListener) throws IOException, DocumentImportException {
        try {
            final int sequenceLength = countResidues(fileToRead, progressListener);
            return new byte[sequenceLength];
        } catch(OutOfMemoryError e) {
            // Running out of memory for a very large buffer is reported as an import failure
            // instead of an Error.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Calculates and returns the number of residues (any non-whitespace character) in <code>fileToRead</code>. Occurrences
     * of whitespace are not included in the count.
     *
     * @param fileToRead the file whose residues are counted
     * @param progressListener listener notified of progress of the file read
     * @return The number of residues (any non-whitespace character) in <code>fileToRead</code>
     *
     * @throws IOException if <code>fileToRead</code> could not be read
     * @throws DocumentImportException if there are more than <code>Integer.MAX_VALUE</code> residues
     */
    private static int countResidues(final File fileToRead, final ProgressListener progressListener) throws IOException, DocumentImportException {
        Reader reader = null;
        int residueCount = 0;
        try {
            reader = new InputStreamReader(new ProgressInputStream(progressListener, fileToRead));
            int nextSymbolValue;
            while((nextSymbolValue = reader.read()) != -1) {
                if (!Character.isWhitespace(nextSymbolValue)) {
                    residueCount++;
                }
                // The check runs after each character, so reaching Integer.MAX_VALUE residues
                // already fails. The largest accepted count is Integer.MAX_VALUE - 1.
                if (residueCount == Integer.MAX_VALUE) {
                    throw new DocumentImportException("Sequence too long to import");
                }
            }
        } finally {
            GeneralUtilities.attemptClose(reader);
        }
        return residueCount;
    }

    /**
     * The whole file becomes a single sequence document named after the file.
     */
    public void importDocuments(File fileToRead, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        CharSequence charSequence = readSequence(fileToRead, progressListener);
        SequenceType sequenceType = Utilities.a(charSequence, false);
        String name = fileToRead.getName();
        // Only the last extension is removed: "a.b.seq" becomes "a.b". A name such as ".seq"
        // becomes an empty string because the dot is at index 0.
        int index = name.lastIndexOf('.');
        if(index >= 0) {
            name = name.substring(0, index);
        }
        CharSequence sequence = charSequence;
        // The file's last-modified time is used as the document date, with an empty description.
        callback.addDocument(SequenceUtilities.createSequenceDocument(sequenceType, name, "", sequence, new Date(fileToRead.lastModified())));
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
