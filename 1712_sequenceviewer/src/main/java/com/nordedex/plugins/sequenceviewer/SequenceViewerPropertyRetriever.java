/*
 * Exposes a sequence viewer's state to viewer extensions, and lets them act on its annotations, by
 * passing almost every call to the controller's sub-managers: names, residues, annotations,
 * selection, editing and paired reads. Selection queries read the selection state pinned at
 * construction when one was given, and otherwise the controller's live selection. Callers of
 * getVisibleAnnotations can register a callback that discardCachedReferences later notifies, so
 * they can drop annotation wrappers handed out earlier once documents or annotations change.
 * Annotation reads and edits check that they run on the Swing thread.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.implementations.PairedReadManager;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerPropertyRetriever extends SequenceViewerExtension.PropertyRetrieverAndEditor {

    /**
     * Controller that every query is passed to; the retriever holds it but does not create or
     * dispose it.
     */
    private final SequenceViewerController manager;
    /**
     * When non-null, selection queries report this fixed state instead of the controller's current
     * selection; it may be null.
     */
    private final SequenceViewerSelectionState fixedSelectionState;
    /**
     * A LinkedHashSet keeps registration order and notifies a callback once even if repeated
     * getVisibleAnnotations calls register it again.
     */
    private Set<DiscardReferencesCallback> discardReferencesCallbacks = new LinkedHashSet<DiscardReferencesCallback>();

    public SequenceViewerPropertyRetriever(SequenceViewerController manager, SequenceViewerSelectionState fixedState) {
        this.manager = manager;
        fixedSelectionState = fixedState;
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument(int sequenceIndex) {
        return manager.getDocumentAt(sequenceIndex, false, false);
    }

    public List<AnnotatedPluginDocument> getAnnotatedPluginDocuments() {
        // Wraps the controller's document array as a read-only list, so extensions cannot add,
        // remove or replace entries through it.
        return Collections.unmodifiableList(Arrays.asList(manager.getDocuments()));
    }

    /**
     * @param sequenceIndex the index to query for
     * @return name of sequence at this index
     */
    @Override
    public String getSequenceName(int sequenceIndex) {
        return manager.names.getName(sequenceIndex);
    }

    /**
     * @param sequenceIndex index of sequence to query
     * @return true if sequence is designated as the reference sequence
     */
    @Override
    public boolean isReferenceSequnece(int sequenceIndex) {
        return manager.referenceSequence.isReference(sequenceIndex);
    }

    /**
     * @return index of the sequence currently designated as reference
     */
    @Override
    public int getReferenceSequenceIndex() {
        return manager.referenceSequence.getReferenceIndex();
    }

    /**
     * @param sequenceIndex index of sequence to query
     * @param residueIndex index of residue to query
     * @return true if this residue is trimmed
     */
    @Override
    public boolean isTrimmed(int sequenceIndex, int residueIndex) {
        return manager.annotations.isTrimmed(sequenceIndex, residueIndex);
    }

    /**
     * @param sequenceIndex the sequence index to query
     * @return how many characters will be trimmed at the beginning of the sequence
     */
    @Override
    public int getLeadingTrimLength(int sequenceIndex) {
        // Trim end minus sequence start, clamped at zero: a trim end of 15 with the sequence
        // starting at 10 gives 5, while a trim end of 8 gives -2 and so 0.
        int result = manager.annotations.getLeadingTrimEnd(sequenceIndex) - manager.residues.getSequenceStart(sequenceIndex);
        if (result < 0) {
            return 0;
        }
        return result;
    }

    /**
     * @param sequenceIndex the sequence index to query
     * @return how many characters will be trimmed at the end of the sequence
     */
    @Override
    public int getTrailingTrimLength(int sequenceIndex) {
        // Trailing trim end minus sequence end, clamped at zero: a trim end of 120 against a
        // sequence end of 100 gives 20, and any negative difference gives 0.
        int result = manager.annotations.getTrailingTrimEnd(sequenceIndex) - manager.residues.getSequenceEnd(sequenceIndex);
        if (result < 0){
            return 0;
        }
        return result;
    }

    /**
     * @param sequenceIndex the index to query for
     * @return the nucleotide graph at this index
     */
    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
        return manager.nucleotideGraphs.getGraph(sequenceIndex);
    }

    @Override
    public boolean isReversedSequence(int sequenceIndex) {
        return manager.names.isReversed(sequenceIndex);
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        return manager.residues.endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        // Index -1 requests the whole consensus sequence, which can be slow to build, so the
        // assertion rejects that request on the event thread; it is checked only when assertions
        // are enabled.
        assert sequenceIndex != -1 || !SwingUtilities.isEventDispatchThread() : "Must not ask for complete consensus sequence in the swing thread. It can take a long time";
        return manager.residues.getCharSequence(sequenceIndex);
    }

    @Override
    public int getNumberOfSequences() {
        return manager.getSequenceCount();
    }

    @Override
    public SequenceListSummary getSequenceListSummary() {
        return manager.getSequenceListSummary();
    }

    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return manager.getAlphabet();
    }

    @Override
    public boolean isCircularSequence(int sequenceIndex) {
        return manager.sequenceFilter.isCircular(sequenceIndex);
    }

    @Override
    public int getCircularAlignmentLength() {
        // The circular alignment length is reported as the controller's display maximum length.
        return manager.getDisplayMaxLength();
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return manager.editing.isFreeEndGapAlignment();
    }

    @Override
    public int getNumberOfMappedLocations(int sequenceIndex) {
        return manager.colorSchemes.getNumberOfMappedLocations(sequenceIndex);
    }

    @Override
    public int getMappingQuality(int sequenceIndex) {
        return manager.colorSchemes.getMappingQuality(sequenceIndex);
    }

    public int getNumberOfTracks(int sequenceIndex) {
        return manager.annotations.getTrackSet(sequenceIndex).getTracks().size();
    }

    public String getTrackName(int sequneceIndex, int trackIndex) {
        // A negative track index returns null without a lookup; otherwise the track is found by an
        // annotation position whose third coordinate is -1.
        if (trackIndex < 0) return null;
        return manager.annotations.getTrack(new AnnotationPosition(sequneceIndex, trackIndex, -1)).getName();
    }

    /**
     * Returns whether this viewer is in "dedicated extension viewer" mode.
     *
     * @return true iff this viewer is in "dedicated extension viewer" mode.
     */
    public boolean isDedicatedExtensionViewer() {
        return manager.panel.getDedicatedExtensionFactory() != null;
    }

    /**
     * Must run on the Swing thread; a non-null callback is registered so it can later be told to
     * drop the returned wrappers.
     */
    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getVisibleAnnotations(DiscardReferencesCallback discardReferencesCallback) {
        Utils.checkSwingThread();
        if (discardReferencesCallback != null) {
            this.discardReferencesCallbacks.add(discardReferencesCallback);
        }

        List<SequenceViewerExtension.SequenceAnnotationWrapper> annotations = new ArrayList<SequenceViewerExtension.SequenceAnnotationWrapper>();
        for (Integer i : manager.annotations.getAnnotatedSequenceIndices()) {
            // Sequences below the controller's minimum sequence number are skipped, except in a
            // dedicated annotations viewer, which lists annotations of every annotated sequence.
            if (i < manager.getMinimumSequenceNumber()) {
                if (manager.isDedicatedAnnotationsViewer()) {
                    // a dedicated annotations viewer exposes the annotations of all sequences
                } else {
                    continue;
                }
            }
            for (SequenceAnnotationWrapper wrapper : manager.annotations.getAnnotations(i, false)) {
                // Hidden annotations are left out unless the annotation manager is currently
                // showing hidden annotations.
                if (!manager.annotations.isShowingHiddenAnnotations() && wrapper.isHidden()) {
                    continue;
                }
                annotations.add(wrapper);
            }
        }
        return annotations;
    }

    /**
     * Notifies the registered callbacks to discard their references.
     *
     * @param invalidateDocument true iff document references should be discarded.
     * @param invalidateAnnotations true iff visible annotations references should be discarded.
     */
    public void discardCachedReferences(boolean invalidateDocument, boolean invalidateAnnotations) {
        // Every registered callback receives the document flag, even when it is false; the
        // annotations flag only decides whether the controller's visible-annotation cache is
        // cleared.
        for (DiscardReferencesCallback callback : discardReferencesCallbacks) {
            callback.discardReferences(invalidateDocument);
        }
        if (invalidateAnnotations) {
            manager.annotations.discardVisibleAnnotations();
        }
    }

    /**
     * Returns the selected {@link com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper}
     * in a list. If there is no selected annotation then an empty list will be returned.
     *
     * @return a {@link java.util.List} of the selected {@link com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper}s
     */
    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getSelectedAnnotations() {
        Utils.checkSwingThread();
        // The selection manager reports a single selected annotation, so the returned list holds
        // zero or one element.
        SequenceAnnotationWrapper selectedAnnotation = manager.selectionManager.getSelectedAnnotation();
        if(selectedAnnotation == null) {
            return Collections.emptyList();
        } else {
            List<SequenceViewerExtension.SequenceAnnotationWrapper> annotations = new ArrayList<SequenceViewerExtension.SequenceAnnotationWrapper>();
            annotations.add(selectedAnnotation);
            return annotations;
        }
    }

    public String getPreferencesSuffix() {
        return manager.controlsState.getPreferencesSuffix();
    }

    /**
     * Sets the selected {@link com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper}s.
     * An empty list clears the selection.
     *
     * @param selectedAnnotations a {@link java.util.List} of selected {@link com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.SequenceAnnotationWrapper}s
     * @return true
     */
    public boolean setSelectedAnnotations(List<SequenceViewerExtension.SequenceAnnotationWrapper> selectedAnnotations) {
        Utils.checkSwingThread();
        // An empty list clears the selection by setting an empty array of regions.
        if(selectedAnnotations.isEmpty()) {
            manager.selectionManager.setSelectedRegions(new SelectedRegion[] {});
        } else {
            SequenceViewerSelectionState sel;
            // One annotation is cast to this plugin's wrapper class, so an element of another
            // wrapper type would throw ClassCastException; several annotations are handed to
            // selectionForAnnotations as the list.
            if(selectedAnnotations.size()==1) {
                sel = manager.selectionManager.selectionForAnnotation((SequenceAnnotationWrapper) selectedAnnotations.get(0));
            } else {
                sel = manager.selectionManager.selectionForAnnotations(selectedAnnotations);
            }
            manager.selectionManager.setSelectionState(sel, true, false);
        }

        return true;
    }

    /**
     * Edit the selected annotations
     *
     * @return false if nothing is selected, otherwise the result of the edit
     */
    public boolean editSelectedAnnotations() {
        Utils.checkSwingThread();
        List<SelectedRegion> selection = manager.selectionManager.getSelectedRegions();
        // With no selected region nothing is edited and the result is false.
        if(selection.isEmpty()) return false;
        return manager.annotationEditor.editAnnotations(selection);
    }

    /**
     * Extracts the selected annotations.
     *
     * @return true
     */
    public boolean extractSelectedAnnotations() {
        // Extraction works on the viewer's current selection; this always returns true, whatever
        // the extraction does.
        manager.actions.extraction.extract(ExtractType.extract);
        return true;
    }

    /**
     * Translates the selected annotations.
     *
     * @return true
     */
    public boolean translateSelectedAnnotations() {
        manager.actions.extraction.extract(ExtractType.translate);
        return true;
    }

    /** zoom to any selected annotations
     *
     * @return true
     */
    public boolean zoomToSelectedAnnotations() {
        // Zooms this viewer first; a dedicated annotations viewer then sends an outgoing message
        // so other viewers can zoom too, and each attribute is set only when its condition is
        // true.
        manager.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
        if (manager.isDedicatedAnnotationsViewer()) {
            Element zoomElement = new Element("SEQUENCE_VIEWER_ZOOM_TO_SELECTION");
            if (manager.isNucleotide()) {
                zoomElement.setAttribute("SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE", "true");
            }
            if (manager.isAlignment()) {
                zoomElement.setAttribute("SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT", "true");
            }
            manager.sequenceViewer.getOutgoingMessageHandler().handleMessage(zoomElement, "", true);
        }
        return true;
    }

    public boolean deleteSelectedAnnotations() {
        Utils.checkSwingThread();
        // With editing switched on the user is asked how to delete; otherwise only the annotation
        // is removed.
        return manager.editing.deleteSelectedAnnotations(manager.editing.isEditingOn() ?
                SequenceViewerEditing.DeleteAnnotationAction.AskUser : SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
    }

    public int getUngappedIndexOfThisOrNextResidue(int sequenceIndex, int residueIndex, boolean waitForResultIfUnavailable, SimpleListener resultAvailableListener) {
        // Passes straight to the residue model, including the wait flag and the listener.
        return manager.residues.getUngappedIndexOfThisOrNextResidue(sequenceIndex, residueIndex, waitForResultIfUnavailable, resultAvailableListener);
    }


    public int getUngappedIndexOfThisOrPreviousResidue(int sequenceIndex, int residueIndex, boolean waitForResultIfUnavailable, SimpleListener resultAvailableListener) {
        return manager.residues.getUngappedIndexOfThisOrPreviousResidue(sequenceIndex, residueIndex, waitForResultIfUnavailable, resultAvailableListener);
    }


    public int getGappedIndex(int sequenceIndex, int residueIndex, boolean waitForResultIfUnavailable, SimpleListener resultAvailableListener) {
        return manager.residues.getGappedIndex(sequenceIndex, residueIndex, waitForResultIfUnavailable, resultAvailableListener);
    }

    public boolean isAlignmentOrContig() {
        return manager.isAlignment();
    }

    public int getUngappedIndexFromExtractedRegion(int sequenceIndex, int residueIndex, boolean waitForResultIfUnavailable, SimpleListener resultAvailableListener) {
        // When the lookup returns Integer.MIN_VALUE that value goes back to the caller unchanged
        // instead of being mapped to an extracted-region index.
        int ungappedIndex = getUngappedIndexOfThisOrNextResidue(sequenceIndex, residueIndex, waitForResultIfUnavailable, resultAvailableListener);
        if(ungappedIndex==Integer.MIN_VALUE) {
            return ungappedIndex;
        }
        return manager.annotations.getExtractedRegionIndex(sequenceIndex, residueIndex, ungappedIndex);
    }

    public SequenceSelection getSelection() {
        return getSelectionState().toSequenceSelection(manager);
    }

    private SequenceViewerSelectionState getSelectionState() {
        // Central choice between the pinned selection and the live one; getSelection and
        // getSelectionForStatistics both read through it.
        return fixedSelectionState != null ? fixedSelectionState : manager.selectionManager.getSelectionState();
    }

    @Override
    public SequenceSelection getSelectionForStatistics() {
        // A single region that spans sequence rows from -1 up to the sequence count is reported as
        // a selection of documents 0 to count over the same residues. With 5 sequences, rows [-1,
        // 5) become documents [0, 5).
        List<SelectedRegion> selectedRegions = getSelectionState().copyRegions();
        if(selectedRegions.size() == 1) {
            SelectedRegion region = selectedRegions.get(0);
            if(region.getSequences().getMin() == -1 && region.getSequences().getMaxExclusive() == manager.getSequenceCount()) {
                Interval completeDocuments = new Interval(0, manager.getSequenceCount());
                return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                        new SequenceSelection.SelectionInterval(region.getResidues(), completeDocuments, manager.getSequenceType(), manager.getSelectionDocumentType())});
            }
        }
        // Without a directed region, statistics cover every residue of every sequence.
        if(getSelectionState().hasDirectedRegion()) {
            return getSelection();
        } else {
            return getWholeSequenceSelection();
        }
    }

    private SequenceSelection getWholeSequenceSelection() {
        // Residues run from 0 to the controller's maximum length, and sequences from 0 to the
        // sequence count.
        Interval fullDocument = new Interval(0, manager.getMaxLength());
        Interval completeDocuments = new Interval(0, manager.getSequenceCount());
        return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                new SequenceSelection.SelectionInterval(fullDocument, completeDocuments, manager.getSequenceType(), manager.getSelectionDocumentType())});
    }

    public Map<Interval, List<Interval>> getSelectionForAlignmentStatistics() {
        // Passes the pinned state as it is, possibly null, instead of falling back to the live
        // selection as getSelectionState does.
        return manager.sequenceListState.getSelectionForAlignmentStatistics(fixedSelectionState);
    }

    @Override
    public int getMaximumSequenceLength() {
        return manager.maxSequenceLength;
    }

    @Override
    public int getMateExpectedDistance(int sequenceIndex) {
        return manager.pairedReads.getMateExpectedDistance(sequenceIndex);
    }

    @Override
    public int getMateIndex(int sequenceIndex) {
        return manager.pairedReads.getMateIndex(sequenceIndex);
    }

    @Override
    public PairedReadManager getImmutablePairedReadManager() {
        return manager.pairedReads.getImmutablePairedReadManager();
    }
}
