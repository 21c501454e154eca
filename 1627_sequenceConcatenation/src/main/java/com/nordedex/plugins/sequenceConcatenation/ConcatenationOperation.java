package com.nordedex.plugins.sequenceConcatenation;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.t;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Concatenates two or more sequences or alignments into one document, offered from the Tools menu.
 */
class ConcatenationOperation extends DocumentOperation {
    /**
     * Performs the operation on the given AnnotatedPluginDocuments. Documents will only be passed to an operation if they
     * match a DocumentSelectionSignature given for this operation.
     *
     * @param annotatedDocuments the document to operate on.
     * @param progressListener   the object used to notify the progress of the operation and to check for canceled.
     * @throws DocumentOperationException if a user error occurs. The message should be meaningful to the user.
     * @param options the options object for this operation.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast holds only because getOptions returns the options built by t.a, which the
        // framework hands back here; any other Options type fails with a ClassCastException.
        ConcatenationOptions options1 = (ConcatenationOptions)options;
        // All the concatenation work happens inside the options object, which receives the
        // progress listener for reporting and cancellation; this method only wraps whatever
        // documents it returns.
        return createDocuments(options1.a(progressListener));
    }

    /**
     * Takes a varargs array so the result can be passed straight through, and keeps one annotated
     * document per plugin document in the same order.
     */
    List<AnnotatedPluginDocument> createDocuments(PluginDocument... result) {
        return DocumentUtilities.createAnnotatedPluginDocuments(Arrays.asList(result));
    }

    /**
     * Returns the action options describing how this operation is presented in the Tools menu.
     *
     * @return the action options for this operation.
     */

    public GeneiousActionOptions getActionOptions() {
        // The menu label ends in an ellipsis because running the operation first shows its
        // options.
        return new GeneiousActionOptions("Concatenate Sequences or Alignments...", "Concatenate a set of sequences or sequence alignments into a single sequence or sequence alignment.",
                        null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MainMenu.Tools, true, false, null, false);
    }

    /**
     * @return any help to show to the user in addition to that provided by the {@link GeneiousActionOptions} and the
     * {@link DocumentSelectionSignature}s supported by this operation.
     */
    public String getHelp() {
        return "<html>Select two or more sequence documents to join them into one sequence document.<br>" +
				"Select two or more alignment documents to join them into one alignment document.</html>";
    }

    /**
     * Gets the {@link DocumentSelectionSignature}s for the documents that this operation supports. These
     * are used to determine when the operation should be available in the Geneious user interface. The
     * operation will only be presented with valid {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument}s
     * of a type matching one of the populated signatures.
     * <p/>
     * For example, if you only accept selections containing two or more nucleotide sequences, you might use signature:
     * <p/>
     * {DocumentSelectionSignature.forNucleotideSequences(2, Integer.MAX_VALUE)}
     *
     * @return the {@link com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature}s for the documents that this operation supports.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Each signature requires at least two documents of a single kind, so a selection that
        // mixes sequences with alignments, or proteins with nucleotides, never reaches
        // performOperation.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forProteinSequences(2, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(2,Integer.MAX_VALUE),
		        DocumentSelectionSignature.forProteinAlignments(2, Integer.MAX_VALUE),
				DocumentSelectionSignature.forNucleotideAlignments(2, Integer.MAX_VALUE)
		};
    }

    /**
     * Returns a new Options object for the selection
     * @param annotatedDocuments the annotatedDocuments that the options will apply to.
     * @return an options object for the annotatedDocuments
     * @throws DocumentOperationException if a user error occurs. The message should be meaningful to the user.
     */
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        // Options are built from the full selection, so they can reflect the documents chosen; the
        // true flag is passed on to t.a as given.
        return t.a(Arrays.asList(annotatedDocuments), true);
    }
}
