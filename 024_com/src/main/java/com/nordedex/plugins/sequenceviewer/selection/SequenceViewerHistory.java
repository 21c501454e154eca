/*
 * Tracks the viewer's undo/redo history and publishes its current selection to other plugins.
 * recordState captures a SequenceViewerState from the viewer and pushState adds it to a
 * HistoryStack, dropping it if it equals the current entry. undo and redo move the stack index and
 * hand the chosen state to applyState, which restores it to the viewer. Any state the viewer
 * actually ends up in replaces the current entry in place. Stacks are saved to, and restored from,
 * a static map keyed by the viewer's document URNs, so every instance of this class shares that
 * map. Publishing goes through computeSelection and only sends selections that differ from the
 * last one sent.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DebugLog;

/**
 * Maintains the state of the SequenceViewer selection and scroll position
 * Provides the state management for the undo/redo functionality
 * Publishes selection events for other plugins to track to get the selection in the SequenceViewer
 */
public class SequenceViewerHistory {
    private SequenceViewer viewer;
    /**
     * Cleared by undo and redo before they apply a state and checked afterwards; if anything sets
     * it during applyState they throw.
     */
    private boolean allowHistoryIndexChange;
    private boolean selectionFireSuppressed;
    private SequenceViewerState currentState;
    /**
     * Set by markPending and cleared by setCurrentState, together with notifySelection.
     */
    private boolean pendingChange = false;
    private boolean notifySelection = true;

    public void setCurrentState(SequenceViewerState currentState) {
        this.currentState = currentState;
        pendingChange = false;
        notifySelection = true;
    }

    public boolean isPendingChange() {
        return pendingChange;
    }

    public boolean shouldNotify() {
        return notifySelection;
    }

    public void markPending(boolean fireChangeNotification) {
        pendingChange = true;
        this.notifySelection = fireChangeNotification;
    }

    public SequenceViewerState getCurrentState() {
        return currentState;
    }

    /**
     * Ordered list of captured states; index points at the current one and is -1 while the list is
     * empty.
     */
    private static class HistoryStack {
        private final List<SequenceViewerState> states = new ArrayList<>();
        private int index = -1;

        public HistoryStack() {}

        /**
         * Copies each state, so changes to the new stack do not reach the entries of the stack it
         * was copied from.
         */
        public HistoryStack(HistoryStack other) {
            index = other.index;
            for (SequenceViewerState state : other.states) {
                states.add(new SequenceViewerState(state));
            }
        }
    }

    private HistoryStack history = new HistoryStack();

    public SequenceViewerHistory(SequenceViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Clears the history and records the current state.
     */
    public void clearHistory() {
        history.index = -1;
        history.states.clear();
        // Leaves one entry at index 0 holding the viewer's present state.
        recordState(true);
    }

    public void undo() {
        if(history.index <=0 ) {
            return;
        }
        // Records the present view before stepping back, so a change not yet recorded can still be
        // redone. Example: states [A,B] at index 1 with view C; C is appended (index 2), then
        // index drops to 1 and B is applied, leaving C as the redo target.
        recordState(true);
        allowHistoryIndexChange = false;
        history.index--;
        applyState(history.states.get(history.index), false);
        if(allowHistoryIndexChange) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void redo() {
        if(history.index >= history.states.size() - 1) {
            return;
        }
        // Unlike undo, nothing is recorded first.
        allowHistoryIndexChange = false;
        history.index++;
        applyState(history.states.get(history.index), false);
        if(allowHistoryIndexChange) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void flush() {
    }


    public void recordState(boolean fireChangeNotification) {
        SequenceViewerState currentState = SequenceViewerState.capture(viewer);
        if(currentState == null) {
            return;
        }
        // Stores the live stack object, not a copy, so the saved entry also sees the push below.
        saveHistory();
        pushState(currentState, true, fireChangeNotification);
        viewer.listeners.fireSelectedAnnotationsChangedListeners();
    }

    public void logHistory(int logLevel, String message) {
        // Both lines are logged one level above the level given.
        DebugLog.log(logLevel+1,  message + " history contains " + history.states.size() + " and is currently at index " + history.index);
        DebugLog.log(logLevel+1, DebugLog.formatList(history.states));
    }

    private void pushState(SequenceViewerState sequenceViewerState, boolean atEndOfHistory, boolean fireChangeNotification) {
        // A state equal to the current entry is not stored again. Equality only compares zoom,
        // scroll position and selection.
        if(history.index== -1 || !(sequenceViewerState.equals(history.states.get(history.index)))) {

            // applyState passes false here so the viewer's actual state replaces the current entry
            // instead of adding a new one.
            if(!atEndOfHistory && history.index != -1) {
                history.states.set(history.index, sequenceViewerState);
            }
            else {
                // Appending after an undo first discards every redo entry past index.
                for(int i = history.states.size() - 1; i > history.index; i--) {
                    history.states.remove(i);
                }
                history.states.add(sequenceViewerState);
                history.index++;
            }

            viewer.viewerPainter.refresh();

            if (fireChangeNotification) {
                publishSelection();
            }
        } else {
            // Equal states still publish; publishSelection itself skips unchanged selections.
            if (fireChangeNotification) {
                publishSelection();
            }
        }
    }

    /**
     * Last selection sent; publishSelection compares against it to avoid resending the same
     * selection.
     */
    private SequenceSelection lastSelection = null;

    /**
     * Convert a sequence index in the current sequence selection to a SequenceIndex that includes the viewer's
     * sequence key and offset.
     *
     * @param sequenceIndex the index into the current sequence selection
     * @return a SequenceIndex object with the resolved sequence index, the sequence key and the offset
     */
    public SequenceSelection.SequenceIndex toSequenceIndex(int sequenceIndex) {
        final int selectedSequenceIndex = viewer.getSelectedSequenceIndex();
        // A selected sequence takes priority; the argument is used only when no sequence is
        // selected (negative index).
        int sequenceIndexToUse = selectedSequenceIndex >= 0 ? selectedSequenceIndex : viewer.findSequenceIndex(sequenceIndex);
        return new SequenceSelection.SequenceIndex(sequenceIndexToUse, viewer.getSequenceKey(), viewer.getSequenceIndexOffset());
    }

    /**
     * Publishes the selection in the SequenceViewer if it has changed since it was last published.
     */
    public void publishSelection() {
        if(viewer.updateSuppression.isUpdatesSuppressed()) {
            return;
        }
        SequenceSelection selection = computeSelection();
        // A null selection is never sent and leaves lastSelection unchanged.
        if(selection!= null && !selection.equals(lastSelection)) {
            lastSelection = selection;
            viewer.messageTarget.getOutgoingMessageHandler().setSequenceSelection(lastSelection, viewer.messageTarget.getClass().getName());
        }
    }

    public SequenceSelection computeSelection() {
        if (viewer.isEmptySelection()) {
            return null;
        }
        TrackedAnnotation trackedAnnotation = viewer.selectionModel.getCurrentAnnotation();
        // A tracked annotation with a valid document index is published alone, and selected
        // regions are ignored.
        if (trackedAnnotation != null && trackedAnnotation.getDocumentIndex() >= 0) {
            int documentIndex = trackedAnnotation.getDocumentIndex();
            SequenceSelection.SequenceIndex sequenceIndex = toSequenceIndex(documentIndex);
            return new SequenceSelection(sequenceIndex, trackedAnnotation.getAnnotation(true));
        }
        else {
            SequenceViewerSelectionState currSelection = viewer.selectionModel.getSelection();
            List<SequenceSelection.SelectionInterval> selections = new ArrayList<>();
            List<SelectedRegion> selectedRegions = currSelection.getSelectedRegions();
            // Very large selections give null, so nothing is published for them.
            if(selectedRegions.size() > 10000) {
                return null;
            }
            for(SelectedRegion region : selectedRegions) {
                region = viewer.regionMapper.mapRegion(region);
                // With an active or full selection, each position in the region becomes its own
                // interval, which is why region length is capped at 10000 first.
                if(viewer.getActiveSelection()!=null || viewer.selectionFilter.isFullSelection()) {
                    SequenceSelection.SelectionInterval interval;
                    if (region.getInterval().getLength() > 10000) {
                        return null;
                    }
                    for (int position : region.getInterval()) {
                        // Positions of -1 have no index in the sequence and are skipped.
                        if (position == -1) {
                            continue;
                        }
                        SequenceSelection.SequenceIndex sequenceIndex = toSequenceIndex(position);
                        int correspondingAlignedPosition = region.getSequenceIndex();
                        interval = new SequenceSelection.SelectionInterval(sequenceIndex, correspondingAlignedPosition);
                        selections.add(interval);
                    }
                }
                else {
                    Interval interval = region.getInterval();
                    if ((interval.getLength() > 10000)) {
                        return null;
                    }
                    // A region starting at -1 that covers only that slot is dropped; otherwise its
                    // start moves to 0 and its end is kept, e.g. min -1 with maxExclusive 5
                    // becomes Interval(0, 5).
                    if(interval.getMin() == -1) {
                        if(interval.getLength() == 1) {
                            continue;
                        }
                        interval = new Interval(
                                0,
                                interval.getMaxExclusive()
                        );
                    }
                    int sequenceViewerIndex = region.getSequenceIndex();

                    SequenceSelection.SelectionInterval toAdd = new SequenceSelection.SelectionInterval(sequenceViewerIndex, interval, viewer.getSequenceKey(), viewer.getSequenceIndexOffset());
                    selections.add(toAdd);
                }

            }

            return new SequenceSelection(selections);
        }
    }

    /**
     * Needed to compare if anything has changed since we last fired the change event
     */
    public void setLastSelection(SequenceSelection lastSelection) {
        this.lastSelection = lastSelection;
    }

    public boolean canUndo() {
        // Same bounds that undo and redo check before doing anything.
        return history.index > 0;
    }

    public boolean canRedo() {
        return history.index < history.states.size() - 1;
    }

    /**
     * Static, so histories outlive a viewer and are found again by any viewer showing an equal
     * list of documents.
     */
    private static final Map<List<URN>, HistoryStack> savedHistories = new HashMap<>();

    public void restoreHistory() {
        List<URN> key = viewer.getDocumentUrns();
        HistoryStack savedHistory = savedHistories.get(key);
        if(savedHistory != null) {
            // Works on a copy, so later pushes change the saved stack only after the next
            // saveHistory.
            history = new HistoryStack(savedHistory);
        }
    }
    
    /**
     * applyState without losing undo stack
     */
    public void applyState(SequenceViewerState state, boolean isSequenceViewerUsable) {
        // Restores, then captures again, because the viewer may not land exactly on the requested
        // state, e.g. after a scroll start is clamped.
        SequenceViewerState.restore(viewer, state, isSequenceViewerUsable);
        SequenceViewerState oldState = SequenceViewerState.capture(viewer);
        if(oldState != null && !oldState.equals(state)) {
            // No selection is published when firing is suppressed, or when this is a dedicated
            // extension viewer and the caller passes isSequenceViewerUsable as true.
            pushState(oldState, false, !isSelectionFireSuppressed() && !(viewer.listeners.isDedicatedExtensionViewer() && isSequenceViewerUsable));
        }
    }

    public void saveHistory() {
        // Keys are copied so later changes to the viewer's URN list cannot alter a map key.
        List<URN> key = copyUrns(viewer.getDocumentUrns());
        savedHistories.put(key, history);
    }

    private List<URN> copyUrns(List<URN> urns) {
        List<URN> copy = new ArrayList<>();
        for (URN urn : urns) {
            copy.add(new URN(urn));
        }
        return copy;
    }

    public void setSelectionFireSuppressed(boolean suppressed) {
        this.selectionFireSuppressed = suppressed;
    }

    public boolean isSelectionFireSuppressed() {
        return selectionFireSuppressed;
    }
}
