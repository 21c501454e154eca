/*
 * Adds vector screening to the sequence annotation framework. It contributes a "Find Vectors..."
 * action under the Sequence menu, supplies VectorScreeningOptions, and turns selected nucleotide
 * sequences into lists of vector annotations for each document. generateAnnotations takes the
 * chosen VectorDatabase from the options and passes the documents and their sequences to that
 * database's local blastn run, returning the outer result list read-only. The help text and the
 * accepted selection both change depending on whether f.a().a_2() returns null.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class VectorAnnotationGenerator extends SequenceAnnotationGenerator {
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions("Find Vectors...", null, GeneiousActionOptions.MainMenu.Sequence, 0.3);
    }

    public String getHelp() {
        // When f.a().a_2() is null, the help asks the user to enable the NCBI plugin instead of
        // describing the tool.
        return f.a().a_2() == null
                ? "You will need to turn on the NCBI plugin (via Tools->Plugins) before you can find vectors."
                : "Select any number of nucleotide sequences to annotate weak, moderate and strong vector hits " +
                        "and segments of suspect origin as NCBI's VecScreen tool does.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A different signature is returned while f.a().a_2() is null; otherwise the action
        // requires one or more nucleotide sequences.
        if (f.a().a_2() == null) {
            return new DocumentSelectionSignature[]{
                    new DocumentSelectionSignature(PluginDocument.class, Integer.MAX_VALUE, Integer.MAX_VALUE)
            };
        }
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange) throws DocumentOperationException {
        // Each call builds a fresh options object, whose constructor calls f.a().a_5() before
        // adding any controls.
        return new VectorScreeningOptions();
    }

    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options o) throws DocumentOperationException {
        // The cast relies on the options having been produced by getOptions.
        final VectorScreeningOptions options = (VectorScreeningOptions)o;
        final VectorDatabase database = options.getVectorDatabase();
        final List<AnnotatedPluginDocument> sequences = Arrays.asList(annotatedDocuments);
        // Extraction reports to ProgressListener.EMPTY, which leaves the caller's listener for the
        // BLAST run only.
        final List<SequenceDocument> sequenceObjects = SequenceUtilities.getSequences(annotatedDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        List<List<SequenceAnnotation>> vectorHits = runBlastn(sequences, sequenceObjects, database, options, progressListener);
        // Only the outer list is wrapped as unmodifiable; the inner lists are returned as the
        // database produced them.
        return Collections.unmodifiableList(vectorHits);
    }

    private static List<List<SequenceAnnotation>> runBlastn(List<AnnotatedPluginDocument> annotatedDocuments, List<SequenceDocument> sequences, VectorDatabase database, VectorScreeningOptions options, ProgressListener progressListener) throws DocumentOperationException {
        try {
            return database.runLocalBlastn(annotatedDocuments, sequences, options, progressListener);
        } catch (DatabaseServiceException e) {
            // DatabaseServiceException is rewrapped with the original as its cause, because
            // generateAnnotations declares only DocumentOperationException.
            throw new DocumentOperationException("Error running BLAST: " + e.getMessage(), e);
        }
    }
}
