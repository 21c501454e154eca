/*
 * Registers the batch-rename action in the Edit menu for one or more documents of any type, builds
 * its options from the selected documents, then renames and saves them. getOptions gathers the
 * candidate rename methods and every annotation type found in the documents. performOperation
 * casts the options back to BatchRenameOptions and passes them to BatchRenamer with 95% of the
 * progress, then uses the rest to save each document. When a.c() is true it works on duplicates of
 * the documents with rebuilt options and returns those duplicates; otherwise it returns an empty
 * list.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.privateapi.a;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.batchRename.renamingthings.implementations.SequenceAlignmentRenamer;
import com.nordedex.plugins.batchRename.renamingthings.implementations.SequenceListDocumentsRenameProcedure;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.FieldRenameMethod;

class BatchRenameOperation extends DocumentOperation{
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Batch Rename...", BatchRenamePlugin.SUMMARY, IconUtilities.getIcons("editBatch24.png"))
                    .setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit)
                    .setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts at least one document of any PluginDocument type, with no upper bound.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // These options are built with no documents. Because allAssignable is true for an empty
        // list, both sequence-based methods are created as well.
        return getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new BatchRenameOptions(createMethods(Arrays.asList(annotatedDocuments)),
                collectAnnotationTypes(Arrays.asList(annotatedDocuments)));
    }

    /**
     * The list always has three entries in a fixed order. An inapplicable sequence-list or
     * alignment method stays as a null placeholder, and the field method is always last, so
     * consumers must allow for nulls.
     */
    static List<BatchRenameMethod> createMethods(List<AnnotatedPluginDocument> annotatedPluginDocuments) throws DocumentOperationException {
        List<BatchRenameMethod> methods = new ArrayList<BatchRenameMethod>();
        methods.add((a.c() || allAssignable(annotatedPluginDocuments, SequenceListDocument.class))?new SequenceListDocumentsRenameProcedure(annotatedPluginDocuments):null);
        methods.add((a.c() || allAssignable(annotatedPluginDocuments, SequenceAlignmentDocument.class))?new SequenceAlignmentRenamer(annotatedPluginDocuments):null);
        methods.add(new FieldRenameMethod(annotatedPluginDocuments));

        return methods;
    }

    static List<String> collectAnnotationTypes(List<AnnotatedPluginDocument> annotatedPluginDocuments) throws DocumentOperationException {
        // The case-insensitive ordering merges "CDS" and "cds" into one entry, keeping the first
        // spelling seen, and returns the types sorted.
        Set<String> qualifiers = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        SummaryIterator summaryIterator = new SummaryIterator(annotatedPluginDocuments);
        try {
            while(summaryIterator.hasNext()) {
                //noinspection unchecked
                SequenceListSummary summary = (SequenceListSummary) summaryIterator.next();
                qualifiers.addAll(summary.getAnnotationTypes());
            }
        }
        catch(RuntimeDocumentOperationException ex) {
            // The unchecked wrapper carries a DocumentOperationException out of iterator code;
            // unwrapping rethrows the original checked exception to the caller.
            throw ex.getCause();
        }

        // documents without a summary have their sequences scanned directly
        final List<AnnotatedPluginDocument> remaining = new ArrayList<AnnotatedPluginDocument>(annotatedPluginDocuments);
        // Documents whose summary was already used are dropped, so each document is scanned only
        // once.
        remaining.removeAll(summaryIterator.getEmittedDocuments());

        // The list is lazy: a document is loaded only when its element is fetched, and nothing is
        // cached, so fetching the same index twice loads it again.
        List<List<SequenceDocument>> sequences = new AbstractList<List<SequenceDocument>>() {
            public List<SequenceDocument> sequencesAt(int i) {
                AnnotatedPluginDocument doc = remaining.get(i);
                try {
                    List<List<SequenceDocument>> parts = new ArrayList<List<SequenceDocument>>();
                    // An alignment adds its member sequences. A separate check then adds a single
                    // sequence, or else a sequence list's nucleotide and amino-acid sequences.
                    if(DocumentType.isAlignment(doc)) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) doc.getDocument();
                        parts.add(alignment.getSequences());
                    }
                    if(DocumentType.isSequence(doc)) {
                        parts.add(Collections.singletonList((SequenceDocument) doc.getDocument()));
                    }
                    else if(DocumentType.isSequenceList(doc)) {
                        SequenceListDocument seqList = (SequenceListDocument) doc.getDocument();

                        parts.add(seqList.getNucleotideSequences());
                        parts.add(seqList.getAminoAcidSequences());
                    }
                    // The parts are combined into one list, so the caller iterates over all
                    // sequences of the document as a single run.
                    return new ListFromCombinationOfLists<SequenceDocument>(parts);
                } catch (DocumentOperationException e) {
                    // get cannot throw checked exceptions, so the failure is wrapped here and
                    // unwrapped by the loop below.
                    throw new RuntimeDocumentOperationException(e);
                }
            }
            @Override
            public int size() {
                return remaining.size();
            }

            @Override
            public List<SequenceDocument> get(int i) {
                return sequencesAt(i);
            }
        };

        try {
            for(List<SequenceDocument> sequenceDocuments : sequences) {
                for (SequenceDocument sequenceDocument : sequenceDocuments) {
                    // Both the sequence's own annotations and its track annotations add their
                    // types.
                    for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
                        qualifiers.add(annotation.getType());
                    }
                }
            }
        }
        catch(RuntimeDocumentOperationException ex) {
            throw ex.getCause();
        }

        return new ArrayList<String>(qualifiers);
    }

    /**
     * Returns true for an empty list, because no document fails the check.
     */
    private static boolean allAssignable(List<AnnotatedPluginDocument> documents, Class<?> otherClass) {
        for(AnnotatedPluginDocument document : documents) {
            if(!otherClass.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isDocumentGenerator() {
        return false;
    }

    @Override
    public String getUniqueId() {
        return "batchRename";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        List<AnnotatedPluginDocument> allDocuments = Arrays.asList(annotatedDocuments);

        // The passed options refer to the selected documents, so options are rebuilt for the
        // duplicates. The user's chosen values are then copied across through an XML round trip.
        if(a.c()) {
            // rename copies of the documents, using options rebuilt for the copies
            allDocuments = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : annotatedDocuments) {
                allDocuments.add(DocumentUtilities.duplicateDocument(doc, false));
            }

            Options upToDateOptions = getOptions(allDocuments);

            upToDateOptions.valuesFromXML(options.valuesToXML("XMLSerialisableRootElement"));
            options = upToDateOptions;
        }

        BatchRenameOptions batchRenameOptions = (BatchRenameOptions)options;

        // Renaming gets 95% of the progress bar and saving the remaining 5%.
        CompositeProgressListener rename_save = new CompositeProgressListener(progressListener, new double[]{0.95,0.05});
        BatchRenamer.renameDocuments(rename_save, batchRenameOptions);

        rename_save.beginNextSubtask("Saving documents...");
        // The saving share is split equally, one subtask for each document.
        CompositeProgressListener compositePL_SaveAllDocuments = new CompositeProgressListener(rename_save, allDocuments.size());

        for(AnnotatedPluginDocument doc : allDocuments) {
            compositePL_SaveAllDocuments.beginSubtask();
            // Each document is saved with the prompt-the-user behaviour for active links.
            doc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, compositePL_SaveAllDocuments);
        }
        if(a.c()) {
            // Only duplicates are returned as results; when the originals were worked on, nothing
            // new is returned.
            return new ArrayList<AnnotatedPluginDocument>(allDocuments);
        }
        return Collections.emptyList();
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Reports a small fraction of time for saving results, since this operation already saves
        // its documents itself.
        return 0.01;
    }
}
