/*
 * Provides the "Find Vectors..." operation in the Sequence menu. The operation takes the
 * nucleotide sequences of the selected documents, builds a fresh VectorScreeningOptions and sends
 * the sequences to the VectorDatabase chosen there, returning that database's annotation lists.
 * Whether a Custom BLAST service is registered changes both the help text and the accepted
 * selection.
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

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions(
                "Find Vectors...", null, GeneiousActionOptions.MainMenu.Sequence, 0.3
        );
    }

    @Override
    public String getHelp() {
        // A null lookup means no Custom BLAST service is registered, so the help asks for the NCBI
        // plugin to be turned on.
        if(BlastServiceLocator.getInstance().getBlastService() == null) {
            return "You will need to turn on the NCBI plugin (via Tools->Plugins) before you can find vectors.";
        }
        return "Select any number of nucleotide sequences to annotate weak, moderate and strong vector hits and " +
                "segments of suspect origin as NCBI's VecScreen tool does.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        if(BlastServiceLocator.getInstance().getBlastService() == null) {
            // Without the service, the signature uses Integer.MAX_VALUE for both counts, unlike
            // the 1-to-MAX_VALUE nucleotide range used otherwise.
            return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, Integer.MAX_VALUE, Integer.MAX_VALUE)};
        }
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(
            AnnotatedPluginDocument[] annotatedPluginDocuments, SelectionRange selectionRange
    ) throws DocumentOperationException {
        // The constructor calls requireSetUp, so a failed setup check raises its
        // DocumentOperationException from here.
        return new VectorScreeningOptions();
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(
            AnnotatedPluginDocument[] inputDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options
    ) throws DocumentOperationException {
        // ProgressListener.EMPTY means extracting the sequences reports no progress; the resulting
        // list is passed on as the firstTrimmed sequences.
        List<SequenceDocument> firstTrimmed = SequenceUtilities.getSequences(inputDocuments, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // The cast relies on options having come from getOptions.
        return runBlastAnnotations(inputDocuments, progressListener, (VectorScreeningOptions)options, firstTrimmed);
    }

    /**
     * Public entry point that lets callers supply their own sequences. The unmodifiable wrapper
     * blocks changes to the outer list only; the inner annotation lists stay as the database
     * returned them.
     */
    public List<List<SequenceAnnotation>> runBlastAnnotations(
            AnnotatedPluginDocument[] inputDocuments, ProgressListener progressListener,
            VectorScreeningOptions vectorScreeningOptions,
            List<? extends SequenceDocument> sequenceDocuments
    ) throws DocumentOperationException {
        List<List<SequenceAnnotation>> allAnnotationsSubmitted = runBlastn(
                Arrays.asList(inputDocuments),
                sequenceDocuments,
                vectorScreeningOptions.getSelectedDatabase(),
                vectorScreeningOptions, progressListener
        );
        return Collections.unmodifiableList(allAnnotationsSubmitted);
    }

    /**
     * A DatabaseServiceException becomes a DocumentOperationException prefixed "Error running
     * BLAST: " with the cause kept; a DocumentOperationException from the database passes through
     * unchanged.
     */
    private static List<List<SequenceAnnotation>> runBlastn(List<AnnotatedPluginDocument> queries, List<? extends SequenceDocument> firstTrimmed, VectorDatabase database, VectorScreeningOptions vectorScreeningOptions, ProgressListener progressListener) throws DocumentOperationException {
        try {
            return database.runLocalBlastn(queries, firstTrimmed, vectorScreeningOptions, progressListener);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Error running BLAST: " + e.getMessage(), e);
        }
    }
}
