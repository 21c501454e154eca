/*
 * Imports a plain text file of sequence characters as a single sequence document. Auto-detection
 * accepts samples made only of letters, question marks and whitespace. Import reads the file
 * twice: the first pass counts the non-whitespace characters to size a byte buffer exactly, and
 * the second pass fills it. Progress is split evenly between the two passes. The document is named
 * after the file without its last extension and is dated with the file's modification time.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.fileimportexport.d;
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

public class FlatFileImporter extends DocumentFileImporter
{
    public String getFileTypeDescription()
    {
        return "Unformatted sequence";
    }

    public String[] getPermissibleExtensions()
    {
        return new String[] { ".seq", ".txt" };
    }

    public String getUniqueId()
    {
        return "flatfile";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String firstFewLines)
    {
        // The whole trimmed sample must match, so "ACGT\nNN?" gives MAYBE but "ACGT1" is rejected;
        // an empty or all-whitespace sample trims to "" and fails the one-or-more pattern.
        if (firstFewLines.trim().matches("[A-Za-z\\?\\s]+"))
        {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;

    }

    public void importDocuments(File f, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        CharSequence chars = readSequence(f, progress);
        SequenceType type = d.a(chars, false);
        String name = f.getName();
        // Only the last extension is removed: "gene.v2.seq" becomes "gene.v2", a name with no dot
        // is kept whole, and ".seq" becomes an empty name.
        int dotPos = name.lastIndexOf('.');
        if (dotPos >= 0) {
            name = name.substring(0, dotPos);
        }
        callback.addDocument(SequenceUtilities.createSequenceDocument(type, name, "", chars, new Date(f.lastModified())));
    }

    // Reads the file twice: once to size the buffer, once to copy the non-whitespace characters into it.
    private CharSequence readSequence(File f, ProgressListener progress) throws IOException, DocumentImportException {
        // Two subtasks, one for each pass over the file, each started by beginSubtask before its
        // pass begins.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 2);
        compositeProgress.beginSubtask();
        byte[] bytes = allocateBuffer(f, compositeProgress);
        compositeProgress.beginSubtask();
        int pos = 0;
        Reader in = null;

        try {
            in = new InputStreamReader(new ProgressInputStream(compositeProgress, f));

            int c;
            while((c = in.read()) != -1) {
                if(!Character.isWhitespace(c)) {
                    // Each character is narrowed to one byte, so only its low eight bits are kept.
                    bytes[pos++] = (byte)c;
                }
            }
        } finally {
            GeneralUtilities.attemptClose(in);
        }

        return new ByteBackedCharSequence(bytes);
    }

    private byte[] allocateBuffer(File f, CompositeProgressListener progress) throws IOException, DocumentImportException {
        try {
            return new byte[countResidues(f, progress)];
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private static int countResidues(File f, ProgressListener progress) throws IOException, DocumentImportException {
        int count = 0;
        Reader in = null;

        int c;
        try {
            in = new InputStreamReader(new ProgressInputStream(progress, f));

            while((c = in.read()) != -1) {
                if(!Character.isWhitespace(c)) {
                    ++count;
                }

                // Checked after every character, so the count stops at Integer.MAX_VALUE and never
                // overflows into a negative array size.
                if(count == Integer.MAX_VALUE) {
                    throw new DocumentImportException("Sequence too long to import");
                }
            }
        } finally {
            GeneralUtilities.attemptClose(in);
        }

        return count;
    }
}
