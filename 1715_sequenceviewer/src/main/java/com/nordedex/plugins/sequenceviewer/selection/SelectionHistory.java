/*
 * Keeps an undo and redo list of captured viewer states for a SequenceViewerManager, and turns the
 * viewer's current selection into a SequenceSelection to send out. recordState captures the
 * viewer, saves this history into a static cache keyed by the document URNs, and appends the state
 * unless it equals the current entry. undo and redo move the index and restore through
 * restoreState, which overwrites the current entry when the captured result differs from the
 * requested state. publishSelection sends a selection only when it differs from the last one sent
 * and no incoming selection is being applied.
 */
package com.nordedex.plugins.sequenceviewer.selection;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.MessageSource;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controls undo and redo and restoring of selections etc.
 */
public class SelectionHistory {

    private SequenceViewerManager viewer;

    /**
     * Cleared by undo and redo before restoring and checked afterwards.
     */
    private boolean allowStateChangeToChangeIndex;
    private boolean historyLocked;

    private SequenceViewerState currentState;

    /**
     * Set by overrideSelection and reset whenever a new current state is set.
     */
    private boolean selectionOverridden = false;

    private boolean selectionAllowed = true;

    public void setCurrentState(SequenceViewerState currentState) {
        this.currentState = currentState;
        selectionOverridden = false;
        selectionAllowed = true;
    }

    public boolean isSelectionOverridden() {
        return selectionOverridden;
    }

    public boolean isSelectionAllowed() {
        return selectionAllowed;
    }

    public void overrideSelection(boolean selectionAllowed) {
        this.selectionOverridden = true;
        this.selectionAllowed = selectionAllowed;
    }

    public SequenceViewerState getCurrentState() {
        return currentState;
    }

    /**
     * An index of -1 means empty; otherwise it points at the current entry in states.
     */
    private static class HistorySnapshot {
        private final List<SequenceViewerState> states = new ArrayList<SequenceViewerState>();
        private int index = -1;

        public HistorySnapshot() {
        }

        /**
         * Copies each state, so changes to a cached snapshot don't reach the copy.
         */
        public HistorySnapshot(HistorySnapshot toDuplicate) {
            index = toDuplicate.index;
            for (SequenceViewerState toCopy : toDuplicate.states) {
                states.add(new SequenceViewerState(toCopy));
            }
        }
    }

    private HistorySnapshot history = new HistorySnapshot();

    public SelectionHistory(SequenceViewerManager viewerComponent) {

        this.viewer = viewerComponent;

    }


    public void clearHistory() {
        history.index = -1;
        history.states.clear();
        // Starts the new history with the viewer's present state at index 0, when history is
        // enabled.
        recordState(true);
    }


    public void undo() {

        // Index 0 is the oldest entry, so there is nothing earlier to restore.
        if (history.index <= 0) {
            return;
        }

        // save off the latest state for redo
        recordState(true);
        // If the live state differs from the current entry, recordState has appended it and
        // advanced the index, so the decrement returns to the entry that was current before;
        // otherwise it goes one entry further back.
        allowStateChangeToChangeIndex = false;

        history.index--;
        restoreState(history.states.get(history.index), false);

        if (allowStateChangeToChangeIndex) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }

    }


    public void redo() {

        // Already at the newest entry.
        if (history.index >= history.states.size() - 1) {
            return;
        }

        allowStateChangeToChangeIndex = false;

        history.index++;
        restoreState(history.states.get(history.index), false);

        if (allowStateChangeToChangeIndex) {
            throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
        }

    }


    public void flushPending() {

    }

    public void recordState(boolean publish) {
        SequenceViewerState newState = SequenceViewerState.capture(viewer);
        // The cache stores this same snapshot object, so the state applied next also appears in
        // the cached history.
        saveToCache();
        applyState(newState, true, publish);
        viewer.viewerContext.fireSelectedAnnotationsChangedListeners();
    }

    public void logHistory(int minimumLevel, String prefix) {
        DebugLog.log(minimumLevel + 1, prefix + " history contains " + history.states.size() + " and is currently at index " + history.index);
        DebugLog.log(minimumLevel + 1, DebugLog.describe(history.states));
    }


    /**
     * Records the state in the history. A new entry is added after the current index unless
     * <code>replace</code> is false and the history is not empty, in which case the current entry is overwritten.
     * Nothing is recorded when the state equals the current entry.
     */
    private void applyState(SequenceViewerState newState, boolean replace, boolean publish) {

        // An equal state is not stored again, but the selection may still be published.
        if (history.index != -1 && newState.equals(history.states.get(history.index))) {
            // we have a duplicate state so dont store it
            if (publish) {
                publishSelection();
            }
            return;
        }

        // With history disabled nothing is stored, but the actions are still updated and the
        // selection is still published.
        if (viewer.historyEnabled) {
            // With states A, B, C at index 1, C is removed, the new state is appended and the
            // index becomes 2.
            if (replace || history.index == -1) {
                // trim all entries after the current index.

                for (int i = history.states.size() - 1; i > history.index; i--) {
                    history.states.remove(i);
                }

                history.states.add(newState);
                history.index++;
            }
            else {
                history.states.set(history.index, newState);
            }
        }

        viewer.historyActions.update();
        if (publish) {
            publishSelection();
        }
    }

    private SequenceSelection lastSelection = null;

    public SequenceSelection.SequenceIndex createSequenceIndex(int index) {
        // A single-sequence viewer uses its fixed index for every selection; otherwise the view
        // index is mapped to the original sequence index.
        int searchIndex = viewer.getSingleSequenceIndex();
        if (searchIndex < 0) {
            searchIndex = viewer.getOriginalSequenceIndex(index);
        }

        return new SequenceSelection.SequenceIndex(searchIndex, viewer.getDocumentUrn(), viewer.getDocumentSequenceCount());
    }


    public void publishSelection() {

        // Skipping while an incoming selection is being applied keeps a received selection from
        // being sent back out.
        if (viewer.selectionReceiver.isApplyingIncomingSelection()) {
            return;
        }

        SequenceSelection selection = buildSelection();
        // A null result leaves lastSelection unchanged and sends nothing.
        if (selection != null && !selection.equals(lastSelection)) {
            lastSelection = selection;
            viewer.messageHub.getOutgoingMessageHandler().setSequenceSelection(lastSelection, MessageSource.SEQUENCE_VIEWER);
        }
    }

    public SequenceSelection buildSelection() {
        if (viewer.isSelectionPublishingDisabled()) {
            return null;
        }

        // Between 1 and 999 selected annotations produce an annotation selection, leaving out
        // hidden annotations and those with sequence index -1. With 1000 or more, the region path
        // below is used instead.
        if (viewer.selectionModel.getSelectedAnnotations().size() > 0 && viewer.selectionModel.getSelectedAnnotations().size() < 1000) {
            List<SequenceSelection.SelectedAnnotation> annotations = new ArrayList<SequenceSelection.SelectedAnnotation>();
            for (SequenceAnnotationWrapper annotationWrapper : viewer.selectionModel.getSelectedAnnotations()) {
                if (!annotationWrapper.isHidden() && annotationWrapper.getSequenceIndex() != -1) {
                    annotations.add(new SequenceSelection.SelectedAnnotation(createSequenceIndex(annotationWrapper.getSequenceIndex()), annotationWrapper.getTrackIndex(), annotationWrapper.getAnnotationIndex(), annotationWrapper.getSequenceAnnotation()));
                }
            }
            return SequenceSelection.forAnnotations(annotations);
        }


        SequenceViewerSelectionState state = viewer.selectionModel.getSelectionState();
        List<SequenceSelection.SelectionInterval> intervalList
                = new ArrayList<SequenceSelection.SelectionInterval>();

        List<SelectedRegion> regions = state.getSelectedRegions();

        // no selection is built for more than 10000 regions
        if (regions.size() > 10000) {
            return null;
        }

        for (SelectedRegion r : regions) {
            SelectedRegion r2 = viewer.regionConverter.convert(r);

            // Each sequence row of a region becomes its own interval, skipping row -1. A region
            // covering more than 10000 rows cancels the whole selection.
            if (viewer.getAlignmentView() != null || viewer.layoutOptions.isPerSequenceSelection()) {
                if (r2.getSequenceInterval().getLength() > 10000) {
                    return null;
                }
                for (Integer sequenceIndex : r2.getSequenceInterval()) {
                    if (sequenceIndex != -1) {
                        SequenceSelection.SequenceIndex si = createSequenceIndex(sequenceIndex);
                        intervalList.add(new SequenceSelection.SelectionInterval(si, r2.getResidueInterval()));
                    }
                }
            }
            else {
                // Otherwise one interval covers the region's whole row span, which a
                // single-sequence viewer replaces with its own sequence.
                Interval span = r2.getSequenceInterval();
                if (viewer.getSingleSequenceIndex() >= 0) {
                    span = new Interval(viewer.getSingleSequenceIndex());
                }

                if (span.getLength() > 10000) {
                    return null;
                }

                // A span starting at -1 is dropped when that is its only row, and otherwise
                // clipped to start at 0, so -1 up to exclusive 5 becomes 0 up to exclusive 5.
                if (span.getMin() == -1) {
                    if (span.getLength() == 1) {
                        continue;
                    }
                    span = new Interval(0, span.getMaxExclusive());
                }

                intervalList.add(new SequenceSelection.SelectionInterval(r2.getResidueInterval(), span, viewer.getDocumentUrn(), viewer.getDocumentSequenceCount()));
            }
        }

        SequenceSelection selection = new SequenceSelection(intervalList);
        return selection;
    }


    /**
     * An equal selection is then not published again.
     */
    public void setLastSelection(SequenceSelection selection) {
        lastSelection = selection;
    }

    public boolean canUndo() {
        return history.index > 0;
    }

    public boolean canRedo() {
        return history.index < history.states.size() - 1;
    }


    /**
     * Shared by every instance and keyed by list equality of document URNs. Once more than 100
     * entries are held, the earliest inserted is evicted; putting an existing key again does not
     * move it.
     */
    private static final LinkedHashMap<List<URN>, HistorySnapshot> savedHistories = new LinkedHashMap<List<URN>, HistorySnapshot>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    };

    public void restoreFromCache() {
        List<URN> docs = viewer.getDocumentUrns();
        HistorySnapshot old = savedHistories.get(docs);
        if (old != null) {
            // Works on a copy, so the cached snapshot changes only when saveToCache stores this
            // history again.
            history = new HistorySnapshot(old);
        }
    }


    public void restoreState(SequenceViewerState newState, boolean publish) {
        SequenceViewerState.apply(viewer, newState, publish);

        // When the captured state differs from the requested one, the current entry is overwritten
        // with the captured state rather than added. That state is published only when history is
        // not locked and either the viewer is not a dedicated extension viewer or publish was
        // false.
        SequenceViewerState actualNewState = SequenceViewerState.capture(viewer);
        if (!actualNewState.equals(newState)) {
            boolean persist = !isHistoryLocked() &&
                (!viewer.viewerContext.isDedicatedExtensionViewer() || !publish);
            applyState(actualNewState, false, persist);
        }
    }

    public void saveToCache() {
        // The key is a new list of new URN objects, so later changes to the viewer's list do not
        // alter it.
        List<URN> docs = copyUrns(viewer.getDocumentUrns());
        savedHistories.put(docs, history);
    }

    private List<URN> copyUrns(List<URN> list) {
        List<URN> copy = new ArrayList<URN>();
        for (URN urn : list) {
            copy.add(new URN(urn));
        }
        return copy;
    }

    public void setHistoryLocked(boolean historyLocked) {
        this.historyLocked = historyLocked;
    }

    public boolean isHistoryLocked() {
        return historyLocked;
    }
}
