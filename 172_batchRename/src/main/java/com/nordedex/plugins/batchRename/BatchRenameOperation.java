/*
 * Registers the batch rename action with the host and carries it out over the selected documents.
 * The options are built from two inputs gathered here. The first is the list of rename methods;
 * the sequence-list and alignment procedures are included only when p.m() is true or every
 * document is of that kind. The second is a sorted, case-insensitive set of annotation types found
 * in the documents. performOperation may first swap the selection for duplicates and rebuild the
 * options around them, then passes the options to BatchRenameUtils.performRename and saves the
 * documents under one progress bar split between renaming and saving.
 */
package com.nordedex.plugins.batchRename;

import com.nordedex.geneious.common.privateapi.p;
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
import com.nordedex.plugins.batchRename.renamingthings.implementations.SequenceAlignmentDocumentsRenameProcedure;
import com.nordedex.plugins.batchRename.renamingthings.implementations.SequenceListDocumentsRenameProcedure;
import com.nordedex.plugins.batchRename.renamingthings.implementations.DocumentFieldRenameMethod;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Selects and initiates batch renaming
 */
class BatchRenameOperation extends DocumentOperation {

    /**
     * Separates the Edit-menu instance from the one kept out of the menu; it decides the menu
     * location, the unique id, and whether documents are duplicated before renaming.
     */
    private final boolean isProgrammatic;
    
    public BatchRenameOperation() {
        this(false);
    }

    public BatchRenameOperation(boolean isProgrammatic) {
        this.isProgrammatic = isProgrammatic;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions.MainMenu location = isProgrammatic ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit;
        return new GeneiousActionOptions("Batch Rename...",
                BatchRenamePlugin.OPERATION_DESCRIPTION,
                IconUtilities.getIcons(new String[]{"editBatch24.png", "editBatch32.png", "editBatch48.png",
                        "editBatch64.png"})).setMainMenuLocation(location).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts between one and Integer.MAX_VALUE documents of any PluginDocument type.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents, both isAllOfClass checks see an empty list and return true, so all
        // three rename methods are built over an empty list.
        return getOptions();
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new BatchRenameOptions(createRenameMethods(Arrays.asList(documents)), collectAnnotationTypes(Arrays.asList(documents)));
    }

    /**
     * Creates the BatchRenameMethods that will be used to rename the documents.
     * 
     * @param documentsToRename The documents that will be renamed
     * @throws DocumentOperationException if there is a problem accessing AnnotatedPluginDocuments
     */
    static List<BatchRenameMethod> createRenameMethods(List<AnnotatedPluginDocument> documentsToRename) throws DocumentOperationException {
        // The list always has three entries in fixed positions; a slot holds null when its
        // procedure does not apply, so the positions stay the same whatever the documents are.
        List<BatchRenameMethod> methods = new ArrayList<BatchRenameMethod>();
        methods.add(p.m() || isAllOfClass(documentsToRename, SequenceListDocument.class) ? new SequenceListDocumentsRenameProcedure(documentsToRename) : null);
        methods.add(p.m() || isAllOfClass(documentsToRename, SequenceAlignmentDocument.class) ? new SequenceAlignmentDocumentsRenameProcedure(documentsToRename) : null);
        methods.add(new DocumentFieldRenameMethod(documentsToRename));
        return methods;
    }

    /**
     * Collects all annotation types from sequence, sequence list and alignment documents.
     *
     * @param documentsToRename The documents that will be renamed
     * @throws DocumentOperationException if there is a problem accessing the annotation types
     */
    static List<String> collectAnnotationTypes(List<AnnotatedPluginDocument> documentsToRename) throws DocumentOperationException {
        // Case-insensitive ordering both sorts the result and merges types that differ only in
        // case, keeping the spelling added first; for example, adding CDS and then cds leaves one
        // entry, CDS.
        Set<String> types = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        
        // Documents that can supply a ready summary are read through SequenceSummaryIterator,
        // which records them so they are removed from the remaining list below.
        SequenceSummaryIterator summaryIterator = new SequenceSummaryIterator(documentsToRename);
        try {
            while (summaryIterator.hasNext()) {
                SequenceListSummary summary = summaryIterator.next();
                types.addAll(summary.getAnnotationTypes());
            }
        } catch (RuntimeDocumentOperationException e) {
            // The runtime wrapper carries a checked DocumentOperationException out of iterator
            // methods that cannot declare it; unwrapping it here restores the exception this
            // method declares.
            throw e.getCause();
        }
        
        final List<AnnotatedPluginDocument> remaining = new ArrayList<AnnotatedPluginDocument>(documentsToRename);
        remaining.removeAll(summaryIterator.getProcessedDocuments());
        
        // Loads each remaining document only when its index is read, so documents are fetched one
        // at a time as the loop below walks them, not all at once.
        List<List<SequenceDocument>> sequenceLists = new AbstractList<List<SequenceDocument>>() {
            private List<SequenceDocument> sequencesAt(int index) {
                AnnotatedPluginDocument next = remaining.get(index);
                try {
                    List<List<? extends SequenceDocument>> sequences = new ArrayList<List<? extends SequenceDocument>>();
                    // Alignments add their member sequences; the next check is separate, so a
                    // document that matches both tests adds sequences through both branches.
                    if (DocumentType.isAlignment(next)) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)next.getDocument();
                        sequences.add(alignment.getSequences());
                    }
                    if (DocumentType.isSequence(next)) {
                        SequenceDocument sequence = (SequenceDocument)next.getDocument();
                        sequences.add(Collections.singletonList(sequence));
                    } else if(DocumentType.isSequenceList(next)) {
                        SequenceListDocument sequenceList = (SequenceListDocument) next.getDocument();
                        sequences.add(sequenceList.getNucleotideSequences());
                        sequences.add(sequenceList.getAminoAcidSequences());
                    }
                    return new ListFromCombinationOfLists<SequenceDocument>(
                            sequences
                    );
                } catch (DocumentOperationException e) {
                    // Wrapped because List.get cannot throw a checked exception; the catch around
                    // the loop below unwraps it.
                    throw new RuntimeDocumentOperationException(e);
                }
            }

            @Override
            public int size() {
                return remaining.size();
            }

            @Override
            public List<SequenceDocument> get(int index) {
                return sequencesAt(index);
            }
        };
        try {
			for (final List<SequenceDocument> sequences : sequenceLists) {
				for (SequenceDocument document : sequences) {
					// Both sequence annotations and track annotations are counted, so a type that
					// appears only on a track still becomes a choice.
					for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(document)) {
						types.add(annotation.getType());
					}
				}
			}
        } catch (RuntimeDocumentOperationException e) {
            throw e.getCause();
        }
        return new ArrayList<String>(types);
    }

    /**
     * Uses isAssignableFrom so subclasses of clazz also match; an empty list returns true.
     */
    private static boolean isAllOfClass(List<AnnotatedPluginDocument> docs, Class<?> clazz) {
        for(AnnotatedPluginDocument doc : docs) {
            if(!clazz.isAssignableFrom(doc.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getUniqueId() {
        // Separate ids let the host tell the two registered instances apart.
        return isProgrammatic ? "batchRenameProgrammatic" : "batchRename";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options) throws DocumentOperationException {
        AnnotatedPluginDocument[] docs = annotatedDocuments;
        List<AnnotatedPluginDocument> pluginDocuments = Arrays.asList(docs);
        // Here the rename works on copies. Each document is duplicated, new options are built over
        // the copies, and the user's chosen values are carried into them through an XML round
        // trip, because the rename methods inside the submitted options were built with the
        // original documents.
        if(p.m() && !isProgrammatic) {
            List<AnnotatedPluginDocument> dupes = new ArrayList<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument doc : docs) {
                dupes.add(DocumentUtilities.duplicateDocument(doc, false));
            }
            pluginDocuments = dupes;
            Options childOpts = getOptions(dupes);
            childOpts.valuesFromXML(options.valuesToXML("XMLSerialisableRootElement"));
            options = childOpts;
        }
        BatchRenameOptions opts = (BatchRenameOptions) options;

        // Renaming gets 95 percent of the progress bar and saving the remaining 5 percent;
        // beginNextSubtask below moves progress into the saving share.
        CompositeProgressListener warehouseProgress = new CompositeProgressListener(progressListener, 0.95, 0.05);
        BatchRenameUtils.performRename(warehouseProgress, opts);
        
        warehouseProgress.beginNextSubtask("Saving documents...");
        // Methods that report isBatchSaveRequired are saved in one batch call. Otherwise each
        // document is saved on its own, prompting the user about active links, and the saving
        // share is split evenly; four documents, for example, get a quarter each.
        if(opts.getSelectedMethod().isBatchSaveRequired()) {
            AnnotatedPluginDocument.batchSave(pluginDocuments, true, warehouseProgress);
        } else {
            CompositeProgressListener saveProgress = new CompositeProgressListener(warehouseProgress, pluginDocuments.size());
            for (AnnotatedPluginDocument renamedDoc : pluginDocuments) {
                saveProgress.beginSubtask();
                renamedDoc.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, saveProgress);
            }
        }
        // When p.m() is true the saved documents are returned as results; for the menu instance
        // these are the copies. Otherwise an empty list is returned and the renamed documents stay
        // where they are.
        if(p.m()) {
            return new ArrayList<AnnotatedPluginDocument>(pluginDocuments);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        return 0.01;
    }

    public boolean cacheDocumentsBeforeShowingOptions() {
        return true;
    }
}
