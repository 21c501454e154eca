/*
 * Keeps an undo/redo history of captured viewer states for a SequenceViewer2 and publishes the
 * current selection to other plugins. A HistoryStack holds the states and the index of the current
 * one. Recording drops any states after the index and appends; undo and redo move the index and
 * restore that state. Two static maps keyed by the list of document URNs keep the last state and
 * the history per document set, and restoreForDocuments reloads them; every instance shares these
 * maps.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UndoRedoManager {
    private SequenceViewer2 host;

    /**
     * undo and redo clear this before applying a state and throw if it is set afterwards.
     */
    private boolean suppressHistory;

    private static class HistoryStack {
        private final List<ViewState> states = new ArrayList<ViewState>();
        /**
         * -1 means the history is empty; otherwise this points at the current state in states.
         */
        private int index = -1;

        public HistoryStack() {
        }

        /**
         * Each state is wrapped in a new ViewState, so the copy's list is separate from the cached
         * stack's list.
         */
        public HistoryStack(HistoryStack toDuplicate) {
            index = toDuplicate.index;
            for (ViewState state : toDuplicate.states) {
                this.states.add(new ViewState(state));
            }
        }
    }

    private HistoryStack history = new HistoryStack();

    public UndoRedoManager(SequenceViewer2 host) {
        this.host = host;
    }

    public void undo() {
        // At index 0 or -1 there is nothing earlier to go back to.
        if (history.index <= 0) return;
        // Example: states [A, B], index 1, view showing C. Recording appends C, so index is 2; the
        // decrement then restores B, and redo can return to C. If the view already equals B,
        // nothing is added and undo goes to A.
        recordCurrentState(); // store the current state so redo can return to it
        suppressHistory = false;
        history.index--;
        applyState(history.states.get(history.index), false);
        if (suppressHistory) throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
    }

    public void redo() {
        // Already at the newest state.
        if (history.index >= history.states.size() - 1) return;
        suppressHistory = false;
        history.index++;
        applyState(history.states.get(history.index), false);
        if (suppressHistory) throw new RuntimeException("allowNextStateChangeToChangeHistoryIndex should be false");
    }

    public void discardPending() { }

    /**
     * Force current state to go into history
     */
    public void recordCurrentState() {
        // A null capture changes neither the cache nor the history.
        ViewState state = ViewState.capture(host);
        if (state == null) return;
        // saveState runs first and caches the live history object itself, so the addState below is
        // also seen through the cache.
        saveState(state);
        addState(state, true);
    }

    private void addState(ViewState state, boolean preserveEarlier) {
        // A state equal to the current one is ignored, with no refresh or publish.
        if (history.index != -1 && state.equals(history.states.get(history.index))) {
            return;
        }
        // Recording, or an empty history, removes all redo states after the index and appends.
        // Otherwise the current entry is replaced in place, which is what applyState uses.
        if (preserveEarlier || history.index == -1) {
            for (int i = history.states.size() - 1; i > history.index; --i) {
                history.states.remove(i);
            }
            history.states.add(state);
            history.index++;
        } else {
            history.states.set(history.index, state);
        }
        host.refresher.refresh();
        publishSelection();
    }

    public void publishSelection() {
        // Nothing is published while the update guard is suspended.
        if (host.updateGuard.isSuspended()) return;

        SequenceSelection sequenceSelection;
        EditableAnnotation annotation = host.selectionModel.getSelectedAnnotation();
        if (annotation != null) {
            // A selected annotation takes precedence over any selected regions.
            sequenceSelection = new SequenceSelection(host.documentOffset(annotation.getPosition()), annotation.toAnnotation());
        } else {
            RegionSet regions = host.selectionModel.getSelectedRegions();
            List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
            for (SequenceRegion region : regions.getRegions()) {
                SequenceRegion mappedRegion = host.regionMapper.mapRegion(region);
                if(mappedRegion.getPositions().getLength() > 10000) {
                    // One region over 10000 positions ends the call, and nothing is published for
                    // it.
                    return; // Don't publish selections when more than 10k positions are selected
                }
                for (Integer position : mappedRegion.getPositions()) {
                    // -1 positions are skipped and never become selection intervals.
                    if(position == -1) {
                        continue;
                    }

                    selectionIntervals.add(new SequenceSelection.SelectionInterval(mappedRegion.getSequenceIndex(), host.sequencePosition(position)));
                }
            }
            sequenceSelection = new SequenceSelection(selectionIntervals);
        }

        // The selection is sent tagged with the plugin host's class name.
        host.pluginHost.getOutgoingMessageHandler().setSequenceSelection(sequenceSelection, host.pluginHost.getClass().getName());
    }

    public boolean canUndo() {
        return history.index > 0;
    }

    public boolean canRedo() {
        return history.index < history.states.size() - 1;
    }

    /*
     * Cache viewer state for documents
     */
    private static final Map<List<URN>, ViewState> selectionsByDocuments = new HashMap<List<URN>, ViewState>();
    private static final Map<List<URN>, HistoryStack> historyByDocuments = new HashMap<List<URN>, HistoryStack>();

    public void restoreForDocuments() {
        List<URN> urns = host.documentUrns();
        HistoryStack historyStack = historyByDocuments.get(urns);
        if (historyStack != null) {
            // Works on a copy, so changes leave the cached stack alone until saveState stores the
            // live one again.
            history = new HistoryStack(historyStack);
        }
        ViewState state = selectionsByDocuments.get(urns);
        if (state != null) {
            // Forced, since this restores the cached state for a freshly shown document set.
            applyState(state, true);
        }
    }

    /**
     * The viewer is captured again after restoring. If the capture differs from the requested
     * state, it replaces the current entry, so the history matches what is actually shown.
     */
    private void applyState(ViewState viewState, boolean force) {
        ViewState.restore(host, viewState, force);
        ViewState newState = ViewState.capture(host);
        if (newState != null && !newState.equals(viewState)) {
            addState(newState, false);
        }
    }

    public void saveState(ViewState state) {
        // Both maps use the same URN list as key, and the history is stored by reference, not
        // copied.
        List<URN> dockeryThang = host.documentUrns();
        selectionsByDocuments.put(dockeryThang, state);
        historyByDocuments.put(dockeryThang, history);
    }
}
