package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.google.common.collect.Lists;

import javax.swing.JScrollBar;

/**
 * When a SequenceViewerManager sets a new zoom level, the new level + some extra info is passed to an instance of this class.
 * This class then generates operations for the manager to perform.
 */
public final class SequenceViewerZoom {

    private SequenceViewerManager viewer;
    public double zoomLevel = 1;
    /**
     * Counts active zoomTo calls. Above 0, new zoomTo and toggleFitToScreen calls are ignored.
     */
    private int nestingDepth = 0;
    private boolean selectionZoomEnabled = true;

    private SequenceViewerSelectionController selection;
    private CanvasLayout zoomState;
    private ZoomPanel zoomPanel;

    public enum AllowedZoom {
        /** Should never trigger any zooming at all. */
        NONE,
        /** Should only trigger zooming in, not zooming out. */
        IN_ONLY,
        /** Should only trigger zooming out, not zooming in. */
        OUT_ONLY,
        /** Unrestricted zooming. */
        ANY
    }

    public SequenceViewerZoom(SequenceViewerManager manager, SequenceViewerSelectionController selection, CanvasLayout properties) {
        super();
        this.zoomState = properties;
        this.selection = selection;
        viewer = manager;
    }

    private ZoomAnimation pendingZoom = null;
    private boolean animationEnabled = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.AnimatedZoomAndScroll", true);

    /**
     * Animation requires the preference to be on, an idle layout, alignment mode and a
     * non-negative remaining paint delay. If any check fails, zoomTo applies the level
     * immediately.
     */
    public boolean canAnimateZoom() {
        if(!animationEnabled) {
            return false;
        }
        else if(viewer.layout.isRecalculating()) {
            return false;
        }
        else if(viewer.isSequenceListMode()) {
            // We only support animated zoom in alignment mode.
            return false;
        }
        else if(viewer.painterState.getRemainingDelay() < 0) {
            // Sequences too long to animate so do things immediately.
            return false;
        }
        else {
            return true;
        }
    }

    public boolean hasPendingZoom() {
        return pendingZoom != null;
    }

    /**
     * Status messages are cleared first so a note from an earlier zoom, such as the maximum-zoom
     * message, does not linger.
     */
    public void zoomTo(double zoom, ZoomLevel level) {
        viewer.statusMessages.clear();
        if(!canAnimateZoom()) {
            zoomWithoutAnimation(zoom, level);
        }
        else {
            pendingZoom = new ZoomAnimation(viewer, zoom, level);
            completePendingZoom();
        }
    }

    /**
     * Advances the animation one step. The field is cleared before step() so a zoomTo reached
     * during the step does not see this animation, and it is restored only if unfinished. A
     * tooltip update that was already scheduled is requested again after the step.
     */
    public void completePendingZoom() {
        if(pendingZoom != null) {
            boolean tooltipScheduled = viewer.selectionManager.isTooltipScheduled();
            ZoomAnimation animation = pendingZoom;
            pendingZoom = null;
            animation.step();
            if(!animation.isFinished()) {
                pendingZoom = animation;
                zoomPanel.setTargetZoomLevel(pendingZoom.getTargetZoom());
            }
            if(tooltipScheduled) {
                viewer.selectionManager.scheduleTooltipUpdate();
            }
            else {
                //animation may have already shown the tooltip so we might need to hide it.
                if (!viewer.selectionManager.isTooltipScheduled()) {
                }
            }
        }
    }

    /**
     * Scrolls and zooms the view to keep the center location the same, or closest to unmoved as possible.
     *
     * @param zoom The new zoom level
     */
    public void zoomTo(double zoom) {
        zoomTo(zoom, (SequenceViewerLocations.Location)null);
    }

    /**
     * Checks if the current selection (if any) is visible on screen, i.e. the screen is scrolled such that the selection can be seen
     *
     * @return True if the current selection can be seen, false otherwise
     */
    public boolean isSelectionInView() {
        // Checks the sequence (vertical) axis only. With no regions the result is false. If the
        // whole layout fits in the viewport, the result is true.
        if(!viewer.selectionManager.hasRegions()) {
            return false;
        }
        if (viewer.hasCenterLocation()) {
            if(viewer.layout.getTotalHeight() <= viewer.canvas.getViewPortHeight()) {
                return true;    
            }
            
            // Sequence indices are mapped to contig columns before comparing. Regions whose ends
            // map to -1 are skipped, so the result is true whenever at least one region exists and
            // none is out of range.
            if (viewer.layout.isContigLayout()) {
                int startContig = viewer.contigOrdering.toContigColumn(viewer.getFirstVisibleX());
                int endContig = viewer.contigOrdering.toContigColumn(viewer.getLastVisibleX());
                boolean foundRegion = false;
                for (SelectedRegion region : selection.getSelectedRegions()) {
                    foundRegion = true;
                    int regionStart = viewer.contigOrdering.toContigColumn(region.getSequences().getMin());
                    int regionEnd = viewer.contigOrdering.toContigColumn(region.getSequences().getMaxInclusive());
                    if (regionStart != -1 && regionEnd != -1) {
                        if (regionStart < startContig || regionEnd > endContig) {
                            return false;
                        }
                    }
                }
                return foundRegion;
            } else {
                int firstX = viewer.getFirstVisibleX();
                int lastX = viewer.getLastVisibleX();
                Interval interval = selection.getSelectionSpan();
                if (interval.getMin() == -1 && interval.getMaxInclusive() == -1) {
                    return true; // todo if selection not allowed/empty selection
                }
                if (interval.getMin() >= firstX && interval.getMaxInclusive() <= lastX) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the selected residue range lies within the visible residue range.
     */
    public boolean isSelectionInVisibleRange() {
        // Checks the residue axis, and only for annotation selections; any other selection gives
        // false.
        if (viewer.hasCenterLocation()) {
            int firstVisibleY = viewer.getFirstVisibleY();
            int lastVisibleY = viewer.getLastVisibleY();

            if (selection.hasSelectedAnnotation()) {
                Interval interval = selection.getSelectionRange();
                int min = interval.getMin();
                int maxInclusive = interval.getMaxInclusive();
                int maxLength = viewer.maxSequenceLength;

                if (viewer.graphicsTransformer.isCircular()) {
                    if (firstVisibleY == 0 && lastVisibleY == maxLength - 1) {
                        return true;
                    }
                    // On a circular view the selection may lie in a shifted copy of the sequence,
                    // so up to three lengths either way are tried. With length 1000, visible
                    // 900..1099 and selection 1950..1980, i = 1 matches the window 1900..2099.
                    for(int i = -3; i <= 3; i++) {
                        if(min >= firstVisibleY + (i * maxLength) && maxInclusive <= lastVisibleY + (i * maxLength)) {
                            return true;
                        }
                    }
                } else if (min >= firstVisibleY && maxInclusive <= lastVisibleY) {
                    return true;
                }
            }
        }
        return false;
    }

    // the length of the last zoom, in ms
    private long lastZoomDuration = -1;

    public long getLastZoomDuration() {
        return lastZoomDuration;
    }

    private boolean initialZoomPending = true;

    public void markInitialZoomPending() {
        initialZoomPending = true;
    }

    public boolean isZooming() {
        return nestingDepth > 0;
    }

    public boolean isAtMaxZoom() {
        return this.zoomLevel == viewer.layout.minimumZoom;
    }

    public boolean isWithinMaxZoom() {
        return this.zoomLevel <= viewer.layout.minimumZoom;
    }

    public void zoomTo(double zoom, SequenceViewerLocations.Location location) {
        zoomTo(zoom, location, location);
    }

    public void zoomWithoutAnimation(double zoom, ZoomLevel level) {
        zoomTo(zoom, level != null ? level.start : null, level != null ?  level.finish : null);
    }

    /**
     * Main zoom entry point. Calls made while nestingDepth is above 0 return at once, so a zoom
     * reached from the repaint or scroll work below is dropped rather than nested. With start
     * null, the view keeps the captured location and the selection may then set the scroll bounds.
     * With start non-null, the view scrolls to start..finish and the selection is not consulted.
     */
    public void zoomTo(double zoom, SequenceViewerLocations.Location start, SequenceViewerLocations.Location finish) {
        if (nestingDepth > 0) {
            // Already in a zoom operation
            return;
        }
        long milliTime = SystemUtilities.milliTime();

        pendingZoom = null;
        // Direction is judged against the requested value before clamping, so a request above the
        // maximum still counts as zooming in.
        final boolean zoomingIn = zoom > zoomLevel;
        nestingDepth++;
        viewer.painterState.resetState();
        viewer.panel.setScrollBarsVisibility();

        // Both visibility flags must be read before the zoom changes the visible ranges.
        // computeZoomBounds compares them with the state after zooming.
        boolean selectionInView = isSelectionInView();
        boolean selectionInVisibleRange = isSelectionInVisibleRange();

        // The location we were looking at, before we zoom
        SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(-1,0);
        if(viewer.hasCenterLocation()) {
            // Before we scroll, we'll capture the center location of the current view.
            // we'll need to scroll back to this location after we've zoomed.
            int firstY = viewer.getFirstVisibleY();
            int lastY = viewer.getLastVisibleY();

            JScrollBar vert = viewer.canvas.scroll.getVerticalScrollBar();

            //If the top is visible, keep it visible, otherwise use the center location
            location = viewer.getCenterLocation();

            // Clamps to the last sequence index, e.g. with 10 sequences a center of 12 becomes 9.
            if(location.sequenceNumber >= viewer.getSequenceCount()) {
                location.sequenceNumber = viewer.getSequenceCount() - 1;
            }

            // When scrolled to the very top, anchor to the first row (the first contig column in
            // contig layout) so the top stays visible after zooming.
            if(vert.getValue() == vert.getMinimum()) {
                resetLocationToStart(location);
            }else if(vert.getValue() + vert.getVisibleAmount() == vert.getMaximum()) {
                // Special handling for currentLocation if it's last sequence and last residue
                location.sequenceNumber = viewer.getSequenceCount()-1;
                // In contig layout the bottom row is the sequence in the last contig column, not
                // the highest index.
                if(viewer.layout.isContigLayout()) {
                    location.sequenceNumber = viewer.contigOrdering.fromContigColumn(viewer.contigOrdering.getSize()-1);
                }
                if(viewer.controls.wrapSettings.wrapEnabled.get()) {
                    location.residueNumber = viewer.getMaxLength()-1;
                    location.annotation = null;
                    location.xOffset = 999999;
                    location.yOffset = 999999;
                }
            }

            // Special handling for when the top heading position is visible
            if(!viewer.controls.wrapSettings.wrapEnabled.get() && !viewer.graphicsTransformer.isCircular()) {
                // On an unwrapped, non-circular view where the first or last residue column is
                // showing, that edge is pinned instead of the center residue.
                if(firstY == 0)
                    location.residueNumber = 0;
                else if(lastY == viewer.getMaxLength()-1) {
                    location.residueNumber = viewer.getMaxLength()-1;
                }
            }
        }

        // Calculate new settings...
        CanvasLayout prefs = viewer.layout;

        boolean wasInitialZoom = false;
        if (initialZoomPending) {
            // Minimum zoom is recalculated only on the first zoom after markInitialZoomPending.
            // The flag is cleared even when no recalculation was needed.
            prefs.calculateMinimumZoom();
            wasInitialZoom = true;
        }
        initialZoomPending = false;

        // Clamp order matters. The maximum is applied first, then a request of 0 becomes
        // minimumZoom (fit), and zoomAfterAdjust is applied last as a floor. So if minimumZoom is
        // below zoomAfterAdjust, a request of 0 still ends at zoomAfterAdjust.
        if(zoom > prefs.maximumZoom) {
            zoom = prefs.maximumZoom;
        }

        // The status note appears only when the maximum itself is below 100% and the request hit
        // it. For example, maximumZoom 0.456 gives (int)(45.6 + 0.5) = 46%.
        if( prefs.maximumZoom < 1 && zoom == prefs.maximumZoom) {
            int maximumZoomPercentage = (int)(prefs.maximumZoom*100 + 0.5);
            String message = "Unable to zoom in closer than " + maximumZoomPercentage + "%.";
            if(viewer.controls.wrapSettings.wrapEnabled.get()) {
                message += " Try turning off wrapping to zoom in further";
            }else{
                message += " Try turning on wrapping to zoom in further";
            }
            viewer.setStatus(message);
        }

        if(zoom == 0) {
            zoom = prefs.minimumZoom;
        }

        if(zoom < prefs.zoomAfterAdjust) {
            zoom = prefs.zoomAfterAdjust;
        }

        zoomLevel = zoom;
        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(prefs.zoomAfterAdjust, prefs.minimumZoom, prefs.maximumZoom, zoomLevel, false);

        // Update everything with new settings...
        viewer.layout.recalculateZoom();
        viewer.annotations.invalidateLayers();
        viewer.layout.requestRepaint();

        viewer.repaintViews(false);

        if(start != null) {
            viewer.scrollToLocations(start, finish);
        }else{
            //we update after the zoom level has been set so that the location is corrected for the new zoom level
            viewer.setLocationBoth(location);
        }

        if(start == null) {
            // Scroll after new settings are specified...
            ZoomLevel toLocations = computeZoomBounds(zoomingIn, selectionInView, selectionInVisibleRange, location);
            if(toLocations != null) {
                viewer.scrollToLocations(toLocations.start, toLocations.finish);
            }
            
        }

        // Selection regions are refreshed from the scroll handler only after the final scroll
        // position is set.
        selection.setRegionList(viewer.scrollHandler.getSelectionRegions(false));

        viewer.notifyPanelStateChanged();

        // Update as necessary
        viewer.sequenceTree.refreshTree();
        viewer.controls.searchPanel.refresh();
        viewer.findable.update();
        viewer.annotations.repaintLayers();

        // The depth is decremented before flushPending, so a zoomTo reached from the flush is not
        // ignored.
        nestingDepth--;
        if (wasInitialZoom) {
            viewer.annotations.flushPending();
        }

        // The duration covers layout, repaint, scrolling and refresh work.
        lastZoomDuration = SystemUtilities.milliTime() - milliTime;
    }

    /**
     * The flags passed in are the states from before the zoom. An axis is adjusted only if its
     * flag was set and either the zoom goes in or the selection is no longer visible. The result
     * is null when selection zoom is disabled or no axis qualifies. Residues come from the
     * selection range and sequences from the span. Offsets are zeroed only on adjusted axes.
     */
    public ZoomLevel computeZoomBounds(boolean zoomingIn, boolean sequenceAxis, boolean residueAxis, SequenceViewerLocations.Location location) {
        ZoomLevel toLocations = null;

        boolean selectionInView = isSelectionInView();
        boolean selectionInVisibleRange = isSelectionInVisibleRange();

        sequenceAxis = sequenceAxis && (zoomingIn || !selectionInView);
        residueAxis = residueAxis && (zoomingIn || !selectionInVisibleRange);

        if(selectionZoomEnabled && (sequenceAxis || residueAxis)) {
            SequenceViewerLocations.Location start = new SequenceViewerLocations.Location(location);
            Interval range = selection.getSelectionRange();
            Interval span = selection.getSelectionSpan();
            if (residueAxis) {
                start.residueNumber = range.getMin();
            }
            if (sequenceAxis) {
                start.sequenceNumber = span.getMin();
            }

            SequenceViewerLocations.Location finish = new SequenceViewerLocations.Location(location);
            if (residueAxis) {
                finish.residueNumber = range.getMaxInclusive();
            }
            if (sequenceAxis) {
                finish.sequenceNumber = span.getMaxInclusive();
            }

            if (sequenceAxis && viewer.layout.isContigLayout()) {
                // If the span covers all or all but one of the sequences (e.g. span length 9 or
                // more of 10), the current sequence is kept. Otherwise start and finish take the
                // sequences at the lowest and highest contig column across all regions.
                if (span.getLength() >= viewer.getSequenceCount() - 1) {
                    start.sequenceNumber = location.sequenceNumber;
                    finish.sequenceNumber = location.sequenceNumber;
                } else {
                    int min = Integer.MAX_VALUE;
                    int max = Integer.MIN_VALUE;
                    for (SelectedRegion region : selection.getSelectedRegions()) {
                        for (Integer sequence : region.getSequences()) {
                            int column = viewer.contigOrdering.toContigColumn(sequence);
                            if (column < min) {
                                min = column;
                                start.sequenceNumber = sequence;
                            }
                            if (column > max) {
                                max = column;
                                finish.sequenceNumber = sequence;
                            }
                        }
                    }
                }
            }

            if (residueAxis) {
                start.xOffset = 0;
            }
            if (sequenceAxis) {
                start.yOffset = 0;
            }
            if (residueAxis) {
                finish.xOffset = 0;
            }
            if (sequenceAxis) {
                finish.yOffset = 0;
            }

            toLocations = new ZoomLevel(start, finish);
        }

        return toLocations;
    }

    public static class ZoomLevel {
        public final SequenceViewerLocations.Location start;
        public final SequenceViewerLocations.Location finish;

        public ZoomLevel(SequenceViewerLocations.Location start, SequenceViewerLocations.Location finish) {
            this.start = start;
            this.finish = finish;
        }

        @Override
        public String toString() {
            return "LocationPair{" +
                    "start=" + start +
                    ", finish=" + finish +
                    '}';
        }
    }

    /**
     * Residue and x offset are reset only when wrapping is on. The y offset is always zeroed.
     */
    public void resetLocationToStart(SequenceViewerLocations.Location location) {
        location.sequenceNumber = 0;
        if(viewer.layout.isContigLayout()) {
            location.sequenceNumber = viewer.contigOrdering.fromContigColumn(0);
        }
        if (viewer.controls.wrapSettings.wrapEnabled.get()) {
            location.residueNumber = 0;
            location.annotation = null;
            location.xOffset = 0;
        }

        location.yOffset = 0;
    }

    public void zoomInOrTo100Percent(boolean doZoomTo100Percent) {
        if (doZoomTo100Percent) {
            zoomPanel.zoomTo100Percent();
        } else {
            zoomPanel.zoomIn();
        }
    }

    public void fitOrZoomOut(boolean doFitToScreen) {
        if (doFitToScreen) {
            zoomPanel.fitToScreen();
        } else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * With a parent manager, the request is submitted as an edit instead of zooming here. from and
     * to are inclusive: 10..19 is 10 bases centered on residue 14. When currently below 100%, a
     * computed zoom of 1 or more is capped at exactly 1.
     */
    public void zoomToSpan(int row, int from, int to) {
        if(viewer.hasParentManager()) {
            viewer.editing.submit(new ZoomToLocationChange(row, from, to));
        } else {
            double newZoom = getZoomForBaseCount(to - from + 1);
            if(viewer.zoom.zoomLevel < 1 && newZoom >= 1) {
                newZoom = 1;
            }
            SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(row, (from + to) / 2);
            zoomTo(newZoom, new ZoomLevel(location, location));
        }
    }


    /**
     * Calculates the zoom level required to fit the selection.
     *
     * @param selectionLength The length of the selection in bases
     * @return The zoom level required to fit the selection
     */
    public double getZoomForBaseCount(int selectionLength) {
        // When wrapping, line capacity depends on zoom, so trial zooms are applied until the
        // capacity settles. After five attempts the loop continues only while the capacity keeps
        // shrinking. Capacity 62 gives 60 residues per row, and 150 bases need (149 / 60) + 1 = 3
        // rows. The current zoomLevel is reapplied afterwards.
        double zoom;

        if (viewer.controls.wrapSettings.wrapEnabled.get()) {
            int lineCapacity;
            int endResidue;
            int attemptCount = 0;
            do {
                attemptCount++;
                //get zoom to add enough lines to draw the selection
                lineCapacity = zoomState.getLineCapacity();
                endResidue = lineCapacity - 2; // This is the number of visible characters per row.
                if (endResidue <= 0) {
                    endResidue = 1;
                }
                int endRow = 0;
                if (selectionLength > 0) {
                    endRow = ((selectionLength - 1) / endResidue) + 1;
                }
                zoom = zoomState.getZoomForRows(endRow);

                //set zoom level so that when we next get the getLineCapacity we will get a value with this zoom level applied
                //this ensures that we calculate the zoom accurately for the given width of the screen
                viewer.layout.applyZoom(zoom, false, false);
            } while (zoomState.getLineCapacity() != lineCapacity && (attemptCount <= 5 || zoomState.getLineCapacity() <= lineCapacity));

            //this will be set correctly in the toLocations call so this is just for the brief period where we are getting the real zoom level
            viewer.layout.applyZoom(zoomLevel, false, false);
        } else {
            zoom = zoomState.getZoomForRows(selectionLength + 4);
        }
        return zoom;
    }

    /**
     * In an alignment, a selection crosses when it starts before the display length and ends past
     * it. For example, with length 500 and range 490..509, maxExclusive is 510 and the selection
     * crosses. Otherwise only a single filtered sequence is tested, against its own length. An
     * annotation's interval bounds replace the range.
     */
    private boolean selectionCrossesOrigin() {
        // Figure out what the boundaries of the selection are...
        Interval range = selection.getSelectionRange();
        if (selection.getSelectedAnnotationWrapper() != null) {
            range = SequenceViewerSelectionState.boundsOf(Lists.transform(selection.getSelectedAnnotationWrapper().getIntervals(),
                    (SequenceAnnotationInterval sequenceAnnotationInterval) -> sequenceAnnotationInterval.asInterval()));
        }
        if (viewer.isAlignment()) {
            boolean selectionCrossesOrigin = viewer.getDisplayMaxLength() > 0;
            selectionCrossesOrigin &= range.getMaxExclusive() > viewer.getDisplayMaxLength();
            selectionCrossesOrigin &= range.getMin() < viewer.getDisplayMaxLength();
            return selectionCrossesOrigin;
        } else {
            Interval span = selection.getSelectionSpan();
            if (span.getLength() == 1 && viewer.sequenceFilter.contains(span.getMin())) {
                return range.getMaxExclusive() > viewer.residues.getSequenceLength(span.getMin()) && range.getMin() < viewer.residues.getSequenceLength(span.getMin());
            }
            return false;
        }
    }

    /**
     * Does nothing before initialization. A non-circular selection that crosses is shown at
     * minimumZoom. The cap keeps newZoom at or below max(zoomLevel, 1): at 0.5 it may rise to 1,
     * and at 3 it never exceeds 3. The center is the middle sequence of the first region.
     */
    public void zoomToSelection(AllowedZoom zoom) {
        if(!viewer.initialized) {
            return;
        }
        Interval values = selection.getSelectionRange();
        double newZoom = getZoomForBaseCount(values.getLength());

        boolean circular = viewer.graphicsTransformer.isCircular();
        if (!circular && selectionCrossesOrigin()) {
            newZoom = viewer.layout.minimumZoom;
        }

        // If we are currently zoomed out below 100% then allow zoom to selection zoom in
        newZoom = Math.min(newZoom, Math.max(zoomLevel, 1));

        // Check to see if we should actually do anything
        if(zoom.equals(AllowedZoom.OUT_ONLY)) {
            if(newZoom > zoomLevel) {
                return; // We are trying to zoom in when we only allow zooming out
            }
        }else if(zoom.equals(AllowedZoom.IN_ONLY)) {
            if(newZoom < zoomLevel) {
                return; // We are trying to zoom out when we only allow zooming in
            }
        }


        // Determine the sequence we are centered on
        int sequenceNumber = 0;
        if(selection.getSelectedRegions().size() > 0) {
            Interval sequences = selection.getSelectedRegions().get(0).getSequences();
            sequenceNumber = (sequences.getMin() + sequences.getMaxInclusive())/2;
        }

        SequenceViewerLocations.Location center = new SequenceViewerLocations.Location(sequenceNumber, (values.getMin() + values.getMaxInclusive()) / 2);
        zoomTo(newZoom, new ZoomLevel(center, center));
    }

    /**
     * The minimum is always recalculated first. At exactly minimumZoom the request is 0, which
     * zoomTo turns into the fresh minimumZoom. Otherwise the current level is reapplied.
     */
    public void toggleFitToScreen() {
        if (nestingDepth > 0) {
            // Already in a zoom operation
            return;
        }
        if(!viewer.initialized) {
            return;
        }

        double newZoom = this.zoomLevel;
        if (newZoom == viewer.layout.minimumZoom)
            newZoom = 0.0;
        markInitialZoomPending();
        zoomTo(newZoom);
    }

    /**
     * Must be set before any zoomTo or completePendingZoom that reaches the panel, since both
     * dereference it.
     */
    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    /**
     * Enables or disables zooming to a sequence/residue range when a selection is made.
     *
     * @param enabled if true, enables selection zoom, otherwise disables it.
     */
    public void setSelectionZoomEnabled(boolean enabled) {
        selectionZoomEnabled = enabled;
    }
}
