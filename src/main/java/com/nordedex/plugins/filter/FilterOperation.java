/*
 * Runs a user-configured filter over the selected documents and returns either the documents that
 * pass or new, filtered copies of sequence lists. performOperation casts the options to
 * FilterOptions. It then either tests each whole document with matchesDocument, or, when the scope
 * is each sequence and the document is a sequence list, keeps only the matching sequences in a new
 * list document. getOptions builds the filter form from the selection, so the form's field list
 * includes fields of the selected documents; getGeneralOptions builds it from an empty selection.
 */
package com.nordedex.plugins.filter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class FilterOperation extends DocumentOperation {
    static final String description = "Filters some documents based on the contents of their fields";

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Filter Documents", description, StandardIcons.search.getIcons(), GeneiousActionOptions.Category.None).
                setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent).setAvailableToWorkflows(true);
    }

    public String getHelp() {
        return description;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of one or more documents of any PluginDocument type.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(final AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new FilterOptions(documents);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With an empty array, the row field choices hold only the built-in and common fields and
        // no document-specific ones.
        return new FilterOptions(new AnnotatedPluginDocument[0]);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The cast assumes the options came from getOptions or getGeneralOptions; any other
        // Options type throws ClassCastException here.
        final FilterOptions filterOptions = (FilterOptions)options;

        List<AnnotatedPluginDocument> filteredDocuments = new ArrayList<AnnotatedPluginDocument>();
        // Creates one subtask per input document, so four documents advance progress by a quarter
        // each.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.length);
        for(AnnotatedPluginDocument document : documents) {
            compositeProgressListener.beginSubtask();
            // Cancellation is checked only as each document starts.
            if(compositeProgressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Sequence lists under the each-document scope, and all non-list documents, fall
            // through to the whole-document test in the else branch.
            if(filterOptions.isEachSequence() && SequenceListDocument.class.isAssignableFrom(document.getDocumentClass())) {
                SequenceListDocument documentSequenceList = (SequenceListDocument)document.getDocument();
                DefaultSequenceListDocument sequenceList = null;
                if(documentSequenceList instanceof DefaultSequenceListDocument) {
                    // The transformer maps each matching sequence to itself and each non-matching
                    // one to null; the composite listener is passed so the transform reports into
                    // the current subtask.
                    sequenceList = ((DefaultSequenceListDocument)documentSequenceList).createNewDocumentByTransformingSequences(null,
                            new SequenceDocument.Transformer() {
                        public SequenceDocument transformSequence(SequenceDocument sequenceDocument) throws DocumentOperationException {
                            return filterOptions.matchesSequence(sequenceDocument) ? sequenceDocument : null;
                        }
                    }, compositeProgressListener);
                }
                else {
                    // Other list implementations are rebuilt by hand, testing nucleotide and amino
                    // acid sequences separately and keeping each type's original order.
                    List<NucleotideSequenceDocument> nucleotides = new ArrayList<NucleotideSequenceDocument>();
                    List<AminoAcidSequenceDocument> proteins = new ArrayList<AminoAcidSequenceDocument>();
                    for(NucleotideSequenceDocument nucleotideSequence : documentSequenceList.getNucleotideSequences()) {
                        if(filterOptions.matchesSequence(nucleotideSequence)) {
                            nucleotides.add(nucleotideSequence);
                        }
                    }
                    for(AminoAcidSequenceDocument aminoAcidSequence : documentSequenceList.getAminoAcidSequences()) {
                        if(filterOptions.matchesSequence(aminoAcidSequence)) {
                            proteins.add(aminoAcidSequence);
                        }
                    }
                    sequenceList = DefaultSequenceListDocument.forBothSequenceTypes(nucleotides, proteins);
                }
                // A list with no surviving sequences of either type is dropped from the output
                // instead of being returned as an empty document.
                if(!sequenceList.getAminoAcidSequences().isEmpty() || !sequenceList.getNucleotideSequences().isEmpty()) {
                    AnnotatedPluginDocument newDocument = DocumentUtilities.createAnnotatedPluginDocument(sequenceList);
                    // The new list is a separate document named with the "Filtered " prefix; the
                    // source list itself is never added to the output.
                    newDocument.setName("Filtered "+document.getName());
                    filteredDocuments.add(newDocument);
                }
            }
            else {
                if(filterOptions.matchesDocument(document)) {
                    // Whole-document matches are returned as the same instances that were passed
                    // in.
                    filteredDocuments.add(document);
                }
            }
        }

        // Output order follows input order, because documents are tested and appended one at a
        // time.
        return filteredDocuments;
    }

    public String getUniqueId() {
        return "FilterOperation";
    }
}
