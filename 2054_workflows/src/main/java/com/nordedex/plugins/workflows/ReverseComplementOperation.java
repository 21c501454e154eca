/*
 * Reverse-complements each selected nucleotide document and passes one new document per input to
 * the callback. performOperation builds one transformer for single sequences, then picks a path by
 * the input's document class. Default sequence lists transform themselves through that
 * transformer, other sequence lists are unpacked and rebuilt, and lone sequences are transformed
 * directly. Anything else is treated as an alignment. A composite progress listener splits the run
 * into subtasks and is checked for cancellation before each conversion and each hand-off.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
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

public class ReverseComplementOperation extends DocumentOperation{

    /**
     * Shared by the action's tooltip and getHelp, so changing it changes both.
     */
    private final String description = "Reverse complement all nucleotide sequences and alignments";

    @Override
    public String getUniqueId() {
        return "ReverseComplementOperation";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Reverse Complement", description, IconUtilities.getIcons("reverse16.png"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent)
                .setAvailableToWorkflows(true);
    }

    @Override
    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)};
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        // Used by every non-alignment branch below; immutable sequences use their own
        // reverseComplement, and any other sequence type goes through the general extraction
        // utility.
        SequenceDocument.Transformer transformer = new SequenceDocument.Transformer(){
            public SequenceDocument transformSequence(SequenceDocument doc) throws DocumentOperationException {
                if(doc instanceof ImmutableSequence){
                    return ((ImmutableSequence)doc).reverseComplement();
                }
                return SequenceExtractionUtilities.reverseComplement(doc);
            }
        };

        // Reserves three subtasks per input document; each document begins one before conversion
        // and one before being handed to the callback.
        CompositeProgressListener composite = new CompositeProgressListener(progressListener, documents.length * 3);

        for(AnnotatedPluginDocument d : documents){
            composite.beginSubtask();
            if(composite.isCanceled()){
                throw new DocumentOperationException.Canceled();
            }
            final Class<?> docClass = d.getDocumentClass();
            PluginDocument pluginDocument = d.getDocument();
            PluginDocument rcDoc;
            // The default list type is tested before the general list interface, so it uses its
            // own transforming method, which reports progress to the composite, instead of the
            // unpack-and-rebuild path.
            if(DefaultSequenceListDocument.class.isAssignableFrom(docClass)) {
                DefaultSequenceListDocument docStrategy = (DefaultSequenceListDocument)pluginDocument;

                rcDoc = docStrategy.createNewDocumentByTransformingSequences(
                    SequenceDocument.Alphabet.NUCLEOTIDE, transformer, composite);
            } else if(SequenceListDocument.class.isAssignableFrom(docClass)) {
                // Other list documents are unpacked to their nucleotide sequences, and each is
                // transformed in order and wrapped in a new default list; the rebuild reports to
                // an empty listener, so it adds no progress of its own.
                List<SequenceDocument> sequenceList = SequenceUtilities.getSequences(Collections.singletonList(d), SequenceDocument.Alphabet.NUCLEOTIDE, composite);
                List<SequenceDocument> rcSequenceList = new ArrayList<SequenceDocument>();
                for(SequenceDocument sequence : sequenceList) {
                    rcSequenceList.add(transformer.transformSequence(sequence));
                }
                rcDoc = DefaultSequenceListDocument.forBothSequenceTypes(rcSequenceList, ProgressListener.EMPTY);
            } else if(SequenceDocument.class.isAssignableFrom(docClass)){
                rcDoc = transformer.transformSequence((SequenceDocument)pluginDocument);
            } else{
                // Every document class not matched above reaches this branch and is cast to an
                // alignment, which is reverse-complemented as a whole.
                rcDoc = SequenceExtractionUtilities.reverseComplement((SequenceAlignmentDocument)pluginDocument);
            }

            composite.beginSubtask();
            if(composite.isCanceled()){
                throw new DocumentOperationException.Canceled();
            }
            // Each output is added as soon as it is built, so a cancel during a later document
            // comes after earlier outputs were already passed on.
            callback.addDocument(rcDoc, false, composite);
        }
    }
}
