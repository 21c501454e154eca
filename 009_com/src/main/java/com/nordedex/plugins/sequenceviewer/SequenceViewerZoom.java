/*
 * Holds the viewer's zoom level and applies changes to it, either directly or as a stepped
 * animation, while trying to keep the current selection in view. Direct zooms go through
 * zoomToLocations. It rejects nested calls, records where the view and selection were, and clamps
 * the requested level to the layout's limits. It then pushes the level to the zoom panel and
 * layout, scrolls back, and uses computeLocationPair to bring the selection into view again if it
 * was visible or fitted before. An animated request creates a ZoomAnimation, which
 * continueAnimation advances one step per call. zoomToRegion and zoomToSelection turn a column
 * range into a level through computeZoomForLength, which in wrap mode probes the layout by
 * applying trial zooms.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.Location;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationIdentifier;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.google.common.collect.Lists;

import javax.swing.JScrollBar;

public final class SequenceViewerZoom {

    private SequenceViewerManager manager;
    /**
     * Current level; within this class only zoomToLocations assigns it, and only after clamping.
     */
    public double zoomLevel = 1.0;
    /**
     * Re-entry guard: above zero while zoomToLocations runs, and during that time further
     * zoomToLocations and resetZoom calls return at once.
     */
    private int zoomDepth = 0;
    private boolean zoomToSelectionEnabled = true;
    private SequenceViewerSelectionController selection;
    private SequenceViewerLayout options;
    private ZoomPanel zoomPanel;

    /**
     * zoomToSelection checks IN_ONLY and OUT_ONLY, skipping any change in the forbidden direction.
     */
    public enum AllowedZoom {
        NONE,
        IN_ONLY,
        OUT_ONLY,
        ANY
    }

    public SequenceViewerZoom(SequenceViewerManager viewer, SequenceViewerSelectionController selectionController, SequenceViewerLayout options) {
        this.options = options;
        this.selection = selectionController;
        this.manager = viewer;
    }

    /**
     * Non-null while an animation has steps left; zoomToLocations clears it, so a direct zoom
     * abandons any running animation.
     */
    private ZoomAnimation animation = null;

    /**
     * Read once when the object is built, defaulting to true when the preference is absent.
     */
    private boolean animatedZoomAndScroll = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.AnimatedZoomAndScroll", true);

    /**
     * Animation is refused when turned off by preference, in primer mode, during initialization,
     * or when the painter reports a negative paint duration; zoomToWithAnimation then zooms
     * immediately.
     */
    public boolean canAnimate() {
        if(!animatedZoomAndScroll) {
            return false;
        }
        if(manager.viewportLayout.isPrimerMode()) {
            return false;
        }
        if(manager.isInitializing()) {
            return false;
        }
        if(manager.painterController.getPaintDuration() < 0) {
            return false;
        }
        return true;
    }

    public boolean isAnimating() {
        return animation != null;
    }

    /**
     * @param newZoomLevel  The new zoom level
     * @param locationPair The start and finish locations
     */
    public void zoomToWithAnimation(double newZoomLevel, LocationPair locationPair) {
        // The status bar is cleared for every request, whether or not it animates.
        manager.statusBar.clear();
        if(!canAnimate()) {
            zoomToPair(newZoomLevel, locationPair);
            return;
        }

        // A new request without a target keeps heading for the running animation's locations
        // rather than the current view.
        if(animation != null && locationPair == null) {
            locationPair = animation.getLocationPair();
        }
        // The new animation replaces any earlier one and takes its first step right away.
        animation = new ZoomAnimation(manager, newZoomLevel, locationPair);
        continueAnimation();
    }

    public void continueAnimation() {
        if(animation != null) {
            // Selection updates are held back while the step runs.
            boolean rescheduled = manager.selectionManager.suspendUpdates();
            ZoomAnimation tmpAnimation = animation;
            // The field is null during the step, so isAnimating reports false, and a
            // zoomToLocations call inside the step, which clears the field, cannot lose this
            // animation; it is put back only if unfinished.
            animation = null;
            tmpAnimation.step();

            if(!tmpAnimation.isFinished()) {
                animation = tmpAnimation;
                zoomPanel.setTargetZoomLevel(animation.getTargetZoomLevel());
            }else if (manager.easterEggs.isActive()) {
                ThreadUtilities.invokeLater(() -> {
                    if (manager.zoom.isAtFullZoom()) {
                        zoomInOrTo100Percent(true);
                    } else {
                        zoomOutOrFitToScreen(true);
                    }
                });
            }
            // resumeUpdates is called only when suspendUpdates reported true.
            if(rescheduled) {
                manager.selectionManager.resumeUpdates();
            }
            else {
                manager.selectionManager.suspendUpdates();
            }
        }
    }

    /**
     * A null location makes zoomToLocations return to the previously visible location.
     */
    public void zoomTo(double newZoomLevel) {
        zoomToLocation(newZoomLevel, (Location)null);
    }

    /**
     * Returns true if there is a selection and it lies within the visible part of the view.
     *
     * @return true iff the selection is visible
     */
    public boolean isSelectionVisible() {
        if (!manager.selectionManager.hasSelection()) {
            return false;
        }
        //if this isn't a relevant selection then don't worry about it
        if (!manager.hasVisibleSelection()) {
            return false;
        }
        // When every sequence fits vertically, the selection counts as visible without checking
        // columns.
        if (manager.viewportLayout.getTotalSequenceHeight() <= manager.canvas.getViewPortHeight()) {
            return true;
        }
        if (manager.viewportLayout.hasAlignment()) {
            // Check each selected region against the visible bounds in display order
            int vMin = manager.contigOrdering.toDisplayIndex(manager.getStartColumn());
            int vMax = manager.contigOrdering.toDisplayIndex(manager.getEndColumn());
            // Stays false when there are no selected regions, so that case ends in false; a region
            // whose ends map to -1 is skipped rather than failing the check.
            boolean allSelectionsWithinHorizontalBounds = false;
            for (SelectedRegion region : selection.getSelectedRegions()) {
                allSelectionsWithinHorizontalBounds = true;
                int contigSelectionStart = manager.contigOrdering.toDisplayIndex(region.getInterval().getMin());
                int contigSelectionEnd = manager.contigOrdering.toDisplayIndex(region.getInterval().getMaxInclusive());
                if (contigSelectionStart != -1 && contigSelectionEnd != -1 && (contigSelectionStart < vMin || contigSelectionEnd > vMax)) {
                    return false;
                }
            }
            if (allSelectionsWithinHorizontalBounds) {
                return true;
            }
        } else {
            //check horizontal
            int startX = manager.getStartColumn();
            int endX = manager.getEndColumn();
            Interval selectionInterval = selection.getSelectionHull();
            //check if the selection is entirely in a non-sequence section of the view
            if (selectionInterval.getMin() == -1 && selectionInterval.getMaxInclusive() == -1) {
                return true;
            }
            if (selectionInterval.getMin() >= startX && selectionInterval.getMaxInclusive() <= endX) {
                return true;
            }
        }
        return false;
    }

    /** Returns true iff the current selection is "fitted" to the window.
     */
    public boolean isSelectionFitted() {
        if (!manager.hasVisibleSelection()) {
            return false;
        }

        // The selection is compared against the range from getStartRowY to getEndRowY.
        int min = manager.getStartRowY();
        int max = manager.getEndRowY();

        if (selection.hasSelection()) {
            Interval inter = selection.getSelectionInterval();
            int selMin = inter.getMin();
            int selMax = inter.getMaxInclusive();
            int seqLen = manager.maxSequenceLength;
            if (manager.graphicsTransformer.isCircular()) {
                // check if the whole sequence is in view
                if (min == 0 && max == seqLen - 1) {
                    return true;
                }

                // check to see if the selection is currently tiling the view
                int tilingSize = 3;
                for (int i = -tilingSize; i <= tilingSize; i++) {
                    if (selMin >= min + i * seqLen && selMax <= max + i * seqLen) {
                        return true;
                    }
                }
            } else {
                if (selMin >= min && selMax <= max) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stays -1 until a zoomToLocations call completes; calls rejected by the guard leave it
     * unchanged.
     */
    private long lastZoomDurationMillis = -1;

    public long getLastZoomDurationMillis() {
        return lastZoomDurationMillis;
    }

    /**
     * Starts true, so the first zoom recalculates the layout's zoom limits; invalidateZoomState
     * and resetZoom set it again.
     */
    private boolean recalculateZoom = true;

    public void invalidateZoomState() {
        recalculateZoom = true;
    }

    public boolean isZooming() {
        return zoomDepth > 0;
    }

    public boolean isAtFullZoom() {
        // Exact double comparison; it holds after zoomToLocations maps a requested 0 to
        // minimumZoom, but not for a level that is only close.
        return zoomLevel == manager.viewportLayout.minimumZoom;
    }

    public boolean isWithinMaxZoom() {
        return zoomLevel <= manager.viewportLayout.minimumZoom;
    }

    public void zoomToLocation(double newZoomLevel, Location location) {
        zoomToLocations(newZoomLevel, location, location);
    }

    public void zoomToPair(double newZoomLevel, LocationPair locationPair) {
        zoomToLocations(newZoomLevel, locationPair != null ? locationPair.start : null, locationPair != null ? locationPair.finish : null);
    }

    public void zoomToLocations(double newZoomLevel, Location start, Location finish) {
        // Calls made while the refresh and scrolling below are running are dropped, not queued.
        if (zoomDepth > 0) {
            return;
        }

        long t0 = SystemUtilities.milliTime();
        // Any running animation is abandoned here, so a later continueAnimation call does nothing.
        animation = null;
        boolean zoomingIn = newZoomLevel > zoomLevel;
        zoomDepth++;
        manager.painterController.resetPaintDuration();
        // the updating of the sequence viewer and scrollbars width
        manager.scrollBarManager.setScrollBarsVisibility();

        // Ensure that zooming in respects the current size of any selection
        boolean selectionVisibleBeforeZooming = isSelectionVisible();
        // Both states are captured before the level changes so computeLocationPair can compare
        // them with the states after zooming.
        boolean selectionFittedBeforeZooming = isSelectionFitted();
        // Sequence index -1 and residue 0 is the fallback location when no selection is visible.
        Location oldSequenceViewerLocation = new Location(-1, 0);
        if (manager.hasVisibleSelection()) {
            int min = manager.getStartRowY();
            int max = manager.getEndRowY();
            // Check whether the vertical scroll bar is at the
            // top or bottom of its range, and if so, reset the
            // position of the sequence and residue explicitly.
            JScrollBar vScroll = manager.canvas.scroll.getVerticalScrollBar();
            oldSequenceViewerLocation = manager.getVisibleLocation();
            // Clamped so a stale index past the end points at the last sequence.
            if (oldSequenceViewerLocation.sequenceIndex >= manager.getSequenceCount()) {
                oldSequenceViewerLocation.sequenceIndex = manager.getSequenceCount() - 1;
            }
            // At the top of the scroll range the location is pinned to the start. At the bottom it
            // goes to the last sequence (last in display order for alignments), and with wrapping
            // also to the last residue, with offsets of 999999 to push to the very end.
            if (vScroll.getValue() == vScroll.getMinimum()) {
                resetLocationToStart(oldSequenceViewerLocation);
            } else if (vScroll.getValue() + vScroll.getVisibleAmount() == vScroll.getMaximum()) {
                oldSequenceViewerLocation.sequenceIndex = manager.getSequenceCount() - 1;
                if (manager.viewportLayout.hasAlignment()) {
                    oldSequenceViewerLocation.sequenceIndex = manager.contigOrdering.fromDisplayIndex(manager.contigOrdering.getDisplayCount() - 1);
                }
                if (manager.controls.preferences.wrapOption.getValue()) {
                    oldSequenceViewerLocation.residueIndex = manager.getViewWidth(true) - 1;
                    oldSequenceViewerLocation.annotationId = null;
                    oldSequenceViewerLocation.xOffset = 999999;
                    oldSequenceViewerLocation.yOffset = 999999;
                }
            }
            // Without wrapping or a circular view, a view sitting at the left margin or the right
            // edge keeps that edge as its residue, so the zoom stays anchored there.
            if (!manager.controls.preferences.wrapOption.getValue() && !manager.graphicsTransformer.isCircular()) {
                if (min == manager.getLeftMargin()) {
                    oldSequenceViewerLocation.residueIndex = manager.getLeftMargin();
                } else if (max == manager.getViewWidth(true) - 1) {
                    oldSequenceViewerLocation.residueIndex = manager.getViewWidth(true) - 1;
                }
            }
        }
        SequenceViewerLayout layout = manager.viewportLayout;
        boolean preferredZoomLevelChanged = false;
        // Layout limits are recalculated once per invalidation; the annotation layout is
        // recomputed at the end, after zoomDepth drops.
        if (recalculateZoom) {
            layout.recalculateZoom();
            preferredZoomLevelChanged = true;
        }
        recalculateZoom = false;
        // Clamping order: cap at preferredZoom, map 0 to minimumZoom, then raise to the layout's
        // zoomLevel floor.
        if (newZoomLevel > layout.preferredZoom) {
            newZoomLevel = layout.preferredZoom;
        }
        if (layout.preferredZoom < 1 && newZoomLevel == layout.preferredZoom) {
            // Rounds to the nearest percent, so a preferredZoom of 0.456 shows as 46%. The message
            // appears whenever the request was capped at, or equals, a preferredZoom below 1.
            String message = "Unable to zoom in closer than " + (int) (layout.preferredZoom * 100 + 0.5) + "%.";
            if (manager.controls.preferences.wrapOption.getValue()) {
                message += " Try turning off wrapping to zoom in further";
            } else {
                message += " Try turning on wrapping to zoom in further";
            }


            manager.showStatus(message);
        }
        if (newZoomLevel == 0) {
            newZoomLevel = layout.minimumZoom;
        }
        if (newZoomLevel < layout.zoomLevel) {
            newZoomLevel = layout.zoomLevel;
        }
        zoomLevel = newZoomLevel;
        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(layout.zoomLevel, layout.minimumZoom, layout.preferredZoom, zoomLevel, false);
        manager.viewportLayout.refreshZoom();
        manager.annotationsManager.invalidateLayout();
        manager.viewportLayout.scheduleUpdate();
        manager.refreshViews(false);
        // An explicit start wins; otherwise the view returns to the recorded location and may then
        // be moved to the selection.
        if (start != null) {
            manager.scrollToLocations(start, finish);
        } else {
            manager.scrollToLocation(oldSequenceViewerLocation);
        }
        if (start == null) {
            LocationPair pair = computeLocationPair(zoomingIn, selectionVisibleBeforeZooming, selectionFittedBeforeZooming, oldSequenceViewerLocation);
            if (pair != null) {
                manager.scrollToLocations(pair.start, pair.finish);
            }
        }
        // The selection controller gets a fresh capture of the scroll state after all scrolling,
        // before dependants are notified.
        selection.applySelectionState(manager.scrollHelper.captureState(false));
        manager.notifyStateChanged();
        manager.sequenceTree.refresh();
        manager.controls.toolbar.update();
        manager.findable.update();
        manager.annotationsManager.refreshLayout();
        // Lowered before recalculateLayout, so a zoom started from there is not rejected by the
        // guard.
        zoomDepth--;
        if (preferredZoomLevelChanged) {
            manager.annotationsManager.recalculateLayout();
        }
        // Measures the whole call, including refresh, scrolling and notifications.
        lastZoomDurationMillis = SystemUtilities.milliTime() - t0;
    }

    /**
     * Returns null when zoom-to-selection is disabled or no move is needed. A vertical move is
     * needed if the selection was visible before and either the zoom went in or it is no longer
     * visible; a horizontal move uses the fitted state the same way. For example, zooming out
     * while the selection stays visible and fitted returns null.
     */
    public LocationPair computeLocationPair(boolean zoomingIn, boolean selectionVisibleBeforeZooming, boolean selectionFittedBeforeZooming, Location oldSequenceViewerLocation) {
        LocationPair rc = null;
        boolean selectionVisible = isSelectionVisible();
        boolean selectionFitted = isSelectionFitted();
        boolean needVertical = selectionVisibleBeforeZooming && (zoomingIn || !selectionVisible);
        boolean needHorizontal = selectionFittedBeforeZooming && (zoomingIn || !selectionFitted);
        if (zoomToSelectionEnabled && (needVertical || needHorizontal)) {
            // Now zoom in if necessary to fit the selection
            Location s = new Location(oldSequenceViewerLocation);
            // Both ends start as copies of the old location, and only the needed axes are
            // replaced: residues come from the selection interval, sequence indices from the hull.
            Interval intervalInDocument = selection.getSelectionInterval();
            Interval verticalInterval = selection.getSelectionHull();
            if (needHorizontal) {
                s.residueIndex = intervalInDocument.getMin();
            }
            if (needVertical) {
                s.sequenceIndex = verticalInterval.getMin();
            }
            Location e = new Location(oldSequenceViewerLocation);
            if (needHorizontal) {
                e.residueIndex = intervalInDocument.getMaxInclusive();
            }
            if (needVertical) {
                e.sequenceIndex = verticalInterval.getMaxInclusive();
            }
            if (needVertical && manager.viewportLayout.hasAlignment()) {
                // Use the first and last selected sequences in display order,
                // unless the vertical interval covers all sequences
                if (verticalInterval.getLength() >= manager.getSequenceCount() - 1) {
                    // A hull at least sequenceCount-1 long counts as covering all sequences
                    // (length 9 with 10 sequences), so the old row is kept for both ends.
                    s.sequenceIndex = oldSequenceViewerLocation.sequenceIndex;
                    e.sequenceIndex = oldSequenceViewerLocation.sequenceIndex;
                } else {
                    // Otherwise each selected sequence index is mapped to display order, keeping
                    // the one with the smallest display index as start and the largest as end.
                    int topSeq = Integer.MAX_VALUE;
                    int bottomSeq = Integer.MIN_VALUE;
                    for (SelectedRegion selectedRegion : selection.getSelectedRegions()) {
                        for (Integer seqIndex : selectedRegion.getInterval()) {
                            int seqIndex2 = manager.contigOrdering.toDisplayIndex(seqIndex);
                            if (seqIndex2 < topSeq) {
                                topSeq = seqIndex2;
                                s.sequenceIndex = seqIndex;
                            }
                            if (seqIndex2 > bottomSeq) {
                                bottomSeq = seqIndex2;
                                e.sequenceIndex = seqIndex;
                            }
                        }
                    }
                }
            }
            // Offsets are zeroed only on adjusted axes, so an unadjusted axis keeps its old pixel
            // offset.
            if (needHorizontal) {
                s.xOffset = 0;
            }
            if (needVertical) {
                s.yOffset = 0;
            }
            if (needHorizontal) {
                e.xOffset = 0;
            }
            if (needVertical) {
                e.yOffset = 0;
            }
            rc = new LocationPair(s, e);
        }
        return rc;
    }

    /**
     * The references are final, but Location objects are mutable; other methods here assign their
     * fields directly.
     */
    public static class LocationPair {
        public final Location start;

        public final Location finish;

        public LocationPair(Location start, Location finish) {
            this.start = start;
            this.finish = finish;
        }

        public String toString() {
            return "LocationPair{" +
                    "start=" + start +
                    ", finish=" + finish +
                    '}';
        }
    }

    /**
     * Moves to the first sequence (first in display order for alignments) and to the top. Residue,
     * annotation and x offset are reset only with wrapping, so without wrapping the horizontal
     * position is kept.
     */
    public void resetLocationToStart(Location loc) {
        loc.sequenceIndex = 0;
        if (manager.viewportLayout.hasAlignment()) {
            loc.sequenceIndex = manager.contigOrdering.fromDisplayIndex(0);
        }
        if (manager.controls.preferences.wrapOption.getValue()) {
            loc.residueIndex = 0;
            loc.annotationId = null;
            loc.xOffset = 0;
        }
        loc.yOffset = 0;
    }

    /**
     * Delegates to the zoom panel; the easter egg in continueAnimation also calls this and its
     * counterpart below.
     */
    public void zoomInOrTo100Percent(boolean zoomTo100Percent) {
        if (zoomTo100Percent) {
            zoomPanel.zoomTo100Percent();
        } else {
            zoomPanel.zoomIn();
        }
    }

    public void zoomOutOrFitToScreen(boolean zoomToWholeAlignment) {
        if (zoomToWholeAlignment) {
            zoomPanel.fitToScreen();
        } else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * Zoom to a particular set of columns with a particular sequence vertically centred.
     */
    public void zoomToRegion(int sequenceIndex, int firstColumn, int lastColumn) {
        // A sub-viewer posts the region as an event instead of zooming itself.
        if(manager.isSubViewer()) {
            manager.editing.post(new RegionSelectionEvent(sequenceIndex, firstColumn, lastColumn));
        }
        else {
            // The column count is inclusive, so columns 10..29 give 20. When the view is below
            // 100% and the computed zoom would reach it, the zoom stops at exactly 1. The target
            // is the given sequence at the middle column, (10+29)/2 = 19, used as both start and
            // finish.
            double zoom = computeZoomForLength(lastColumn - firstColumn + 1);
            if( manager.zoom.zoomLevel < 1 && zoom >= 1) {
                zoom = 1;
            }
            Location targetLocation = new Location(sequenceIndex, (firstColumn + lastColumn) / 2);
            zoomToWithAnimation(zoom, new LocationPair(targetLocation, targetLocation));
        }
    }

    /**
     * Calculate the zoom level at which a column range of length spans the whole screen.
     *
     * @param lengthInColumns the number of columns whose length will span the whole screen.
     * @return the calculated zoom
     */
    public double computeZoomForLength(int lengthInColumns) {
        // With wrapping, rows per viewport depend on the zoom, so trial zooms are applied until
        // the row count settles; the level is then reset to zoomLevel.
        if(manager.controls.preferences.wrapOption.getValue()) {

            int sequenceCount = 0;
            int pass = 0;
            double zoom;
            int sequencesPerScreen;
            // Repeats while the row count changes; after the fifth pass it also stops as soon as
            // the count grows, so only a still-shrinking count keeps it going.
            do {
                // We repeat this until we get a stable result for the number of sequences per view
                pass++;
                sequencesPerScreen = options.getRowsPerViewport();

                // Width is the row count minus two, at least 1. For example, 102 rows give a width
                // of 100, and 250 columns need (249/100)+1 = 3; a length of 0 or less leaves the
                // count at 0.
                int widthInResidues = sequencesPerScreen - 2;
                // Avoid divide by 0
                widthInResidues = widthInResidues <= 0 ? 1 : widthInResidues;

                if(lengthInColumns > 0) {
                    sequenceCount = ((lengthInColumns - 1) / widthInResidues) + 1;   // Trick for integer division with rounding
                }

                zoom = options.getZoomForSequenceCount(sequenceCount);
                manager.viewportLayout.setZoomAndRefresh(zoom, false, false);
            }
            while (options.getRowsPerViewport() != sequencesPerScreen && (pass <= 5 || options.getRowsPerViewport() <= sequencesPerScreen));

            // Reset the zoom back to the original zoom
            manager.viewportLayout.setZoomAndRefresh(zoomLevel, false, false);

            return zoom;
        }
        else {
            // Without wrapping, four extra columns are added, so 100 columns ask for a count of
            // 104.
            return options.getZoomForSequenceCount(lengthInColumns + 4);
        }
    }

    /**
     * True when the selection, or the selected annotation's hull, starts inside the displayed
     * length and runs past its end. For a length of 1000, a selection of 990..1009 (exclusive end
     * 1010) gives true. Outside an alignment, this only applies when exactly one visible sequence
     * is selected.
     */
    private boolean isSelectionLargerThanView() {
        Interval selectionInterval = selection.getSelectionInterval();
        if(selection.getSelectedAnnotation() != null) {
            selectionInterval = SequenceViewerSelectionState.getHull(Lists.transform(
                    selection.getSelectedAnnotation().getIntervals(), interval -> ((SequenceAnnotationInterval) interval).asInterval()));
        }

        if(manager.isAlignment()) {
            int displayLength = manager.getDisplayLength();
            // A display length of 0 or less always gives false.
            return displayLength > 0 && selectionInterval.getMaxExclusive() > displayLength && selectionInterval.getMin() < displayLength;
        }
        else {
            Interval hull = selection.getSelectionHull();
            return hull.getLength() == 1 && manager.sequenceVisibility.isVisible(hull.getMin()) && selectionInterval.getMaxExclusive() > manager.residues.getSequenceLength(hull.getMin()) && selectionInterval.getMin() < manager.residues.getSequenceLength(hull.getMin());
        }
    }

    /**
     * Zoom based on the current selection, limiting the zoom change according to the {@link AllowedZoom}.
     *
     * @param allowedZoom  Whether zooming in, out or both is allowed.
     */
    public void zoomToSelection(AllowedZoom allowedZoom) {
        // Does nothing until the manager is ready.
        if(!manager.ready) {
            return;
        }

        Interval visibleColumns = null;
        SequenceViewerSelectionState selectionState = selection.getSelectionState();
        AnnotationIdentifier annotationIdentifier = selectionState.getSelectedAnnotationId();
        // A selected annotation with an extension uses its first interval or extension as the
        // column range; otherwise the selected columns are used.
        if(annotationIdentifier != null) {
            SequenceAnnotationWrapper selectedAnnotation = manager.annotationsManager.getWrapper(annotationIdentifier);
            if(selectedAnnotation.hasExtension()) {
                visibleColumns = selectedAnnotation.getIntervalOrExtension(0).asInterval();
            }

        }
        if(visibleColumns == null) {
            visibleColumns = selectionState.getSelectedColumns();
        }

        double zoom = computeZoomForLength(visibleColumns.getLength());

        // A selection crossing the end forces minimumZoom, except in circular views.
        if(!manager.graphicsTransformer.isCircular() && isSelectionLargerThanView()) {
            zoom = manager.viewportLayout.minimumZoom;
        }

        // The zoom is capped at the larger of the current level and 1: at 0.5, a wanted 3 becomes
        // 1; at 2, a wanted 3 becomes 2.
        zoom = Math.min(zoom, Math.max(zoomLevel, 1));


        if(allowedZoom.equals(AllowedZoom.OUT_ONLY) && zoom > zoomLevel) {
            return;
        }
        if(allowedZoom.equals(AllowedZoom.IN_ONLY) && zoom < zoomLevel) {
            return;
        }
        // The target's first argument is the middle of the first selected region's interval, or 0
        // with no regions; its second is the middle selected column.
        int column = 0;
        if(selection.getSelectedRegions().size() > 0) {
            Interval firstRegion = selection.getSelectedRegions().get(0).getInterval();
            column = (firstRegion.getMin() + firstRegion.getMaxInclusive()) / 2;
        }
        Location targetLocation = new Location(column, (visibleColumns.getMin() + visibleColumns.getMaxInclusive()) / 2);
        zoomToWithAnimation(zoom, new LocationPair(targetLocation, targetLocation));
    }

    public void resetZoom() {
        // ignore while a zoom is in progress
        if (zoomDepth > 0) {
            return;
        }
        if(!manager.ready) {
            return;
        }
        double newZoomLevel = zoomLevel;
        // At minimumZoom the request becomes 0, which zoomToLocations maps to the minimumZoom
        // recalculated after invalidation, so the view stays at full zoom even if that limit
        // moved; any other level is reapplied as is.
        if (newZoomLevel == manager.viewportLayout.minimumZoom) {
            newZoomLevel = 0;
        }
        invalidateZoomState();
        zoomTo(newZoomLevel);
    }

    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    public ZoomPanel getZoomPanel() {
        return zoomPanel;
    }

    /**
     * When false, computeLocationPair always returns null, so zooms no longer scroll to the
     * selection.
     */
    public void setZoomToSelectionEnabled(boolean zoomToSelectionEnabled) {
        this.zoomToSelectionEnabled = zoomToSelectionEnabled;
    }
}
