/*
 * Builds one UI action per sequence annotation generator known to the platform, and runs the
 * chosen generator against the documents shown in a sequence viewer. generate2 picks the documents
 * to pass: the focused document, gap-free copies of each alignment row, per-row documents, one
 * wrapped sequence list, or the distinct resolved documents. It also turns the viewer's selected
 * regions into a chain of SelectionRange objects. runGenerator must run on the event thread; it
 * gets options from the static override map or a dialog, then runs the generator on a new
 * background thread behind a progress frame. Results come back on the event thread through an
 * AnnotationCallback, which checks that the sequence count is unchanged and applies them as an
 * AnnotationEdit, or as a SequenceListEdit built by generateForSequenceList and applyResult.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.ErrorReporter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditor;
import com.nordedex.plugins.sequenceviewer.editing.SequenceListEdit;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.ThreadUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DiagnosticLog;
import unnamed.GraphResidueEditor;

public class AnnotationGeneratorActions {

    /**
     * When not null, runGenerator writes each entry into the generator's options as a string value
     * instead of showing the options dialog, and throws IllegalStateException on the first key the
     * options reject; being static, the map applies to every instance.
     */
    static Map<String, String> optionOverrides = null;

    /**
     * Source of the documents, selection, coordinates, status bar and sidebar that every action
     * and callback here reads; assigned once in the constructor.
     */
    private SequenceViewerContext sequenceViewer;

    /**
     * Action for one generator: its enabled flag comes from whether the generator's selection
     * signatures accept the viewer's current documents, and performing it hands the generator to
     * generate2 of the enclosing instance.
     */
    public class GeneratorAction extends NordedexAction {

        private final SequenceAnnotationGenerator generator;

        /**
         * checkEnabled reads sequenceViewer of the enclosing instance, so that field must already
         * be set when an action is created, as it is when createActions is used.
         */
        public GeneratorAction(SequenceAnnotationGenerator generator) {
            super(generator.getActionOptions());
            this.generator = generator;
            checkEnabled();
        }

        /**
         * Re-evaluates testEnabled and stores the outcome as the action's enabled flag; the shown
         * code calls it at construction, and it is public so the flag can be refreshed when the
         * viewer's contents change.
         */
        public void checkEnabled() {
            setEnabled(testEnabled());
        }

        public String getGeneratorClassName() {
            return generator.getClass().getName();
        }

        /**
         * All given documents are matched together as one selection against the generator's
         * signatures.
         */
        private boolean signatureAccepts(AnnotatedPluginDocument... docs) {
            return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs));
        }

        /**
         * Tries progressively more general candidates and returns true on the first accepted one.
         * With a single document it tries the resolved first document, then a placeholder from
         * defaultDocument. Otherwise it tries the resolved selected documents together, then the
         * first document (or a placeholder in its place) resolved on its own.
         */
        private boolean testEnabled() {
            if (sequenceViewer.isSingleDocumentSelection()) {
                AnnotatedPluginDocument doc = sequenceViewer.documentResolver.resolve(sequenceViewer.getDocument(0, false), true);
                if (signatureAccepts(doc)) {
                    return true;
                }
                final AnnotatedPluginDocument fakeDoc = defaultDocument(sequenceViewer);
                return signatureAccepts(fakeDoc);
            }
            if (signatureAccepts(sequenceViewer.documentResolver.resolve(sequenceViewer.getSelectedDocuments(), false))) {
                return true;
            }
            AnnotatedPluginDocument doc = sequenceViewer.getDocument(0, false);
            // A sequence list document is swapped for a placeholder of the viewer's alphabet, so
            // the check is made against a sequence instead of the list type.
            if (SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                doc = defaultDocument(sequenceViewer);
            }
            doc = sequenceViewer.documentResolver.resolve(doc, false);
            return signatureAccepts(doc);
        }

        /**
         * The event itself is not used; all the work happens in generate2.
         */
        public void actionDone(ActionEvent e) {
            generate2(generator);
        }

    }

    public AnnotationGeneratorActions(SequenceViewerContext sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * One action per generator returned by PluginUtilities, in the same order; each action
     * computes its enabled flag as it is built.
     */
    public List<GeneratorAction> createActions() {
        List<GeneratorAction> actions = new ArrayList<GeneratorAction>();
        for (SequenceAnnotationGenerator generator : PluginUtilities.getSequenceAnnotationGenerators()) {
            actions.add(new GeneratorAction(generator));
        }
        return actions;
    }

    /**
     * Placeholder used only for signature checks: an empty-state document when the viewer is
     * empty, otherwise an empty document of the viewer's nucleotide or protein alphabet.
     */
    private static AnnotatedPluginDocument defaultDocument(SequenceViewerContext sequenceViewer) {
        final AnnotatedPluginDocument fakeDoc;
        if (sequenceViewer.emptyState.isEmpty()) {
            fakeDoc = EmptyDocuments.create();
        } else {
            fakeDoc = EmptyDocuments.forAlphabet(sequenceViewer.isNucleotide());
        }
        return fakeDoc;
    }

    /**
     * Chooses the input documents, builds the selection chain and a callback that applies results,
     * then hands everything to runGenerator. It returns early, doing nothing, if the generator is
     * hidden or disabled in the sidebar, if no complete set of sequences is available, or if the
     * user declines the warning for large alignments.
     */
    public void generate2(SequenceAnnotationGenerator generator) {
        if (sequenceViewer.sidebar.hiddenGenerators.isHidden(generator)) {
            return;
        }
        if(sequenceViewer.sidebar.disabledGenerators.isHidden(generator)) {
            return;
        }
        // Captured once; both callbacks compare it with the viewer's count at the time results
        // arrive, and it sets the array size for the per-row paths.
        int count = sequenceViewer.getSequenceCount();
        // Without a selected list, a sequence list document, or all rows 0..count loaded in the
        // list view, there is no complete set of sequences to annotate.
        if (sequenceViewer.getSelectedList() == null
                && sequenceViewer.getSequenceListDocument() == null
                && !sequenceViewer.sequenceListView.isRangeAvailable(0, count)) {
            return;
        }
        AnnotatedPluginDocument[] docs = null;
        boolean column = false;
        // The signature is tested on the unresolved focused (or first) document, but the resolved
        // form is what gets passed; if the test fails, docs stays null and the multi-document
        // paths below take over.
        if (sequenceViewer.isSingleDocumentSelection()) {
            AnnotatedPluginDocument annotatedPluginDocument = sequenceViewer.selectionState.getFocusedDocument() != null
                    ? sequenceViewer.getFocusedAnnotatedDocument()
                    : sequenceViewer.getDocument(0);
            if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(annotatedPluginDocument))) {
                docs = new AnnotatedPluginDocument[1];
                docs[0] = sequenceViewer.documentResolver.resolve(annotatedPluginDocument, true);
            }
        }
        if (docs == null) {
            docs = new AnnotatedPluginDocument[count];
            // In an alignment each row is passed as its own gap-free sequence, and column is set,
            // which later switches the selection to one range per alignment column and is passed
            // to AnnotationEdit as restrict.
            if (sequenceViewer.isAlignment()) {
                // Warns above 10000 rows or when the first document's size exceeds 100000000; the
                // word "very" is added above 100000 rows, so 150000 rows reads "very slow".
                // Answering no returns before any document is built.
                if (count > 10000 || sequenceViewer.getPluginDocument(0).getSize() > 100000000) {
                    String type = sequenceViewer.isContig() ? "contig" : "alignment";
                    if (!Dialogs.showYesNoDialog("'" + generator.getActionOptions().getName() + "' is not designed "
                            + "to work on " + type + "s and so if you continue it will be invoked separately on each of the"
                            + " individual sequences in the " + type + ". With " + StringUtilities.commaFormat(count)
                            + " sequences this is likely to be " + (count > 100000 ? "very " : "")
                            + "slow and may cause Geneious to stop responding. "
                            + "Are you sure you want to continue anyway?",
                            "", sequenceViewer.statusBar, Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                }
                for (int i = 0; i < count; i++) {
                    SequenceDocument doc = sequenceViewer.getSequence(i);
                    doc = SequenceExtractionUtilities.removeGaps(doc);
                    // Set inside the loop, so with a count of zero column stays false.
                    column = true;
                    final AnnotatedPluginDocument wrap = DocumentUtilities.createAnnotatedPluginDocument(doc);
                    docs[i] = sequenceViewer.documentResolver.resolve(wrap, false);
                }
            } else {
                // Taken while the list view is still loading or when the selected documents, taken
                // together, are rejected by the generator.
                if(sequenceViewer.sequenceListView.isLoading()
                   || !DocumentSelectionSignature.matches(generator.getSelectionSignatures(),
                                                          Arrays.asList(sequenceViewer.getSelectedDocuments()))) {
                    // With no sequence list document, and either not everything selected or the
                    // selection rejected, each row's document is fetched with getDocumentDeferred
                    // and resolved, filling docs in row order.
                    if (sequenceViewer.getSequenceListDocument() == null
                            && (!sequenceViewer.isAllSelected()
                            || !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(sequenceViewer.getSelectedDocuments())))) {
                        // The anonymous Runnable cannot assign docs itself, so it fills the same
                        // array through this final alias.
                        final AnnotatedPluginDocument[] docsCopy = docs;
                        Runnable run = new Runnable() {
                            public void run() {
                                for (int i = 0; i < count; i++) {
                                    AnnotatedPluginDocument doc = sequenceViewer.getDocumentDeferred(i);
                                    docsCopy[i] = sequenceViewer.documentResolver.resolve(doc, false);
                                }
                            }
                        };
                        // While loading, the retrieval runs through DelayDialog under the title
                        // "Getting Documents ..."; otherwise it runs directly on this thread.
                        if (sequenceViewer.sequenceListView.isLoading()) {
                            DelayDialog.executeTask("Getting Documents ...", run);
                        } else {
                            run.run();
                        }
                    } else {
                        // Otherwise the whole viewer goes to the generator as one document: the
                        // existing sequence list, or a new list built from every row's sequence.
                        DefaultSequenceListDocument list = sequenceViewer.getSequenceListDocument();
                        if (list == null) {
                            List<SequenceDocument> docList = new ArrayList<SequenceDocument>();
                            for (int i = 0; i < count; i++) {
                                docList.add(sequenceViewer.getSequence(i, true));
                            }
                            list = DefaultSequenceListDocument.forBothSequenceTypes(docList, ProgressListener.EMPTY);
                        }
                        docs = new AnnotatedPluginDocument[]{
                                DocumentUtilities.createAnnotatedPluginDocument(list)
                        };
                    }
                }else {
                    // The selected documents are accepted and loading has finished, so they are
                    // passed as they are when there is a sequence list, or as the distinct
                    // resolved row documents.
                    if (sequenceViewer.getSequenceListDocument() != null) {
                        docs = sequenceViewer.getSelectedDocuments();
                    } else {
                        // Resolved documents may repeat, so only distinct ones are kept
                        Set<AnnotatedPluginDocument> uniqueDocs = new LinkedHashSet<AnnotatedPluginDocument>();
                        for (int i = 0; i < count; i++) {
                            AnnotatedPluginDocument doc = sequenceViewer.getDocument(i);
                            uniqueDocs.add(sequenceViewer.documentResolver.resolve(doc, false));
                        }
                        // Order of first appearance is kept, and the array can be shorter than
                        // count when rows resolve to the same document.
                        docs = uniqueDocs.toArray(new AnnotatedPluginDocument[uniqueDocs.size()]);
                    }
                }
            }
        }

        // Each range is built with the previously built range as its last argument, so walking the
        // regions backwards leaves sel at the range for the first region, followed by the others
        // in their original order; with no regions sel stays null.
        final List<SelectedRegion> regionList = new ArrayList<SelectedRegion>(sequenceViewer.selectionModel.getSelectionSet().getRegions());
        Collections.reverse(regionList);
        SequenceAnnotationGenerator.SelectionRange sel = null;
        for (SelectedRegion region : regionList) {
            Interval si = region.getSequenceInterval();
            Interval ai = region.getAlignmentInterval();

            // Per-column mode walks columns from the highest down, so the chain again starts at
            // the lowest column; columns 5..7 give ranges for 7, 6 and 5, with sel ending at
            // column 5.
            if (column) {
                int max = ai.getMaxInclusive();
                int min = si.getMin();
                for (int i = max; i >= ai.getMin(); i--) {
                    int sm = si.getMaxExclusive() - 1;
                    // Both ends of the sequence interval are converted for column i; if either
                    // maps to a negative position, no range is made for that column.
                    int sMin = sequenceViewer.coordinates.toSequencePosition(i, min, null);
                    int sMax = sequenceViewer.coordinates.toSequencePosition(i, sm, null);
                    if (sMin < 0 || sMax < 0) {
                        continue;
                    }
                    sel = new SequenceAnnotationGenerator.SelectionRange(i, i, sMin, sMax, sel);
                }
            } else {
                // The exclusive interval ends become inclusive: an alignment interval of 10 to 20
                // exclusive becomes 10..19.
                sel = new SequenceAnnotationGenerator.SelectionRange(
                        ai.getMin(), ai.getMaxExclusive() - 1,
                        si.getMin(), si.getMaxExclusive() - 1,
                        sel);
            }
        }
        // Final copy of column so the anonymous callback can read it.
        final boolean restrict = column;
        AnnotationCallback callback = new AnnotationCallback() {

            // Called on the event thread after the background run; it applies results only if the
            // count is unchanged and the result list has the expected size.
            public void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
                if (count != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected " + count + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }
                // Accepts one result per row, or, for alignments, one extra; with count 3 a list
                // of 3 passes, and 4 passes only in an alignment. The summary uses the unwrapped
                // list, while the edit is built from the list as returned.
                if (results != null && (results.size() == count || sequenceViewer.isAlignment() && results.size() == count + 1)) {
                    ResultSummary summary = new ResultSummary();
                    for (SequenceAnnotationGenerator.AnnotationGeneratorResult unwrapped : unwrapResults(results)) {
                        summary.addResults(unwrapped);
                    }
                    AnnotationEdit edit = new AnnotationEdit(results, restrict);
                    // In edit mode the edit goes to the edit document; otherwise it is applied to
                    // the viewer, and when applyTo returns false the list view, status bar and
                    // focus are left untouched.
                    if (sequenceViewer.isEditModeActive()) {
                        SequenceEditor.applyEdit(sequenceViewer.getEditDocument(), edit, count);
                    } else {
                        if (!edit.applyTo(sequenceViewer)) {
                            return;
                        }
                        sequenceViewer.sequenceListView.apply(edit);
                        sequenceViewer.statusBar.setStatus(summary.summary(), true);
                        sequenceViewer.viewerPanel.requestFocusInWindow();
                        sequenceViewer.sidebar.annotationPanel.setExpanded("annotations", true, true);
                    }
                } else {
                    String message;
                    if (results == null) {
                        message = "The operation called " + generator.getUniqueId() + " returned null from generateAnnotations.";
                    } else {
                        message = "The operation called " + generator.getUniqueId() + " returned the wrong number of results. "
                                + "It should have returned results for " + count + " sequences but it returned " + results.size() + ".";
                    }
                    // For generators in the com.nordedex. tree a wrong result list throws; for
                    // others the user only sees a message.
                    if (isBuiltIn(generator)) {
                        throw new RuntimeException(message);
                    } else {
                        Dialogs.showMessageDialog(message);
                    }
                }
            }

            // Receives the new list from generateForSequenceList; after the same count check it
            // replaces the list as one SequenceListEdit and then refreshes the viewer.
            public void onDocument(DefaultSequenceListDocument list, ResultSummary summary) {
                if (count != sequenceViewer.getSequenceCount()) {
                    Dialogs.showMessageDialog("The number of sequences changed while the operation was in progress. Expected "
                            + count + " but sequence viewer now has " + sequenceViewer.getSequenceCount());
                    return;
                }
                SequenceListEdit edit = new SequenceListEdit(list);
                if (sequenceViewer.isEditModeActive()) {
                    SequenceEditor.applyEdit(sequenceViewer.getEditDocument(), edit, count);
                } else {
                    sequenceViewer.sequenceListView.apply(edit);
                    sequenceViewer.statusBar.setStatus(summary.summary(), true);
                    sequenceViewer.refresher.refresh();
                }
            }
        };
        runGenerator(sequenceViewer, generator, docs, sel, callback);
    }

    private static void runGenerator(final SequenceViewerContext sequenceViewer,
                              final SequenceAnnotationGenerator generator,
                              final AnnotatedPluginDocument[] docs,
                              final SequenceAnnotationGenerator.SelectionRange selection,
                              final AnnotationCallback callback) {
        // It shows dialogs and creates the progress frame, so it must run on the event thread; the
        // generator itself runs on the thread started at the end.
        ThreadUtilities.assertEventThread();
        // Decides the run mode: true means one generate call for all docs with the selection;
        // false means one call per document with no selection.
        final boolean allDocsMatchSelectionSignature = DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs));
        Options options = null;
        try {
            // Options must be requested with documents the generator accepts, so each document is
            // tried alone, and once all are tried a placeholder is used if the viewer has a
            // sequence list document; with none, it throws.
            if (!allDocsMatchSelectionSignature) {
                AnnotatedPluginDocument[] docs2 = null;
                // Tries each document on its own, then keeps retrying a placeholder document
                for (int i = 0; docs2 == null; i++) {
                    AnnotatedPluginDocument[] candidate;
                    if (i < docs.length) {
                        candidate = new AnnotatedPluginDocument[]{docs[i]};
                    } else {
                        DefaultSequenceListDocument sequenceListDocument = sequenceViewer.getSequenceListDocument();

                        if (sequenceListDocument != null) {
                            candidate = new AnnotatedPluginDocument[] {
                                    defaultDocument(sequenceViewer)
                            };
                        } else {
                            throw new IllegalStateException("Didn't find any documents matching selection signature for " + generator.getNameInSequenceViewer());
                        }
                    }
                    if (DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(candidate))) {
                        docs2 = candidate;
                    }
                }
                // Options obtained from a substitute document are requested without the selection.
                options = generator.getOptions(docs2, null);
            } else {
                options = generator.getOptions(docs, selection);
            }
        } catch (DocumentOperationException e) {
            // The error is reported and nothing is started.
            ErrorReporter.report(e, true);
            return;
        }
        if (optionOverrides != null) {
            for (Map.Entry<String, String> entry : optionOverrides.entrySet()) {
                if (!options.setStringValue(entry.getKey(), entry.getValue())) {
                    DiagnosticLog.write("options:\n" + options.getDescriptionAndState());
                    throw new IllegalStateException("key " + entry.getKey() + " isn't valid");
                }
            }
        } else if (!Dialogs.showOptionsDialog(options, generator.getActionOptions().getName(), true)) {
            return;
        }

        final String name = generator.getActionOptions().getName();
        final ProgressFrame frame = new ProgressFrame(name, "Performing " + name, 1000, false);
        // One subtask for a batch run, otherwise one per document, matching the beginSubtask call
        // in the per-document loop below.
        final CompositeProgressListener prog = new CompositeProgressListener(frame, allDocsMatchSelectionSignature ? 1 : docs.length);
        final Options runOptions = options;
        Runnable run = new Runnable() {
            public void run() {
                try {
                    // A sequence list document takes precedence over docs: generateForSequenceList
                    // builds the whole new list and posts its own callback.
                    DefaultSequenceListDocument sequenceListDocument = sequenceViewer.getSequenceListDocument();
                    if (sequenceListDocument != null) {
                        generateForSequenceList(sequenceViewer.isNucleotide(), sequenceListDocument, generator, frame, runOptions, callback);
                        frame.setComplete();
                        return;
                    }
                    List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results;
                    if (allDocsMatchSelectionSignature) {
                        // The signature is checked again on the background thread; if it no longer
                        // matches, the run returns without delivering results.
                        if (!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(docs))) {
                            return;
                        }
                        results = generator.generate(docs, selection, prog, runOptions);
                        if (frame.isCanceled()) {
                            return;
                        }
                    } else {
                        // Per-document mode: a rejected document still gets one empty result so it
                        // keeps a place in the list, while accepted ones add whatever generate
                        // returns.
                        results = new ArrayList<SequenceAnnotationGenerator.AnnotationGeneratorResult>();

                        for (AnnotatedPluginDocument doc : docs) {
                            prog.beginSubtask();
                            if (!DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Arrays.asList(new AnnotatedPluginDocument[]{doc}))) {
                                results.add(new SequenceAnnotationGenerator.AnnotationGeneratorResult());
                                continue;
                            }
                            results.addAll(generator.generate(new AnnotatedPluginDocument[]{doc}, null, prog, runOptions));
                            if (frame.isCanceled()) {
                                return;
                            }
                        }
                    }
                    // Results are handed to the callback on the event thread, which checks their
                    // number against count.
                    frame.setComplete();
                    final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results2 = results;
                    ThreadUtilities.invokeLater(new Runnable() {
                        public void run() {
                            callback.onResults(results2);
                        }
                    });
                } catch (DocumentOperationException ex) {
                    if (ex.isCanceled()) {
                        frame.cancel();
                    }
                    if (frame.isCanceled()) {
                        return;
                    }
                    frame.setComplete();
                    ErrorReporter.report(ex, true);
                }
            }
        };
        // The thread is named after the action, which shows which generator it is running.
        Thread thread = new Thread(run, ".Run annotation generator '" + name + "'");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * Builds a new sequence list with each sequence's generator result applied, then posts it to
     * callback.onDocument on the event thread. besteffort chooses the nucleotide or the protein
     * alphabet for both the sequences read and the list built; runGenerator passes isNucleotide().
     */
    static void generateForSequenceList(boolean besteffort,
                                        DefaultSequenceListDocument sequenceListDocument,
                                        final SequenceAnnotationGenerator generator,
                                        ProgressFrame frame,
                                        final Options options,
                                        final AnnotationCallback callback) throws DocumentOperationException {
        final DefaultSequenceListDocument resultDocument;
        // The generator's own per-sequence generator is preferred; if it has none and rejects the
        // list as a whole, an adapter calls generate on each sequence alone and requires exactly
        // one result. If the list itself is accepted, resultGen stays null and the batch path
        // below is used.
        SequenceAnnotationGenerator.SingleSequenceResultGenerator resultGen = generator.getSingleSequenceGenerator(options);
        if(resultGen == null && !DocumentSelectionSignature.matches(generator.getSelectionSignatures(), Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument)))) {
            resultGen = new SequenceAnnotationGenerator.SingleSequenceResultGenerator() {
                public SequenceAnnotationGenerator.AnnotationGeneratorResult generate(PluginDocument document, SequenceAnnotationGenerator.SelectionRange selectionRange, ProgressListener progress) throws DocumentOperationException {
                    AnnotatedPluginDocument wrapDoc = DocumentUtilities.createAnnotatedPluginDocument(document);
                    final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(new AnnotatedPluginDocument[]{wrapDoc}, null, progress, options);
                    if (results.size() != 1) {
                        throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected 1 but got " + results.size());
                    }
                    return results.get(0);
                }
            };
        }
        final ResultSummary summary = new ResultSummary();
        final SequenceAnnotationGenerator.SingleSequenceResultGenerator singleDocGenerator;
        if(resultGen != null) {
            singleDocGenerator = resultGen;
            // Each sequence is generated with no selection, counted in the summary, and replaced
            // by its applied result as the list is transformed.
            SequenceDocument.Transformer transformer = new SequenceDocument.Transformer() {
                public SequenceDocument transformSequence(SequenceDocument sequenceDocument) throws DocumentOperationException {
                    SequenceAnnotationGenerator.AnnotationGeneratorResult result = singleDocGenerator.generate(sequenceDocument, null, ProgressListener.EMPTY);
                    summary.addResults(result);
                    return applyResult(sequenceDocument, result);
                }
            };
            resultDocument  = sequenceListDocument.createNewDocumentByTransformingSequences(
                    besteffort ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                    transformer, frame);
        } else {
            // Batch path: the generator runs once on the whole list, and its results must pair
            // one-to-one, by index, with the sequences of the chosen alphabet; progress is
            // weighted 10, 10 and 1 across the listener's subtasks.
            AnnotatedPluginDocument[] documents = new AnnotatedPluginDocument[]{DocumentUtilities.createAnnotatedPluginDocument(sequenceListDocument)};
            CompositeProgressListener prog = new CompositeProgressListener(frame, new double[]{10.0, 10.0, 1.0});
            final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results = generator.generate(documents, null, prog, options);
            List<SequenceDocument> sequenceDocuments = besteffort ? sequenceListDocument.getNucleotideSequences() : sequenceListDocument.getAminoAcidSequences();

            if (results.size() != sequenceDocuments.size()) {
                throw new RuntimeException("Annotation generator " + generator.getUniqueId() + " returned the wrong number of sequences. Expected " + sequenceDocuments.size() + " but got " + results.size());
            }
            SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false,
                    besteffort ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false);
            for (int i = 0; i < sequenceDocuments.size(); i++) {
                // A true return from setProgress means the user cancelled, which is turned into a
                // Canceled exception.
                if (prog.setProgress(i, sequenceDocuments.size())) {
                    throw new DocumentOperationException.Canceled();
                }
                SequenceDocument doc = sequenceDocuments.get(i);
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = results.get(i);
                summary.addResults(result);
                SequenceDocument modded = applyResult(doc, result);
                builder.addSequence(modded, ProgressListener.EMPTY);
            }
            prog.beginNextSubtask();
            resultDocument = builder.toSequenceListDocument(prog);
        }
        // The new list is delivered on the event thread, as the callback updates the viewer.
        ThreadUtilities.invokeLater(new Runnable() {
            public void run() {
                callback.onDocument(resultDocument, summary);
            }
        });
    }

    /**
     * Returns doc with one generator result applied: listed annotations are removed, residue
     * adjustments are applied in order, then new annotations are added. The result is the bare
     * immutable sequence when no annotations remain, otherwise an editable copy of doc; for
     * nucleotide graph documents the graph is edited along with the residues.
     */
    private static SequenceDocument applyResult(SequenceDocument doc, SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
        SequenceCharSequence chars = doc.getCharSequence();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
        final List<SequenceAnnotation> rem = result.getAnnotationsToRemove();
        final List<SequenceAnnotation> add = result.getAnnotationsToAdd();
        // Graph data is edited only for nucleotide graph documents, and not when the document is
        // an ImmutableSequence and nothing is to be added.
        boolean graph = doc instanceof NucleotideGraphSequenceDocument;
        if (doc instanceof ImmutableSequence && add.isEmpty()) {
            graph = false;
        }
        GraphResidueEditor editor = null;
        // An annotation is dropped only if its type is among the removed types and it equals one
        // of the removed annotations; duplicates in the remove list collapse in the set.
        if (!rem.isEmpty()) {
            List<SequenceAnnotation> keep = new ArrayList<SequenceAnnotation>();
            Set<SequenceAnnotation> annfilt = new HashSet<SequenceAnnotation>(rem);
            Set<String> types = new HashSet<String>();
            for (SequenceAnnotation a : annfilt) {
                types.add(a.getType());
            }
            for (SequenceAnnotation a : annotations) {
                if (types.contains(a.getType()) && annfilt.contains(a)) {
                    continue;
                }
                keep.add(a);
            }
            annotations = keep;
        }
        // Adjustments are applied one after another to the current chars, so each one's positions
        // refer to the sequence left by the earlier ones.
        for (SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
            int start = adjustment.getFirstResidueToReplaceInclusive();
            int end = adjustment.getLastResidueToReplaceExclusive();
            SequenceCharSequence replacement = adjustment.getNewSequence();
            // A whole replacement sequence is allowed only when chars is an ImmutableSequence; it
            // also clears every annotation gathered so far and skips the range edit.
            if (replacement != null) {
                if (chars instanceof ImmutableSequence) {
                    chars = replacement;
                    annotations.clear();
                    continue;
                } else {
                    throw new IllegalStateException("Can't replace non-immutable sequence");
                }
            }
            if (end > chars.length()) {
                throw new IllegalStateException("ResidueAdjustment " + adjustment + " getLastResidueToReplaceExclusive must be <= sequenceLength(" + chars.length() + ")");
            }
            String basesString = adjustment.getNewResidues();
            // Annotations and graph are shifted only when the length changes: replacing residues 3
            // to 6 exclusive (3 residues) with "AC" shifts them, while "ACG" only changes
            // characters.
            boolean adjustAnnotations = basesString.length() != end - start;
            if (adjustAnnotations) {
                if (graph && editor == null) {
                    editor = new GraphResidueEditor((NucleotideGraphSequenceDocument)doc, false, false);
                }
                if (editor != null) {
                    // The graph editor takes an inclusive last position, hence end - 1.
                    if (start < end) {
                        editor.removeResidues(start, end - 1);
                    }
                    if (basesString.length() > 0) {
                        editor.insertResidues(start, basesString);
                    }
                }
            }
            if (start < end) {
                chars = chars.delete(start, end);
                if (adjustAnnotations) {
                    for (int i = 0; i < annotations.size(); i++) {
                        SequenceAnnotation a = annotations.get(i);
                        EditableAnnotation ea = new EditableAnnotation(a, -1, -1, null, null);
                        // The arguments give the deleted residues as one-based inclusive
                        // positions: deleting 4 to 7 exclusive passes 5 and 7.
                        ea.removeRange(start + 1, end, false);
                        annotations.set(i, ea.toAnnotation());
                    }
                }
            }
            // Insertion at the same start as the deletion puts the new residues where the removed
            // ones were.
            if (basesString.length() > 0) {
                chars = chars.insert(start, basesString);
                if (adjustAnnotations) {
                    for (int i = 0; i < annotations.size(); i++) {
                        SequenceAnnotation a = annotations.get(i);
                        EditableAnnotation ea = new EditableAnnotation(a, -1, -1, null, null);
                        ea.insertBases(start + 1, basesString.length(), false);
                        annotations.set(i, ea.toAnnotation());
                    }
                }
            }
        }

        if (!add.isEmpty()) {
            annotations.addAll(add);
        }
        // With no annotations left, the immutable character sequence is itself returned as the
        // document.
        if (chars instanceof ImmutableSequence && annotations.isEmpty()) {
            return (ImmutableSequence)chars;
        }
        // editor is only created for nucleotide graph documents, so the copy is cast to the graph
        // type only in that case.
        DefaultSequenceDocument copy = SequenceUtilities.createSequenceCopyEditable(doc);
        if (editor != null) {
            ((DefaultNucleotideGraphSequence)copy).setSequenceAndAnnotationsAndGraph(chars, annotations, editor);
        } else {
            copy.setSequenceAndAnnotations(chars, annotations);
        }
        return copy;
    }

    /**
     * Accumulates counts for the status bar message: every residue adjustment counts as one
     * result, and each added annotation counts one per interval.
     */
    private static class ResultSummary {
        int resultCount = 0;
        int sequenceCount = 0;
        boolean hasSequenceResults = false;

        /**
         * A sequence counts only if its result found something: 2 adjustments plus one annotation
         * with 3 intervals give 5 results and one more sequence.
         */
        public void addResults(SequenceAnnotationGenerator.AnnotationGeneratorResult result) {
            int found = 0;
            for(SequenceAnnotationGenerator.AnnotationGeneratorResult.ResidueAdjustment adjustment : result.getResidueAdjustments()) {
                if(adjustment.getNewSequence() != null) {
                    hasSequenceResults = true;
                    found++;
                } else {
                    found++;
                }
            }
            for(SequenceAnnotation annotation : result.getAnnotationsToAdd()) {
                found += annotation.getIntervals().size();
            }
            resultCount += found;
            if(found > 0) {
                sequenceCount++;
            }
        }

        public String summary() {
            // Any whole-sequence replacement switches the message to a sequence count, such as
            // "Found results on 1 sequence"; otherwise it reports results, such as "Found 5
            // results".
            if(hasSequenceResults) {
                return "Found results on " + StringUtilities.commaFormat(sequenceCount) + " sequence" + (sequenceCount != 1 ? "s" : "");
            } else {
                return "Found " + StringUtilities.commaFormat(resultCount) + " result" + (resultCount != 1 ? "s" : "");
            }
        }
    }

    /**
     * A list of results on one sequence is cut down to the entry at its result index, so the
     * summary counts only that sequence.
     */
    private static List<SequenceAnnotationGenerator.AnnotationGeneratorResult> unwrapResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) {
        if (results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence r = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results;
            return Collections.singletonList(r.get(r.getResultIndex()));
        }
        return results;
    }
    
    private static boolean isBuiltIn(SequenceAnnotationGenerator generator) {
        // A generator counts as built-in if its class or its owning plugin's class is in the
        // com.nordedex. package tree.
        if (generator.getClass().getName().startsWith("com.nordedex.")) {
            return true;
        }
        GeneiousPlugin plugin = PluginUtilities.getPluginForSequenceAnnotationGenerator(generator);
        return plugin != null && plugin.getClass().getName().startsWith("com.nordedex.");
    }

    /**
     * Results of a generator run are delivered here; the shown code calls both methods through
     * ThreadUtilities.invokeLater, on the event thread.
     */
    interface AnnotationCallback {
        void onResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results);

        void onDocument(DefaultSequenceListDocument list, ResultSummary summary);
    }
}
