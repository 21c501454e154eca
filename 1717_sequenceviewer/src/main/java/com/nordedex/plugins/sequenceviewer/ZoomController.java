/*
 * Sets and applies the viewer's zoom level and tries to keep the user's place while doing so.
 * applyZoom records the scroll position and whether the selection is visible, clamps the requested
 * zoom to the layout's limits, and relayouts. It then scrolls back to the recorded position or to
 * a given focus location, and brings the selection back into view if needed. The button methods go
 * through the ZoomPanel, which must be set with setZoomPanel before applyZoom runs because
 * applyZoom calls it unconditionally. zoomToRange and zoomWithin turn a base count into a zoom
 * through zoomForBases.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.ViewerScroller.Location;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;

import javax.swing.JScrollBar;

/**
 * Controls the zoom level of the viewer.
 */

public final class ZoomController {
    private SequenceViewerManager viewer;
    /**
     * Changed only by applyZoom, after clamping; zoomToRange reads it back through
     * viewer.zoomController.
     */
    public double currentZoom = 1.0;
    /**
     * Incremented and decremented around the body of applyZoom; while it is nonzero, nested
     * applyZoom and refreshZoom calls return immediately.
     */
    private int zoomLockCount = 0;
    private SelectionModel selectionModel;
    private ViewLayout layout;
    private ZoomPanel zoomPanel;

    /**
     * zoomWithin tests only IN_ONLY and OUT_ONLY; the other values put no limit on the zoom
     * direction.
     */
    public enum AllowedZoom {
        NONE, IN_ONLY, OUT_ONLY, ANY
    }

    public ZoomController(SequenceViewerManager viewer, SelectionModel selectionModel, ViewLayout layout) {
        this.layout = layout;
        this.selectionModel = selectionModel;
        this.viewer = viewer;
    }

    /**
     * Passing no focus location makes applyZoom restore the scroll position it had before zooming.
     */
    public void setZoom(double zoom) {
        applyZoom(zoom, null);
    }

    /**
     * Visible means the selection fits both horizontally (columns) and vertically (rows) in the
     * current viewport.
     */
    private boolean isSelectionVisible() {
        return isSelectionInWrappedView() && isSelectionInViewport();
    }

    private boolean isSelectionInViewport() {
        if (!viewer.isViewReady()) {
            return false;
        }
        // When the whole document fits in the viewport height, every row is on screen.
        if (viewer.layout.getTotalHeight() <= viewer.viewerComponent.getViewPortHeight()) {
            // the entire document is visible
            return true;
        }
        // In condensed layout, sequence indices are mapped to display rows so they can be compared
        // with the viewport's display rows.
        if (viewer.layout.isCondensed()) {
            // check if all the selected regions are in view
            int vpStart = viewer.rowMapping.toDisplayRow(viewer.getFirstVisibleRow());
            int vpEnd = viewer.rowMapping.toDisplayRow(viewer.getLastVisibleRow());
            boolean anythingSelected = false;
            for (SelectedRegion selectedRegion : selectionModel.getSelectedRegions()) {
                anythingSelected = true;
                int regionStart = viewer.rowMapping.toDisplayRow(selectedRegion.getInterval().getMin());
                int regionEnd = viewer.rowMapping.toDisplayRow(selectedRegion.getInterval().getMaxInclusive());
                // A region whose rows map to -1 has no display row, so it is skipped and does not
                // count against visibility.
                if (regionStart == -1 || regionEnd == -1) {
                    continue;
                }
                if (regionStart < vpStart || regionEnd > vpEnd) {
                    return false;
                }
            }
            // With no selected regions this falls through to false; if every region was skipped,
            // it still returns true.
            if (anythingSelected) {
                return true;
            }
        } else {
            int vpStart = viewer.getFirstVisibleRow();
            int vpEnd = viewer.getLastVisibleRow();
            Interval selectionRegion = selectionModel.getSequenceSelection();
            // A sequence selection of (-1, -1) means no rows are selected, which counts as
            // visible.
            if (selectionRegion.getMin() == -1 && selectionRegion.getMaxInclusive() == -1) {
                return true;
            }
            if (selectionRegion.getMin() >= vpStart && selectionRegion.getMaxInclusive() <= vpEnd) {
                // all of the selection is in the viewport
                return true;
            }
        }
        return false;
    }

    private boolean isSelectionInWrappedView() {
        if (!viewer.isViewReady()) {
            return false;
        }
        int vpStart = viewer.getFirstVisibleColumn();
        int vpEnd = viewer.getLastVisibleColumn();
        if (selectionModel.hasSelection()) {
            Interval intervalConstrainedToSequenceBounds = selectionModel.getConstrainedSelection();
            int selectionStart = intervalConstrainedToSequenceBounds.getMin();
            int selectionEnd = intervalConstrainedToSequenceBounds.getMaxInclusive();
            int sequenceWidth = viewer.sequenceWidth;

            // If the viewport shows columns 0 to sequenceWidth-1, the whole circle is on screen;
            // otherwise the viewport is shifted by whole sequence lengths. Example: width 1000,
            // viewport 950..1049, selection 10..20; at i = -1 the range is -50..49, which contains
            // it.
            if (viewer.circularOptions.isCircular()) {
                if (vpStart == 0 && vpEnd == sequenceWidth - 1) {
                    return true;
                }
                // the selection may lie in the viewport shifted by whole sequence lengths
                for (int i = -3; i <= 3; i++) {
                    if (selectionStart >= vpStart + i * sequenceWidth
                            && selectionEnd <= vpEnd + i * sequenceWidth) {
                        return true;
                    }
                }
            } else if (selectionStart >= vpStart && selectionEnd <= vpEnd) {
                return true;
            }
        }
        return false;

    }

    /**
     * Starts true so the first applyZoom invalidates the layout; applyZoom clears it on every
     * call.
     */
    private boolean needsLayoutReset = true;

    public void markLayoutDirty() {
        this.needsLayoutReset = true;
    }

    public boolean isZooming() {
        return zoomLockCount > 0;
    }

    /**
     * Exact double comparison, so this holds only when currentZoom was set from defaultZoom
     * itself.
     */
    public boolean isAtDefaultZoom() {
        return currentZoom == viewer.layout.defaultZoom;
    }

    public boolean isAtOrBelowDefaultZoom() {
        return currentZoom <= viewer.layout.defaultZoom;
    }


    public void applyZoom(double zoom, final Location focusLocation) {
        // Ignores calls made while a zoom is already being applied, for example ones triggered by
        // the layout or scroll updates below.
        if (zoomLockCount > 0) {
            return;
        }
        boolean zoomingIn = zoom > this.currentZoom;
        zoomLockCount++;
        viewer.messagePanel.clear();
        viewer.scrollBars.setScrollBarsVisibility();
        // Captured before anything changes, so the later check can tell whether zooming hid a
        // selection that had been visible.
        boolean selectionVisibleAtStart = isSelectionVisible();

        // Used only if the view is not ready yet.
        Location scrollLocation = new Location(-1, 0);
        if (viewer.isViewReady()) {
            int vpStartX = viewer.getFirstVisibleColumn();
            int vpEndX = viewer.getLastVisibleColumn();
            JScrollBar verticalScrollBar = viewer.viewerComponent.scroll.getVerticalScrollBar();
            scrollLocation = viewer.getScrollLocation();
            // The saved row can be past the end if sequences were removed, so it is clamped to the
            // last one.
            if (scrollLocation.row >= viewer.getSequenceCount()) {
                // clamp to the last sequence
                scrollLocation.row = viewer.getSequenceCount() - 1;
            }
            // if at bottom or top, force scrolling there
            if (verticalScrollBar.getValue() == verticalScrollBar.getMinimum()) {
                // At the top of the scroll range, the view is pinned to the first row, or to the
                // first display row's sequence when condensed.
                scrollLocation.row = 0;
                if (viewer.layout.isCondensed()) {
                    scrollLocation.row = viewer.rowMapping.toSequenceIndex(0);
                }

                // when wrapping, snap to the start too
                if (viewer.options.layoutOptions.wrapOption.getValue()) {
                    scrollLocation.column = 0;
                    scrollLocation.anchor = null;
                    scrollLocation.xOffset = 0;
                }
                scrollLocation.yOffset = 0;
            } else if (verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount() == verticalScrollBar.getMaximum()) {
                // At the bottom of the scroll range, the view is pinned to the last row, or to the
                // last display row's sequence when condensed.
                scrollLocation.row = viewer.getSequenceCount() - 1;
                if (viewer.layout.isCondensed()) {
                    scrollLocation.row = viewer.rowMapping.toSequenceIndex(viewer.rowMapping.getDisplayRowCount() - 1);
                }

                // when wrapping, snap to the end too
                if (viewer.options.layoutOptions.wrapOption.getValue()) {
                    scrollLocation.column = viewer.sequenceWidth - 1;
                    scrollLocation.anchor = null;
                    scrollLocation.xOffset = 999999; // very high, so that it's at the end
                    scrollLocation.yOffset =  999999;
                }
            }

            // Without wrapping or circular layout, a view touching the left or right edge stays on
            // that edge after zooming.
            if (!viewer.options.layoutOptions.wrapOption.getValue() && !viewer.circularOptions.isCircular()) {
                // if the view touches the left or right edge, keep it there
                if (vpStartX == 0) {
                    scrollLocation.column = 0;
                } else if (vpEndX == viewer.sequenceWidth - 1) {
                    scrollLocation.column = viewer.sequenceWidth - 1;
                }
            }
        }

        ViewLayout newLayout = viewer.layout;

        boolean needLayout = false;
        // needLayout is kept so that the relayout at the end runs after the lock is released.
        if (needsLayoutReset) {
            // the layout was marked as dirty, so invalidate it
            newLayout.invalidateLayout();
            needLayout = true;
        }
        needsLayoutReset = false;


        // The order matters: clamp to the maximum, report the limit, map 0 to the default, then
        // clamp to the minimum. Example: maximumZoom 0.5 and a request of 2 gives 0.5, and percent
        // = (int)(50 + 0.5) = 50.
        if (zoom > newLayout.maximumZoom) {
            zoom = newLayout.maximumZoom;
        }
        if (newLayout.maximumZoom < 1 && zoom == newLayout.maximumZoom) {
            int percent = (int)((newLayout.maximumZoom * 100) + 0.5);
            String message = "Unable to zoom in closer than " + percent + "%.";
            if(viewer.options.layoutOptions.wrapOption.getValue()) {
                message += " Try turning off wrapping to zoom in further";
            } else {
                message += " Try turning on wrapping to zoom in further";
            }
            viewer.showMessage(message);
        }
        if (zoom == 0) {
            zoom = newLayout.defaultZoom; // reset to default.
        }
        if (zoom < newLayout.minimumZoom) {
            zoom = newLayout.minimumZoom;
        }
        currentZoom = zoom;

        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(newLayout.minimumZoom, newLayout.defaultZoom,
                newLayout.maximumZoom, currentZoom, false);

        // Cached renderings belong to the old zoom and are dropped before the layout is
        // recomputed.
        viewer.renderer.clearCache();

        viewer.layout.updateLayout();
        viewer.updateSize(false);

        // An explicit focus location takes the place of the saved scroll position.
        if(focusLocation != null) {
            viewer.scrollTo(focusLocation);
        } else {
            //try to keep the same scroll position as we had before
            viewer.scrollTo(scrollLocation);
        }

        boolean selectionStillVisibleAfterZoom = isSelectionVisible();

        // bring the selection back into view if it was visible before zooming
        if (focusLocation == null && selectionVisibleAtStart && (zoomingIn || !selectionStillVisibleAfterZoom)) {
            // Runs only without a focus location, when the selection was visible before, and
            // either when zooming in or when zooming hid it. Columns come from the constrained
            // selection and rows from the sequence selection, with zero offsets.
            Location start = new Location(scrollLocation);
            Interval selReg = selectionModel.getConstrainedSelection();
            Interval sequenceSelReg = selectionModel.getSequenceSelection();
            start.column = selReg.getMin();
            start.row = sequenceSelReg.getMin();

            Location end = new Location(scrollLocation);
            end.column = selReg.getMaxInclusive();
            end.row = sequenceSelReg.getMaxInclusive();
            start.xOffset = 0;
            start.yOffset = 0;
            end.xOffset = 0;
            end.yOffset = 0;
            viewer.scrollToRange(start, end);
        }

        // Resynchronizes the selection model with the document view after the layout change.
        selectionModel.setSelection(viewer.documentView.getSelection(false));

        viewer.refreshView();

        viewer.ruler.update();

        viewer.options.controlPanel.refresh();

        viewer.toolbar.refresh();
        // The lock is released before relayout, so zoom calls made during relayout are not
        // ignored.
        zoomLockCount--;
        if (needLayout) {
            viewer.renderer.relayout();
        }
    }

    /* buttons */

    public void zoomInOrReset(boolean alsoShiftPressed) {
        if (alsoShiftPressed) {
            zoomPanel.zoomTo100Percent();
        } else {
            zoomPanel.zoomIn();
        }
    }

    public void zoomOutOrFit(boolean alsoShiftPressed) {
        if (alsoShiftPressed) {
            zoomPanel.fitToScreen();
        } else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * Zoom into to the given range
     */
    public void zoomToRange(int row, int startX, int endX) {
        // The range is inclusive, so startX 10 and endX 19 give 10 bases. Below 100%, a target at
        // or above 100% is capped at exactly 1.
        double bestZoom = zoomForBases((endX - startX) + 1);
        if (viewer.zoomController.currentZoom < 1 && bestZoom >= 1) {
            bestZoom = 1;
        }
        // Focuses on the middle column, for example (10 + 19) / 2 = 14.
        Location focusLocation = new Location(row, (startX + endX)/2);
        applyZoom(bestZoom, focusLocation);
    }

    /**
     * Returns the optimum zoom level to show the given # of bases.
     *
     * @param bases - The number of bases that should optimally fit in the viewport
     * @return The zoom value needed to display the given # of bases
     */
    public double zoomForBases(int bases) {
        // With wrapping, the zoom is chosen to fit a number of lines, which is the base count
        // divided by the content width and rounded up. Example: layout width 101 gives
        // contentWidth 100, and 250 bases give (249 / 100) + 1 = 3 lines; zero or fewer bases give
        // 0 lines.
        if (viewer.options.layoutOptions.wrapOption.getValue()) {
            int lines = 0;
            int contentWidth = layout.getContentWidth() - 1;
            // Keeps the divisor at least 1.
            if (contentWidth <= 0) {
                contentWidth = 1;
            }
            if (bases > 0) {
                lines = (((bases - 1) / contentWidth)) + 1;
            }
            return layout.zoomToFit(lines);
        }
        // +4 for edges
        return layout.zoomToFit(bases + 4);
    }

    public void zoomWithin(ZoomController.AllowedZoom allowed) {
        Interval constrained = selectionModel.getConstrainedSelection();
        double bestApplyZoom = zoomForBases(constrained.getLength());

        // Never zooms past max(currentZoom, 1): at 0.3 a target of 2.0 becomes 1.0, and at 1.5 it
        // becomes 1.5.
        bestApplyZoom = Math.min(bestApplyZoom, Math.max(currentZoom, 1.0));  // stops when hits 100%

        if (allowed.equals(ZoomController.AllowedZoom.OUT_ONLY) && bestApplyZoom > currentZoom) {
            return;
        }
        if (allowed.equals(ZoomController.AllowedZoom.IN_ONLY) && bestApplyZoom < currentZoom) {
            return;
        }
        int seqIndex = 0;
        if (selectionModel.getSelectedRegions().size() > 0) {
            // use the first (top) selected region vertically
            Interval sel = selectionModel.getSelectedRegions().get(0).getInterval();
            // Vertically centres on the midpoint of the first selected region's interval.
            seqIndex = (sel.getMin() + sel.getMaxInclusive())/2;
        }



        applyZoom(bestApplyZoom, new Location(seqIndex, (constrained.getMin() + constrained.getMaxInclusive())/2 ));
    }

    public void refreshZoom() {
        if (zoomLockCount > 0) {
            return;
        }
        if (!viewer.initialized) {
            return;
        }

        // At the default zoom, 0 is passed so that applyZoom uses the default computed by the
        // invalidated layout.
        double zoomLevel = currentZoom;
        if (zoomLevel == viewer.layout.defaultZoom) {
            zoomLevel = 0; // this will reset to the default zoom level
        }
        markLayoutDirty();
        setZoom(zoomLevel);

    }

    /**
     * Must be called before any zoom is applied.
     */
    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }
}
