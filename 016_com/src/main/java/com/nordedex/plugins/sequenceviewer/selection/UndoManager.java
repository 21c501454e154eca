/*
 * Keeps a linear undo/redo history of viewer snapshots and hands the viewer's current sequence
 * selection to its outgoing message handler. recordState captures a snapshot and pushState appends
 * it, dropping redo entries, while undo and redo move the index and reapply a stored snapshot
 * through applyState. Histories live in a static map keyed by contig URNs, so a viewer showing the
 * same contigs can resume one via restoreHistory.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRecord2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the undo/redo stack for the SequenceViewer and publishes its selection.
 */
public class UndoManager {
    private SequenceViewerController viewer;
    private boolean allowHistoryIndexChange;
    private boolean ignoreSelectionChanges;

    public UndoManager(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    public void undo() {
        if(history.index <= 0){
            return;
        }
        // Records the current view first: with states [A,B] at index 1 and an unrecorded view C, C
        // is appended at index 2 and undo applies B; if the view still equals B, undo applies A.
        recordState(true);
        // Cleared here and checked after applyState; an exception follows if anything set it to
        // true meanwhile.
        allowHistoryIndexChange = false;
        history.index = history.index - 1;
        applyState(history.states.get(history.index), false);
        if(allowHistoryIndexChange) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void redo() {
        if(history.index >= history.states.size() - 1){
            return;
        }
        allowHistoryIndexChange = false;
        history.index = history.index + 1;
        // Unlike undo, the current view is not recorded first, so changes since the last snapshot
        // are overwritten by the redone state.
        applyState(history.states.get(history.index), false);
        if(allowHistoryIndexChange) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void onViewChanged() {

    }

    public void recordState(boolean publishSelectionState) {
        SequenceViewerState newState = SequenceViewerState.get(viewer);
        if(newState == null){
            return;
        }
        // Stores this stack object itself, not a copy, so the push that follows is also visible
        // through the saved map.
        saveHistory();
        pushState(newState, true, publishSelectionState);
    }

    private void pushState(SequenceViewerState newState, boolean isNewState, boolean publishSelection){

        // An equal snapshot leaves the stack untouched and only optionally republishes the
        // selection.
        if(history.index == -1 || !newState.equals(history.states.get(history.index))) {
            // States [A,B,C] at index 0 plus a new D give [A,D] at index 1. States adjusted by
            // applyState instead overwrite the current entry, keeping the length.
            if(isNewState || history.index == -1) {
                // Remove all states after the current state
                for(int i = history.states.size() - 1; i > history.index; --i){
                    history.states.remove(i);
                }
                history.states.add(newState);
                history .index = history.index + 1;
            } else {
                history.states.set(history.index, newState);
            }
            viewer.updater.notifyChanged();
        }else{
            if(publishSelection){
                publishSelection();
            }
            return;
        }

        if(publishSelection){
            publishSelection();
        }
    }

    private SequenceSelection lastSequenceSelection = null;

    public void publishSelection() {
        if(viewer.editingModel.isEditing()){
            return;
        }
        SequenceSelection seqSelection;
        AnnotationRecord2 annotation = viewer.selectionModel.getSelectedAnnotation();
        // A selected annotation on a real sequence wins; index -1 marks the consensus, which falls
        // through to the region-based selection.
        if(annotation != null && annotation.getSequenceIndex() >= 0){
            seqSelection = new SequenceSelection(viewer.getOriginalSequence(annotation.getSequenceIndex()), annotation.getResidueInterval());
        }else{
            SequenceViewerSelectionState selectionState = viewer.selectionModel.copySelectionState();
            List<SequenceSelection.SelectionInterval> selectedRanges = new ArrayList<SequenceSelection.SelectionInterval>();
            for (SelectedRegion r : selectionState.getSelectedRegions()) {
                SelectedRegion selectedRegion = viewer.gapFilter.removeGaps(r);
                if (selectedRegion.getSelectedSequences().getLength() > 10000) {
                    // One oversized region abandons the whole publication and leaves
                    // lastSequenceSelection unchanged.
                    return;  // Don't publish selections of more than 10,000 sequences
                }
                for (Integer sequenceIndex : selectedRegion.getSelectedSequences()) {
                    if(sequenceIndex == -1) continue; // skip the consensus sequence
                    selectedRanges.add(new SequenceSelection.SelectionInterval(selectedRegion.getSelectedResidues(), viewer.getDisplaySequence(sequenceIndex)));
                }
            }
            seqSelection = new SequenceSelection(selectedRanges);
        }
        if(seqSelection.equals(lastSequenceSelection)) {
            return; //don't publish twice in succession
        }
        lastSequenceSelection = seqSelection;
        viewer.viewer.getOutgoingMessageHandler().setSequenceSelection(lastSequenceSelection, viewer.viewer.getClass().getName());
    }

    /**
     * Sets the baseline for the repeat check, so a selection equal to it is not published.
     */
    public void setLastSequenceSelection(SequenceSelection selection){
        lastSequenceSelection = selection;
    }

    public boolean canUndo() {
        return history.index > 0;
    }
    public boolean canRedo() {
        return history.index < history.states.size() - 1;
    }

    /**
     * index points at the current entry and stays -1 only while states is empty; the copy
     * constructor duplicates each state, so the copy shares no state objects.
     */
    private static class HistoryStack {
        private final List<SequenceViewerState> states = new ArrayList<SequenceViewerState>();
        private int index = -1;

        public HistoryStack() {
        }

        public HistoryStack(HistoryStack copy) {
            this.index = copy.index;
            for(SequenceViewerState state : copy.states){
                states.add(new SequenceViewerState(state));
            }
        }
    }

    private HistoryStack history = new HistoryStack();

    /**
     * Shared by every UndoManager; List.equals compares element by element, so a fresh list of
     * equal URNs finds the entry.
     */
    private static final Map<List<URN>, HistoryStack> savedHistories = new HashMap<List<URN>, HistoryStack>();
    public void restoreHistory() {
        List<URN> contigNaturalUrns = viewer.getContigUrns();
        HistoryStack h = savedHistories.get(contigNaturalUrns);
        if(h != null){
            // Works on a copy, so later pushes change this stack and not the saved one until
            // saveHistory stores it again.
            history = new HistoryStack(h);
        }
    }

    public void applyState(SequenceViewerState state, boolean scrollCenter) {
        SequenceViewerState.set(viewer, state, scrollCenter);
        //applying a state may adjust the view, so record the adjusted state in place of the current one
        SequenceViewerState adaptedState = SequenceViewerState.get(viewer);
        // Compares with the requested state, not the stack; publishing then happens only when
        // selection changes are not ignored.
        if(adaptedState != null && !adaptedState.equals(state)) {
            pushState(adaptedState, false, !isIgnoreSelectionChanges());
        }
    }

    public void saveHistory() {
        // The key is a new list of new URN objects rather than the list getContigUrns returned.
        List<URN> urns = copyUrns(viewer.getContigUrns());
        savedHistories.put(urns, history);
    }

    private List<URN> copyUrns(List<URN> urns) {
        List<URN> toReturn = new ArrayList<URN>();
        for(URN urn : urns){
            toReturn.add(new URN(urn));
        }
        return toReturn;
    }

    public void setIgnoreSelectionChanges(boolean ignoreSelectionChanges) {
        this.ignoreSelectionChanges = ignoreSelectionChanges;
    }

    public boolean isIgnoreSelectionChanges() {
        return ignoreSelectionChanges;
    }
}
