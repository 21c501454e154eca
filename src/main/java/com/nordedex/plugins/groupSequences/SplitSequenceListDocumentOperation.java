/*
 * Splits each selected sequence list into one new document per contained sequence.
 * performOperation first counts all sequences to size the progress listener. It then walks each
 * list's nucleotide sequences followed by its amino acid sequences, wrapping each one in a new
 * annotated document. Sequences that fail the private API check for direct wrapping are first
 * copied into an editable sequence of the same type.
 */
package com.nordedex.plugins.groupSequences;

import com.nordedex.geneious.common.SequenceCreation;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class SplitSequenceListDocumentOperation extends DocumentOperation {
    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Extract Sequences from List", "Extracts all of the sequences from a sequence list, creating separate sequence documents for each")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.43)
                .setInPopupMenu(true);
    }

    @Override
    public String getHelp() {
        return "Select one or more sequence list documents to extract all sequences from them";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of lists from one upward is accepted; single sequence documents are not.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(SequenceListDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] docs, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        // A first pass sums nucleotide and amino acid sequences over all lists so that progress
        // advances once per sequence; lists holding 3 and 7 sequences give 10 subtasks.
        int sequenceCount = 0;
        for(AnnotatedPluginDocument doc : docs) {
            SequenceListDocument list = (SequenceListDocument)doc.getDocument();
            sequenceCount += list.getNucleotideSequences().size() + list.getAminoAcidSequences().size();
        }

        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, sequenceCount);

        for(AnnotatedPluginDocument apd : docs) {
            SequenceListDocument list = (SequenceListDocument)apd.getDocument();
            // Output keeps list order, and within each list all nucleotide sequences come before
            // all amino acid sequences.
            for(NucleotideSequenceDocument doc : list.getNucleotideSequences()) {
                compositeProgressListener.beginSubtask();
                if(compositeProgressListener.isCanceled()) {
                    // On cancel the method returns null, and any documents already wrapped are
                    // dropped.
                    return null;
                }
                // A document that passes this check is wrapped directly; any other is first copied
                // via createEditableSequence, and the cast keeps the nucleotide type.
                if(PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(doc)) {
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(doc));
                } else {
                    NucleotideSequenceDocument newDoc = (NucleotideSequenceDocument) SequenceCreation.createEditableSequence(doc);
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(newDoc));
                }
            }
            // The amino acid pass mirrors the nucleotide one and shares the same progress counter
            // and result list.
            for(AminoAcidSequenceDocument doc : list.getAminoAcidSequences()) {
                compositeProgressListener.beginSubtask();
                if(compositeProgressListener.isCanceled()) {
                    return null;
                }
                if(PrivateApiUtilities.isSequenceDocumentThatCanBeWrappedInsideAnAnnotatedPluginDocument(doc)) {
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(doc));
                } else {
                    AminoAcidSequenceDocument newDoc = (AminoAcidSequenceDocument) SequenceCreation.createEditableSequence(doc);
                    results.add(DocumentUtilities.createAnnotatedPluginDocument(newDoc));
                }
            }
        }
        return results;
    }
}
