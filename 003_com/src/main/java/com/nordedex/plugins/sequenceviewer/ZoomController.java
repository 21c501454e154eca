package com.nordedex.plugins.sequenceviewer;

import com.nordedex.components.ZoomPanel;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout.ResidueLocation;

import javax.swing.JScrollBar;

import unnamed.SequenceSelection2;

/**
 * Handles all zooming in the aligner.
 * <p/>
 * It all starts with
 * {@link #applyZoom(double, com.nordedex.plugins.sequenceviewer.CanvasLayout.ResidueLocation)}, where the explicit
 * request to zoom is made.  This takes the conceptual screen location as an argument.
 * <p/>
 */
public final class ZoomController {
    private SequenceViewer2 view;
    /**
     * @see #setZoom(double)
     * @see #applyZoom(double,com.nordedex.plugins.sequenceviewer.CanvasLayout.ResidueLocation)
     */
    @SuppressWarnings({"PublicField"})
    public double zoomLevel = 1.0;
    /**
     * Greater than zero while applyZoom runs, so zoom requests made from inside the re-layout are
     * ignored rather than recursing.
     */
    private int layoutDepth = 0;

    public enum AllowedZoom {
        NONE, IN_ONLY, OUT_ONLY, ANY;
    }

    private SequenceSelection2 selectionModel;
    private SequenceViewerLayout viewModel;

    /**
     * @param view           the sequence viewer
     * @param selectionModel used to get thecurrent selection
     * @param viewModel      the model for the layout
     */
    public ZoomController(SequenceViewer2 view, SequenceSelection2 selectionModel, SequenceViewerLayout viewModel) {
        this.viewModel = viewModel;
        this.selectionModel = selectionModel;
        this.view = view;
    }

    /**
     * When you call this method the aligner will zoom to the supplied level
     *
     * @param zoomValue the exact value you want to zoom to
     * @see #applyZoom(double, com.nordedex.plugins.sequenceviewer.CanvasLayout.ResidueLocation)
     */
    public void setZoom(final double zoomValue) {
        applyZoom(zoomValue, null);
    }

    /**
     * @return true if the zoom selection fits within the current view
     */
    private boolean isViewingSelection() {

        boolean inRange = false;

        if (view.hasVisibleResidues()) {
            int firstResidueInView = view.getFirstVisibleResidue();
            int lastResidueInView = view.getLastVisibleResidue();

            if (selectionModel.hasSelection()) {
                final Interval sel = selectionModel.getSelectionInterval();

                int selectionStart = sel.getMin();
                int selectionEnd = sel.getMaxInclusive();
                int columns = view.columnCount;

                if (view.topology.isCircular()) {
                    if (firstResidueInView == 0 && lastResidueInView == columns - 1)
                        inRange = true;
                    else {
                        // On a circular sequence the selection may be indexed past one turn;
                        // shifts of up to three full turns either way are tried. With 100 columns,
                        // a selection at 150..160 matches a view of 50..70 at k = 1.
                        for (int k = -3; k <= 3; k++) {
                            int offset = columns * k;
                            if ((selectionStart >= (firstResidueInView + offset)) && (selectionEnd <= (lastResidueInView + offset))) {
                                inRange = true;
                                break;
                            }
                        }
                    }
                } else {
                    if ((selectionStart >= firstResidueInView) && (selectionEnd <= lastResidueInView))
                        inRange = true;
                }
            }

        }

        return inRange;
    }

    /**
     * When you call this method the aligner will zoom to the supplied level
     *
     * @param zoomValue     the exact value you want to zoom to; if this is 0 the minimum zoom is used
     * @param targetForZoom if not null then centre on this residue
     */
    public void applyZoom(final double zoomValue, ResidueLocation targetForZoom) {
        if (layoutDepth > 0) {
            //already zooming
            return;
        }
        layoutDepth++;

        this.view.editor.stopEditing();

        this.view.scrollPanel.setScrollBarsVisibility();

        boolean inRangePreZoom = isViewingSelection();

        // A sequence of -1 marks "no location" until the visible-residue branch fills it in.
        ResidueLocation l = new ResidueLocation(-1, 0); //gets filled in properly later..

        if (this.view.hasVisibleResidues()) {
            int firstResidueInView = this.view.getFirstVisibleResidue();
            int lastResidueInView = this.view.getLastVisibleResidue();

            //use the sequence being looked at
            JScrollBar vScroll = this.view.mainPanel.scroll.getVerticalScrollBar();
            l = this.view.getCentralResidueLocation();
            if (l.sequence >= this.view.getSequenceCount())
                l.sequence = this.view.getSequenceCount() - 1;

            //check if at the end of scrollbars
            if (vScroll.getValue() == vScroll.getMinimum()) {
                //top
                l.sequence = 0;
                if (this.view.preferences.isWrapped()) {
                    l.residue = 0;
                    l.annotationIndex = -1;
                    l.offsetX = 0;
                    l.offsetY = 0;
                }
            } else if (vScroll.getValue() + vScroll.getVisibleAmount() == vScroll.getMaximum()) {
                //bottom
                l.sequence = this.view.getSequenceCount() - 1;
                if (this.view.preferences.isWrapped()) {
                    l.residue = this.view.columnCount - 1;
                    l.annotationIndex = -1;
                    // Large offsets place the anchor at the far end of the last residue so the
                    // view stays pinned to the bottom after wrapping.
                    l.offsetX = 999999;
                    l.offsetY = 999999;
                }
            }

            //check if at start/end of view when not wrapped
            if (!this.view.preferences.isWrapped() && !this.view.topology.isCircular()) {
                if (firstResidueInView == 0) {
                    //start
                    l.residue = 0;
                } else if (lastResidueInView == this.view.columnCount - 1) {
                    //end
                    l.residue = this.view.columnCount - 1;
                }
            }

        }

        SequenceViewerLayout viewModel = this.view.viewLayout;

        //update min and max zoom
        viewModel.updateMinimumZoom();

        double newZoom = zoomValue;

        if (newZoom > viewModel.maximumZoom)//its okay to compare doubles because return the value
            newZoom = viewModel.maximumZoom;

        //tell the user when the maximum zoom is below 100%
        if (viewModel.maximumZoom < 1.0 && newZoom == viewModel.maximumZoom) {
            // Rounded to the nearest percent: 0.456 shows as 46%.
            String s = "Unable to zoom in closer than " + (int) (viewModel.maximumZoom * 100 + 0.5) + "%.";
            if (this.view.preferences.isWrapped()) {
                s += " Try turning off wrapping to zoom in further";
            } else {
                s += " Try turning on wrapping to zoom in further";
            }
            this.view.showMessage(s);
        }

        // Zero means the minimum zoom; the adjusted floor below still applies to it.
        if (newZoom == 0)
            newZoom = viewModel.minimumZoom;

        if (newZoom < viewModel.adjustedZoom)
            newZoom = viewModel.adjustedZoom;

        this.zoomLevel = newZoom;

        this.zoomPanel.setMinimumAndMaximumAndCurrentZoomLevels(viewModel.adjustedZoom, viewModel.minimumZoom, viewModel.maximumZoom, zoomLevel, false);

        //re-layout
        this.view.sequenceLayout.relayout();
        this.view.viewLayout.scheduleUpdate();

        this.view.updateSize();

        //restore the location on screen
        if (targetForZoom != null) {
            this.view.scrollTo(targetForZoom);
        } else {
            // The location must be scrolled to after relayout and updateSize, or it is measured
            // against the old layout.
            this.view.scrollTo(l);
        }//use location from before zoom for top/bottom of screen, need to have set it first though

        boolean inRangePostZoom = isViewingSelection();

        //if the selection was in view before zooming but isn't now, bring it back into view
        if (targetForZoom == null && inRangePreZoom && !inRangePostZoom) {
            ResidueLocation s = new ResidueLocation(l);
            Interval sel = selectionModel.getSelectionInterval();
            s.residue = sel.getMin();

            ResidueLocation e = new ResidueLocation(l);
            e.residue = sel.getMaxInclusive();

            s.offsetX = 0;
            s.offsetY = 0;
            e.offsetX = 0;
            e.offsetY = 0;

            this.view.scrollToRange(s, e);
        }


        {
            //refresh the selection and the view after the layout change
            selectionModel.setSelectionState(this.view.selectionHandler.getSelectionState(false));
            this.view.repaintView();
        }

        this.view.editActions.update();   //update edit
        this.view.controlPanel.generalControls.updateLayoutChoice();    //update layout drop down
        this.view.overview.update();

        // Any exception above skips this decrement and blocks all later zooms.
        layoutDepth--;
    }

    public void zoomInOrTo100(boolean to100) {
        if (to100) {
            zoomPanel.zoomTo100Percent();
        } else {
            zoomPanel.zoomIn();
        }
    }

    public void zoomOutOrFit(boolean fit) {
        if (fit) {
            zoomPanel.fitToScreen();
        } else {
            zoomPanel.zoomOut();
        }
    }

    /**
     * @param row       - may be -1, in order to zoom to columns on the top. you'll be stuck on this row.
     * @param startBase may be -1, in order to zoom to rows on the left. you'll be stuck on this column.
     * @param endBase   may be -1 you'll be stuck on this columnn.
     */
    public void zoomToRange(int row, int startBase, int endBase) {
        // Inclusive range: 10..19 gives 10 columns. Passing -1 for both bases gives 1.
        int columns = endBase - startBase + 1;

        applyZoom(zoomForBases(columns), new ResidueLocation(row, (startBase + endBase) / 2));
    }

    private double zoomForBases(final int bases) {
        if (view.preferences.isWrapped()) {
            final int sixeInRows;
            final int numberOfGaps = viewModel.getViewportRows() - 1;
            final int wrapWidth;
            if (numberOfGaps <= 0) {
                wrapWidth = 1;
            } else {
                wrapWidth = numberOfGaps;
            }
            if (bases <= 0) {
                sixeInRows = 0;
            } else {
                // Ceiling division: 25 bases over a width of 10 need 3 rows.
                sixeInRows = ((bases - 1) / wrapWidth) + 1;
            }
            return viewModel.getZoomForWidth(sixeInRows);
        } else {
            // Four extra columns are allowed so the selection still fits once a scroll bar
            // appears.
            int SPACE_FOR_SCROLL_WHEN_ZOOM_WITHIN_SHOWS = 4;
            return viewModel.getZoomForWidth(bases + SPACE_FOR_SCROLL_WHEN_ZOOM_WITHIN_SHOWS);
        }
    }


    public void zoomWithin(AllowedZoom allowZoom) {
        final Interval sel = selectionModel.getSelectionInterval();
        final int bases = sel.getLength();
        final double zoomForBases = zoomForBases(bases);
        // Never zooms beyond what fits the selection, and never past the current zoom or 100%,
        // whichever is larger.
        final double zoomTo = Math.min(zoomForBases, Math.max(zoomLevel, 1d));

        if (allowZoom.equals(AllowedZoom.OUT_ONLY)) {
            if (zoomTo > zoomLevel)
                return;
        }
        if (allowZoom.equals(AllowedZoom.IN_ONLY)) {
            if (zoomTo < zoomLevel)
                return;
        }
        setZoom(zoomTo);
    }

    /**
     * @param zoomIn not used
     */
    public void toggleZoom(boolean zoomIn) {
        if (layoutDepth > 0) {
            //already zooming
            return;
        }

        double zoom = zoomLevel;
        // At minimum zoom this toggles to minimum again through 0; otherwise it reapplies the
        // current zoom.
        if (zoom == view.viewLayout.minimumZoom) {
            zoom = 0;
        }

        setZoom(zoom);
    }

    private ZoomPanel zoomPanel;

    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }
}
