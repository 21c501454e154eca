package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Geneious;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.TextMetrics;
import com.nordedex.utilities.Utils;

import java.awt.KeyboardFocusManager;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Releases the resources of a sequence viewer's manager once the viewer is no longer viewed,
 * and keeps count of the active sequence viewers so that viewers which are never released get logged.
 */
public class SequenceViewerNoLongerViewedListener extends NoLongerViewedListener {
    /**
     * The supplier may return null, and noLongerViewed then only updates the closed flag and the
     * viewer count.
     */
    private Supplier<SequenceViewerManager> managerGetter;
    private boolean viewerClosed;

    /**
     * Static count shared by all viewers. It goes up in the constructor and down only on a
     * non-temporary noLongerViewed call, so it exposes viewers that are never released.
     */
    private static AtomicInteger activeViewers = new AtomicInteger();

    /**
     * Creates a new listener and registers that a new SequenceViewer has been opened (for debug purposes).
     * The unregistering of the viewer from {@link #activeViewers} will be done (and possibly logged) by {@link #noLongerViewed}
     *  @param managerGetter a Supplier that will return the sequence viewer manager
     */
    SequenceViewerNoLongerViewedListener(Supplier<SequenceViewerManager> managerGetter) {
        this.managerGetter = managerGetter;
        registerViewer();
    }

    /**
     *
     * @return {@code true} if we know for sure the viewer has been closed and does not need to be saved.
     */
    public boolean isViewerClosed() {
        return viewerClosed;
    }

    private static void registerViewer() {
        int viewerCount = activeViewers.incrementAndGet();
        DebugLog.debug("Creating SequenceViewer. Active viewers=" + viewerCount);
        // Logs an error above 100 active viewers and a warning above 10.
        if(viewerCount > 100) {
            DebugLog.error("There are currently " + viewerCount + " active sequence viewers. There is probably a bug that is not calling noLongerViewed on them");
        } else if(viewerCount > 10) {
            DebugLog.warning("There are currently " + viewerCount + " active sequence viewers. There is possibly a bug that is not calling noLongerViewed on them");
        }
    }

    private static void unregisterViewer() {
        int viewerCount = activeViewers.decrementAndGet();
        DebugLog.debug("Discarding SequenceViewer. Active viewers=" + viewerCount);
    }

    @SuppressWarnings("WeakerAccess")
    public static void checkNoActiveViewers() {
        int activeViewerCount = activeViewers.get();
        if(activeViewerCount > 0) {
            String message = "There are currently " + activeViewerCount + " active sequence viewers. There is a bug that is not calling noLongerViewed on them which can cause large memory leaks";
            DebugLog.error(message);
            assert false : message;
        }
    }

    @Override
    public void noLongerViewed(boolean temporary) {
        Utils.assertEventThread();
        SequenceViewerManager manager = managerGetter.get();
        // Unregistering happens before the null check, so the count stays balanced even when the
        // manager is already gone.
        if(!temporary) {
            viewerClosed = true;
            unregisterViewer();
        }
        if(manager == null) {
            return;
        }
        if(TestGeneious.isRunningTest()) {
            DebugLog.info("sequence viewer no longer viewed "+temporary);
        }
        if(manager.isDisposed()) {
            // A second final release of the same manager fails here when assertions are enabled,
            // and otherwise carries on.
            assert(false) : "noLongerViewer(false) has already been called";
        }
        manager.subViewer.noLongerViewed(temporary);
        manager.actions.toolbar.getPopupManager().clearPopupNow();

        // These are released even for a temporary hide. Permanent teardown follows only when
        // temporary is false.
        manager.scrollHandler.dispose();
        manager.annotations.dispose();
        manager.alignmentStats.setEnabled(false);
        if(!temporary) {
            manager.cursor.stop(true);
            if(!Geneious.isLicensingDisabled()) {
                License.removeWeakLicenseTypeChangeListener(manager.panel.licenseListener);
            }
            manager.controls.dispose();
            manager.colors.dispose();
            manager.residues.setActive(false, false);
            manager.selectionState.clear();
            manager.viewState.release();
            manager.treeSelection.dispose();
            manager.sequenceListState.dispose();
            // Edits in progress are stopped before the manager is disposed.
            if(manager.editing.isEditing() || manager.editing.hasPendingEdits()) {
                manager.actions.editingActions.stopEditing();
            }
            manager.dispose();
            TextMetrics.clearCache();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventPostProcessor(manager.panel.keyPostProcessor);
        }
        // View state is flushed in both cases, after a permanent release as well.
        manager.viewState.flush();
    }
}
