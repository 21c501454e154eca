/*
 * Reverse-complements each selected nucleotide document and hands each result to the operation
 * callback. One shared transformer handles single sequences. performOperation chooses a path by
 * document type: default sequence lists, other sequence lists, single sequences, and anything else
 * as an alignment. Results receive the original's description and other fields, and list results
 * are also renamed.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ReverseComplementOperation extends DocumentOperation {

    private final String description = "Reverse complement all nucleotide sequences and alignments";

    /**
     * The name of this plugin. Should be unique to this plugin.
     */
    @Override
    public String getUniqueId() {
        // Fixed text rather than the class name, so renaming the class leaves the identifier
        // unchanged.
        return "ReverseComplementOperation";
    }

    /**
     * @return the properties for this plugin.
     */
    @Override
    public GeneiousActionOptions getActionOptions() {
        // NotPresent keeps the operation out of the main menu while it stays available to
        // workflows.
        return new GeneiousActionOptions("Reverse Complement", this.description, IconUtilities.getIcons("reverse16.png", "reverse24.png", "reverse32.png", "reverse48.png",
             "reverse64.png")).setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    /**
     * @return the help for this plugin.
     */
    @Override
    public String getHelp() {
        return this.description;
    }

    /**
     * @return a set of flavours which describe the selections that this operation can handle. If the current selection
     *         matches any flavour here, this operation will be enabled.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least one nucleotide document is required, with no upper limit.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true),
        };
    }

    @Override
    public void performOperation(final AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options, final SequenceSelection selection, final OperationCallback callback) throws DocumentOperationException {

        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
            public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                // Immutable sequences use their own reverseComplement. Any other sequence goes
                // through SequenceExtractionUtilities.
                if(sequence instanceof ImmutableSequence) {
                    return ((ImmutableSequence)sequence).reverseComplement();
                }
                return SequenceExtractionUtilities.reverseComplement(sequence);
            }
        };

        // Each document begins a subtask before its transform and another before the callback.
        // Cancellation is checked at both points, so no result is added after a cancel.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length * 3);

        for (AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            compositeProgress.beginSubtask();
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            PluginDocument doc = annotatedDoc.getDocument();
            PluginDocument newDoc;
            if(doc instanceof DefaultSequenceListDocument) {
                newDoc = ((DefaultSequenceListDocument)doc).createNewDocumentByTransformingSequences(SequenceDocument.Alphabet.NUCLEOTIDE, transformer, compositeProgress);
            } else if (doc instanceof SequenceListDocument) {
                // Other list types are flattened to their nucleotide sequences, each one is
                // reversed, and a new list is built from them. The rebuild itself reports no
                // progress.
                List<SequenceDocument> sequences = SequenceUtilities.getSequences(Collections.singletonList(annotatedDoc), SequenceDocument.Alphabet.NUCLEOTIDE, compositeProgress);
                List<SequenceDocument> transformedSequences = new ArrayList<SequenceDocument>();
                for (SequenceDocument sequence : sequences) {
                    transformedSequences.add(transformer.transformSequence(sequence));
                }
                newDoc = DefaultSequenceListDocument.forBothSequenceTypes(transformedSequences, ProgressListener.EMPTY);
            } else if(doc instanceof SequenceDocument) {
                newDoc = transformer.transformSequence((SequenceDocument)doc);
            } else {
                // Any document not matched above is cast to an alignment, so another type would
                // throw ClassCastException.
                newDoc = SequenceExtractionUtilities.reverseComplement((SequenceAlignmentDocument) doc);
            }
            // Only list results are renamed, using the reversed form of the original document's
            // name.
            if(newDoc instanceof DefaultSequenceListDocument) {
                ((DefaultSequenceListDocument)newDoc).setName(SequenceExtractionUtilities.getReversedSequenceName(doc.getName()));
            }

            if(newDoc instanceof AbstractPluginDocument) {
                AbstractPluginDocument annotatedNewDoc = (AbstractPluginDocument)newDoc;
                // The description is read from the annotated wrapper. The remaining fields are
                // then copied from the original document.
                annotatedNewDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, annotatedDoc.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode()));
                SequenceExtractionUtilities.copyDocumentFields(doc, annotatedNewDoc, false);
            }
            compositeProgress.beginSubtask();
            if (compositeProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            callback.addDocument(newDoc, false, compositeProgress);
        }
    }
}
