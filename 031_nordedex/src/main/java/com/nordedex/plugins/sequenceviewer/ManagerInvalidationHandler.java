/*
 * Performs the viewer's one-time first layout: on the first invalidation with a positive canvas
 * layout width, it applies the initial zoom and position, refreshes layout and display, then hands
 * finishInitialization to Utils.invokeLaterReal.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.Utils;

/**
 * Applies the initial zoom the first time the canvas is invalidated with a positive layout width.
 */
public class ManagerInvalidationHandler implements SequenceCanvas.InvalidationHandler {

    public final SequenceViewerManager manager;

    public ManagerInvalidationHandler(SequenceViewerManager manager) {
        this.manager = manager;
    }

    public void invalidated() {
        if (manager.canvas.getLayoutWidth() > 0) {
            if (!manager.initialized) {
                Logs.debug("initial invalidate");
                manager.zoomController.applyInitialZoom(manager.getInitialZoom(), manager.getInitialPosition());
                manager.refreshLayout();
                manager.refreshDisplay();
                // Set before the follow-up task is queued, so every later invalidation skips this
                // block.
                manager.initialized = true;
                Utils.invokeLaterReal(new ManagerInitialTask(this));
            }
        }
    }
}
