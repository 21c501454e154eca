package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Use this class to import files into Geneious as Documents.
 */
public class ImportUtilities {
    /**
     * Installed through setImplementation. Every public method dereferences it, so a call made
     * before it is set throws NullPointerException.
     */
    private static Implementation implementation;

    /**
     * Used to control what action should be taken when an invalid character is encountered in the
     * sequences to import
     */
    public static enum ActionWhenInvalid {
        /**
         * Passed through unchanged to the implementation, which decides how each action is carried
         * out.
         */
        DiscardSequence , ReplaceInvalidBases, ReplaceInvalidBasesWithGaps, RemoveInvalidBases, ImportWithInvalidBases
    }

    /**
     * What kind of document to create from a file that could hold either separate sequences or an
     * alignment (e.g. FASTA): always sequences, always an alignment, or ask the user.
     */
    public static enum ImportDocumentType {
        Sequences, Alignment, AskUser
    }

    private ImportUtilities() {}

    /**
     * Package-private, so only code in this package can install the implementation. A later call
     * replaces the earlier one.
     */
    static void setImplementation(Implementation implementation) {
        ImportUtilities.implementation = implementation;
    }

    /**
     * Imports sequence documents from a fasta file.
     *
     * @param file               The fasta file to import documents from
     * @param alphabet           The Alphabet to use for sequences.
     * @param progressListener   The listener for progress.
     * @return The list of imported documents.
     * @throws java.io.IOException This error is thrown when there is an error reading the sequence file.
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentImportException
     *                          This error is thrown when there is an error importing the document from the file.
     */
    public static List<SequenceDocument> importFastaSequences(File file, SequenceDocument.Alphabet alphabet,
                                                              ProgressListener progressListener) throws IOException, com.nordedex.geneious.publicapi.plugin.DocumentImportException {
        // Each public method forwards its arguments unchanged. Results and exceptions come from
        // the implementation.
        return implementation.importFastaSequences(file, alphabet, progressListener);
    }

    /**
     * Returns a fasta alignment imported from a file.
     *
     * @param file The fasta file to import alignment from
     * @param alphabet  The alphabet to use for the sequences.
     * @param progressListener The listener for progress.
     * @return The SequenceAlignmentDocument of imported sequences.
     */
    public static SequenceAlignmentDocument importFastaAlignment(File file, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Forwards directly; no validation of the file or alphabet happens here.
        return implementation.importFastaAlignment(file, alphabet, progressListener);
    }

    /**
     * Imports a file using a non callback based importer and returns the list of imported documents.
     */
    public static List<AnnotatedPluginDocument> importDocuments(File source, DocumentFileImporter importer,
                                                                ActionWhenInvalid actionWhenInvalid, ProgressListener progress) throws IOException, DocumentImportException {
        // Returns the implementation's list as is.
        return implementation.importDocuments(source, importer, actionWhenInvalid, progress);
    }

    /**
     * Use this to import a file using callback importer {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter.ImportCallback}
     * If you are trying to import documents use {@link #importDocuments(java.io.File,DocumentFileImporter,com.nordedex.geneious.publicapi.utilities.ImportUtilities.ActionWhenInvalid,jebl.util.ProgressListener)}
     *
     * @param file               The file to import
     * @param importCallback     The callback importer which will receive the imported documents
     * @param progressListener   The listener for progress
     * @param actionWhenInvalid  What should be done when invalid characters are found in the sequence
     * @throws java.io.IOException         This error is thrown when there is an error reading the sequence file.
     * @throws DocumentImportException This error is thrown when there is an error importing the document from the file.
     */
    public static void importDocuments(File file, DocumentFileImporter.ImportCallback importCallback,
                                       ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, com.nordedex.geneious.publicapi.plugin.DocumentImportException {
        // Documents reach the caller through importCallback rather than a return value.
        implementation.importDocuments(file, importCallback, actionWhenInvalid, progressListener);
    }


    /**
     * Mirrors the public static methods one to one, with the same arguments and checked
     * exceptions.
     */
    interface Implementation {
        List<SequenceDocument> importFastaSequences(File file, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, com.nordedex.geneious.publicapi.plugin.DocumentImportException;

        SequenceAlignmentDocument importFastaAlignment(File file, SequenceDocument.Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException;

        List<AnnotatedPluginDocument> importDocuments(File source, DocumentFileImporter importer, ActionWhenInvalid actionWhenInvalid, ProgressListener progress) throws IOException, DocumentImportException;

        void importDocuments(File file, DocumentFileImporter.ImportCallback importCallback, ActionWhenInvalid actionWhenInvalid, ProgressListener progressListener) throws IOException, com.nordedex.geneious.publicapi.plugin.DocumentImportException;
    }
}
