/*
 * Wraps a sequence annotation generator in an action that runs it over two or more selected
 * alignments at once and writes the resulting annotations and tracks directly into those
 * documents. The action is enabled and guarded by canRunOn. runOnDocuments reduces combined
 * documents to their alignment part, rejects mixed protein and nucleotide sets or selections that
 * fail the generator's signatures, warns that changes can't be undone, and computes options
 * through a ResultTask before starting a named background thread. On that thread applyResults gets
 * each document's results, renames clashing tracks with TrackNameCollector, picks indices with
 * buildInterval, and writes them with applyResultsToDocument. It then saves the original or adds
 * an editable copy as a new document. Two AtomicBooleans carry a single "apply to referenced
 * sequences" answer across every document of one run.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AlignmentCopier;
import com.nordedex.geneious.common.ErrorHandler;
import com.nordedex.geneious.common.operations.tasks.Task;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.FocusManager;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AnnotationGeneratorAction {

    /**
     * Supplies the action options, selection signatures, options panel and generate methods that
     * every step below calls; the action built from it in the constructor is the only way outside
     * code reaches this class.
     */
    private final SequenceAnnotationGenerator generator;
    private final GeneiousAction action;

    public GeneiousAction getAction() {
        return action;
    }

    public AnnotationGeneratorAction(SequenceAnnotationGenerator annotationGenerator) {
        this.generator = annotationGenerator;
        // The anonymous action always works on whatever is selected at the moment it fires, not on
        // the selection seen by the last refreshEnabled call.
        this.action = new GeneiousAction(annotationGenerator.getActionOptions()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<AnnotatedPluginDocument> toRunOn = DocumentUtilities.getSelectedDocuments();
                // refreshEnabled keeps the action disabled for selections that fail canRunOn, so a
                // failing selection here throws an IllegalStateException carrying the selection
                // size instead of showing a message to the user.
                if(!canRunOn(toRunOn)) {
                    throw new IllegalStateException("generator "+annotationGenerator.getUniqueId()+" should not be enabled on documents: "+toRunOn.size());
                }
               runOnDocuments(toRunOn);
            }
        };
    }

    /**
     * Needs calling whenever the selection changes; otherwise the enabled state can lag behind and
     * actionPerformed will throw.
     */
    public void refreshEnabled() {
        List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();
        action.setEnabled(canRunOn(selectedDocuments));
    }

    /**
     * Passes only when there are at least two documents, all of alignment type, that match the
     * generator's signatures either as one group or each on its own. Example: a single alignment
     * fails at once; three alignments that fail as a group but each pass singly return true.
     */
    private boolean canRunOn(List<AnnotatedPluginDocument> documents) {
        int minAlignments = 2;
        if(documents.size() < minAlignments) {
            return false;
        }

        for (AnnotatedPluginDocument document : documents) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }

        // A group match is tried first because it lets the generator see every alignment in one
        // call (see matchesAllAsOne in runOnDocuments).
        if(matchesSelectionSignature(documents)) {
            return true;
        }

        // Fallback: every alignment must satisfy the signatures as a one-element selection.
        for (AnnotatedPluginDocument document : documents) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }

            if(!matchesSelectionSignature(Collections.singletonList(document))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when the set contains at least one document with a positive nucleotide count and
     * at least one with a positive protein count; the two counts may come from different documents
     * or from the same one.
     */
    private static boolean hasMixedSequenceTypes(List<AnnotatedPluginDocument> alignments) {
        boolean hasNucleotide = false;
        boolean hasProtein = false;
        for (AnnotatedPluginDocument document : alignments) {
            if(hasPositiveCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)) {
                hasNucleotide = true;
            }
            if(hasPositiveCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT)) {
                hasProtein = true;
            }
        }
        return hasNucleotide && hasProtein;
    }

    /**
     * A missing or non-Integer field value counts as zero, so a document without these fields
     * never makes a set look mixed.
     */
    private static boolean hasPositiveCount(AnnotatedPluginDocument document, DocumentField field) {
        Object value = document.getFieldValue(field);
        if(value instanceof Integer) {
            return (Integer)value > 0;
        }
        return false;
    }

    private boolean matchesSelectionSignature(List<AnnotatedPluginDocument> documents) {
        return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), documents);
    }

    /**
     * Returns a list with the same length and order as original; applyResults depends on this when
     * it pairs alignments.get(i) with documents.get(i). Combined alignment-and-sequence documents
     * are replaced by a new wrapper around their alignment part, and other alignments pass through
     * unchanged.
     */
    private List<AnnotatedPluginDocument> toAlignmentDocuments(List<AnnotatedPluginDocument> original) throws DocumentOperationException {
        List<AnnotatedPluginDocument> result = new ArrayList<AnnotatedPluginDocument>(original.size());
        for (AnnotatedPluginDocument document : original) {
            Class<? extends PluginDocument> documentClass = document.getDocumentClass();
            if(!SequenceAlignmentDocument.class.isAssignableFrom(documentClass)) {
                // A single non-alignment document fails the whole conversion, so nothing is run on
                // a partly valid selection.
                throw new DocumentOperationException(generator.getActionOptions().getName() + " can't be run on these documents without the sequence viewer showing");
            }
            if(CombinedAlignmentAndSequenceDocument.class.isAssignableFrom(documentClass)) {
                result.add(DocumentUtilities.createAnnotatedPluginDocument(((CombinedAlignmentAndSequenceDocument)document.getDocument()).getAlignmentDocument()));
            } else {
                result.add(document);
            }
        }
        return result;

    }

    /**
     * Runs the checks, the undo warning and the options dialog on the calling thread, then does
     * the work on a new thread. Every early return shows a message or error and leaves all
     * documents unchanged. The original documents list travels alongside the converted alignments
     * because results are written into the originals.
     */
    @SuppressWarnings("unchecked")
    void runOnDocuments(final List<AnnotatedPluginDocument> documents) {
        final List<AnnotatedPluginDocument> alignments;
        try {
            alignments = toAlignmentDocuments(documents);
        }
        catch(DocumentOperationException ex) {
            ErrorHandler.handle(ex, true);
            return;
        }

        // Checked on the converted alignments, since the sequence-count fields are read from those
        // documents.
        if(hasMixedSequenceTypes(alignments)) {
            Dialogs.showMessageDialog("This operation cannot be run on a mixture of protein and nucleotide alignments.");
            return;
        }
        // Fixed once, so the options call here and the generation in applyResults both use the
        // same mode: the whole set in one call, or each alignment separately.
        final boolean matchesAllAsOne = matchesSelectionSignature(alignments);

        // Repeats the per-document signature test from canRunOn, this time against the converted
        // alignments rather than the selected documents.
        if(!matchesAllAsOne) {
            //check that each individual satisfies the signature
            for (AnnotatedPluginDocument alignment : alignments) {
                if(!matchesSelectionSignature(Collections.singletonList(alignment))) {
                    Dialogs.showMessageDialog(generator.getActionOptions().getName() + " can't be run on these documents");
                    return;
                }
            }
        }

        final String detailedMessage = "<html>When running this operation on 2 or more documents, the results will be saved directly to the documents and can't be undone.<br><br>To show an undo-able view of the results, try running this on one document at a time.</html>";
        String cancelButtonText = "Cancel";
        String okButtonText = "Continue";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{okButtonText, cancelButtonText}, "Changes can't be undone", null, Dialogs.DialogIcon.INFORMATION);
        String dontShowAgainPreferenceKey = "runAnnotationGeneratorOnLotsOfAlignments";
        // During tests the warning is skipped entirely; otherwise the run stops only when the
        // returned answer equals the Cancel button text.
        if(!TestGeneious.isRunningTest() && cancelButtonText.equals(Dialogs.showDialogWithDontShowAgain(options, detailedMessage, dontShowAgainPreferenceKey, "Don't show again"))) {
            return;
        }

        final Options optionsObject;
        try {
            // Options are computed inside a ResultTask. In per-document mode they are built from
            // the first alignment alone and then reused for every document.
            optionsObject = new com.nordedex.geneious.common.operations.tasks.ResultTask<Options>() {
                @Override
                protected Options compute() throws DocumentOperationException {
                    return matchesAllAsOne ? generator.getOptions(null, alignments)
                            : generator.getOptions(null, new AnnotatedPluginDocument[]{alignments.get(0)});
                }
            }.execute();
        }
        catch (DocumentOperationException e) {
            ErrorHandler.handle(e, true);
            return;
        }

        // A null options object means the generator needs no settings, so no dialog is shown;
        // otherwise dismissing the dialog ends the run.
        if(optionsObject != null && !Dialogs.showOptionsDialog(optionsObject, generator.getActionOptions().getName(), true)) {
            return;
        }

        final String title = generator.getActionOptions().getName();
        final ProgressFrame progressFrame = new ProgressFrame(title, title);
        // The selection is cleared before the background thread starts rewriting the documents it
        // held.
        DocumentUtilities.unselectDocuments();
        Runnable runnable = new Runnable() {
            public void run() {
                runAndReport(alignments, documents, optionsObject, progressFrame, matchesAllAsOne);
            }
        };
        // The thread name carries the action name, so each bulk run can be told apart in a thread
        // listing.
        new Thread(runnable, ".annotationGenerator."+generator.getActionOptions().getName()).start();
    }

    /**
     * Runs on the background thread and always marks the progress frame complete in the finally
     * block. A DocumentOperationException is reported only if the frame was not cancelled, so a
     * user cancel ends quietly. Passing false as applyToOriginalsIfUnsure means the
     * referenced-sequences question is asked when it is first needed.
     */
    private void runAndReport(final List<AnnotatedPluginDocument> alignments, final List<AnnotatedPluginDocument> documents, final Options optionsObject, final ProgressFrame progressFrame, final boolean matchesAllAsOne) {
        try {
            new Task() {
                protected void run() throws DocumentOperationException {
                    int changed;
                    changed = applyResults(alignments, documents, optionsObject, matchesAllAsOne, progressFrame, false);
                    // The first count is the number of documents that received any change, not the
                    // number of results produced.
                    Dialogs.showMessageDialog(String.format("Found and saved results on %,d of %,d documents", changed, documents.size()), generator.getActionOptions().getName());
                }
            }.run();
        }
        catch (DocumentOperationException e) {
            if (!progressFrame.isCanceled()) {
                ErrorHandler.handle(e, true);
            }
        }
        finally {
            progressFrame.setComplete();
        }
    }


    /**
     * Holds the set of track names already present in a group of documents, so that tracks from
     * new results can be renamed to avoid clashes. The set is built lazily on first use; after
     * that, further names come only from explicit collectTrackNames calls.
     */
    private static class TrackNameCollector {
        Set<String> trackNames = null;
        private List<AnnotatedPluginDocument> documents;

        private TrackNameCollector(List<AnnotatedPluginDocument> documents) {
            this.documents = documents;
        }

        /**
         * Builds the set once from every document given to the constructor; later calls reuse it
         * unchanged.
         */
        private void ensureTrackNames() throws DocumentOperationException {
            if(trackNames == null) {
                trackNames = new HashSet<String>();
                for(AnnotatedPluginDocument apd : documents) {
                    collectTrackNames(apd);
                }
            }
        }

        /**
         * Reads the alignment's own tracks and, for alignments under 10000 sequences, every
         * sequence's tracks. Larger alignments scan only the contig reference sequence, or no
         * sequence at all when the reference index is negative. Example: a 20000-sequence
         * alignment with reference index 3 contributes the alignment's tracks plus those of
         * sequence 3.
         */
        private void collectTrackNames(AnnotatedPluginDocument apd) throws DocumentOperationException {
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)apd.getDocument();
            collectTrackNamesFrom(SequenceTrack.getTrackManager(alignmentDocument));

            int referenceIndex = alignmentDocument.getContigReferenceSequenceIndex();
            if(alignmentDocument.getNumberOfSequences() < 10000) {
                for (SequenceDocument sequence : alignmentDocument.getSequences()) {
                    collectTrackNamesFrom(SequenceTrack.getTrackManager(sequence));
                }
            } else if(referenceIndex >= 0) {
                collectTrackNamesFrom(SequenceTrack.getTrackManager(alignmentDocument.getSequence(referenceIndex)));
            }
        }

        /**
         * A document without a track manager contributes no names.
         */
        private void collectTrackNamesFrom(SequenceTrack.Manager trackManager) {
            if(trackManager == null)
                return;

            for (SequenceTrack track : trackManager.getTracks()) {
                trackNames.add(track.getName());
            }
        }

        /**
         * In group mode one collector spans every document. Re-scanning this document after the
         * first build adds names it gained since then, including tracks added while earlier
         * documents were processed.
         */
        private void ensureAndCollect(AnnotatedPluginDocument apd) throws DocumentOperationException {
            ensureTrackNames();
            collectTrackNames(apd);
        }

        private void uniquifyTrackName(SequenceTrack track) throws DocumentOperationException {
            ensureTrackNames();

            // The new name is checked against the current set; the track object itself is renamed
            // in place.
            track.setName(SequenceTrack.Manager.getUniqueTrackName(trackNames, track.getName()));
        }

        private void uniquifyResultTracks(SequenceAnnotationGenerator.AnnotationGeneratorResult result) throws DocumentOperationException {
            for (SequenceTrack track : result.getSequenceTracksToAdd()) {
                uniquifyTrackName(track);
            }
        }

        /**
         * For a single-sequence result list only the entry at its result index is renamed,
         * matching the one index buildInterval will apply. For any other list, every result's
         * tracks are renamed.
         */
        public void uniquifyAllResults(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) throws DocumentOperationException {
            if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
                SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence result = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)results;
                uniquifyResultTracks(result.get(result.getResultIndex()));
            }
            else {
                for (SequenceAnnotationGenerator.AnnotationGeneratorResult result : results) {
                    uniquifyResultTracks(result);
                }
            }
        }

    }

    /**
     * Processes each document in turn and returns how many received changes. In group mode the
     * listener is split in two: the first half covers one generateOnAlignments call over all
     * alignments, and the second covers the per-document loop. A cancel at any checkpoint throws
     * DocumentOperationException.Canceled, which leaves documents already processed in the loop
     * changed.
     */
    int applyResults(final List<AnnotatedPluginDocument> alignments, final List<AnnotatedPluginDocument> documents, final Options optionsToUse, boolean applyToAllAsOneGroup, ProgressListener listener, boolean applyToOriginalsIfUnsure) throws DocumentOperationException {
        List<SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment> cachedGeneratorResults = null;

        TrackNameCollector trackNameCollector = new TrackNameCollector(documents);

        if(applyToAllAsOneGroup) {
            CompositeProgressListener c = new CompositeProgressListener(listener, 2);
            cachedGeneratorResults = generator.generateOnAlignments(
                    alignments.toArray(new AnnotatedPluginDocument[alignments.size()]), c, optionsToUse);

            if(listener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // A null from the generator is a contract breach and fails hard rather than being
            // treated as "no results".
            if(cachedGeneratorResults == null) {
                throw new RuntimeException("generator "+generator.getUniqueId()+" returned null from generateOnAlignments");
            }
            c.beginNextSubtask();
            listener = c;
        }

        // Each document begins three subtasks (generate or load, apply, save), so the loop is
        // split into size*3 parts; for example, 4 documents give 12.
        CompositeProgressListener overallProgress = new CompositeProgressListener(listener, documents.size() * 3);
        int changed = 0;

        // Both flags start from applyToOriginalsIfUnsure. When it is true, the question is treated
        // as already answered "apply". When it is false, askApplyToOriginals runs at the first
        // sequence that has a referenced document.
        AtomicBoolean decidedApplyToOriginals = new AtomicBoolean(applyToOriginalsIfUnsure);
        AtomicBoolean applyToOriginals = new AtomicBoolean(applyToOriginalsIfUnsure);

        for(int i=0; i<documents.size(); i++) {
            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            overallProgress.beginSubtask(String.format("Document %,d of %,d. " + (applyToAllAsOneGroup ? "Loading" : "Generating Results"), (i + 1), documents.size()));
            
            AnnotatedPluginDocument original = documents.get(i);
            AnnotatedPluginDocument alignment = alignments.get(i);
            // Results are written into the originally selected document, not the converted
            // alignment. toAlignmentDocuments already required it to be an alignment type, so this
            // cast holds.
            SequenceAlignmentDocument document = (SequenceAlignmentDocument)original.getDocument();
            SequenceAlignmentDocument documentToSave = document;
            int numSequences = documentToSave.getNumberOfSequences();

            // In group mode the cached list is indexed by document position, so it must hold one
            // entry per alignment in input order; otherwise the generator runs now on this
            // alignment alone.
            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsList = applyToAllAsOneGroup ?
                    cachedGeneratorResults.get(i).getResults() : generator.generate(
                    new AnnotatedPluginDocument[]{alignment}, null, overallProgress, optionsToUse);

            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // In per-document mode a fresh collector covers only this document, so names are made
            // unique within it alone; in group mode they are made unique across the whole set.
            if(!applyToAllAsOneGroup) {
                trackNameCollector = new TrackNameCollector(Collections.singletonList(original));
            } else {
                trackNameCollector.ensureAndCollect(original);
            }
            trackNameCollector.uniquifyAllResults(resultsList);

            // Throws if the result count doesn't fit the sequence count (see buildInterval).
            Interval interval = buildInterval(generator.getUniqueId(), resultsList, numSequences);
            overallProgress.beginSubtask(String.format("Document %,d of %,d. Applying Results", (i + 1), documents.size()));
            boolean hasSavedDocumentTracks = false;
            // Because && binds tighter than ||, a copy is made when consensus results are present
            // and the document can't hold consensus annotations, or when sequence results are
            // present and it can't set annotations. getMaxExclusive() > 0 means the range includes
            // at least one real sequence index.
            if(interval.getMin() == -1 && !documentToSave.canSetAnnotationsOnConsensus()
                    || interval.getMaxExclusive() > 0 && !documentToSave.canSetAnnotations()) {
                documentToSave = AlignmentCopier.createEditableCopy(documentToSave);
                hasSavedDocumentTracks = true;
            }

            // The two AtomicBooleans are shared across all documents, so an answer given for one
            // document applies to every later one.
            boolean anyChanges = applyResultsToDocument(documentToSave, numSequences, resultsList, interval, decidedApplyToOriginals, applyToOriginals);

            if(overallProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            overallProgress.beginSubtask(String.format("Document %,d of %,d. Saving Results", (i + 1), documents.size()));

            // An editable copy is added as a new generated document; otherwise the original is
            // saved in place, which is the irreversible write the earlier warning describes.
            if(anyChanges) {
                ++changed;
                if(hasSavedDocumentTracks) {
                    List<AnnotatedPluginDocument> toAdd = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(documentToSave, overallProgress));
                    DocumentUtilities.addAndReturnGeneratedDocuments(toAdd, false, Collections.<AnnotatedPluginDocument>emptyList());
                } else {
                    original.saveDocument();
                }
            }
        }
        return changed;
    }

    /**
     * Walks every index in the interval, where -1 means the consensus, whose result sits at
     * position numSequences. Results that change residues, notes or fields abort with an
     * exception, and results with nothing to add or remove are skipped. Returns true if any result
     * in range carried an addition or removal.
     */
    private boolean applyResultsToDocument(SequenceAlignmentDocument doc, int numSequences, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsList, Interval interval, AtomicBoolean decidedApplyToOriginals, AtomicBoolean applyToOriginals) throws DocumentOperationException {
        boolean anyChanges = false;
        for (int sequenceIndex : interval) {
            // Example: with 5 sequences, index -1 reads resultsList.get(5) and index 2 reads
            // resultsList.get(2).
            SequenceAnnotationGenerator.AnnotationGeneratorResult result = resultsList.get(sequenceIndex == - 1 ? numSequences : sequenceIndex);
            List<SequenceTrack> tracksToSet = result.getSequenceTracksToAdd();

            if(!result.getResidueAdjustments().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify residues is not supported");
            }

            if(!result.getDocumentNotesToSet().isEmpty() || !result.getDocumentFieldsToSet().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify notes or fields is not supported");
            }

            List<SequenceAnnotation> annotationsToAdd = result.getAnnotationsToAdd();
            if(annotationsToAdd.isEmpty() && tracksToSet.isEmpty() && result.getAnnotationsToRemove().isEmpty()) {
                continue;
            }
            anyChanges = true;
            // Consensus annotations are read into a copy, removals are applied, additions are
            // merged, and then the whole list is set back.
            if(sequenceIndex == - 1) {
                List<SequenceAnnotation> current = new ArrayList<SequenceAnnotation>(doc.getAnnotationsOnConsensus());
                current.removeAll(result.getAnnotationsToRemove());

                current.addAll(mergeAnnotations(tracksToSet, annotationsToAdd, doc));

                doc.setAnnotationsOnConsensus(current);
            }
            else {
                SequenceDocument sequence = doc.getSequence(sequenceIndex);

                // Tracks are already attached to a track-capable sequence by this call; the check
                // below only decides whether the plain annotation list has to be rewritten.
                List<SequenceAnnotation> forDocument = mergeAnnotations(tracksToSet, annotationsToAdd, sequence);

                if(!forDocument.isEmpty() || !result.getAnnotationsToRemove().isEmpty()) {
                    List<SequenceAnnotation> current = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
                    current.removeAll(result.getAnnotationsToRemove());

                    current.addAll(forDocument);

                    //determine if we need to apply to the original sequence or not
                    if(!decidedApplyToOriginals.get()) {
                        if(doc.getReferencedDocument(sequenceIndex) == null) {
                            //nothing to ask, because there is no referenced sequence
                        }
                        else {
                            decidedApplyToOriginals.set(true); //never ask again
                            applyToOriginals.set(askApplyToOriginals());
                        }
                    }

                    boolean applyToOrignal = applyToOriginals.get();

                    // When direct annotation setting isn't supported, updateSequence passes back
                    // the sequence's own residues and graph, so only the annotations differ.
                    if(doc.canSetAnnotations()) {
                        doc.setAnnotations(sequenceIndex, current, applyToOrignal);
                    }
                    else {
                        NucleotideGraph nucleotideGraph = sequence instanceof NucleotideGraph ? (NucleotideGraph) sequence : null;
                        doc.updateSequence(sequenceIndex, sequence.getCharSequence(), current, nucleotideGraph, applyToOrignal);
                    }
                }
            }
        }
        return anyChanges;
    }

    /**
     * If the target can hold tracks, a copy of each track is added to its track manager and
     * annotationsToAdd is returned unchanged. Otherwise the tracks' annotations are flattened into
     * a new list, which leaves the caller's list unmodified.
     */
    private List<SequenceAnnotation> mergeAnnotations(List<SequenceTrack> tracksToSet, List<SequenceAnnotation> annotationsToAdd, PluginDocument target) {
        if(!tracksToSet.isEmpty()) {
            if(!(target instanceof SequenceTrack.Manager.Provider)) {
                //the document doesn't support tracks, so add the track annotations directly
                annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);

                for (SequenceTrack track : tracksToSet) {
                    annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
            else {
                SequenceTrack.Manager trackManager = ((SequenceTrack.Manager.Provider)target).getTrackManager(false);

                for (SequenceTrack track : tracksToSet) {
                    trackManager.addTrack(track.createCopy());
                }
            }
        }

        return annotationsToAdd;
    }

    /**
     * Shows the global dialog for asking users to apply to originals.
     *
     * @return true if should apply changes, false otherwise
     * @throws DocumentOperationException An DocumentOperationException.Canceled exception is thrown if the user selects
     * Cancel.
     */
    public boolean askApplyToOriginals() throws DocumentOperationException.Canceled {
        String message = "Do you wish to also apply changes to referenced sequences?\n\nIf you choose no, the alignments will permanently discard references to the original sequences and you will no longer be able to apply changes to the referenced sequences.";
        Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Apply Changes to Originals?", activeWindow, Dialogs.DialogIcon.INFORMATION);
        // The preference key lets a remembered answer be shared with later calls that use the same
        // key.
        Object answer = Dialogs.showDialogWithRememberMyPreference(dialogOptions, message, "applyChangesToOriginalSequencesBulk", "Remember My Preference");
        if(answer.equals(Dialogs.CANCEL)) {
            throw new DocumentOperationException.Canceled();
        }
        // Any answer other than No, which after the Cancel check means Yes, counts as apply.
        return !answer.equals(Dialogs.NO);
    }

    /**
     * Expects numSequences results (sequences only) or numSequences + 1 (consensus last, min
     * becomes -1); any other count throws. A single-sequence list narrows the range to its one
     * result index, mapping index numSequences to -1 for the consensus. The returned Interval is
     * half-open. Example: 4 sequences and 5 results give (-1, 4), covering -1, 0, 1, 2, 3; a
     * single-sequence list with index 4 gives (-1, 0).
     */
    private static Interval buildInterval(String generatorUniqueId, final List<SequenceAnnotationGenerator.AnnotationGeneratorResult> currentResults, int numSequences) {
        int min = 0;
        int max = numSequences - 1;
        if(currentResults.size() != numSequences) {
            if(currentResults.size() == numSequences + 1) {
                min = -1;
            }
            else {
                throw new IllegalArgumentException("annotation generator "+generatorUniqueId+" results size="+currentResults.size()+" but expected="+numSequences);
            }
        }
        if(currentResults instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            int index = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)currentResults).getResultIndex();
            if(index == numSequences) {
                index = -1;
            }
            min = index;
            max = index;
        }
        return new Interval(min, max+1);
    }
}
