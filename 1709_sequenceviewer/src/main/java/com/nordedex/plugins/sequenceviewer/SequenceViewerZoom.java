/*
 * Controls the sequence viewer's zoom level and the scroll position kept across zoom changes.
 * Requests either go straight to applyZoom or, when animation is allowed, through a ZoomAnimation
 * that finishAnimation steps. applyZoom clamps the scale to the view properties' limits and
 * records where the view was before the change. It then rebuilds the layout and scrolls to an
 * explicit target, or else back to the old location, moving to the selection when computeZoomPair
 * asks for it. updateDepth drops nested applyZoom calls made while a zoom is being applied.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationId;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.google.common.collect.Lists;

import java.util.Iterator;

import javax.swing.JScrollBar;

public final class SequenceViewerZoom {

    public enum AllowedZoom {
        NONE, IN_ONLY, OUT_ONLY, ANY
    }

    private SequenceViewerManager viewer;
    /**
     * Current scale; applyZoom is the only method here that assigns it.
     */
    public double zoomLevel = 1;
    /**
     * Raised for the body of applyZoom; applyZoom and resetZoom return at once while it is
     * positive, so zoom requests raised during the layout refresh are dropped.
     */
    private int updateDepth = 0;
    /**
     * When false, computeZoomPair returns null, so zooms never move the view to follow the
     * selection.
     */
    private boolean selectionZoomEnabled = true;

    private SelectionModel selection;
    private ViewProperties properties;
    private ZoomPanel zoomPanel;

    public SequenceViewerZoom(SequenceViewerManager manager, SelectionModel selection, ViewProperties properties) {
        this.properties = properties;
        this.selection = selection;
        this.viewer = manager;
    }

    /**
     * The animation in progress, or null; isAnimating reports it and finishAnimation steps it.
     */
    private ZoomAnimation animation = null;
    /**
     * Read once when the object is built, defaulting to true if the preference is absent.
     */
    private boolean animatedZoomAndScroll = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.AnimatedZoomAndScroll", true);

    /**
     * Animation is skipped when turned off by preference, while printing or loading, or when the
     * repaint timer reports a negative elapsed time.
     */
    public boolean canAnimate() {
        if (!animatedZoomAndScroll) return false;
        if (viewer.viewProperties.isPrinting()) return false;
        if (viewer.isLoading()) return false;
        if (viewer.repaintTimer.getElapsed() < 0) return false;
        return true;
    }

    public boolean isAnimating() {
        return animation != null;
    }

    public void zoomAnimated(double targetZoom, LocationPair locationPair) {
        // The undo edit is begun on both paths, animated or not.
        viewer.undoManager.beginEdit();
        if (!canAnimate()) {
            zoomToPair(targetZoom, locationPair);
            return;
        }
        // With an animation already running and no new target, the running animation's target
        // locations are reused so the view keeps moving to the same place.
        if (animation != null && locationPair == null) {
            locationPair = animation.getTargetZoom();
        }
        animation = new ZoomAnimation(viewer, targetZoom, locationPair);
        finishAnimation();//Triggers animation
    }

    public void finishAnimation() {
        if (animation != null) {
            // The selection is toggled around the step; the returned flag decides whether it is
            // later restored or toggled back.
            boolean isDirty = viewer.selection.toggle();
            ZoomAnimation animation = this.animation;
            // The field is cleared before stepping and set again only if the animation still has
            // steps left, so a finished animation leaves isAnimating false.
            this.animation = null;
            animation.step();
            if (!animation.isFinished()) {
                this.animation = animation;
                zoomPanel.setTargetZoomLevel(this.animation.getTargetScale());
            }
            else {
                // When the animation has finished and the animator has pending work, a follow-up
                // is queued: 100% if at max zoom, otherwise fit to screen.
                if (viewer.animator.hasPending()) {
                    ThreadUtilities.invokeLater(() -> {
                        if (viewer.zoom.isAtMaxZoom()) {
                            zoomInOrActual(true);
                        }
                        else {
                            fitOrZoomOut(true);
                        }
                    });
                }
            }
            if (isDirty) viewer.selection.restore();
            else viewer.selection.toggle();
        }
    }

    /**
     * No target location is passed, so applyZoom restores the previous location and may move to
     * the selection.
     */
    public void zoomToLevel(double level) {
        zoomToLocation(level, (Location)null);
    }

    /**
     * True when the whole content fits in the viewport height. When wrapping, every region's ends
     * are compared by column index with the first and last visible bases. Otherwise the selection
     * bounds must lie within the visible bases. Anything else returns false.
     */
    public boolean isSelectionInView() {
        if (!viewer.selection.hasSelection()) {
            return false;
        }
        if (viewer.isSequenceVisible()) {
            if (viewer.viewProperties.getContentHeight() <= viewer.scrollArea.getViewPortHeight()) {
                return true;
            }
            if (viewer.viewProperties.isWrapping()) {
                int start = viewer.columnMap.indexOf(viewer.getFirstVisibleBase());
                int end = viewer.columnMap.indexOf(viewer.getLastVisibleBase());

                boolean inView = false;
                for (SelectedRegion region : selection.getRegions()) {
                    // Set once any region exists, so an empty region list falls through to false.
                    inView = true;
                    int s = viewer.columnMap.indexOf(region.getRange().getMin());
                    int e = viewer.columnMap.indexOf(region.getRange().getMaxInclusive());
                    // Regions whose ends are not in the column map (index -1) are skipped and do
                    // not count against being in view.
                    if (s != -1 && e != -1 && (s < start || e > end)) {
                        return false;
                    }
                }
                if (inView) {
                    return true;
                }
            }
            else {
                int start = viewer.getFirstVisibleBase();
                int end = viewer.getLastVisibleBase();
                Interval boundsInterval = selection.getBoundsInterval();
                // Bounds of -1 to -1 are treated as in view.
                if(boundsInterval.getMin() == -1 && boundsInterval.getMaxInclusive() == -1) {
                    return true;
                }
                if (boundsInterval.getMin() >= start && boundsInterval.getMaxInclusive() <= end) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isSelectionAligned() {
        if (viewer.isSequenceVisible()) {
            int start = viewer.getFirstColumn();
            int end = viewer.getLastColumn();

            if (selection.hasSelection()) {
                Interval sel = selection.getSelectionInterval();
                int s = sel.getMin();
                int e = sel.getMaxInclusive();
                int columns = viewer.columnsPerRow;

                // In compact mode the selection counts as aligned if the view spans the first row,
                // or if it fits the visible range shifted up to three rows either way; e.g.
                // columns 50, visible 100..149 and selection 0..40 fit at y = -2 (0..49).
                if (viewer.displayMode.isCompact()) {
                    if (start == 0 && end == columns - 1) return true;
                    for (int y = -3; y <= 3; y++) {
                        if (s >= start + y * columns && e <= end + y * columns) {
                            return true;
                        }
                    }
                }
                else if (s >= start && e <= end) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Duration in milliseconds of the last applyZoom, or -1 before any zoom.
     */
    private long lastZoomTime = -1;
    public long getLastZoomTime() {
        return lastZoomTime;
    }

    /**
     * Starts true so the first applyZoom resets the layout; applyZoom clears it after use.
     */
    private boolean pendingReset = true;

    public void requestReset() {
        pendingReset = true;
    }

    public boolean isUpdating() {
	    return updateDepth > 0;
    }

    public boolean isAtMaxZoom() {
        // Exact floating-point equality with maxZoom.
        return zoomLevel == viewer.viewProperties.maxZoom;
    }

    public boolean isFullyZoomedOut() {
        return (zoomLevel <= viewer.viewProperties.maxZoom);
    }

    public void zoomToLocation(double scale, SequenceViewerLocations.Location location) {
        applyZoom(scale, location, location);
    }

    public void zoomToPair(double scale, LocationPair loc) {
        // A null pair passes null locations, so applyZoom falls back to the previous location.
        applyZoom(scale, (loc == null) ? null : loc.start, (loc == null) ? null : loc.finish);
    }

    public void applyZoom(double scale, SequenceViewerLocations.Location location, Location end) {
        if (updateDepth > 0) return;
        long start = SystemUtilities.milliTime();
        // Any running animation is dropped because this call sets the zoom directly.
        animation = null;
        // Compared before zoomLevel is overwritten, so it tells whether this call zooms in.
        final boolean zoomingIn = scale > zoomLevel;
        updateDepth++;
        viewer.repaintTimer.reset();
        viewer.scrollBars.setScrollBarsVisibility();
        // Both selection checks are taken before the layout changes so computeZoomPair can compare
        // them with the state after the zoom.
        boolean selectionInView = isSelectionInView();
        boolean selectionAligned = isSelectionAligned();
        // Used as is when no sequence is visible.
        SequenceViewerLocations.Location previousLocation = new SequenceViewerLocations.Location(-1, 0);

        if (viewer.isSequenceVisible()) {
            int top = viewer.getFirstColumn();
            int bottom = viewer.getLastColumn();
            JScrollBar sb = viewer.scrollArea.scroll.getVerticalScrollBar();

            previousLocation = viewer.getCurrentLocation();
			// Keeps the remembered base within the column count.
			if (previousLocation.base >= viewer.getColumnCount()) previousLocation.base = viewer.getColumnCount() - 1;
            // top stuff
            if (sb.getValue() == sb.getMinimum()) {
                resetLocation(previousLocation);
            }
            else if (sb.getValue() + sb.getVisibleAmount() == sb.getMaximum()) {
                previousLocation.base = viewer.getColumnCount() - 1;
                if (viewer.viewProperties.isWrapping()) {
                    previousLocation.base = viewer.columnMap.baseAt(viewer.columnMap.columnCount() - 1);
                }
                if (viewer.preferences.wrapSetting.setting.getValue()) {
                    previousLocation.row = viewer.getRowCount(true) - 1;
                    previousLocation.rowKey = null;
                    previousLocation.xOffset = 999999;
                    previousLocation.yOffset = 999999;
                }
            }

            if (!viewer.preferences.wrapSetting.setting.getValue() && !viewer.displayMode.isCompact()) {
                if (top == viewer.getFirstRow()) {
                    previousLocation.row = viewer.getFirstRow();
                }
                else if (bottom == viewer.getRowCount(true) - 1) {
                    previousLocation.row = viewer.getRowCount(true) - 1;
                }
            }
        }

        ViewProperties p = viewer.viewProperties;
        boolean isLayoutAffected = false;
        // A pending reset also makes the annotations repaint at the end of this call.
        if (pendingReset) {
            p.resetLayout();
            isLayoutAffected = true;
        }
        pendingReset = false;
        // The scale is clamped to maxAllowedZoom before the zero and minimum checks.
        if (scale > p.maxAllowedZoom) {
            scale = p.maxAllowedZoom;
        }
        if (p.maxAllowedZoom < 1 && scale == p.maxAllowedZoom) {
            // The limit is shown as a rounded percentage, e.g. 0.456 gives (int)(45.6 + 0.5) =
            // 46%.
            String message = "Unable to zoom in closer than " + (int)(p.maxAllowedZoom * 100 + 0.5) + "%.";
            if (viewer.preferences.wrapSetting.setting.getValue()) {
                message += " Try turning off wrapping to zoom in further";
            }
            else {
                message += " Try turning on wrapping to zoom in further";
            }
            viewer.showStatus(message);
        }

        // A scale of 0 means maxZoom; resetZoom relies on this.
        if (scale == 0) scale = p.maxZoom;
        if (scale < p.minZoom) scale = p.minZoom;

        this.zoomLevel = scale;

        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(p.minZoom, p.maxZoom, p.maxAllowedZoom, zoomLevel, false);
        // The layout is rebuilt before any scrolling because the target positions depend on the
        // new layout.
        viewer.viewProperties.invalidateLayout();
        viewer.annotations.updateLayout();
        viewer.viewProperties.recalculate();
        viewer.setDirty(false);


        if (location != null) { // no need to regenerate a zoom pair that we already have
            viewer.scrollTo(location, end);
        }
        else {
            viewer.scrollTo(previousLocation);
        }

        // Only without an explicit target is the selection considered; a non-null pair replaces
        // the scroll to the previous location just done.
        if (location == null) {
            LocationPair pair = computeZoomPair(zoomingIn, selectionInView, selectionAligned, previousLocation);
            if (pair != null) {
                viewer.scrollTo(pair.start, pair.finish);
            }
        }

        selection.refresh();
        viewer.redrawLayout();
        viewer.overlay.refresh();
        viewer.preferences.settingsSink.flush();
        viewer.painter.update();
        viewer.annotations.clearCache();
        
	    updateDepth--;
        if(isLayoutAffected) {
            viewer.annotations.repaint();
        }
        // Measured from the start of this call, including layout and scrolling.
        lastZoomTime = SystemUtilities.milliTime() - start;
    }

    public LocationPair computeZoomPair(boolean zoomingIn, boolean selectionInViewBeforeZoom, boolean selectionAlignedBeforeZoom, Location previousLocation) {
        LocationPair locationPair = null;
        boolean selectionInViewAfterZoom = isSelectionInView();
        boolean selectionAlignedAfterZoom = isSelectionAligned();
        // Horizontal alignment is kept if the selection was in view before and either this is a
        // zoom in or the zoom pushed it out of view; the vertical flag follows the same rule using
        // isSelectionAligned.
        boolean alignX = selectionInViewBeforeZoom && (zoomingIn || !selectionInViewAfterZoom);
        boolean alignY = selectionAlignedBeforeZoom && (zoomingIn || !selectionAlignedAfterZoom);
        if (selectionZoomEnabled) {
            if (alignX || alignY) { // always keep the selection aligned
                // Start and end begin as copies of the previous location and only the aligned axis
                // is replaced: rows from the selection interval, bases from the bounds interval.
                SequenceViewerLocations.Location start = new SequenceViewerLocations.Location(previousLocation);
                Interval sel = selection.getSelectionInterval();
                Interval xSel = selection.getBoundsInterval();
                if (alignY) {
                    start.row = sel.getMin();
                }
                if (alignX) {
                    start.base = xSel.getMin();
                }
                SequenceViewerLocations.Location end = new SequenceViewerLocations.Location(previousLocation);
                if (alignY) {
                    end.row = sel.getMaxInclusive();
                }
                if (alignX) {
                    end.base = xSel.getMaxInclusive();
                }
                if (alignX && viewer.viewProperties.isWrapping()) {
                    // A selection nearly as wide as all columns cannot be fitted, so the previous
                    // base is kept for both ends.
                    if (xSel.getLength() >= viewer.getColumnCount() - 1) {
                        start.base = previousLocation.base;
                        end.base = previousLocation.base;
                    }
                    else {
                        // Otherwise every base of every region is visited, taking the bases at the
                        // smallest and largest column index as the ends; the cost grows with the
                        // selection length.
                        int minCol = Integer.MAX_VALUE;
                        int maxCol = Integer.MIN_VALUE;
                        for (SelectedRegion region : selection.getRegions()) {
                            for (Iterator iterator = region.getRange().iterator();iterator.hasNext();) {
                                Integer base = (Integer) iterator.next();
                                int c = viewer.columnMap.indexOf(base);
                                if (c < minCol) {
                                    minCol = c;
                                    start.base = base;
                                }
                                if (c > maxCol) {
                                    maxCol = c;
                                    end.base = base;
                                }
                            }
                        }
                    }
                }
                // Offsets along the aligned axes are zeroed so the ends land exactly on the
                // selection.
                if (alignY) {
                    start.xOffset = 0;
                }
                if (alignX) {
                    start.yOffset = 0;
                }
                if (alignY) {
                    end.xOffset = 0;
                }
                if (alignX) {
                    end.yOffset = 0;
                }
                locationPair = new LocationPair(start, end);
            }
        }
        return locationPair;
    }

    /**
     * Pair of locations the viewer scrolls between; for centring on one point both ends are the
     * same object.
     */
    public static class LocationPair {
        public final Location start;
        public final Location finish;

        public LocationPair(Location start, Location finish) {
            this.start = start;
            this.finish = finish;
        }

        @Override
        public String toString() {
            return "LocationPair{start=" + start + ", finish=" + finish + '}';
        }
    }

    /**
     * Mutates the given location: base 0 (the first mapped base when wrapping) and yOffset 0, plus
     * row 0 and xOffset 0 when the wrap setting is on.
     */
    public void resetLocation(Location location) {
        location.base = 0;
        if (viewer.viewProperties.isWrapping()) {
            location.base = viewer.columnMap.baseAt(0);
        }
        if (viewer.preferences.wrapSetting.setting.getValue()) {
            location.row = 0;
            location.rowKey = null;
            location.xOffset = 0;
        }
        location.yOffset = 0;
    }

    public void zoomInOrActual(boolean inCenter) {
        if (inCenter) {
            zoomPanel.zoomTo100Percent();
        }
        else {
            zoomPanel.zoomIn();
        }
    }

    public void fitOrZoomOut(boolean inCenter) {
        if (inCenter) {
            zoomPanel.fitToScreen();
        }
        else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * When the viewer dispatches zoom events, a RangeZoomEvent is posted instead and no zoom
     * happens here.
     */
    public void zoomToRange(int row, int start, int end) {
        if (viewer.shouldDispatchZoomEvent()) {
            viewer.eventBus.post(new RangeZoomEvent(row, start, end));
            return;
        }
        // The range is inclusive, e.g. start 10, end 19 gives 10 bases, centred on base (10 + 19)
        // / 2 = 14.
        int width = end - start + 1;
        double zoom = zoomForBases(width);
        // A view below 1 is not allowed to go past 1 when zooming to a range.
        if (viewer.zoom.zoomLevel < 1 && zoom >= 1) {
            zoom = 1;
        }
        final Location location = new Location(row, (start + end) / 2);
        zoomAnimated(zoom, new LocationPair(location, location));
    }

    public double zoomForBases(int bases) {
        // With the wrap setting on, the zoom changes the number of visible columns, so the fit is
        // found by trial: set a zoom, recheck the visible columns, and repeat while they change.
        if (viewer.preferences.wrapSetting.setting.getValue()) {
            int wrap = 0;
            double zoomNeeded;
            int i = 0;
            do {
                i++;

                int w1 = properties.getVisibleColumns();
                int margin = w1 - 2;
                if (margin <= 0) margin = 1;
                wrap = 0;
                // Integer ceiling of bases / margin, e.g. 250 bases and 102 visible columns give
                // margin 100 and wrap (249 / 100) + 1 = 3.
                if (bases > 0) wrap = (bases - 1) / margin + 1; // deal with integer maths - manual ceil
                zoomNeeded = properties.zoomForColumns(wrap);


                viewer.viewProperties.setZoom(zoomNeeded, false, false);
                int w2 = properties.getVisibleColumns();
                if (w2 != w1) {
                    // After five passes the loop stops as soon as the visible columns grow.
                    if (i > 5) {
                        if (w2 > w1) break;
                    }
                    continue;
                }
                break;
            } while (true);
            
            // The trial zooms are undone by restoring the current level; only the computed value
            // is returned.
            viewer.viewProperties.setZoom(zoomLevel, false, false);
            return zoomNeeded;
        }
        else {
            // Without wrapping, four extra columns are added, e.g. 100 bases asks for the zoom of
            // 104 columns.
            return properties.zoomForColumns(bases + 4);
        }
    }

    private boolean spansCurrentPosition() {
        Interval selectionInterval = selection.getSelectionInterval();
        // With an annotation selected, the union of its intervals is tested instead of the plain
        // selection interval.
        if(selection.getAnnotationSelection() != null) {
            selectionInterval = SequenceViewerSelectionState.unionOf(Lists.transform(selection.getAnnotationSelection().getIntervals(),
                    annInterval -> ((SequenceAnnotationInterval)annInterval).asInterval()));
        }
        if (viewer.isCircular()) {
            int origin = viewer.getCircularOrigin();
            // On a circular sequence the selection spans the position when it starts before a
            // positive origin and ends after it.
            return origin > 0 && selectionInterval.getMaxExclusive()  > origin && selectionInterval.getMin() < origin;
        } else {
            Interval area = selection.getBoundsInterval();
            // On a linear sequence only a one-column bounds with an annotation there is checked,
            // comparing against that column's base index.
            if (area.getLength() == 1 && viewer.annotationsLayout.hasAnnotationAt(area.getMin())) {
                return selectionInterval.getMaxExclusive() > viewer.coordinates.toBaseIndex(area.getMin()) && selectionInterval.getMin() < viewer.coordinates.toBaseIndex(area.getMin());
            }
        }
        return false;
    }

    public void zoomWithin(AllowedZoom allowedZoom) {
        if (!viewer.enabled) {
            return;
        }
        Interval annotationInterval = null;
        SequenceViewerSelectionState state=selection.getState();
        AnnotationId annotationId = state.getSelectedAnnotation();
        if(annotationId != null) {
            SequenceAnnotationWrapper annotation = viewer.annotations.wrapperFor(annotationId);
            if (annotation.hasIntervals()) {
                // Only the first interval of the selected annotation is used.
                annotationInterval = annotation.getInterval(0).asInterval();
            }
        }

        Interval area = annotationInterval == null ? state.getMergedInterval() : annotationInterval;
        double zoom = zoomForBases(area.getLength());
        // Outside compact mode, a selection that spans the current position forces maxZoom.
        if (!viewer.displayMode.isCompact() && spansCurrentPosition()) {
            zoom = viewer.viewProperties.maxZoom;
        }
        // The zoom is capped at max(zoomLevel, 1), e.g. level 0.3 with a wanted 5 gives 1, level 2
        // gives 2.
        zoom = Math.min(zoom, Math.max(zoomLevel, 1));

        if (allowedZoom.equals(AllowedZoom.OUT_ONLY) && zoom > zoomLevel) {
            return;
        }
        if (allowedZoom.equals(AllowedZoom.IN_ONLY) && zoom < zoomLevel) {
            return;
        }

        int row = 0;
        // The row target is the midpoint of the first region's range, or 0 without regions.
        if (selection.getRegions().size() > 0) {
            Interval range = selection.getRegions().get(0).getRange();
            row = (range.getMin() + range.getMaxInclusive()) / 2;
        }
        final Location location = new SequenceViewerLocations.Location(row, (area.getMin() + area.getMaxInclusive()) / 2);
        zoomAnimated(zoom, new LocationPair(location, location));
    }

    public void resetZoom() {
        if (updateDepth > 0) {
            return;
        }
        if (!viewer.enabled) {
            return;
        }
        double zoom = this.zoomLevel;
        // At maxZoom, 0 is passed so applyZoom sets the maxZoom value left after the layout reset;
        // otherwise the current level is reapplied with a reset layout.
        if (zoom == viewer.viewProperties.maxZoom) {
            zoom = 0.0;
        }
        requestReset();
        zoomToLevel(zoom);
    }
    
    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }
    
    public ZoomPanel getZoomPanel() {
        return this.zoomPanel;
    }

    public void setSelectionZoomEnabled(boolean selectionZoomEnabled) {
        this.selectionZoomEnabled = selectionZoomEnabled;
    }


}
