/*
 * Exposes a sequence viewer's state to viewer extensions through the PropertyRetrieverAndEditor
 * contract, forwarding nearly every query and action to the shared SequenceViewerManager and its
 * helpers. Its own state is small: nucleotide and amino acid frequencies that read as unavailable
 * until a caller sets them, an optional fixed selection state that replaces the manager's live
 * selection in selection queries, and callbacks collected by getVisibleAnnotations that
 * discardReferences later invokes. Several annotation methods assert they are on the Swing thread.
 * The index conversion methods pass the caller's calculateIfRequired flag and listener straight to
 * the residues helper.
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
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIdentifier;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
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

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.NucleotideState;

import org.apache.commons.lang3.Validate;
import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class SequenceViewerPropertyRetriever extends SequenceViewerExtension.PropertyRetrieverAndEditor {

    private final SequenceViewerManager manager;
    /**
     * May be null; currentSelectionState then falls back to the manager's live selection.
     */
    private final SequenceViewerSelectionState fixedSelectionState;
    /**
     * Both frequency fields start as the unavailable placeholders and change only through the
     * setters below.
     */
    private SequenceViewerExtension.StateFrequencies<NucleotideState> nucleotideFrequencies = SequenceViewerExtension.StateFrequencies.forNucleotidesUnavailable();
    private SequenceViewerExtension.StateFrequencies<AminoAcidState> aminoAcidFrequencies = SequenceViewerExtension.StateFrequencies.forAminoAcidsUnavailable();
    /**
     * A LinkedHashSet, so a callback passed more than once is stored once and callbacks run in
     * registration order.
     */
    private Set<DiscardReferencesCallback> discardCallbacks = new LinkedHashSet<>();

    public SequenceViewerPropertyRetriever(SequenceViewerManager manager, SequenceViewerSelectionState fixedSelectionState) {
        this.manager = manager;
        this.fixedSelectionState = fixedSelectionState;
    }

    @Override
    public SequenceViewerExtension.StateFrequencies<NucleotideState> getNucleotideFrequencies() {
        return nucleotideFrequencies;
    }

    @Override
    public SequenceViewerExtension.StateFrequencies<AminoAcidState> getAminoAcidFrequencies() {
        return aminoAcidFrequencies;
    }

    public void setNucleotideFrequencies(SequenceViewerExtension.StateFrequencies<NucleotideState> nucleotideFrequencies) {
        // Validate.notNull throws NullPointerException on null, so the getters never return null.
        this.nucleotideFrequencies = Validate.notNull(nucleotideFrequencies);
    }

    public void setAminoAcidFrequencies(SequenceViewerExtension.StateFrequencies<AminoAcidState> aminoAcidFrequencies) {
        this.aminoAcidFrequencies = Validate.notNull(aminoAcidFrequencies);
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument(int sequenceIndex) {
        return manager.getDocumentAt(sequenceIndex, false, false);
    }

    /**
     * @return list of all the {@link com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument} objects displayed in the viewer
     * @see #getAnnotatedPluginDocument(int)
     */
    public List<AnnotatedPluginDocument> getAnnotatedPluginDocuments() {
        // A read-only list over the manager's array; any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(Arrays.asList(manager.getDocuments()));
    }

    @Override
    public String getSequenceName(int sequenceIndex) {
        return manager.sequenceNames.getName(sequenceIndex);
    }

    public SequenceDocument getOriginalSequenceDocument(int sequenceIndex) {
        return manager.getOriginalSequence(sequenceIndex);
    }

    @Override
    public boolean isReferenceSequnece(int sequenceIndex) {
        return manager.referenceSequence.isReference(sequenceIndex);
    }

    @Override
    public int getReferenceSequenceIndex() {
        return manager.referenceSequence.getIndex();
    }

    @Override
    public boolean isTrimmed(int sequenceIndex, int index) {
        return manager.annotationsManager.isTrimmed(sequenceIndex, index);
    }

    @Override
    public int getLeadingTrimLength(int sequenceIndex) {
        // Distance from the sequence's start offset to the leading trim boundary, clamped at zero:
        // boundary 10 with offset 4 gives 6, boundary 2 with offset 4 gives 0.
        int length = manager.annotationsManager.getLeadingTrimBoundary(sequenceIndex) - manager.residues.getStartOffset(sequenceIndex);
        return length < 0 ? 0 : length;
    }

    @Override
    public int getTrailingTrimLength(int sequenceIndex) {
        // Same clamping at the trailing end: boundary 50 with end offset 45 gives 5, and any
        // negative difference gives 0.
        int length = manager.annotationsManager.getTrailingTrimBoundary(sequenceIndex) - manager.residues.getEndOffset(sequenceIndex);
        return length < 0 ? 0 : length;
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int sequenceIndex) {
        return manager.nucleotideGraphs.getGraph(sequenceIndex);
    }

    @Override
    public boolean isReversedSequence(int sequenceIndex) {
        return manager.sequenceNames.isReversed(sequenceIndex);
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        return manager.residues.endGapsManager;
    }


    @Override
    public SequenceCharSequence getSequenceCharSequence(int sequenceIndex) {
        // Per the assertion message, index -1 asks for the complete consensus, which is allowed
        // only off the event dispatch thread; the check runs only with assertions enabled.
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
        return manager.sequenceVisibility.isCircular(sequenceIndex);
    }

    @Override
    public int getCircularAlignmentLength() {
        return manager.getDisplayLength();
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return manager.editing.isFreeEndGaps();
    }

    @Override
    public int getNumberOfMappedLocations(int sequenceIndex) {
        return manager.colorHelper.getMappedLocationCount(sequenceIndex);
    }

    @Override
    public int getMappingQuality(int sequenceIndex) {
        return manager.colorHelper.getMappingQuality(sequenceIndex);
    }

    public int getNumberOfTracks(int sequenceIndex) {
        return manager.annotationsManager.getTrackSet(sequenceIndex).getTracks().size();
    }

    public String getTrackName(int sequneceIndex,  int trackIndex) {
        // A negative track index returns null without a lookup.
        if(trackIndex < 0) {
            return null;
        }
        return manager.annotationsManager.getTrack(
                new AnnotationIdentifier(sequneceIndex, trackIndex, -1)).getName();
    }

    public boolean isDedicatedExtensionViewer() {
        return manager.viewerContext.getDedicatedExtensionFactory() != null;
    }

    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getAllAnnotationsOfType(String type) {
        List<SequenceViewerExtension.SequenceAnnotationWrapper> results = new ArrayList<>(manager.annotationsManager.getAnnotationsOfType(type, true));
        // A request for primer_bind also returns primer_bind_reverse annotations, appended after
        // the forward ones.
        if(type.equals("primer_bind")) {
            results.addAll(manager.annotationsManager.getAnnotationsOfType("primer_bind_reverse", true));
        }
        return results;
    }

    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getVisibleAnnotations(DiscardReferencesCallback discardReferencesCallback) {
        Utils.assertSwingThread();
        // The callback is kept for discardReferences; a null callback still gets the annotation
        // list but nothing is stored.
        if(discardReferencesCallback != null) {
            discardCallbacks.add(discardReferencesCallback);
        }
        List<SequenceViewerExtension.SequenceAnnotationWrapper> results = new ArrayList<>();
        for (Integer title : manager.annotationsManager.getAnnotatedSequenceIndices()) {
            // Sequences above the first visible one are skipped, except in a linked viewer, where
            // every annotated sequence is included.
            if (title < manager.getFirstVisibleSequenceIndex() && !manager.isLinkedViewer()) {
                continue;
            }
            for (SequenceAnnotationWrapper wrapper : manager.annotationsManager.getAnnotations(title, false, true)) {
                // Hidden annotations are dropped unless the manager is set to show hidden
                // annotations.
                if (!manager.annotationsManager.isShowingHiddenAnnotations()) {
                    if (wrapper.isHidden()) {
                        continue;
                    }
                }
                results.add(wrapper);
            }
        }
        return results;
    }

    public void discardReferences(boolean includeOriginals, boolean notify) {
        // Every callback gathered by getVisibleAnnotations is invoked; the annotations manager is
        // refreshed only when notify is true.
        for(DiscardReferencesCallback callback : discardCallbacks) {
            callback.discardReferences(includeOriginals);
        }
        if(notify) {
            manager.annotationsManager.refresh();
        }
    }

    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getSelectedAnnotations() {
        Utils.assertSwingThread();
        // The manager reports a single selected annotation, so the list holds at most one element.
        SequenceAnnotationWrapper wrapper = manager.selectionManager.getSelectedAnnotation();
        if(wrapper == null) {
            return Collections.emptyList();
        }
        else {
            List<SequenceViewerExtension.SequenceAnnotationWrapper> toReturn = new ArrayList<>();
            toReturn.add(wrapper);
            return toReturn;
        }
    }

    public String getPreferencesSuffix() {
        return manager.controlsState.getSuffix();
    }

    public boolean setSelectedAnnotations(List<SequenceViewerExtension.SequenceAnnotationWrapper> wrappers) {
        Utils.assertSwingThread();
        // An empty list clears the selection by setting zero selected regions.
        if(wrappers.isEmpty()) {
            manager.selectionManager.setSelectedRegions(new SelectedRegion[0]);
        }
        else {
            SequenceViewerSelectionState selectionState;
            if(wrappers.size() == 1) {
                // The lone wrapper is cast to the viewer's own SequenceAnnotationWrapper, so
                // callers must pass wrappers obtained from this viewer; any other implementation
                // throws ClassCastException.
                selectionState = manager.selectionManager.selectionStateFor((SequenceAnnotationWrapper) wrappers.get(0));
            }
            else {
                selectionState = manager.selectionManager.selectionStateForAll(wrappers);
            }
            manager.selectionManager.setSelectionState(selectionState, true, false);
        }
        // Returns true on every path.
        return true;
    }

    public boolean editSelectedAnnotations() {
        Utils.assertSwingThread();
        List<SequenceAnnotationWrapper> selectedAnnotations = manager.selectionManager.getSelectedAnnotations();
        // Nothing selected returns false without calling the selection tracker.
        if(selectedAnnotations.isEmpty()) {
            return false;
        }
        return manager.selectionTracker.editAnnotations(selectedAnnotations);
    }

    public boolean extractSelectedAnnotations() {
        // Extraction and translation share one action, differing only in the ExtractType passed;
        // both methods return true whatever the action does.
        manager.actionsManager.extractAction.perform(ExtractType.extract);
        return true;
    }

    public boolean translateSelectedAnnotations() {
        manager.actionsManager.extractAction.perform(ExtractType.translate);
        return true;
    }

    public boolean zoomToSelectedAnnotations() {
        manager.zoom.zoomToSelection(SequenceViewerZoom.AllowedZoom.ANY);
        // A linked viewer also sends a zoom message to its peers; the nucleotide and alignment
        // attributes are added only when true, so their absence marks the false case.
        if(manager.isLinkedViewer()) {
            Element e = new Element("SEQUENCE_VIEWER_ZOOM_TO_SELECTION");
            if(manager.isNucleotide()) {
                e.setAttribute("SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_NUCLEOTIDE", "true");
            }
            if(manager.isAlignment()) {
                e.setAttribute("SEQUENCE_VIEWER_ZOOM_TO_SELECTION_IS_ALIGNMENT", "true");
            }
            manager.sequenceViewer.getOutgoingMessageHandler().handleMessage(
                    e, "", true
            );
        }
        return true;
    }

    public boolean deleteSelectedAnnotations() {
        Utils.assertSwingThread();
        // When the viewer is set to delete bases along with annotations, the user is asked;
        // otherwise only the annotations are deleted.
        return manager.editing.deleteAnnotations(manager.editing.isDeleteBasesWhenAnnotationDeleted() ? SequenceViewerEditing.DeleteAnnotationAction.AskUser : SequenceViewerEditing.DeleteAnnotationAction.DeleteAnnotationOnly);
    }

    public int getUngappedIndexOfThisOrNextResidue(int sequenceIndex, int indexWithGaps, boolean calculateIfRequired, SimpleListener dataCalculatedListener) {
        return manager.residues.ungappedIndexOfThisOrNext(sequenceIndex, indexWithGaps, calculateIfRequired, dataCalculatedListener);
    }

    public int getUngappedIndexOfThisOrPreviousResidue(int sequenceIndex, int indexWithGaps, boolean calculateIfRequired, SimpleListener dataCalculatedListener) {
        return manager.residues.ungappedIndexOfThisOrPrevious(sequenceIndex, indexWithGaps, calculateIfRequired, dataCalculatedListener);
    }

    public int getGappedIndex(int sequenceIndex, int ungappedIndex, boolean calculateIfRequired, SimpleListener dataCalculatedListener) {
        return manager.residues.gappedIndex(sequenceIndex, ungappedIndex, calculateIfRequired, dataCalculatedListener);
    }

    @Override
    public boolean isAlignmentOrContig() {
        return manager.isAlignment();
    }

    public int getUngappedIndexFromExtractedRegion(int sequenceIndex, int positionWithGap, boolean calculateIfRequired, SimpleListener dataCalculatedListener) {
        int firstUngappedBase = getUngappedIndexOfThisOrNextResidue(sequenceIndex, positionWithGap, calculateIfRequired, dataCalculatedListener);
        // Integer.MIN_VALUE is returned unchanged, skipping the extracted-region step when the
        // first conversion yields no index.
        if(firstUngappedBase == Integer.MIN_VALUE) {
            return firstUngappedBase;
        }
        return manager.annotationsManager.ungappedIndexFromExtractedRegion(sequenceIndex, positionWithGap, firstUngappedBase, dataCalculatedListener);
    }

    public SequenceSelection getSelection() {
        return currentSelectionState().toSequenceSelection(manager);
    }

    private SequenceViewerSelectionState currentSelectionState() {
        // A fixed state, when given, wins over whatever the user currently has selected.
        return fixedSelectionState != null ? fixedSelectionState : manager.selectionManager.getSelectionState();
    }

    @Override
    public SequenceSelection getSelectionForStatistics() {
        List<SelectedRegion> regions = currentSelectionState().getSelectedRegions();
        // A single region whose sequence interval runs from -1 to the sequence count is rebuilt
        // with rows 0 to the count: with 5 sequences, [-1, 5) becomes [0, 5) with the same residue
        // interval.
        if(regions.size() == 1) {
            SelectedRegion region = regions.get(0);
            if(region.getSequenceInterval().getMin() == -1 && region.getSequenceInterval().getMaxExclusive() == manager.getSequenceCount()) {
                // A single region spanning from -1 to the sequence count covers all sequences
                Interval sequenceRegion = new Interval(0, manager.getSequenceCount());
                return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                        new SequenceSelection.SelectionInterval(region.getResidueInterval(), sequenceRegion, manager.getSequenceType(), manager.getSequenceSelectionType())
                });
            }
        }
        // Any other selection is returned as is; with no selection the statistics cover
        // everything.
        if(currentSelectionState().hasSelection()) {
            return getSelection();
        }

        return getWholeSequenceSelection();
    }

    private SequenceSelection getWholeSequenceSelection() {
        // Residues run from 0 to the manager's scroll minimum and rows from 0 to the sequence
        // count.
        Interval annotationRegion = new Interval(0, manager.getScrollMinimum());
        Interval sequenceRegion = new Interval(0, manager.getSequenceCount());
        return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                new SequenceSelection.SelectionInterval(annotationRegion, sequenceRegion, manager.getSequenceType(), manager.getSequenceSelectionType())
        });
    }

    public Map<Interval, List<Interval>> getSelectionForAlignmentStatistics() {
        // Passes the fixed state directly, including null, rather than using
        // currentSelectionState.
        return manager.graphs.getSelectedIntervals(fixedSelectionState);
    }

    @Override
    public int getMaximumSequenceLength() {
        return manager.maxSequenceLength;
    }

    @Override
    public int getMateExpectedDistance(int seqIndex) {
        return manager.pairedReads.getMateExpectedDistance(seqIndex);
    }

    @Override
    public int getMateIndex(int seqIndex) {
        return manager.pairedReads.getMateIndex(seqIndex);
    }

    @Override
    public PairedReadManager getImmutablePairedReadManager() {
        return manager.pairedReads.getImmutablePairedReadManager();
    }
}
