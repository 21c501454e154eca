package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.AutoDetectStatus;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Date;

import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.Utils;
import jebl.util.ProgressListener;

/**
 * Imports unformatted sequences (aka simple text files).
 */
public class FlatFileImporter extends DocumentFileImporter {
    /**
     * @return the description of files imported by this importer
     */
    public String getFileTypeDescription() {
        return "Unformatted sequence";
    }

    /**
     * @return the supported file extensions for this importer
     */
    public String[] getPermissibleExtensions() {
        return new String[] { ".seq", ".txt" };
    }

    /**
     * Make a tentative determination whether we can import the given file or not. You should only do quick, non-intensive stuff at this step.
     *
     * @param file     the file to check
     * @param contents a short test string representing the content of the file
     * @return the status to give this file
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        contents = contents.trim();
        // Only letters, '?' and whitespace qualify; any digit or punctuation rejects the file.
        // Empty contents fail the '+' and are rejected.
        if(contents.matches("[A-Za-z\\?\\s]+")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * import the file and give the created document(s) to the importCallback.
     *
     * @param file           the file/directory to import
     * @param documentImportCallback  when the documents are created, you call importCallback.addDocument(AnnotatedPluginDocument document) with them here
     * @param progressListener a progressListener so that the user knows something is going on
     * @throws java.io.IOException if there is a problem accessing the file
     */
    public void importDocuments(File file, ImportCallback documentImportCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String string = readCharacters(file, progressListener);
        // Sequence type is guessed from the whole uppercased, whitespace-free text; a null result
        // aborts the import.
        SequenceType guessedSequenceType = Utils.guessSequenceType(string);
        if(guessedSequenceType == null) {
            throw new DocumentImportException("File contains non space characters which code for neither an amino acid nor a nucleotide");
        }
        String name = file.getName();
        // Only the last extension is stripped, so "a.b.seq" becomes "a.b"; a leading-dot name such
        // as ".seq" becomes empty.
        int lastPointLocation = name.lastIndexOf('.');
        if(lastPointLocation >= 0) {
            name = name.substring(0, lastPointLocation);
        }
        Date lastModified = new Date(file.lastModified());
        PluginDocument pluginDocument;
        if(guessedSequenceType == SequenceType.NUCLEOTIDE) {
            pluginDocument = new DefaultNucleotideSequence(name, "", string, lastModified);
        } else {
            pluginDocument = new DefaultAminoAcidSequence(name, "", string, lastModified);
        }
        documentImportCallback.addDocument(pluginDocument);
    }

    private String readCharacters(File file, ProgressListener progressListener) throws IOException {
        // FileReader uses the platform default encoding, and the reader is not closed if a read
        // throws.
        Reader reader = new BufferedReader(new FileReader(file));
        long length = file.length();
        long total = 0;
        boolean complete;
        StringBuilder stringBuilder = new StringBuilder();
        do {
            int i = reader.read();
            complete = i == -1;
            if(!complete) {
                char c = (char) i;
                total++;
                // Progress is updated every 1000 characters as chars read over the file's byte
                // length, which can drift from 1.0 for multi-byte encodings.
                if(total % 1000 == 0) {
                    progressListener.setProgress((double) total / (double) length);
                }
                // Whitespace, including line breaks, is dropped and letters are uppercased, so the
                // sequence is one continuous string.
                if(!Character.isWhitespace(c)) {
                    stringBuilder.append(Character.toUpperCase(c));
                }
            }
        } while(!complete);
        reader.close();
        return stringBuilder.toString();
    }
}
