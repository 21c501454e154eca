/*
 * Turns a sequence annotation generator into an action that runs over two or more selected
 * alignment documents and writes the results straight into them. The action handler checks
 * applicability. runOnDocuments then rejects mixed protein and nucleotide selections and gets a
 * confirmation and the options, and starts a background thread that calls runAndReport and
 * generateAndSaveResults. That method either gets every alignment's results from one
 * generateOnAlignments call or generates per document. It then renames added tracks through
 * TrackNameUniquifier, picks the result indices with createResultInterval, applies them, and saves
 * the document or adds an edited copy. Two AtomicBooleans carry the answer about referenced
 * sequences across all documents of a run.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorReporter;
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
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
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
     * Source of the action options, selection signatures, option panels and the results
     * themselves.
     */
    private final SequenceAnnotationGenerator generator;
    /**
     * Built once in the constructor; its enabled flag changes only through updateEnabledState.
     */
    private final GeneiousAction action;

    public GeneiousAction getAction() {
        return action;
    }

    public AnnotationGeneratorAction(final SequenceAnnotationGenerator annotationGenerator) {
        this.generator = annotationGenerator;
        // The handler re-reads the current selection instead of trusting the enabled flag, and
        // fails loudly if the selection no longer qualifies.
        action = new GeneiousAction(annotationGenerator.getActionOptions()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();
                if(!isApplicable(selectedDocuments)) {
                    // For example, a selection of a single alignment reaches this throw, because
                    // isApplicable needs at least two documents.
                    throw new IllegalStateException("generator " + annotationGenerator.getUniqueId() + " should not be enabled on documents: " + selectedDocuments.size());
                }
                runOnDocuments(selectedDocuments);
            }
        };
    }

    /**
     * Enables the action only for selections that isApplicable accepts, so an empty or
     * one-document selection always disables it.
     */
    public void updateEnabledState() {
        List<AnnotatedPluginDocument> selectedDocuments = DocumentUtilities.getSelectedDocuments();

        boolean applicable = isApplicable(selectedDocuments);
        action.setEnabled(applicable);
    }

    /**
     * Accepts two or more alignments when the generator's signatures match the whole selection, or
     * else when each document matches them on its own. For example, three alignments whose
     * signatures only accept one document at a time fail the whole-selection check, pass each
     * single check, and return true.
     */
    private boolean isApplicable(List<AnnotatedPluginDocument> documents) {
        if(documents.size() < 2) {
            return false;
        }

        for(AnnotatedPluginDocument document : documents) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
        }

        // the generator may accept the whole selection at once
        if(matchesSelectionSignatures(documents)) {
            return true;
        }

        // each individual document must be an alignment and select-able
        for(AnnotatedPluginDocument document : documents) {
            if(!SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                return false;
            }
            if(!matchesSelectionSignatures(Collections.singletonList(document))) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when at least one document reports a positive nucleotide count and at least one,
     * possibly the same document, reports a positive protein count.
     */
    private static boolean hasMixedSequenceTypes(List<AnnotatedPluginDocument> documents) {
        boolean containsNucleotide = false;
        boolean containsProtein = false;

        for (AnnotatedPluginDocument document : documents) {
            if (hasPositiveCount(document, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT)) {
                containsNucleotide = true;
            }
            if (hasPositiveCount(document, DocumentField.PROTEIN_SEQUENCE_COUNT)) {
                containsProtein = true;
            }
        }

        return containsNucleotide && containsProtein;
    }

    /**
     * A missing or non-Integer field value counts as zero, so such a document adds to neither
     * sequence type.
     */
    private static boolean hasPositiveCount(AnnotatedPluginDocument document, DocumentField field) {
        Object value = document.getFieldValue(field);
        if (value instanceof Integer) {
            return ((Integer)value) > 0;
        }
        return false;
    }

    private boolean matchesSelectionSignatures(List<AnnotatedPluginDocument> documents) {
        return DocumentSelectionSignature.matches(generator.getSelectionSignatures(), documents);
    }

    /**
     * Runs on the thread that dispatched the action; all dialogs are shown here before any
     * generation work is handed to a background thread.
     */
    private void runOnDocuments(final List<AnnotatedPluginDocument> documents) {
        if (hasMixedSequenceTypes(documents)) {
            Dialogs.showMessageDialog("This operation cannot be run on a mixture of protein and nucleotide alignments.");
            return;
        }
        // This choice decides later whether generateOnAlignments is called once for all documents
        // or generate is called per document.
        boolean runningOnAllAtOnce = matchesSelectionSignatures(documents);
        if (!runningOnAllAtOnce) {
            for(AnnotatedPluginDocument document : documents) {
                if(!matchesSelectionSignatures(Collections.singletonList(document))) {
                    // Reached only when the whole selection fails the signatures and at least one
                    // document also fails them alone.
                    Dialogs.showMessageDialog(generator.getActionOptions().getName() + " can't be run on these documents");
                    return;
                }
            }
        }

        String message = "<html>When running this operation on 2 or more documents, the results will be saved directly " +
                "to the documents and can't be undone.<br><br>To show an undo-able view of the results, try running this on " +
                "one document at a time.</html>";

        String continueOption = "Continue";
        String cancelOption = "Cancel";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{continueOption, cancelOption}, "Changes can't be undone", null, Dialogs.DialogIcon.INFORMATION);

        // Only an explicit Cancel result stops here; any other returned value lets the run
        // proceed.
        if (cancelOption.equals(Dialogs.showDialogWithDontShowAgain(dialogOptions, message, "runAnnotationGeneratorOnLotsOfAlignments", "Don't show again"))) {
            return;
        }

        // when the generator accepts the whole selection, its options see all documents;
        // otherwise they only see the first document
        final Options options;
        try {
            if(runningOnAllAtOnce) {
                // The options are built with a null first argument in both branches.
                options = generator.getOptions(null, documents);
            }
            else {
                options = generator.getOptions(null, new AnnotatedPluginDocument[]{documents.get(0)});
            }

        } catch (DocumentOperationException e1) {
            // An options failure is reported and nothing runs.
            ErrorReporter.report(e1, true);
            return;
        }
        // A null options object means no dialog is shown and the run goes ahead; dismissing a
        // shown dialog ends the run.
        if(options != null && !Dialogs.showOptionsDialog(options, generator.getActionOptions().getName(), true)) {
            return;
        }
        String name = generator.getActionOptions().getName();
        final ProgressFrame progressFrame = new ProgressFrame(name, name, 500, true);

        // With nothing selected, a later call to updateEnabledState disables the action, since
        // fewer than two documents are selected.
        DocumentUtilities.unselectDocuments();

        Runnable runnable = new Runnable() {
            public void run() {
                // The captured flag keeps the same run-at-once choice that was used to build the
                // options.
                runAndReport(documents, options, progressFrame, runningOnAllAtOnce);
            }
        };

        // The thread name carries the action name; generation, applying and saving all happen off
        // the calling thread.
        new Thread(runnable, ".annotationGenerator." + generator.getActionOptions().getName()).start();
    }

    /**
     * Shows how many documents got saved results. A failure after the user cancelled is not
     * reported, and the progress frame is marked complete on every path.
     */
    private void runAndReport(List<AnnotatedPluginDocument> documents, Options options, ProgressFrame progressFrame, boolean runningOnAllAtOnce) {
        try {
            int numSaved = generateAndSaveResults(documents, options, runningOnAllAtOnce, progressFrame);
            Dialogs.showMessageDialog(String.format("Found and saved results on %,d of %,d documents", numSaved, documents.size()),
                    generator.getActionOptions().getName());
        } catch (DocumentOperationException e) {
            if(!progressFrame.isCanceled()) {
                ErrorReporter.report(e, true);
            }
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Collects the names of existing tracks once, across all selected alignments and their
     * sequences, and renames each generated track so its name is not in that set.
     */
    private static class TrackNameUniquifier {
        /**
         * Null means the names have not been collected yet; clearUsedTrackNames resets to this
         * state so the next rename rebuilds the set.
         */
        Set<String> usedTrackNames = null;
        private List<AnnotatedPluginDocument> documents;

        private TrackNameUniquifier(List<AnnotatedPluginDocument> documents) {
            this.documents = documents;
        }

        /**
         * The cast relies on isApplicable having admitted only alignment documents.
         */
        private void populateUsedTrackNames() throws DocumentOperationException {
            if(usedTrackNames == null) {
                usedTrackNames = new HashSet<String>();

                for(AnnotatedPluginDocument apd : documents) {
                    SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument)apd.getDocument();
                    collectTrackNames(SequenceTrack.getTrackManager(alignmentDocument));

                    int contigReferenceSequenceIndex = alignmentDocument.getContigReferenceSequenceIndex();

                    int numberOfSequences = alignmentDocument.getNumberOfSequences();
                    // For example, an alignment of 20,000 sequences whose reference index is 3
                    // adds only its own tracks and sequence 3's tracks; with a negative index it
                    // adds only its own tracks.
                    if(numberOfSequences < 10000) {
                        // tracks of the sequences are only checked in alignments without big piles of sequences
                        for(SequenceDocument sequenceDocument : alignmentDocument.getSequences()) {
                            collectTrackNames(SequenceTrack.getTrackManager(sequenceDocument));
                        }
                    }
                    else if(contigReferenceSequenceIndex >= 0) {
                        // but if the alignment is a contig with a reference sequence specified, we will check the reference sequence
                        collectTrackNames(SequenceTrack.getTrackManager(alignmentDocument.getSequence(contigReferenceSequenceIndex)));
                    }
                }
            }
        }

        /**
         * A null manager contributes no names.
         */
        private void collectTrackNames(SequenceTrack.Manager trackManager) {
            if(trackManager == null) {
                return;
            }
            for(SequenceTrack track : trackManager.getTracks()) {
                usedTrackNames.add(track.getName());
            }
        }

        /**
         * Renames the generated track in place, so the later apply step adds it under the unique
         * name.
         */
        private void makeTrackNameUnique(SequenceTrack sequenceTrack) throws DocumentOperationException {
            populateUsedTrackNames();

            String uniqueName = SequenceTrack.Manager.getUniqueTrackName(usedTrackNames, sequenceTrack.getName());
            sequenceTrack.setName(uniqueName);
        }

        private void addResultTracks(SequenceAnnotationGenerator.AnnotationGeneratorResult result) throws DocumentOperationException {
            for(SequenceTrack trackToAdd : result.getSequenceTracksToAdd()) {
                makeTrackNameUnique(trackToAdd);
            }
        }

        /**
         * For single-sequence results only the entry at the result index is renamed, which is the
         * same entry createResultInterval selects for applying.
         */
        public void addAllResultTracks(List<SequenceAnnotationGenerator.AnnotationGeneratorResult> results) throws DocumentOperationException {
            if(results instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
                SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence singleResult = (SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) results;
                SequenceAnnotationGenerator.AnnotationGeneratorResult result = singleResult.get(singleResult.getResultIndex());
                addResultTracks(result);
            }
            else {
                for(SequenceAnnotationGenerator.AnnotationGeneratorResult result : results) {
                    addResultTracks(result);
                }
            }
        }

        public void clearUsedTrackNames() {
            usedTrackNames = null;
        }
    }


    /**
     * Generates results for each document, applies them and saves the changed documents.
     * @param documents The documents
     * @param options The options to hand into the generator
     * @param runOn whether the generator is run on all alignments at once through generateOnAlignments
     * @param progressListener the progress listener
     * @return the number of documents that results were saved on
     * @throws DocumentOperationException if generating or applying the results fails or is canceled
     */
    int generateAndSaveResults(final List<AnnotatedPluginDocument> documents, Options options,
                               boolean runOn, ProgressListener progressListener) throws DocumentOperationException {

        // Stays null unless the generator runs on all alignments at once.
        List<SequenceAnnotationGenerator.AnnotationGeneratorResultOnAlignment> results = null;


        // One instance serves the whole loop, so in run-at-once mode the names are collected once
        // and reused for every document.
        TrackNameUniquifier trackNameUniquifier = new TrackNameUniquifier(documents);

        if(runOn) {
            // Progress is split into two halves: this call fills the first, and the per-document
            // loop fills the second after beginNextSubtask.
            CompositeProgressListener runOnProgress = new CompositeProgressListener(progressListener, 2);
            results = generator.generateOnAlignments(
                    documents.toArray(new AnnotatedPluginDocument[documents.size()]), runOnProgress, options);

            // The cancel check comes before the null check, so a cancelled generator that returns
            // null ends with Canceled rather than a RuntimeException.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            if(results == null) {
                throw new RuntimeException("generator " + generator.getUniqueId() + " returned null from generateOnAlignments");
            }
            runOnProgress.beginNextSubtask();
            progressListener = runOnProgress;
        }

        // Three subtasks per document (load or generate, apply, save); for example four documents
        // give twelve subtasks.
        int numTasksEstimate = documents.size() * 3;
        CompositeProgressListener runningProgress = new CompositeProgressListener(progressListener, numTasksEstimate);

        int numSaved = 0;

        // These flags live outside the loop so the references question is asked at most once per
        // run, then reused for every later document.
        AtomicBoolean askedAboutReferences = new AtomicBoolean(false);
        AtomicBoolean yesToReferences = new AtomicBoolean(false);
        for(int i = 0; i < documents.size(); i++) {
            if(runningProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            runningProgress.beginSubtask(String.format("Document %,d of %,d. " + (runOn ? "Loading" : "Generating Results"), i+1, documents.size()));
            AnnotatedPluginDocument annotatedPluginDocument = documents.get(i);
            SequenceAlignmentDocument sequenceAlignment = (SequenceAlignmentDocument)annotatedPluginDocument.getDocument();
            int numberOfSequences = sequenceAlignment.getNumberOfSequences();

            List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsOnAlignment;
            if(runOn) {
                // Results are indexed in the same order as the documents array handed to
                // generateOnAlignments.
                resultsOnAlignment = results.get(i).getResults();
            }
            else {
                resultsOnAlignment = generator.generate(new AnnotatedPluginDocument[]{annotatedPluginDocument}, null, runningProgress, options);
            }

            if(runningProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(!runOn) {
                // when generating per document, collect the used track names afresh for each result set
                trackNameUniquifier.clearUsedTrackNames();

            }
            trackNameUniquifier.addAllResultTracks(resultsOnAlignment);

            // Throws when the result count is neither the sequence count nor one more, which
            // aborts the remaining documents.
            Interval relevantResults = createResultInterval(generator.getUniqueId(), resultsOnAlignment, numberOfSequences);

            runningProgress.beginSubtask(String.format("Document %,d of %,d. Applying Results", i+1, documents.size()));

            boolean requiresCopyAndSave = false;
            // Index -1 stands for the consensus and needs consensus annotations; a positive
            // exclusive end means at least one real sequence index and needs sequence annotations.
            // For example, interval [-1, 0) only touches the consensus, so the second check is
            // skipped.
            if(relevantResults.getMin() == -1 && !sequenceAlignment.canSetAnnotationsOnConsensus()) {
                requiresCopyAndSave = true;
            }
            if(relevantResults.getMaxExclusive() > 0 && !sequenceAlignment.canSetAnnotations()) {
                requiresCopyAndSave = true;
            }

            if(requiresCopyAndSave) {
                // The edits then go to a new editable copy while the original document stays
                // unchanged.
                sequenceAlignment = com.nordedex.geneious.common.EditableAlignmentFactory.createEditableCopy(sequenceAlignment);
            }
            boolean appliedResultsToDocument = applyResultsToDocument(sequenceAlignment, numberOfSequences, resultsOnAlignment, relevantResults, askedAboutReferences, yesToReferences);

            if(runningProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            runningProgress.beginSubtask(String.format("Document %,d of %,d. Saving Results", i+1, documents.size()));

            // Only documents where some result had additions or removals are counted and saved.
            if(appliedResultsToDocument) {
                numSaved++;
                if(requiresCopyAndSave) {
                    // The edited copy is added as a new generated document; the original is not
                    // saved.
                    DocumentUtilities.addAndReturnGeneratedDocuments(Collections.singletonList(
                            DocumentUtilities.createAnnotatedPluginDocument(sequenceAlignment, runningProgress)), false, Collections.<AnnotatedPluginDocument>emptyList());
                }
                else {
                    annotatedPluginDocument.saveDocument();
                }
            }
        }

        return numSaved;
    }

    /**
     * Walks the result indices of the interval and writes each result to the consensus or to the
     * matching sequence. Any residue, note or field change throws and aborts the run; documents
     * saved earlier in the loop stay saved. madeChanges turns true as soon as a result has
     * something to add or remove, even if the sequence branch then skips it.
     */
    private boolean applyResultsToDocument(SequenceAlignmentDocument documentToApplyResultsTo, int numberOfContigs, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsOnAlignment,
                                           Interval relevantResults, AtomicBoolean asked, AtomicBoolean applyToRefs) throws DocumentOperationException {

        boolean madeChanges = false;
        for(int resultIndex : relevantResults) {

            // The consensus result is stored last. For example, with 5 sequences and 6 results,
            // index -1 reads entry 5.
            int resultOnSequence = (resultIndex == -1) ? numberOfContigs : resultIndex;
            SequenceAnnotationGenerator.AnnotationGeneratorResult resultSet = resultsOnAlignment.get(resultOnSequence);
            List<SequenceTrack> sequenceTracksToAdd = resultSet.getSequenceTracksToAdd();

            if(!resultSet.getResidueAdjustments().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify residues is not supported");
            }

            if(!resultSet.getDocumentNotesToSet().isEmpty() || !resultSet.getDocumentFieldsToSet().isEmpty()) {
                throw new DocumentOperationException("Bulk running operations that modify notes or fields is not supported");
            }

            List<SequenceAnnotation> annotationsToAdd = resultSet.getAnnotationsToAdd();
            if(!annotationsToAdd.isEmpty()
                    || !sequenceTracksToAdd.isEmpty()
                    || !resultSet.getAnnotationsToRemove().isEmpty()) {

                madeChanges = true;

                if(resultIndex == -1) {
                    // The new consensus list is the current annotations minus the removals plus
                    // the merged additions.
                    List<SequenceAnnotation> newConsensusAnnotations = new ArrayList<SequenceAnnotation>(documentToApplyResultsTo.getAnnotationsOnConsensus());
                    newConsensusAnnotations.removeAll(resultSet.getAnnotationsToRemove());
                    newConsensusAnnotations.addAll(mergeAddedTracksAndAnnotations(sequenceTracksToAdd, annotationsToAdd, documentToApplyResultsTo));
                    documentToApplyResultsTo.setAnnotationsOnConsensus(newConsensusAnnotations);
                }
                else {
                    SequenceDocument sequence = documentToApplyResultsTo.getSequence(resultIndex);
                    List<SequenceAnnotation> annotationsToSetOnSequence = mergeAddedTracksAndAnnotations(sequenceTracksToAdd, annotationsToAdd, sequence);
                    // Happens when the tracks went into the sequence's track manager and no
                    // annotations or removals remain.
                    if(annotationsToSetOnSequence.isEmpty() && resultSet.getAnnotationsToRemove().isEmpty()) {
                        continue;
                    }

                    List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>(sequence.getSequenceAnnotations());
                    newAnnotations.removeAll(resultSet.getAnnotationsToRemove());
                    newAnnotations.addAll(annotationsToSetOnSequence);

                    // The question is only raised once some sequence actually has a referenced
                    // document; until then, applying to references stays false.
                    if(!asked.get()) {
                        if (documentToApplyResultsTo.getReferencedDocument(resultIndex) != null) {
                            asked.set(true);
                            applyToRefs.set(confirmApplyToReferences());
                        }
                    }
                    boolean applyToReferences = applyToRefs.get();
                    // When annotations can't be set directly, the sequence is rewritten with its
                    // own residues and the new annotations, passing the nucleotide graph when the
                    // sequence is one.
                    if(documentToApplyResultsTo.canSetAnnotations()) {
                        documentToApplyResultsTo.setAnnotations(resultIndex, newAnnotations, applyToReferences);
                    }
                    else {
                        documentToApplyResultsTo.updateSequence(resultIndex,
                            sequence.getCharSequence(), newAnnotations,
                            sequence instanceof NucleotideGraph ? (NucleotideGraph)sequence : null,
                            applyToReferences);
                    }
                }

            }

        }
        return madeChanges;
    }

    /**
     * If the document provides a track manager, copies of the tracks are added to it and the
     * annotation list comes back unchanged. Otherwise the tracks' annotations are appended to a
     * new list, so the caller's list is never modified.
     */
    private List<SequenceAnnotation> mergeAddedTracksAndAnnotations(List<SequenceTrack> sequenceTracksToAdd, List<SequenceAnnotation> annotationsToAdd, PluginDocument sequence) {
        if(!sequenceTracksToAdd.isEmpty()){
            if(SequenceTrack.Manager.Provider.class.isInstance(sequence)) {
                SequenceTrack.Manager.Provider trackManagerProvider = (SequenceTrack.Manager.Provider)sequence;
                SequenceTrack.Manager trackManager = trackManagerProvider.getTrackManager(false);
                for(SequenceTrack track : sequenceTracksToAdd) {
                    trackManager.addTrack(track.createCopy());
                }
            }
            else {
                annotationsToAdd = new ArrayList<SequenceAnnotation>(annotationsToAdd);
                for(SequenceTrack track : sequenceTracksToAdd) {
                    annotationsToAdd.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
        }
        return annotationsToAdd;
    }

    /**
     * Cancel aborts the whole run by throwing; No returns false; any other answer returns true.
     */
    public boolean confirmApplyToReferences() throws DocumentOperationException.Canceled {
        String message = "Do you wish to also apply changes to referenced sequences?\n\nIf you choose no, the alignments will permanently discard references to the original sequences and you will no longer be able to apply changes to the referenced sequences.";
        // The dialog is parented to whichever window currently has focus.
        Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
        Object r = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(Dialogs.YES_NO_CANCEL, "Apply Changes to Originals?",
                activeWindow, Dialogs.DialogIcon.INFORMATION), message, "applyChangesToOriginalSequencesBulk", "Remember My Preference");
        if(r.equals(Dialogs.CANCEL)) {
            throw new DocumentOperationException.Canceled();
        }
        if(r.equals(Dialogs.NO)) {
            return false;
        }
        return true;
    }

    /**
     * Maps a result list to the range of indices to apply, where -1 means the consensus. With 5
     * sequences, 5 results give [0, 5) and 6 results give [-1, 5). A single-sequence result at
     * index 2 gives [2, 3), and one at index 5 means the consensus and gives [-1, 0).
     */
    private static Interval createResultInterval(String generatorId, List<SequenceAnnotationGenerator.AnnotationGeneratorResult> resultsOnAlignment, int numberOfSequences) {
        int firstIndex = 0;   // default interval is from sequence 0
        int lastIndexInclusive = numberOfSequences - 1;

        if (resultsOnAlignment.size() != numberOfSequences) {
            if(resultsOnAlignment.size() != numberOfSequences + 1) {
                // weird result set. It does not make sense for it to be anything other than
                // equal to the number of sequences (either consensus-only or per-sequence)
                // or one more than the number of sequences (including consensus + all sequences)
                throw new IllegalArgumentException("annotation generator " + generatorId + " results size="+resultsOnAlignment.size() + " but expected=" + numberOfSequences);
            }
            else {
                firstIndex = -1; // since the result set included the consensus, then the interval will start from the consensus
            }
        }

        if(resultsOnAlignment instanceof SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence) {
            int annotatingSingleSequenceIndex = ((SequenceAnnotationGenerator.AnnotationGeneratorResultsOnSingleSequence)resultsOnAlignment).getResultIndex();

            if(annotatingSingleSequenceIndex == numberOfSequences) {
                // the results are all for the consensus
                annotatingSingleSequenceIndex = -1;
            }

            firstIndex = annotatingSingleSequenceIndex;
            lastIndexInclusive = annotatingSingleSequenceIndex;
        }
        // Interval takes an exclusive end, hence the plus one.
        return new Interval(firstIndex, lastIndexInclusive + 1);
    }

    
}
