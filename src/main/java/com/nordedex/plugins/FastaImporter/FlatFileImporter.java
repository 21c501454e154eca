/*
 * Imports a file of bare sequence text, with no headers, as one sequence document. The whole file
 * is read with whitespace dropped and letters upper-cased. jebl then guesses whether the text is
 * nucleotide or amino acid. A matching document, named after the file and stamped with the file's
 * modification time, is passed to the import callback.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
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

public class FlatFileImporter extends DocumentFileImporter {

    @Override
    public String getFileTypeDescription() {
        return "Unformatted sequence";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".seq", ".txt"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File f, String suffix) {
        // Gives a tentative match only when the given text, once trimmed, is made solely of
        // letters, question marks and whitespace; anything else rejects the file.
        return suffix.trim().matches("[A-Za-z\\?\\s]+") ? AutoDetectStatus.MAYBE :  AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String sequenceText = readSequenceText(file, progressListener);
        SequenceType type = Utils.guessSequenceType(sequenceText);
        // A null guess means the text fits neither alphabet, so the import fails.
        if(type == null) {
            throw new DocumentImportException("File contains non space characters which code for neither an amino acid nor a nucleotide");
        }

        String name = file.getName();
        // Only the last extension is removed, so gene.v1.seq is named gene.v1.
        int extensionPos = name.lastIndexOf('.');
        if(extensionPos >= 0) {
            name = name.substring(0, extensionPos);
        }

        Date fileModifiedDate = new Date(file.lastModified());
        Object newDoc;
        if(type == SequenceType.NUCLEOTIDE) {
            newDoc = new DefaultNucleotideSequence(name, "", sequenceText, fileModifiedDate);
        } else {
            newDoc = new DefaultAminoAcidSequence(name, "", sequenceText, fileModifiedDate);
        }
        importCallback.addDocument((PluginDocument) newDoc);
    }

    private String readSequenceText(File file, ProgressListener progressListener) throws IOException {
        Reader reader = new BufferedReader(new FileReader(file));
        boolean finished;
        long totalSize = file.length();
        long processedSize = 0;
        StringBuilder builder = new StringBuilder();
        do {
            int character = reader.read();
            finished = character == -1;
            if(!finished) {
                processedSize++;
                // Progress is reported every 1000 characters as a fraction of the file length in
                // bytes, so it is approximate when characters and bytes differ; an empty file
                // never reaches this division.
                if(processedSize % 1000 == 0) {
                    progressListener.setProgress((double)processedSize/totalSize);
                }
                char c;
                c = (char) character;
                // Whitespace, including line breaks, is dropped so that text split over several
                // lines joins into one sequence.
                if(!Character.isWhitespace(c)) {
                    builder.append(Character.toUpperCase(c));
                }
            }
        } while(!finished);
        reader.close();
        return builder.toString();
    }
}
