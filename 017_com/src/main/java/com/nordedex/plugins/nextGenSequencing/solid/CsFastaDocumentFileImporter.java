/*
 * Imports SOLiD colour-space FASTA files as one alignment. Auto-detection and import both hand
 * text to CsFastaReader, whose constructor already reads the first record, so a malformed start
 * shows up there as an IllegalDataException. Import reads every record and keeps only those whose
 * header maps to exactly one position. It pads the kept records with trailing gaps to the longest
 * length seen, wraps them in a single contig alignment and passes that to the callback.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.CheckedIterable;

public class CsFastaDocumentFileImporter extends DocumentFileImporter {
    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".csfasta"};
    }

    @Override
    public String getFileTypeDescription() {
        return "SOLiD ColorSpace FASTA";
    }

    @Override
    public String getUniqueId() {
        return "csfasta";
    }

    /**
     * Parses only the file prefix. One decoded record accepts the file, while no record but a
     * leading '#' or '>' gives MAYBE. Any parse or read failure rejects the file, including a
     * failure to close the reader.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(final File file, final String prefixOfFile) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new StringReader(prefixOfFile));
            CheckedIterable<CsFastaNucleotideSequenceDocument> sequences = new CsFastaReader(reader);
            return sequences.hasMore() ? AutoDetectStatus.ACCEPT_FILE : (
                    prefixOfFile.startsWith("#") || prefixOfFile.startsWith(">")
                            ? AutoDetectStatus.MAYBE
                            : AutoDetectStatus.REJECT_FILE);
        } catch (IllegalDataException ex) {
            return AutoDetectStatus.REJECT_FILE;
        } catch (IOException ex) {
            return AutoDetectStatus.REJECT_FILE;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    return AutoDetectStatus.REJECT_FILE;
                }
            }
        }
    }

    @Override
    public void importDocuments(final File file, final ImportCallback callback, final ProgressListener listener) throws IOException, DocumentImportException {
        // Returns before the file is opened when setIndeterminateProgress reports true.
        if (listener.setIndeterminateProgress()) return;
        BufferedReader fin = new BufferedReader(new FileReader(file));
        List<CsFastaNucleotideSequenceDocument> sequences = new ArrayList<CsFastaNucleotideSequenceDocument>();
        try {
            // Longest length, counting leading gaps plus bases, over every record read, including
            // records later dropped for having several mappings. For example, a kept read of 100
            // and a dropped read of 130 pad the kept row to 130.
            int maxlen = 0;
            listener.setMessage("Reading input file");
            CheckedIterable<CsFastaNucleotideSequenceDocument> reader = new CsFastaReader(fin);
            while (reader.hasMore()) {
                CsFastaNucleotideSequenceDocument sequence = reader.next();
                maxlen = Math.max(maxlen, sequence.getSequenceLength());
                // Reads with zero or several mapping positions are skipped and never reach the
                // alignment.
                if (sequence.isLocationUnique()) sequences.add(sequence);
                // Cancelling returns without adding any document to the callback.
                if (listener.isCanceled()) return;
            }
            listener.setMessage("Padding sequences to equal length");
            // Alignment rows need one common length, so each kept read gets trailing gaps up to
            // maxlen.
            for (CsFastaNucleotideSequenceDocument sequence : sequences) {
                sequence.padWithGapsToLength(maxlen);
            }
            listener.setMessage("Creating alignment document");
            DefaultAlignmentDocument alignment =
                    new DefaultAlignmentDocument(
                            sequences.toArray(new SequenceDocument[0]),
                            null,
                            null,
                            "Alignment");
            listener.setMessage("Returning alignment document");
            alignment.setContig(true);
            callback.addDocument(alignment);
            listener.setProgress(1.0);
        } catch (IllegalDataException ex) {
            throw new DocumentImportException("Invalid csfasta file", ex);
        }
    }
}
