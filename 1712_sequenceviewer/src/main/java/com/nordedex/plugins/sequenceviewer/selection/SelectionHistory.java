/*
 * Keeps an undo and redo history of captured viewer states, and turns the viewer's current
 * selection into a SequenceSelection that is sent to the outgoing message handler. recordState
 * captures the viewer, files the history in a static map keyed by the viewer's document URNs, and
 * pushes the new state. undo and redo move the index and re-apply a stored state through
 * applyState. If the restored viewer differs from the stored state, applyState overwrites the
 * current entry with what was actually captured. notifySelectionChanged sends a selection only
 * when the viewer is not editing and the selection differs from the last one sent.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SelectionMessageHandler;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectionHistory {
    private SequenceViewerManager viewer;
    /**
     * When true, applyState pushes the state it captured without sending a selection to other
     * viewers.
     */
    private boolean selectionUpdatesSuspended;
    private SequenceViewerState currentState;
    /**
     * Reset to false by setCurrentState and set to true by setSelectionChangeEnabled, so it shows
     * whether the enabled flag was changed since the last state was set.
     */
    private boolean userChanged = false;
    private boolean selectionChangeEnabled = true;

    public void setCurrentState(SequenceViewerState currentState) {
        this.currentState = currentState;
        this.userChanged = false;
        this.selectionChangeEnabled = true;
    }

    public boolean isUserChanged() {
        return userChanged;
    }

    public boolean isSelectionChangeEnabled() {
        return selectionChangeEnabled;
    }

    public void setSelectionChangeEnabled(boolean selectionChangeEnabled) {
        this.userChanged = true;
        this.selectionChangeEnabled = selectionChangeEnabled;
    }

    public SequenceViewerState getCurrentState() {
        return currentState;
    }

    /**
     * Holds the list of states and the position of the current one; an index of -1 means the list
     * is empty.
     */
    private static class HistorySnapshot {
        private final List<SequenceViewerState> states = new ArrayList<SequenceViewerState>();
        private int index = -1;

        public HistorySnapshot() {
        }

        /**
         * Each state is copied with the SequenceViewerState copy constructor, so changes to the
         * new snapshot do not reach the states of the one it copies.
         */
        public HistorySnapshot(HistorySnapshot copy) {
            this.index = copy.index;
            for (SequenceViewerState state : copy.states) {
                states.add(new SequenceViewerState(state));
            }
        }
    }

    private HistorySnapshot history = new HistorySnapshot();

    public SelectionHistory(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * After the reset, the current view is recorded as the first entry, so a successful push
     * leaves the index at 0.
     */
    public void clearHistory() {
        history.index = -1;
        history.states.clear();
        recordState(true);
    }

    public void undo() {
        // Index 0 or -1 means there is no earlier state to return to.
        if (history.index <= 0)
            return;

        // record the current state first so that redo can return to it
        recordState(true);
        allowNextStateChangeToChangeHistoryIndex = false;
        history.index--;
        // Passing false applies the state without the immediate restore; any correction that
        // applyState makes replaces the current entry instead of appending a new one.
        applyState(history.states.get(history.index), false);
        if (allowNextStateChangeToChangeHistoryIndex) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void redo() {
        // Redo is possible only while entries exist beyond the index; recordState with a changed
        // state truncates those entries.
        if (history.index >= history.states.size() - 1)
            return;
        allowNextStateChangeToChangeHistoryIndex = false;
        history.index++;
        applyState(history.states.get(history.index), false);
        if (allowNextStateChangeToChangeHistoryIndex) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }
    }

    public void flushPending() {
    }

    private boolean allowNextStateChangeToChangeHistoryIndex;

    public void recordState(boolean scrolled) {
        // A null capture leaves the history untouched and fires no listeners.
        SequenceViewerState state = SequenceViewerState.capture(viewer);
        if (state == null)
            return;

        // The history is filed under the viewer's URNs before the push. The map holds this same
        // snapshot object, so the push below is also visible there.
        saveHistory();

        pushState(state, true, scrolled);
        viewer.propertyRetriever.fireSelectedAnnotationsChangedListeners();
    }

    public void logHistory(int level, String name) {
        DebugLog.log(level + 1, name + " history contains " + history.states.size() + " and is currently at index " + history.index);
        DebugLog.log(level + 1, DebugLog.describe(history.states));
    }

    private void pushState(SequenceViewerState newState, boolean forceIndexChange, boolean scrolled) {
        // A state equal to the current entry is not added again, but it still triggers a selection
        // notification when scrolled is true.
        if (history.index != -1 && newState.equals(history.states.get(history.index))) {
            if (scrolled) {
                notifySelectionChanged();
            }
            return;
        }

        // The list and index change only while viewer.scrolled is set; otherwise the state is
        // dropped, but the actions are still refreshed.
        if (viewer.scrolled) {
            // A forced push, or a push onto an empty list, discards every entry after the index
            // and appends. For example, with [A,B,C] at index 1, pushing D gives [A,B,D] at index
            // 2. An unforced push replaces the entry at the index in place.
            if (forceIndexChange || history.index == -1) {
                // truncate any future states
                for (int i = history.states.size() - 1; i > history.index; i--)
                    history.states.remove(i);
                history.states.add(newState);
                history.index++;
            }
            else  {
                history.states.set(history.index, newState);
            }
        }
        viewer.actions.refreshActions();
        if (scrolled)
            notifySelectionChanged();
    }

    /**
     * The last selection sent; notifySelectionChanged compares against it so that an identical
     * selection is not sent twice.
     */
    private SequenceSelection lastSelection = null;

    /**
     * Converts a sequence index in this viewer to a SequenceSelection.SequenceIndex.
     *
     * @param originalSequenceIndex the index of the selection
     * @return the SequenceIndex for the given index
     */
    public SequenceSelection.SequenceIndex toSequenceIndex(int originalSequenceIndex) {
        // A non-negative current index is used as is and ignores the argument.
        int sequenceIndex = viewer.getCurrentSequenceIndex();
        // if we're displaying a single sequence, return that
        if (sequenceIndex < 0) {
            sequenceIndex = viewer.getDisplayIndex(originalSequenceIndex);
        }
        return new SequenceSelection.SequenceIndex(sequenceIndex, viewer.getSequenceType(), viewer.getSelectionDocumentType());
    }

    public void notifySelectionChanged() {
        // No selection is sent while the viewer is editing, and lastSelection stays unchanged.
        if(viewer.editing.isEditing()) {
            return;
        }

        SequenceSelection newSelection = buildSelection();
        // A null result, from an alignment list or from too many selections, sends nothing.
        if (newSelection != null && !newSelection.equals(lastSelection)) {
            lastSelection = newSelection;
            viewer.sequenceViewer.getOutgoingMessageHandler().setSequenceSelection(lastSelection, SelectionMessageHandler.SENDER);
        }
    }

    /**
     * Above this many selected regions, or sequences in one region, no SequenceSelection is built.
     */
    private static final int MAXIMUM_SELECTIONS = 10000;

    /**
     * Converts the current SequenceSelectionState to a SequenceSelection using the SequenceIndex returned by
     * {@link #toSequenceIndex(int)}
     *
     * @return a SequenceSelection that represents the current SelectionState, or null for an alignment list or
     *         if there are too many selections to fit in a sequence selection
     */
    public SequenceSelection buildSelection() {
        if(viewer.isAlignmentList()) {
            return null;
        }

        // Between 1 and 999 selected annotation wrappers produce an annotation-only selection.
        // Wrappers that have an annotation generator are skipped, so the resulting list may be
        // empty.
        if (viewer.selectionManager.getAnnotationWrappers().size() > 0 && viewer.selectionManager.getAnnotationWrappers().size() < 1000) {
            List<SequenceSelection.SelectedAnnotation> selectedAnnotations = new ArrayList<SequenceSelection.SelectedAnnotation>();
            for (SequenceAnnotationWrapper wrapper : viewer.selectionManager.getAnnotationWrappers()) {
                if (wrapper.hasAnnotationGenerator())
                    continue;
                SequenceSelection.SelectedAnnotation sel = new SequenceSelection.SelectedAnnotation(
                        toSequenceIndex(wrapper.getSequenceIndex()),
                        wrapper.getTrackIndex(),
                        wrapper.getAnnotationIndex(),
                        wrapper.getSequenceAnnotation());
                selectedAnnotations.add(sel);
            }
            return SequenceSelection.forAnnotations(selectedAnnotations);
        }

        SequenceAnnotationWrapper selectedAnnotation = viewer.selectionManager.getSingleAnnotation();
        // A single selected annotation with a sequence index of -1 falls through to the
        // region-based selection below.
        if (selectedAnnotation != null && selectedAnnotation.getSequenceIndex() >= 0) {
            int actualSequenceIndex = selectedAnnotation.getSequenceIndex();
            return new SequenceSelection(toSequenceIndex(actualSequenceIndex), selectedAnnotation.getAnnotation(true));
        }

        SequenceViewerSelectionState state = viewer.selectionManager.getSelectionState();

        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        List<SelectedRegion> regions = state.copyRegions();
        // More than MAXIMUM_SELECTIONS regions, or more sequences than that in any one region,
        // gives null for the whole selection.
        if(regions.size() > MAXIMUM_SELECTIONS) {
            return null;
        }
        for (SelectedRegion selectedRegion : regions) {
            // Each region is passed through the consensus aligner before its residues are read.
            selectedRegion = viewer.consensusAligner.alignRegion(selectedRegion);

            // With a sequence order or a flat tree, each sequence in the region gets its own
            // interval with the same residues, and index -1 is skipped.
            if (viewer.getSequenceOrder() != null || viewer.sequenceTree.isFlat()) {
                if(selectedRegion.getSequences().getLength() > MAXIMUM_SELECTIONS) {
                    return null;
                }
                for (Integer i : selectedRegion.getSequences()) {
                    if (i == -1)
                        continue;

                    SequenceSelection.SequenceIndex selectionSequenceIndex = toSequenceIndex(i);
                    selectionIntervals.add(new SequenceSelection.SelectionInterval(selectionSequenceIndex, selectedRegion.getResidues()));
                }
                continue;
            }

            Interval seqs = selectedRegion.getSequences();
            if(seqs.getLength() > MAXIMUM_SELECTIONS) {
                return null;
            }
            // A sequence range that starts at -1 is moved to start at 0 and keeps its exclusive
            // end, so -1 up to 5 becomes 0 up to 5. A range that holds only -1 adds nothing.
            if (seqs.getMin() == -1) {
                if (seqs.getLength() == 1)
                    continue;
                seqs = new Interval(0, seqs.getMaxExclusive());
            }
            SequenceSelection.SelectionInterval sequenceSelection = new SequenceSelection.SelectionInterval(selectedRegion.getResidues(),
                    seqs, viewer.getSequenceType(), viewer.getSelectionDocumentType());
            selectionIntervals.add(sequenceSelection);
        }
        SequenceSelection selection = new SequenceSelection(selectionIntervals);
        return selection;
    }

    public void setLastSelection(SequenceSelection sequenceSelection) {
        this.lastSelection = sequenceSelection;
    }

    public boolean canUndo() {
        // True only when at least one state exists before the current one.
        return history.index > 0;
    }

    public boolean canRedo() {
        return history.index < history.states.size() - 1;
    }

    /**
     * This map maintains a history for each list of documents, shared by all viewers showing those documents.
     * At most 100 histories are kept; the eldest is dropped first.
     */
    private static final LinkedHashMap<List<URN>, HistorySnapshot> savedHistories = new LinkedHashMap<List<URN>, HistorySnapshot>()
    {
        // Entries stay in insertion order, and putting an existing key does not move it, so the
        // 101st distinct URN list evicts the one first stored.
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    };

    /**
     * loads the snapshot for the documents being shown in this viewer
     */
    public void restoreHistory() {
        List<URN> urns = viewer.getDocumentUrns();
        // The lookup depends on List.equals, so the URNs must match element by element and in the
        // same order.
        HistorySnapshot savedHistory = savedHistories.get(urns);
        if(savedHistory != null) {
            // make a copy so that the saved one is not modified
            history = new HistorySnapshot(savedHistory);
        }
    }

    public void applyState(SequenceViewerState state, boolean immediately) {
        // Restore first, then capture what the viewer really shows; a null or equal capture leaves
        // the history unchanged.
        SequenceViewerState.restore(viewer, state, immediately);

        SequenceViewerState actual = SequenceViewerState.capture(viewer);
        if (actual == null) {
            return;
        }
        if(actual.equals(state)) {
            return;
        }
        // A dedicated extension viewer notifies only when the restore is not immediate, and
        // suspended updates never notify.
        boolean notify = !isSelectionUpdatesSuspended() && (!viewer.propertyRetriever.isDedicatedExtensionViewer() || !immediately);
        pushState(actual, false, notify);
    }

    public void saveHistory() {
        // The key is built from URN copies, so changes to the viewer's own list or URNs cannot
        // alter a stored key.
        List<URN> urnsList = copyUrns(viewer.getDocumentUrns());
        savedHistories.put(urnsList, history);
    }

    /**
     * @param urns the list to copy
     * @return a deep copy of the list, ie URN is also copied
     */
    private List<URN> copyUrns(List<URN> urns) {
        List<URN> urnsList = new ArrayList<URN>();
        for(URN url : urns) {
            urnsList.add(new URN(url));
        }
        return urnsList;
    }

    public void setSelectionUpdatesSuspended(boolean selectionUpdatesSuspended) {
        this.selectionUpdatesSuspended = selectionUpdatesSuspended;
    }

    public boolean isSelectionUpdatesSuspended() {
        return selectionUpdatesSuspended;
    }
}
