/*
 * Joins nucleotide fragments into one sequence, either linear or circular. getOptions gathers the
 * selected sequences into a sequence list and returns ConcatenationOptions for order and
 * circularity, or null when there is a single sequence. performOperation then takes one of two
 * paths: with options it ligates the documents in the chosen order, and with null options it
 * circularizes the selected input. The joining itself is delegated to
 * SequenceConcatenationUtilities.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationOptions;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class LigateOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
            new GeneiousActionOptions("Ligate Sequences...", "Ligate two or more fragments")
                        .setProOnly(true).setInPopupMenu(true, 0.61));
    }

    public String getHelp() {
        return "Select two or more nucleotide fragments to ligate, or a single linear fragment with overhangs to ligate into a circle";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // A single selected sequence is allowed so that one linear fragment can be closed into a
        // circle.
        return new DocumentSelectionSignature[] {DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocs, ProgressListener progressListener, Options options)
            throws DocumentOperationException
    {
        String outputName;
        AnnotatedPluginDocument[] sequenceDocuments;
        int circularizeIndex;
        // Null options is what getOptions returns for a single sequence. This path always
        // circularizes at index 0 and keeps the first input's name.
        if(options == null) {
            outputName = annotatedDocs[0].getName();
            if(DocumentType.isSequence(annotatedDocs[0])) {
                sequenceDocuments = annotatedDocs;
            } else {
                // When the first selected document is not itself a sequence, it is read as a
                // sequence list, and only its first nucleotide sequence is used.
                SequenceListDocument sequenceList = (SequenceListDocument)annotatedDocs[0].getDocument();
                sequenceDocuments = new AnnotatedPluginDocument[] {DocumentUtilities.createAnnotatedPluginDocument(sequenceList.getNucleotideSequences().get(0))};
            }
            circularizeIndex = 0;
        } else {
            outputName = "Ligated sequences";
            ConcatenationOptions concatenationOptions = (ConcatenationOptions)options;
            sequenceDocuments = concatenationOptions.getDocumentsInOrder();
            // For circular output, the origin's position in the ordered list becomes the index:
            // fragments A, B, C with origin B give 1. Linear output uses -1, and an origin that is
            // not found in the list also gives -1, so the result is linear.
            circularizeIndex = concatenationOptions.isCircular() ? Arrays.asList(sequenceDocuments).indexOf(concatenationOptions.getDocumentToUseForOrigin()) : -1;
        }

        // The circular flag is derived from the index, so -1 means linear and any other value
        // means circular with that sequence as origin.
        DefaultSequenceDocument document = SequenceConcatenationUtilities.concatenateSequences(sequenceDocuments, circularizeIndex != -1, circularizeIndex);
        document.setName(outputName);
        if(options == null) {
           // Only on the single-sequence path is the description set, using the source sequence's
           // description plus a "(Circularized)" suffix.
           document.setDescription(sequenceDocuments[0].getDocument().getDescription() + " (Circularized)");
        }
        return DocumentUtilities.createAnnotatedPluginDocuments(document);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Only nucleotide sequences are collected from the given documents, with no progress
        // reporting.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // All collected sequences are wrapped in one new sequence list document, which
        // ConcatenationOptions receives as its only input.
        ConcatenationOptions options = new ConcatenationOptions(Collections.singletonList(createSequenceListDocument(sequences)));
        // A single sequence needs no ordering dialog. Returning null sends performOperation down
        // its circularizing path.
        if(sequences.size() == 1) {
            options.setCircular(true);
            options.getDocumentsInOrder();
            return null;
        }
        return options;
    }



    private static AnnotatedPluginDocument createSequenceListDocument(List<SequenceDocument> sequences) throws DocumentOperationException {
        return DocumentUtilities.createAnnotatedPluginDocument(DefaultSequenceListDocument.forBothSequenceTypes(sequences, ProgressListener.EMPTY));
    }
}
