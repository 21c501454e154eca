/*
 * Defines the Batch Rename document operation, which offers rename methods and the annotation
 * types found in the selected documents as options, then runs the chosen setup and saves the
 * documents. getOptions builds BatchRenameOptions from getRenameMethods and getAnnotationTypes.
 * performOperation reuses those options, sometimes on duplicates of the inputs, and gives 95% of
 * its progress to the b.a step and 5% to saving. The programmatic flag is fixed at construction;
 * it hides the menu entry and changes the unique id, so both variants can be registered side by
 * side.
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
import com.nordedex.plugins.batchRename.renamingthings.implementations.c;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class BatchRenameOperation extends DocumentOperation {
    /**
     * Set once by the constructor. When true, the operation has no main menu entry and uses its
     * own unique id, and performOperation never duplicates its inputs.
     */
    private final boolean programmatic;

    public BatchRenameOperation() {
        this(false);
    }

    public BatchRenameOperation(boolean programmatic) {
        this.programmatic = programmatic;
    }
    @Override
    public GeneiousActionOptions getActionOptions() {
        // NotPresent keeps the programmatic variant out of the menus while it can still be invoked
        // through its id.
        GeneiousActionOptions.MainMenu menuLocation = programmatic ? GeneiousActionOptions.MainMenu.NotPresent : GeneiousActionOptions.MainMenu.Edit;
        return new GeneiousActionOptions("Batch Rename...", "Permanently rename sets of documents using the values " +
                "from another column such as Organism"
        ,IconUtilities.getIcons("editBatch24.png", "editBatch32.png", "editBatch48.png", "editBatch64.png")).
                setMainMenuLocation(menuLocation).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return "Select any number of documents to rename them using values from another column such as Organism";
    }

    @SuppressWarnings("unchecked")
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type, with no practical upper limit
        // on the count.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // With no documents, allDocumentsAssignableTo returns true for both list types, so
        // getRenameMethods fills all three slots.
        return getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return new BatchRenameOptions(getRenameMethods(Arrays.asList(documents)), getAnnotationTypes(Arrays.asList(documents)));
    }

    /**
     * Always returns exactly three entries in fixed positions: the sequence-list procedure, the
     * alignment procedure, then c. A slot holds null instead of being dropped when its procedure
     * does not apply, so the positions stay stable. For example, if any document's class is not a
     * SequenceListDocument, slot 0 is null unless p.m() is true.
     */
    static List<BatchRenameMethod> getRenameMethods(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<BatchRenameMethod> renameMethods = new ArrayList<>();
        // When p.m() is true, both list-based procedures are offered whatever the document classes
        // are.
        boolean allAreSequenceLists = p.m() || allDocumentsAssignableTo(documents, SequenceListDocument.class);
        renameMethods.add(allAreSequenceLists ? new SequenceListDocumentsRenameProcedure(documents) : null);
        boolean allAreAlignments =  p.m() || allDocumentsAssignableTo(documents, SequenceAlignmentDocument.class);
        renameMethods.add(allAreAlignments  ? new SequenceAlignmentDocumentsRenameProcedure(documents) : null);
        renameMethods.add(new c(documents));
        return renameMethods;
    }

    static List<String> getAnnotationTypes(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        // The case-insensitive TreeSet collapses "CDS" and "cds" into whichever spelling was added
        // first, and it keeps the result sorted alphabetically without regard to case.
        Set<String> annotationTypes = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

        u iterator = new u(documents);

        // Any RuntimeDocumentOperationException from the iterator is unwrapped back to its cause,
        // so callers see the checked DocumentOperationException.
        try {
            while (iterator.hasNext()) {
                SequenceListSummary sequenceListSummary = iterator.next();
                annotationTypes.addAll(sequenceListSummary.getAnnotationTypes());
            }
        } catch (RuntimeDocumentOperationException e) {
            throw e.getCause();
        }

        // documents already covered by summaries don't need their sequences loaded
        final List<AnnotatedPluginDocument> remaining = new ArrayList<>(documents);
        remaining.removeAll(iterator.b());

        // Lazy list view: a document's sequences are fetched only when get is called for its
        // index, and the loop below does that one document at a time.
        List<List<SequenceDocument>> sequenceGroups = new AbstractList<List<SequenceDocument>>() {

            public List<SequenceDocument> getSequences(int index) {

                AnnotatedPluginDocument aDocument = remaining.get(index);
                try {
                    List<List<SequenceDocument>> documentLists = new ArrayList<>();

                    // The alignment check is independent of the sequence checks that follow, so a
                    // document that also matches isSequence or isSequenceList contributes each
                    // matching set of sequences.
                    if(DocumentType.isAlignment(aDocument)) {
                        SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) aDocument.getDocument();
                        List<SequenceDocument> sequences = alignmentDocument.getSequences();
                        documentLists.add(sequences);
                    }
                    if(DocumentType.isSequence(aDocument)) {
                        documentLists.add(Collections.singletonList((SequenceDocument) aDocument.getDocument()));
                    } else if (DocumentType.isSequenceList(aDocument)) {
                        SequenceListDocument sequenceList = (SequenceListDocument) aDocument.getDocument();
                        // Both nucleotide and amino-acid sequences are added, so a mixed list
                        // contributes annotation types from both kinds.
                        documentLists.add(sequenceList.getNucleotideSequences());
                        documentLists.add(sequenceList.getAminoAcidSequences());
                    }
                    return new ListFromCombinationOfLists<>(documentLists);
                } catch (DocumentOperationException e) {
                    // Wrapped in an unchecked exception because AbstractList.get cannot throw a
                    // checked one. The catch around the loop below unwraps it again.
                    throw new RuntimeDocumentOperationException(e);
                }

            }

            @Override
            public int size() {
                return remaining.size();
            }

            @Override
            public List<SequenceDocument> get(int index) {
                return getSequences(index);
            }

        };
        try {
            for (List<SequenceDocument> sequences : sequenceGroups) {
                for (SequenceDocument sequence : sequences) {
                    // Track annotations are collected along with the sequence's own annotations,
                    // so their types also appear in the options.
                    List<SequenceAnnotation> annotations = SequenceUtilities.getSequenceAndTrackAnnotations(sequence);
                    for (SequenceAnnotation annotation : annotations) {
                        annotationTypes.add(annotation.getType());
                    }
                }
            }
        } catch (RuntimeDocumentOperationException e) {
            throw e.getCause();
        }
        return new ArrayList<>(annotationTypes);
    }

    /**
     * Checks the class reported by each wrapper through getDocumentClass. Returns false at the
     * first mismatch, and returns true for an empty list.
     */
    private static boolean allDocumentsAssignableTo(List<AnnotatedPluginDocument> documents, Class<?> type) {
        for (AnnotatedPluginDocument annotatedDocument : documents) {
            if (!type.isAssignableFrom(annotatedDocument.getDocumentClass())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getUniqueId() {
        // The two ids differ so that the menu and programmatic instances can be registered
        // together.
        return programmatic ? "batchRenameProgrammatic" : "batchRename";
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List<AnnotatedPluginDocument> documents = Arrays.asList(annotatedDocuments);

        // Only the menu variant works on copies when p.m() is true. Each input is duplicated, and
        // the options are rebuilt for the copies so that their rename methods are built from the
        // copies.
        if(p.m() && !programmatic) {
            documents = new ArrayList<>();

            for(AnnotatedPluginDocument document : annotatedDocuments) {
                documents.add(DocumentUtilities.duplicateDocument(document, false));
            }

            Options updatedOptions = BatchRenameOperation.this.getOptions(documents);
            // Only the user's chosen values are carried over, through an XML round trip. The
            // original options object holds rename methods constructed from the original
            // documents.
            updatedOptions.valuesFromXML(options.valuesToXML("XMLSerialisableRootElement"));
            options = updatedOptions;
        }

        BatchRenameOptions renameOptions = (BatchRenameOptions) options;

        // The first subtask (0.95) covers b.a, and the second (0.05) covers saving.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {
            0.95, 0.05
        });

        b.a(progress, renameOptions);

        // Moves progress into the 5% saving subtask.
        progress.beginNextSubtask("");

        // If renameOptions.a().e() is true, all documents are saved in one batch. Otherwise each
        // is saved separately, and the user is prompted about active links. The per-document path
        // splits the saving share evenly: with 4 documents, each gets 1.25% of the total.
        if(renameOptions.a().e()) {
            AnnotatedPluginDocument.batchSave(documents, true, progress);
        } else {
            CompositeProgressListener savingProgress = new CompositeProgressListener(progress, documents.size());
            for(AnnotatedPluginDocument annotatedDocument : documents) {
                savingProgress.beginSubtask();
                annotatedDocument.saveDocument(AnnotatedPluginDocument.ActiveLinkSaveBehaviour.PromptUser, savingProgress);
            }
        }

        // When p.m() is true, the processed documents (copies on the menu path) are returned as
        // results. Otherwise the inputs themselves were saved, and nothing is returned.
        return p.m() ? new ArrayList<>(documents) : Collections.<AnnotatedPluginDocument>emptyList();

    }

    @Override
    public double getFractionOfTimeToSaveResults() {
        // Saving already happens inside performOperation, so only 1% of the time is reserved for
        // saving results.
        return 0.01;
    }

    @Override
    public boolean cacheDocumentsBeforeShowingOptions() {
        // getAnnotationTypes reads document contents through getDocument, so documents are cached
        // before the options are shown.
        return true;
    }
}
