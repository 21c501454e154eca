package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceLocations.Location;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;

import javax.swing.JScrollBar;

/**
 * This class keeps track of the current zoom level.  In particular when the viewer is zoomed out
 * there are several codepaths with various shortcomings that can cause errors and different behaviour
 * to occur - different buttons, menu items and auto-zoom features all have slightly different behaviour.
 * This class is intended to be the single control point for any method that changes the zoom level.
 */
public final class ZoomController {
    private SequenceViewerController viewer;
    public double zoomLevel = 1.0;
    private int zoomDepth = 0;
    private SelectionController selection;
    private SequenceLayout zoomCalculator;
    private ZoomPanel zoomPanel;

    /**
     * used to decide whether or not the zoom action is allowed.
     */
    public enum AllowedZoom {NONE, IN_ONLY, OUT_ONLY, ANY}

    public ZoomController(SequenceViewerController viewer, SelectionController selection, SequenceLayout zoomCalculator) {
        this.zoomCalculator = zoomCalculator;
        this.selection = selection;
        this.viewer = viewer;
    }

    /**
     * Set the zoom to a given level at the current location.
     *
     * @param zoomLevel the zoom level to set
     */
    public void setZoomLevel(double zoomLevel) {
        setZoomLevelAt(zoomLevel, null);
    }

    private boolean isViewFitted() {
        return isSelectionFitted() && isContentFitted();
    }

    private boolean isContentFitted() {
        if (viewer.hasSelectionLocation()) {
            if (viewer.viewportModel.getResidueLineHeight() <= viewer.canvas.getViewPortHeight()) {
                return true;
            }

            if (viewer.viewportModel.isCompressContig()) {
                int startOfView = viewer.contigOrdering.getOrderIndex(viewer.getStartSequence());
                int endOfView = viewer.contigOrdering.getOrderIndex(viewer.getEndSequence());

                boolean hasSelection = false;
                for (SelectedRegion selectedRegion : selection.getSelectedRegions()) {
                    hasSelection = true;
                    int selectedRegionStart = viewer.contigOrdering.getOrderIndex(selectedRegion.getSelectedSequences().getMin());
                    int selectedRegionEnd = viewer.contigOrdering.getOrderIndex(selectedRegion.getSelectedSequences().getMaxInclusive());
                    if (selectedRegionStart == -1 || selectedRegionEnd == -1) {
                        continue;
                    }
                    if (selectedRegionStart < startOfView || selectedRegionEnd > endOfView) {
                        return false;
                    }
                }

                if (hasSelection) {
                    return true;
                }
            }
            else {
                int startOfView = viewer.getStartSequence();
                int endOfView = viewer.getEndSequence();

                Interval selectionSequences = selection.getBoundingSelectedSequences();
                if (selectionSequences.getMin() == -1 && selectionSequences.getMaxInclusive() == -1) {
                    return true;
                }
                if (selectionSequences.getMin() >= startOfView && selectionSequences.getMaxInclusive() <= endOfView) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isSelectionFitted() {
        if (viewer.hasSelectionLocation()) {
            int startOfView = viewer.getStartResidue();
            int endOfView = viewer.getEndResidue();
            if (selection.hasSelectedRegions()) {
                Interval boundingSelectedResidues = selection.getBoundingSelectedResidues();
                int startOfSelected = boundingSelectedResidues.getMin();
                int endOfSelected = boundingSelectedResidues.getMaxInclusive();
                int residuesPerLine = viewer.gapOffset;

                if (viewer.layoutRenderer.isSlanted()) {
                    if (startOfView == 0 && endOfView == residuesPerLine - 1) {
                        return true;
                    }
                    for (int i=-3; i<=3; i++) {
                        if (startOfSelected >= startOfView + (i * residuesPerLine) && endOfSelected <= endOfView + (i * residuesPerLine)) {
                            return true;
                        }
                    }

                }
                else {
                    if (startOfSelected >= startOfView && endOfSelected <= endOfView) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean recalculateOnZoom = true;

    /**
     * Call this to tell the {@link com.nordedex.plugins.sequenceviewer.ZoomController} to run a recalculation of the
     * minimum zoom.  This should be done at any time you want any chance of zooming out, for example if an annotation
     * is added to a document
     */
    public void requestRecalculation() {
        recalculateOnZoom = true;
    }

    public boolean isZooming() {
        return zoomDepth > 0;
    }

    /**
     * Set the zoom to a given level at a given location.  If the zoom location is null then the current location
     * will be used.
     *
     * @param zoomLevel           the zoom level to set.  If this is zero, then the layout's minimum zoom will be used
     * @param initialLocationHint determines where the viewer should scroll to before zooming.
     */
    public void setZoomLevelAt(double zoomLevel, Location initialLocationHint) {
        if (zoomDepth > 0) return;
        zoomDepth++;

        // This ensures that all sequences are repainted
        // and cached to the correct image before being displayed.
        viewer.sequencePainter.invalidateCache();
        viewer.panel.setScrollBarsVisibility();

        boolean viewFitted = isViewFitted();


        Location centerLocation = new Location(-1, 0);

        if (viewer.hasSelectionLocation()) {
            int startOfView = viewer.getStartResidue();
            int endOfView = viewer.getEndResidue();
            JScrollBar scroller = viewer.canvas.scroll.getVerticalScrollBar();
            // Try to maintain the horizontal location when dealing with wrap mode
            // But switch to discrete scrolling when at the top or the bottom
            centerLocation = viewer.getCenterLocation();
            if (centerLocation.sequenceNumber >= viewer.getSequenceCount()) {
                centerLocation.sequenceNumber = viewer.getSequenceCount() - 1;
            }
            if (scroller.getValue() == scroller.getMinimum()) {
                centerLocation.sequenceNumber = 0;
                if (viewer.viewportModel.isCompressContig()) {
                    centerLocation.sequenceNumber = viewer.contigOrdering.getSequenceAtOrder(0);
                }
                if (viewer.controls.layout.wrap.getValue()) {
                    centerLocation.residueNumber = 0;
                    centerLocation.annotationNumber = -1;
                    centerLocation.xOffset = 0;
                }
                centerLocation.yOffset = 0;
            }
            else if (scroller.getValue() + scroller.getVisibleAmount() == scroller.getMaximum()) {
                centerLocation.sequenceNumber = viewer.getSequenceCount() - 1;
                if (viewer.viewportModel.isCompressContig()) {
                    centerLocation.sequenceNumber = viewer.contigOrdering.getSequenceAtOrder(viewer.contigOrdering.getOrderCount() - 1);
                }
                if (viewer.controls.layout.wrap.getValue()) {
                    centerLocation.residueNumber = viewer.gapOffset - 1;
                    centerLocation.annotationNumber = -1;
                    centerLocation.xOffset = 999999;
                    centerLocation.yOffset = 999999;
                }
            }

            // Maintain horizontal location when dealing with non wrap mode
            if (!viewer.controls.layout.wrap.getValue() && !viewer.layoutRenderer.isSlanted()) {
                if (startOfView == 0) {
                    centerLocation.residueNumber = 0;
                }
                else if (endOfView == viewer.gapOffset - 1) {
                    centerLocation.residueNumber = viewer.gapOffset - 1;
                }
            }
        }

        SequenceLayout layout = viewer.viewportModel;
        if (recalculateOnZoom) {
            layout.computeMinimumZoom();
        }
        recalculateOnZoom = false;
        if (zoomLevel > layout.defaultZoom) zoomLevel = layout.defaultZoom;
        if (layout.defaultZoom < 1 && zoomLevel == layout.defaultZoom) {
            int zoom = (int) (layout.defaultZoom * 100 + 0.5);
            String message = "Unable to zoom in closer than " + zoom + "%.";
            if (viewer.controls.layout.wrap.getValue()) {
                message += " Try turning off wrapping to zoom in further";
            }
            else {
                message += " Try turning on wrapping to zoom in further";
            }
            viewer.setStatusMessage(message);
        }
        if (zoomLevel == 0) {
            zoomLevel = layout.minimumZoom;
        }
        if (zoomLevel < layout.zoomLimit) {
            zoomLevel = layout.zoomLimit;
        }
        this.zoomLevel = zoomLevel;
        zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(layout.zoomLimit, layout.minimumZoom, layout.defaultZoom, this.zoomLevel, false);


        // Refresh the displayed annotations for the new zoom level
        viewer.annotationManager.refreshAnnotations();
        viewer.viewportModel.suspendRepaints();
        viewer.prepareRepaint();

        if (initialLocationHint != null) {
            viewer.scrollTo(initialLocationHint);
        }
        else {
            viewer.scrollTo(centerLocation);
        }
        

        boolean viewFittedAfter = isViewFitted();

        if (initialLocationHint == null && viewFitted && !viewFittedAfter) {
            Location start = new Location(centerLocation);
            Interval resInterval = selection.getBoundingSelectedResidues();
            Interval seqInterval = selection.getBoundingSelectedSequences();
            start.residueNumber = resInterval.getMin();
            start.sequenceNumber = seqInterval.getMin();
            Location end = new Location(centerLocation);
            end.residueNumber = resInterval.getMaxInclusive();
            end.sequenceNumber = seqInterval.getMaxInclusive();
            start.xOffset = 0;
            start.yOffset = 0;
            end.xOffset = 0;
            end.yOffset = 0;
            viewer.scrollToRange(start, end);
        }
        selection.setSelection(viewer.viewRefresher.getSelectionSnapshot(false));

        
        this.viewer.notifyStateChanged();
        viewer.sequenceMapper.rebuildMapping();

        viewer.controls.properties.checkShowNamesOptions();

        viewer.editor.onZoomChanged();
        zoomDepth--;
    }


    /**
     * Zoom in to the next level.  Or reset zoom to 100% if resetZoom is true.
     *
     * @param resetZoom true to reset the zoom to 100%, false to zoom in one level
     */
    public void zoomInOrReset(boolean resetZoom) {
        if (resetZoom) {
            zoomPanel.zoomTo100Percent();
        }
        else {
            zoomPanel.zoomIn();
        }
    }

    /**
     * Zoom out to the next level. Or fit screen if makeFit is true.
     *
     * @param makeFit true to fit the screen, false to zoom out one level
     */
    public void zoomOutOrFit(boolean makeFit) {
        if (makeFit) {
            zoomPanel.fitToScreen();
        }
        else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * This is best used after the viewer has been scrolled, so as to keep the view where it is but choose a zoom level
     * that works with the content currently visible.
     *
     * @param sequence     the sequence to center on
     * @param startResidue the first residue of the range
     * @param endResidue   the last residue of the range
     */
    public void zoomToRange(int sequence, int startResidue, int endResidue) {
        double zoom = getZoomForLength((endResidue - startResidue) + 1);
        if (viewer.zoomController.zoomLevel < 1.0 && zoom >= 1.0) {
            zoom = 1.0;
        }
        setZoomLevelAt(zoom, new Location(sequence, (startResidue + endResidue) / 2));
    }

    double getZoomForLength(int charsRequired) {
        int length = charsRequired;
        if (viewer.controls.layout.wrap.getValue()) {
            int charsPerLine = zoomCalculator.getVisibleLineCount() - 1;
            if (charsPerLine <= 0) {
                charsPerLine = 1;
            }
            int rowsRequired = (length > 0) ? (length - 1) / charsPerLine + 1 : 0;
            return zoomCalculator.getZoomForCharsPerLine(rowsRequired);
        }
        else {
            return zoomCalculator.getZoomForCharsPerLine(length + 4);
        }
    }

    /**
     * Set the zoom depending on the criteria to fit the view.
     *
     * @param zoom which zoom directions are allowed
     */
    public void zoomWithin(AllowedZoom zoom) {
        Interval selectedResidues = selection.getBoundingSelectedResidues();
        // min of zoom level to fit the selection or current zoom
        double newZoom = Math.min(getZoomForLength(selectedResidues.getLength()), Math.max(zoomLevel, 1.0));
        // Don't allow zoom out if in zoom out only mode
        if (zoom.equals(AllowedZoom.OUT_ONLY) && newZoom > zoomLevel) {
            return;
        }
        // Don't allow zoom in if in zoom in only mode
        if (zoom.equals(AllowedZoom.IN_ONLY) && newZoom < zoomLevel) {
            return;
        }
        int sequenceNumber = 0;
        if (selection.getSelectedRegions().size() > 0) {
            Interval selectedRows = selection.getSelectedRegions().get(0).getSelectedSequences();
            sequenceNumber = (selectedRows.getMin() + selectedRows.getMaxInclusive()) / 2;
        }
        setZoomLevelAt(newZoom, new Location(sequenceNumber, (selectedResidues.getMin() + selectedResidues.getMaxInclusive()) / 2));
    }

    /**
     * Toggle between the current zoom level and the minimum zoom.
     *
     * @param zoomFromOldLevel not used
     */
    public void toggleZoom(boolean zoomFromOldLevel) {
        if (zoomDepth > 0) return;
        double centreZoom = zoomLevel;
        if (centreZoom == viewer.viewportModel.minimumZoom) {
            centreZoom = 0;
        }

        requestRecalculation();
        setZoomLevel(centreZoom);
    }

    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }
}
