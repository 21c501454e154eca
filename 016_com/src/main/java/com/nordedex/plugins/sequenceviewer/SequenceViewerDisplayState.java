/*
 * Works out the pixel geometry of the sequence viewer from the controller's settings: residue and
 * row sizes for a zoom level, characters per line, the vertical extent of each sequence row and
 * the overall content size. computeMinimumZoom binary-searches for the smallest zoom at which the
 * content still fits the viewport, and causesOverflow caps the default zoom so canvas coordinates
 * stay within int range. updateZoom runs computeZoomMetrics and then recalculateLayout; the
 * per-row arrays that layout fills back the offset and height getters used when painting.
 * updateScrollbars repeats that pass with different scrollbar settings until they settle, then
 * applyLayout resizes the canvas and its row and column headers. Most probes change the shared
 * state as they run, so the metrics always reflect the last zoom tried.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationCollection;
import com.nordedex.plugins.sequenceviewer.rendering.CircularCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SizedFontFamily;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import unnamed.DispatchThreadTask;

/**
 * Keeps track of how much screen space the viewer needs and other visibility settings.
 */
public final class SequenceViewerDisplayState {

    /**
     * Height of the sequence-name font, cached by updateFontMetrics. layoutRow uses it as the
     * smallest vertical extent a labelled row may have, so a name always fits beside its row.
     */
    private int sequenceNameWidth;

    /**
     * Pixel height of the residue glyphs including their padding.
     */
    public int residueHeight;

    /**
     * Pixel height of a residue row.  Slightly more than {@link #residueHeight}.
     */
    public int rowHeight;

    /**
     * Set by computeZoomMetrics; currently always ends up 0, and it feeds getLeftGutterWidth.
     */
    public int leftOffset;
    /**
     * Zoom at which the whole content just fits the viewport, found by computeMinimumZoom;
     * getZoomFactor divides it by the current zoom.
     */
    public double minimumZoom;
    /**
     * Lowest zoom allowed: equal to minimumZoom, or half of it in circular view.
     */
    double zoomLimit;
    /**
     * Starting zoom of 7, lowered so that coordinates cannot overflow and raised to at least
     * minimumZoom.
     */
    double defaultZoom;
    /**
     * Pixel width of the gap inserted between residue groups; computeZoomMetrics sets it equal to
     * characterWidth.
     */
    double spaceCharWidth;
    /**
     * Pixels per residue column, computed as zoom times getRowHeightForZoom.
     */
    public double characterWidth;
    public int residueFontSize;
    /**
     * Mean pixels per residue once group gaps are spread over the group; equals characterWidth
     * when no gaps are drawn.
     */
    public double averageCharWidth;
    /**
     * Residue columns per wrapped line; without wrapping it is the whole alignment length (at
     * least 1).
     */
    public int charactersPerLine;
    /**
     * When true, getAvailableWidth also subtracts the sequence-name padding.
     */
    public boolean hasRightPadding = false;
    public int nameColumnPadding = 0;
    private final SequenceViewerController viewer;
    /**
     * Combined height of the complement and translation rows shown under each nucleotide row,
     * refreshed by computeZoomMetrics once rowHeight is known.
     */
    private int frameRowsHeight;

    /**
     * True when the residue font would be at least 8 points, so individual letters are drawn
     * instead of coloured blocks.
     */
    private boolean showResidueLetters;

    public boolean isShowingResidueLetters() {
        return showResidueLetters;
    }

    /**
     * @return left margin
     */
    public int getLeftMargin() {
        // The circular layout has no name column or mapper on the left, so it needs no margin.
        if(viewer.layoutRenderer.isCircular()) {
            return 0;
        }
        // Fixed 4 pixels, plus the name-column padding, plus the sequence mapper's width; for
        // example 4 + 0 + 100 gives 104.
        return 4 + nameColumnPadding + viewer.sequenceMapper.getMapWidth();
    }


    /**
     * @return the left margin without the width of the sequence mapper.
     */
    public int getLabelMargin() {
        if(viewer.layoutRenderer.isCircular()) {
            return 0;
        }
        // Same as getLeftMargin but without the mapper, so labels can start inside the mapper
        // area.
        return 4 + nameColumnPadding;
    }

    public SequenceViewerDisplayState(SequenceViewerController controller) {
        this.viewer = controller;
    }

    /**
     * The three font families are static, so every viewer instance shares them and the sizes they
     * cache.
     */
    private static SizedFontFamily residueFont = new SizedFontFamily("Monospaced", "ACW", PlatformFlags.secondaryFlag );
    private static SizedFontFamily labelFont = new SizedFontFamily("SansSerif", "0123456789,", true);
    private static SizedFontFamily nameFont = new SizedFontFamily("SansSerif", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvqxyz", true );


    public Font getResidueFont() {
        return residueFont.getFont(residueFontSize);
    }

    public Font getPositionLabelFont() {
        return labelFont.getFont(viewer.controls.fonts.positionLabelFontSize.value());
    }

    public Font getPositionLabelBoldFont() {
        return labelFont.getBoldFont(viewer.controls.fonts.positionLabelFontSize.value());
    }
    public Font getSequenceNameFont() {
        return nameFont.getFont(viewer.controls.fonts.sequenceNameFontSize.value());
    }

    /**
     * Vertical offset that centres sequence-name text on a row, refreshed by updateFontMetrics.
     */
    private int nameBaseline;
    public int getNameBaseline() {
        return nameBaseline;
    }

    public Font getAnnotationFont() {
        return nameFont.getFont(viewer.controls.fonts.annotationFontSize.value());
    }

    private int annotationFontHeight;

    public int getAnnotationFontHeight() {
        return annotationFontHeight;
    }

    /**
     * Character height of the annotation font, measured by StringDimensionUtilities.
     */
    private double characterHeight;

    public double getCharacterHeight() {
        return characterHeight;
    }

    public int getAnnotationRowHeight() {
        // Two pixels of spacing added to the annotation font height; a 12-pixel font gives
        // 14-pixel annotation rows.
        return annotationFontHeight + 2;
    }

    /**
     * Updates the cached font heights from the current font settings.
     */
    public void updateFontMetrics() {
        // Must run before layout: layoutRow reads sequenceNameWidth, getPositionLabelHeight reads
        // positionLabelWidth and getAnnotationRowHeight reads annotationFontHeight.
        annotationFontHeight = nameFont.heightFor(viewer.controls.fonts.annotationFontSize.value());
        characterHeight = StringDimensionUtilities.getFontCharacterHeight(getAnnotationFont());
        // The position-label "width" is really the label font height plus 5 pixels of spacing plus
        // a platform-dependent count; it is used as the height of the ruler row above the
        // residues.
        positionLabelWidth = 5 + labelFont.heightFor(viewer.controls.fonts.positionLabelFontSize.value()) + PlatformFlags.counter;
        sequenceNameWidth = nameFont.heightFor(viewer.controls.fonts.sequenceNameFontSize.value());
        nameBaseline = (int)getFontCenterOffset(getSequenceNameFont());
    }


    /**
     * Returns half the difference between ascent and descent, the shift that centres text
     * vertically on a line. The subtraction and division are both in int before widening, so
     * ascent 12 and descent 3 give 9/2 = 4, not 4.5.
     */
    public double getFontCenterOffset(Font font) {
        FontMetrics fontMetrics = viewer.canvas.getFontMetrics(font);
        int descent=fontMetrics.getDescent();
        return (fontMetrics.getAscent()-descent)/2;
    }


    /**
     * Static, so it is shared by all viewers and becomes true after the first computeMinimumZoom
     * of any of them.
     */
    private static boolean hasFinishedFirstLayout = false;

    /**
     * In the circular view the zoom level is decreased so that the map fits on screen.
     * @param zoom
     * @return
     */
    private double fitZoomToViewport(double zoom) {
        // Reserves up to four annotation rows, but never more than a quarter of the viewport, and
        // scales the zoom down by that share. With a 600-pixel viewport and 14-pixel rows,
        // minHeight = min(56, 150) = 56, so the zoom is multiplied by 544/600. With an 80-pixel
        // viewport, min(56, 20) = 20 is below two rows (28), so the zoom is left as it is.
        int viewPortHeight = viewer.canvas.getViewPortHeight();
        int annotationRowHeight = getAnnotationRowHeight();
        int minHeight = Math.min(annotationRowHeight * 4, viewPortHeight / 4);
        if(minHeight >= annotationRowHeight * 2) {
            zoom = (viewPortHeight - minHeight) / (viewPortHeight / zoom);
        }
        return zoom;
    }

    void computeMinimumZoom() {
        // A negative viewport width means the canvas is not on screen; fixed values are stored so
        // callers still get a usable zoom.
        if(viewer.canvas.getViewPortWidth() < 0) {
            //don't worry if not currently shown on screen.
            minimumZoom = 0;
            defaultZoom = 7;
            return;
        }
        // Annotation layout is initialised at zoom 1 before the search, because each fitsAtZoom
        // probe below relays out rows that depend on annotation heights.
        viewer.annotationManager.initialiseLayout(1, false);
        Logs.start();
        defaultZoom = 7;
        // At zoom 7 the lower-right residue plus a 10000-pixel margin must stay below
        // Integer.MAX_VALUE; otherwise the largest zoom in [0, 7] that does not overflow is
        // searched for.
        if (causesOverflow(defaultZoom)) {
            //keep the default zoom small enough that the canvas coordinates stay within int range
            defaultZoom = searchZoomLowerBound(0, defaultZoom);
        }
        // Default bracket for the fit search: zoom 0 is treated as fitting and zoom 1 as the first
        // value not yet checked.
        double earliestCheckedZoomToFit = 0;
        double lastCheckedZoomToFit = 1;

        final String detailedErrorMessage;
        // With wrapping or circular layout the fitting zoom is not simply the width divided by the
        // residue count, so the full [0, 1] search is used.
        if(viewer.controls.layout.wrap.value() || viewer.controls.layout.isShowCircular())
        {
            detailedErrorMessage = null;
        }
        else {
            //This is just an optimisation to narrow the search space
            int gapOffset = viewer.getGapOffset();
            // Measures the available width twice, once without and once with a vertical scrollbar,
            // because the fitting zoom sits just below one of these two widths.
            viewer.canvas.setScrollbarsVisibility(false, false);
            int actualWidthWithNoScroll = getAvailableWidth();
            viewer.canvas.setScrollbarsVisibility(true, false);
            int actualWidthWithScroll = getAvailableWidth();
            // Pixels available per residue column. For example, 800 pixels over 10000 columns
            // gives 0.08; dividing by a getRowHeightForZoom of 14 turns it into a zoom of about
            // 0.0057.
            double expectedMinZoom1 = actualWidthWithNoScroll / (double)Math.max(1, gapOffset);  //if there was no scroll and just fit the screen width
            double expectedMinZoom2 = actualWidthWithScroll / (double)Math.max(1, gapOffset); //if there is an always visible vertical scroll
            // The shortcut only applies when both widths are positive and the content is wider
            // than the viewport at zoom 1 (fewer than one pixel per column).
            if (actualWidthWithNoScroll > 0 && actualWidthWithScroll > 0 && expectedMinZoom1 < 1 && expectedMinZoom2 < 1) {
                int rowHeightNoPadding = getRowHeightForZoom();
                expectedMinZoom1 /= (double) rowHeightNoPadding;
                expectedMinZoom2 /= (double) rowHeightNoPadding;

                    // Brackets each estimate by a relative 1e-8. The bracket is accepted only when
                    // the lower end gives no overflow and the upper end does, so the exact
                    // boundary lies inside it and the binary search starts from a tiny range.
                    double e = 1e-8;  //that's a small number
                    double expectedMinZoom1Range = expectedMinZoom1 * (1 - e);
                    double expectedMinZoom1Max = expectedMinZoom1 * (1 + e);
                    double expectedMinZoom2Range = expectedMinZoom2 * (1 - e);
                    double expectedMinZoom2Max = expectedMinZoom2 * (1 + e);
                    if (!fitsAtZoom(expectedMinZoom1Range) && fitsAtZoom(expectedMinZoom1Max)) {
                        earliestCheckedZoomToFit = expectedMinZoom1Range;
                        lastCheckedZoomToFit = expectedMinZoom1Max;
                        detailedErrorMessage = null;
                    } else if (!fitsAtZoom(expectedMinZoom2Range) && fitsAtZoom(expectedMinZoom2Max)) {
                        earliestCheckedZoomToFit = expectedMinZoom2Range;
                        lastCheckedZoomToFit = expectedMinZoom2Max;
                        detailedErrorMessage = null;
                    }
                    else {
                        // Neither estimate bracketed the boundary; the message is kept for logging
                        // and the search falls back to the full [0, 1] range.
                        detailedErrorMessage = ("Limited range check failed - this shouldn't really happen be happening, but should cause no problems other than degrading performance. width1=" +
                                actualWidthWithNoScroll + " width2=" + actualWidthWithScroll + " expectedMinZoom1=" + expectedMinZoom1 + " expectedMinZoom2=" + expectedMinZoom2);
                    }

            }
            else {
                detailedErrorMessage = null;
            }
        }

        // Binary search for the boundary; it leaves the metrics computed for the zoom it returns.
        minimumZoom = searchZoomUpperBound(earliestCheckedZoomToFit, lastCheckedZoomToFit);
        if(viewer.controls.layout.isShowCircular())
        {
            minimumZoom = fitZoomToViewport(minimumZoom);
        }

        // hasWarnedZoomLimit is static, so the warning is logged at most once for the whole
        // program, whichever viewer triggers it.
        if(detailedErrorMessage != null && !hasWarnedZoomLimit) {  //only log once
            hasWarnedZoomLimit = true;
            final String message = detailedErrorMessage + " minimumZoom=" + minimumZoom;
            Logs.warning(message);
            // The dialog appears only when not running from a distribution, and it is posted with
            // invokeLater so it opens on the event thread after this layout pass.
            if(!Program.isRunningFromADistribution()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("Dev Only: Please send Robin a screen shot and attach the document you are viewing: " + message);
                    }
                });
            }
        }
        // Circular view allows zooming out to half the fitting zoom.
        zoomLimit = viewer.controls.layout.isShowCircular() ? minimumZoom / 2 : minimumZoom;
        // Keeps the default no smaller than the fitting zoom, so the first view is never zoomed
        // out past the point where everything fits.
        if (defaultZoom < minimumZoom) {
            defaultZoom = minimumZoom;
        }

        if(hasFinishedFirstLayout) {
            viewer.getClass();
        }
        hasFinishedFirstLayout = true;
    }

    private static boolean hasWarnedZoomLimit = false;

    /**
     * Applies the zoom as a side effect, then checks that the lower-right residue position plus a
     * 10000-pixel margin fits in an int on both axes. Long arithmetic keeps the sum itself from
     * overflowing.
     */
    private boolean causesOverflow(double zoom) {
        double MAX_ZOOM = 10000;

        updateZoom(zoom, false);
        //x and y must stay within int range for scrollbars to work properly.
        Point2D unscaledLowerRight = viewer.coordinateMapper.getPoint(viewer.getSequenceCount() - 1, viewer.gapOffset - 1, null);
        long width = (long) (unscaledLowerRight.getX() + MAX_ZOOM);
        long height = (long) (unscaledLowerRight.getY() + MAX_ZOOM);
        return width > Integer.MAX_VALUE || height > Integer.MAX_VALUE;
    }

    /**
     * Recursive bisection that keeps lowerCheckedZoom as a zoom known not to overflow and
     * firstUnCheckedZoom as one that does or may. It stops once the gap is within 1/100000 of the
     * lower bound, then returns the lower bound. For example, (0, 7) first tests 3.5.
     */
    private double searchZoomLowerBound(double lowerCheckedZoom, double firstUnCheckedZoom )
    {
        if(lowerCheckedZoom > (firstUnCheckedZoom - lowerCheckedZoom) * 100000)
        {
            return lowerCheckedZoom;
        }
        double zoom = lowerCheckedZoom + (firstUnCheckedZoom - lowerCheckedZoom) / 2.0;
        if(causesOverflow(zoom))
        {
            return searchZoomLowerBound(lowerCheckedZoom, zoom);
        }
        else {
            return searchZoomLowerBound(zoom, firstUnCheckedZoom);
        }
    }
    /**
     * Bisection over fitsAtZoom, which returns true when the content overflows. An overflowing
     * middle becomes the new upper bound and a fitting one the new lower bound, until the gap is
     * within 1/100000 of the lower bound.
     */
    private double searchZoomUpperBound(double lowerCheckedZoom, double firstUnCheckedZoom )
    {
        while(true)
        {
            if(lowerCheckedZoom >= (firstUnCheckedZoom - lowerCheckedZoom) * 100000)
            {
                break;
            }
            double middleZoom = lowerCheckedZoom + (firstUnCheckedZoom - lowerCheckedZoom) / 2.0;
            if(fitsAtZoom(middleZoom)) {
                firstUnCheckedZoom = middleZoom;
            }
            else {
                lowerCheckedZoom = middleZoom;
            }
        }
        // If the upper bound overflows, the lower bound is the answer. Its metrics are recomputed
        // because the last probe left the state at another zoom.
        if(fitsAtZoom(firstUnCheckedZoom)) {
            computeZoomMetrics(lowerCheckedZoom, false, false);  //recompute the metrics for the zoom being returned
            return lowerCheckedZoom;
        }
        return firstUnCheckedZoom;
    }

    public boolean hasVerticalScrollbar() {
        return exceedsViewportHeight(getContentSize());
    }

    /**
     * @return true if content of this size is taller than the viewport
     */
    public boolean exceedsViewportHeight(Dimension compressedSize) {
        // The renderer's preferred size for content of this size inside the current viewport is
        // compared with the viewport height.
        Dimension preferred = viewer.layoutRenderer.getPreferredSize(compressedSize, viewer.canvas.getViewportSize());
        boolean hasVerticalScrollbar = preferred.getHeight() > viewer.canvas.getViewPortHeight();
        return hasVerticalScrollbar;
    }
    public boolean hasHorizontalScrollbar()
    {
         Dimension compressedSize = getContentSize();
         Dimension preferred = viewer.layoutRenderer.getPreferredSize(compressedSize, viewer.canvas.getViewportSize());

         double width = preferred.getWidth();
         boolean hasHorizontalScrollbar = width > viewer.canvas.getViewPortWidth();
         return hasHorizontalScrollbar;
    }

    /**
     * @param zoom
     * @return true if at this zoom the content no longer fits inside the viewport
     */
    private boolean fitsAtZoom(double zoom) {
        // Returns true when the content overflows at this zoom. It first tries without a vertical
        // scrollbar; the horizontal one follows the renderer's choice.
        boolean withHorizontalScrollbar = viewer.layoutRenderer.usesHorizontalScrollbar();
        viewer.canvas.setScrollbarsVisibility(false, withHorizontalScrollbar);
        updateZoom(zoom, true);
        double width = getResidueX(viewer.gapOffset - 1);
        // At this point the content is treated as a single line of full width and one line's
        // height.
        DimensionWithDoublePrecision compressedSize = new DimensionWithDoublePrecision(width, getResidueLineHeight());
        if (exceedsViewportHeight(compressedSize)) {
            // A single line that is too tall is acceptable, since vertical scrolling handles it.
            // If the layout already wraps to several lines, or wraps once the narrower width with
            // a vertical scrollbar is applied, the content counts as overflowing.
            if (getLineCount() > 1)
            {
                return true;
            }
            //then try adding a vertical scrollbar
            viewer.canvas.setScrollbarsVisibility(true, withHorizontalScrollbar);
            updateZoom(zoom, true);
            if (getLineCount() > 1) {
                return true;
            }
        }
        // With wrapping, all lines together must fit the viewport height; the product is widened
        // to long so that many tall lines cannot wrap around to a small int.
        if(viewer.controls.layout.wrap.value()) {
            int lineCount = getLineCount();
            if(lineCount != 1) {
                //long arithmetic so that very tall lines cannot overflow
                return ((long)getResidueLineHeight() * lineCount) > viewer.canvas.getViewPortHeight();
            }
        }

        // The viewport is widened to at least the left gutter plus 20 pixels for a scrollbar, so a
        // very narrow window does not by itself make every zoom overflow.
        Dimension viewportSize = viewer.canvas.getViewportSize();
        int leftGutterWidth = getLeftGutterWidth() + 20;  // +20 to allow for scrollbar width
        if(viewportSize.width < leftGutterWidth) {
            viewportSize.width = leftGutterWidth;
        }
        boolean exceedsScreenWidthWithScrollBars = !viewer.layoutRenderer.fitsWithin(compressedSize, viewportSize);
        return exceedsScreenWidthWithScrollBars;
    }
    /**
     * Sizes from the previous applyLayout; components are resized only when one of them changes.
     */
    private Dimension lastViewportSize = null;
    private int lastLeftGutter = -1;
    private int lastHeaderHeight = -1;
    private Dimension contentSize;

    /**
     * Total height of all wrapped lines, or a single line's height without wrapping; for example,
     * 4 lines of 120 pixels need 480.
     */
    public int getRequiredHeight() {
        if(viewer.controls.layout.wrap.value()) {
            return getResidueLineHeight() * getLineCount();
        }
        else {
            return getResidueLineHeight();
        }
    }

    /**
     * @param position the 0 based position to get the position for.
     * @return the x location of the residue at the particular position.
     */
    private double getResidueX(int position) {
        // X of the column in sequence 0, plus a right margin (6 pixels in rectangular layout, 1 in
        // circular), plus half a cell so the whole last column is covered.
        Point2D point = viewer.coordinateMapper.getPoint(0, position, null);
        boolean isCircularRenderer = viewer.layoutRenderer.isCircular();
        int biggerIfNotCircular = isCircularRenderer ? 1 : 6;
        // In circular layout with group gaps, one more gap width is added.
        if(isCircularRenderer && viewer.aminoAcid) {
            biggerIfNotCircular += spaceCharWidth;
        }
        return point.getX() + biggerIfNotCircular + viewer.viewportModel.cellWidth / 2.0;
    }


    public int getContentWidth() {
        return (int) contentSize.getWidth();
    }

    public Dimension getContentSize()
    {
        return contentSize;
    }

    private void updateContentSize() {
        final int height;
        final int width;
        // A wrapped layout is as wide as one line's last column and as tall as all its lines;
        // otherwise it is one line holding every column.
        if(viewer.controls.layout.wrap.value() && getLineCount() > 1) {
            height = getResidueLineHeight() * getLineCount();
            width = (int) getResidueX(charactersPerLine - 1);
        }
        else {
            height = getResidueLineHeight();
            width = (int) getResidueX(viewer.gapOffset - 1);
        }
        contentSize = new Dimension(width, height);
    }

    private void applyLayout(boolean revalidate) {
        // Layout is recomputed first, so the content size used below matches the current zoom and
        // settings.
        recalculateLayout(false);
        viewer.panel.setScrollBarsVisibility(20);
        Dimension viewportSize = viewer.canvas.getViewportSize();

        // The renderer gets the content and viewport sizes before its preferred size is asked for,
        // since that size depends on both.
        viewer.layoutRenderer.setContentSize((int) contentSize.getWidth(), (int) contentSize.getHeight());
        viewer.layoutRenderer.setViewportSize(viewer.canvas.getViewPortWidth(), viewer.canvas.getViewPortHeight());
        Dimension preferred = viewer.layoutRenderer.getPreferredSize(contentSize, viewportSize);

        int leftGutter = getLeftGutterWidth();
        int headerHeight = getHeaderHeight();

        // Only when the preferred size, gutter or header changed, the canvas gets the preferred
        // size minus the gutter width and header height, the row header gets the gutter width and
        // the column header gets the header height. For example, 1000x600 with a 120 gutter and 40
        // header gives a canvas of 880x560, a left part of 120x560 and a top part of 880x40.
        if (!preferred.equals(lastViewportSize) || leftGutter != lastLeftGutter || headerHeight != lastHeaderHeight) {
            Dimension canvasDimension = new Dimension(preferred.width - leftGutter, preferred.height - headerHeight);
            Dimension leftComponentDimension = new Dimension(leftGutter, preferred.height - headerHeight);
            Dimension topComponentDimension = new Dimension(preferred.width - leftGutter, headerHeight);
            viewer.canvas.setSize(canvasDimension);
            viewer.canvas.setPreferredSize(canvasDimension);

            viewer.panel.getLeftComponent().setPreferredSize(leftComponentDimension);
            viewer.panel.getLeftComponent().setSize(leftComponentDimension);
            viewer.panel.getTopComponent().setPreferredSize(topComponentDimension);
            viewer.panel.getTopComponent().setSize(topComponentDimension);

            if(revalidate) {
                //invalidate all the views of the scroll pane so that scrollbar changes are picked up
                viewer.canvas.scroll.getViewport().getView().invalidate();
                viewer.canvas.scroll.getRowHeader().getView().invalidate();
                viewer.canvas.scroll.getColumnHeader().getView().invalidate();
                viewer.canvas.scroll.getCorner(JScrollPane.UPPER_LEFT_CORNER).invalidate();
                viewer.canvas.scroll.validate();

                viewer.beforeRepaint();
            }
        }
        // The cached values are stored on every call, even when nothing was resized.
        lastViewportSize = preferred;
        lastLeftGutter = leftGutter;
        lastHeaderHeight = headerHeight;
    }

    private int getAvailableWidth() {

        // In rectangular layout the left margin, a fixed 6-pixel right margin and, with right
        // padding, the name padding are taken off the viewport width; circular layout uses the
        // whole width.
        int viewPortWidth = viewer.canvas.getViewPortWidth();
        if(!viewer.layoutRenderer.isCircular())
        {
            viewPortWidth = viewPortWidth - getLeftMargin() - 6 - (hasRightPadding ? viewer.sequenceNames.getPadding() : 0);
        }
        return viewPortWidth;
    }

    /**
     * Deferred refresh run as a DispatchThreadTask: once the viewer is disposed it does nothing.
     * Otherwise it updates the sequence store, refreshes annotations and then redoes scrollbars
     * and layout with revalidation, in that order so the layout sees current data.
     */
    private DispatchThreadTask repaintThrottle = new DispatchThreadTask() {
        @Override
        protected void execute() {
            if(viewer.isDisposed()) {
                return;
            }
            viewer.sequenceStore.update();
            viewer.annotationManager.refresh();
            updateScrollbars(true);
        }
    };
    
    public void suspendRepaints() {
        repaintThrottle.suspend();
    }

    public void resumeRepaints() {
        repaintThrottle.resume();
    }

    /**
     * Change the "level of zoom".
     * @param zoom
     * @param isWindowResize
     */
    private void updateZoom(double zoom, boolean isWindowResize) {
        computeZoomMetrics(zoom, false, isWindowResize);
        recalculateLayout(isWindowResize);
    }

    /**
     * Recomputes the zoom metrics with the scrollbars that are needed and applies the layout.
     */
    public void updateScrollbars(boolean revalidate) {
        // The value kept is the current zoom; each pass below reapplies it under different
        // scrollbar settings.
        double oldAvailableWidth = viewer.scrollController.currentZoom;

        // Without wrapping, scrollbars are added step by step until the set the content asks for
        // matches the set shown. For example, none shown but the content is too wide, so a
        // horizontal bar is added; that lowers the viewport height, which may then call for a
        // vertical bar too, after which the set is stable.
        if(!viewer.controls.layout.wrap.value()) {
            boolean horizontal = false;
            boolean vertical = false;
            while(true) {
                viewer.canvas.setScrollbarsVisibility(vertical, horizontal);
                updateZoom(oldAvailableWidth, false);

                boolean showHorizontalScrollbar = hasHorizontalScrollbar();
                boolean showVerticalScrollbar = hasVerticalScrollbar();

                assert !horizontal || showHorizontalScrollbar;
                assert !vertical || showVerticalScrollbar;

                // Stops if a bar that was added is no longer wanted, so two states that each call
                // for the other cannot loop forever.
                if((horizontal && !showHorizontalScrollbar) || (vertical && !showVerticalScrollbar)) {
                    break;
                }
                if(showHorizontalScrollbar == horizontal && showVerticalScrollbar == vertical) {
                    break;
                }
                horizontal = showHorizontalScrollbar;
                vertical= showVerticalScrollbar;
            }
        }
        else { //the content width cannot exceed the width of the viewport using wrapping
            viewer.canvas.setScrollbarsVisibility(false, false);
            updateZoom(oldAvailableWidth, false);
            if(hasVerticalScrollbar())
            {
                viewer.canvas.setScrollbarsVisibility(true, false);
                updateZoom(oldAvailableWidth, false);
            }
        }
        applyLayout(revalidate);
    }


    /**
     * Padding added above and below the letters: 2 pixels for glyphs at least 16 pixels tall,
     * otherwise 1. For example, a 14-pixel ascent becomes 14 + 2 = 16.
     */
    private int getPaddingForHeight(int residueHeight) {
        if(residueHeight >= 16) {            
            return 2;
        }
        return 1;
    }

    /**
     * @param residueFontSize the font size
     * @return the padding on each side of the letters
     */
    private int getPaddingForFontSize(int residueFontSize) {
        if(residueFontSize >= 20) {
            return 2;
        }
        if(residueFontSize >= 10) {
            return 1;
        }
        return 0;
    }

    /**
     * Leaves room around the glyph: 30 becomes 26, 15 becomes 13, and sizes below 12 are
     * unchanged.
     */
    int reduceFontSize(int size) {
        if(size >= 24) {
            return size-4;
        }
        if(size >= 12) {
            return size-2;
        }
        return size;
    }

    /**
     * Get the font size for the residues.
     * @param zoomPercentage the character width to display things at.
     * @return font size for resides.
     */
    public int getResidueFontSizeForZoom(double zoomPercentage) {
        // The character width is truncated to int, reduced, and then passed with the user's
        // residue font size to the font family to get the drawn size.
        return residueFont.sizeForZoom(reduceFontSize((int) zoomPercentage), (viewer.controls.fonts.residueFontSize).value());
    }

    public int getResidueFontAscent() {
        return residueFont.heightFor(residueFontSize);
    }

    private boolean compressedGapPresent = false;

    /**
     * Derives every size that depends on zoom, and it leaves them in the shared fields. For
     * example, zoom 0.5 with a getRowHeightForZoom of 14 gives 7-pixel columns; whether letters
     * show then depends on the font size derived from 7.
     */
    private void computeZoomMetrics(double zoom, boolean logVariables, boolean isWindowResize) {
        characterWidth = zoom * getRowHeightForZoom();
        spaceCharWidth = characterWidth;
        averageCharWidth = characterWidth;
        residueFontSize = getResidueFontSizeForZoom(characterWidth);
        showResidueLetters = residueFontSize >= 8;
        // Group gaps are drawn only when letters are visible and the spaces option is on.
        viewer.aminoAcid = showResidueLetters && (Boolean) viewer.controls.layout.showSpaces.getValue();
        // Compressed gaps exist only when contigs are compressed and letters are hidden.
        compressedGapPresent = isCompressContig() && !showResidueLetters;
        if(viewer.aminoAcid) {
            // Spreads one gap over each group. With groups of 10, 7-pixel columns and 7-pixel
            // gaps, that is (7 + 70) / 10 = 7.7 pixels per residue.
            averageCharWidth = (spaceCharWidth + (Integer) viewer.controls.layout.frequencyOfSpaces.getValue() * characterWidth) /
                    (Integer)viewer.controls.layout.frequencyOfSpaces.getValue();
        }

        if(logVariables) {
            Logs.info("zoomed =" + zoom + " character width =" + characterWidth);
            Logs.info("average =" + averageCharWidth);
            Logs.info("space character =" + spaceCharWidth);
        }
        int availableWidth = getAvailableWidth();
        if(availableWidth < 10) {
            availableWidth = 10;
        }
        // First estimate of columns per line from the average width; the available width is
        // floored at 10 pixels so the estimate never collapses to zero from a tiny viewport.
        charactersPerLine = (int)(availableWidth / averageCharWidth);
        int i;
        // Checks whether the remaining columns up to the alignment length still fit. A line holds
        // the whole alignment only if i reaches gapOffset. For example, 800 pixels at 7 per column
        // estimates 114, which already exceeds an alignment of 100, so the line takes all 100.
        for(i = charactersPerLine; i < viewer.gapOffset; i++) {
            double requiredWidth = (i + 1) * characterWidth;
            if(viewer.aminoAcid) {
                requiredWidth += (i/(Integer)viewer.controls.layout.frequencyOfSpaces.getValue()) * spaceCharWidth;
            }
            if(!(requiredWidth < availableWidth)) {
                break;
            }
        }
        if(viewer.gapOffset <= i)
        {
            charactersPerLine = viewer.gapOffset;
        }

        if(charactersPerLine > viewer.gapOffset) {
            charactersPerLine = viewer.gapOffset;
        }

        if(!viewer.controls.layout.wrap.value()) {
        }
        // When wrapping with group gaps, each line is cut to a whole number of groups; 114 columns
        // with groups of 10 becomes 110. A line shorter than one group is left alone.
        if((Boolean)viewer.controls.layout.showSpaces.getValue() && viewer.controls.layout.wrap.value()  && (charactersPerLine < viewer.gapOffset) && (charactersPerLine > (Integer)viewer.controls.layout.frequencyOfSpaces.getValue())) {
            charactersPerLine -= (charactersPerLine % (Integer)viewer.controls.layout.frequencyOfSpaces.getValue());
        }
        if(logVariables) {
            Logs.info(", charactersPerLine =" + charactersPerLine );
        }
        if(charactersPerLine < 1) {
            charactersPerLine = 1;
        }
        // Without wrapping one line holds the whole alignment, and never fewer than 1 column so
        // getLineCount cannot divide by zero.
        if(!viewer.controls.layout.wrap.value()) {
            charactersPerLine = Math.max(1, viewer.gapOffset) ;
        }
        // With letters shown, rows are as tall as the font ascent plus padding on each side, and
        // rowHeight adds 2 pixels of spacing between rows.
        if (showResidueLetters) {
            residueHeight = getResidueFontAscent();
            residueHeight += getPaddingForHeight(residueHeight) * 2;
            rowHeight = residueHeight + 2;
        } else {
            if(viewer.isAlignment())
            {
                residueHeight = 7;
            }
            else if(viewer.controls.layout.isShowCircular()) {
                residueHeight = 5;
                if(characterWidth < 1) {
                   residueHeight = 2;
                }
            }
            else {
                residueHeight = 5;
                if(characterWidth < 1) {
                    residueHeight = 3;
                }
            }
            // Zoomed-out rows take their height from the residueHeightWhenZoomedOut setting. It
            // gains a pixel in circular view at one or more pixels per column, and otherwise
            // becomes at least 3 when labels are shown.
            residueHeight = (Integer)viewer.controls.fonts.residueHeightWhenZoomedOut.getValue();

            if(viewer.controls.layout.isShowCircular() && characterWidth >= 1) {
                residueHeight += 1;
            }
            else if(shouldShowLabels()) {
                residueHeight = Math.max(residueHeight, 3);
            }
            // rowHeight is computed before residueHeight is clamped to at least 1, so a zero
            // setting still gives 2-pixel rows; outlines add 2 more pixels.
            rowHeight = residueHeight + 2;
            if((Boolean)viewer.controls.properties.outlineResidues.value())
            {
                rowHeight += 2;
            }
            if(residueHeight < 1) {
                residueHeight = 1;
            }
        }
        // Must follow the row-height step, since each complement or frame row is one rowHeight
        // tall.
        frameRowsHeight = computeFrameRowsHeight();
        double charsWidth = charactersPerLine * characterWidth;
        if(viewer.aminoAcid) {
            // Counts the gaps between groups on a line. In the usual case (cpl - 1) / freq
            // applies: 25 columns with groups of 10 contain 2 gaps.
            int maximumSpace = ((charactersPerLine + (Integer)viewer.controls.layout.frequencyOfSpaces.getValue() - 2) / (Integer)viewer.controls.layout.frequencyOfSpaces.getValue());
            if(!viewer.controls.layout.wrap.value() || charactersPerLine <= viewer.gapOffset) {
                maximumSpace = (charactersPerLine - 1) / (Integer)viewer.controls.layout.frequencyOfSpaces.getValue();
            }
            if(logVariables) {
                Logs.info("maximum space is =" + maximumSpace);
            }
            charsWidth += maximumSpace * spaceCharWidth;
        }
        if(logVariables) {
            Logs.info("at all =" + charsWidth + " view =" + viewer.canvas.getViewPortWidth() + "," + getLeftMargin() + "," + 6);
        }
        leftOffset = (int) ((getAvailableWidth() - charsWidth) / 2.0);
        if(leftOffset < 0) {
            leftOffset = 0;
        }
        if (viewer.layoutRenderer.isCircular()) {
            leftOffset = 0;
        } else {
            leftOffset = 0;
        }
        // The annotation manager gets the new column width and whether it must lay out every row
        // in full.
        viewer.annotationManager.setCharacterWidth(characterWidth, needsDetailedLayout(isWindowResize));
    }

    private int getRowHeightForZoom()
    {
        // Cell width of the user's residue font plus padding on both sides: the pixels per column
        // at zoom 1. computeZoomMetrics scales it by the zoom.
        int width2 = residueFont.cellSizeFor((viewer.controls.fonts.residueFontSize).value());
        width2 += getPaddingForFontSize(width2) * 2;
        return width2;
    }

    public double getZoomForCharsPerLine(int charactersPerLine) {
        // Inverse of the column-width formula: 840 pixels at 60 columns with a 14-pixel cell gives
        // zoom 1.0.
        return (double) getAvailableWidth() / charactersPerLine / getRowHeightForZoom();
    }

    int getTopMargin() {
        return 2;
    }

    private int getBottomMargin() {
        return 2;
    }

    private int positionLabelWidth = 0;
    private int originalPositionWidth;
    /**
     * Per-row arrays indexed by toResidueIndex (slot 0 is the consensus). They hold each row's
     * vertical extent and the gaps above and below its residues.
     */
    private int[] residueWidths, leadingGaps, trailingGaps;

    public int getPositionLabelHeight() {
        // The ruler row above the residues takes the position-label size when positions are shown,
        // otherwise nothing.
        return (Boolean) viewer.controls.properties.showResiduePositions.getValue() ? getPositionLabelWidth() : 0;
    }

    int getOriginalPositionWidth() {
        return originalPositionWidth;
    }

    public int getPositionLabelWidth() {
        return positionLabelWidth;
    }

    /**
     * Set from needsDetailedLayout; when true only the consensus, one typical row and the
     * reference row are laid out, and offsets for the other rows are derived arithmetically.
     */
    private boolean useSimplifiedLayout = false;

    /**
     * Prefix sums of row extents, used when contigs are not compressed and every row is laid out.
     */
    private int[] sequenceYOffsets;
    /**
     * Prefix sums of compressed-row extents; the last entry is the total height.
     */
    private int[] residueOffsets;
    private int residueLineHeight, totalLayoutHeight;
    private int[] compressedWidths;
    private boolean compressContig, labelsShown;
 
   
    public boolean isCompressContig() {
        return compressContig;
    }

    public void refreshLayout() {
        recalculateLayout(false);
    }

    /**
     * The paired-read option is cached here until invalidateLinkedReadsCache is called;
     * isLinkedResidue and isLinkedSequence both read this cached value.
     */
    private Boolean linkPairedReadsCache = null;
    public void invalidateLinkedReadsCache() {
        linkPairedReadsCache = null;
    }

    public boolean isLinkPairedReads() {
        if(linkPairedReadsCache == null) {
            linkPairedReadsCache = viewer.controls.layout.isLinkPairedReads();
        }
        return linkPairedReadsCache;
    }

    public boolean isLinkedResidue(int location) {
        // The location is first mapped to its compressed-row index, and then that row's linked
        // flag is checked.
        return isLinkPairedReads() && viewer.contigOrdering.isLinked(viewer.contigOrdering.getCompressedIndex(location));
    }

    public boolean isLinkedSequence(int sequenceIndex) {
        return isLinkPairedReads() && viewer.contigOrdering.isLinked(sequenceIndex);
    }

    /**
     * Reuses the array zero-filled when the length already matches; a null array or a new length
     * gets a fresh one.
     */
    private static int[] resizeIntArray(int[] array, int newSize)
    {
        if(array == null || array.length != newSize)
        {
            array = new int[newSize];
        }
        else {
            Arrays.fill(array, 0);
        }
        return array;
    }

    private boolean needsDetailedLayout(boolean isWindowResize)
    {
        // With annotations, more rows than the view model's limit always selects this mode.
        // Otherwise it is chosen only during a window resize when the mapper is not detailed and
        // there are at least 1000 rows.
        if(viewer.annotationManager.hasAnnotations() && viewer.getSequenceCount() > viewer.viewModel.getDetailedLayoutLimit()) {
            return true;
        }
        if(!isWindowResize) {
            return false;
        }
        return !(viewer.sequenceMapper.isDetailed() ||
            viewer.getSequenceCount() < 1000);
    }

    private void recalculateLayout(boolean isWindowResize)
    {
        // Display flags are read once at the start, so the rows below are all laid out with the
        // same settings.
        compressContig = viewer.controls.layout.isCompressContig();
        showsTranslationFrames = !(Boolean) viewer.controls.layout.hideBases.getValue() && viewer.isNucleotide() && ((Boolean)viewer.controls.display.showComplement.getValue() || (Boolean)viewer.controls.display.showTranslation.getValue());
        originalPositionWidth =  (Boolean) viewer.controls.properties.showOriginalResiduePositions.getValue() ? getPositionLabelWidth() : 0;
        largeSequence = computeLargeSequence(isWindowResize);
        labelsShown =  shouldShowLabels();

        // The consensus is refreshed before rows are measured, since its visibility feeds the
        // offsets and line height.
        viewer.consensus.update();

        useSimplifiedLayout = needsDetailedLayout(isWindowResize);

        int count = viewer.getSequenceCount();
        if(useSimplifiedLayout)
        {
            // In simplified mode there are only two or three slots: the consensus, one typical row
            // and, if there is a reference, the reference row.
            count = viewer.contigReference.hasReference() ? 2 : 1;
        }
        // One more slot than rows, because slot 0 holds the consensus (sequence -1).
        residueWidths = resizeIntArray(residueWidths, count + 1);
        leadingGaps = resizeIntArray(leadingGaps, count + 1);
        trailingGaps = resizeIntArray(trailingGaps, count + 1);
        compressedWidths = compressContig ? resizeIntArray(compressedWidths, viewer.contigOrdering.getCompressedCount()) : null;

        // layoutRow adds the extent of every unflagged row to this total, and the line height is
        // added after the loop.
        totalLayoutHeight = 0;

        // Starts at -1 so the consensus is laid out into slot 0 first.
        for(int i = -1; i < count; i++)
        {
            if(useSimplifiedLayout && i >= 0)
            {
                if(i == 0)
                {
                    // The typical row is the first sequence that is not the reference: sequence 1
                    // when the reference is 0, otherwise 0.
                    layoutRow(viewer.contigReference.getReferenceIndex() == 0 ? 1 : 0, i + 1);
                }
                else
                {
                    layoutRow(viewer.contigReference.getReferenceIndex(), i + 1);
                }
            }
            else
            {
                layoutRow(i, i + 1);
                int width = residueWidths[i + 1];
                if(compressContig && i >= 0)
                {
                    int contigNumber = viewer.contigOrdering.getCompressedIndex(i);
                    // A compressed row is as tall as the tallest sequence packed into it.
                    compressedWidths[contigNumber] = Math.max(compressedWidths[contigNumber], width);
                }
            }
        }

        // In simplified compressed mode every compressed row takes the typical row's extent; the
        // row holding the reference takes the larger of the typical and reference extents.
        if(compressContig && useSimplifiedLayout)
        {
            int referenceIndex = viewer.contigReference.getReferenceIndex();
            int compressedReferenceIndex = referenceIndex == -1 ? -1 : viewer.contigOrdering.getCompressedIndex(referenceIndex);

            for(int i = 0; i < viewer.contigOrdering.getCompressedCount(); i++)
            {
                compressedWidths[i] = residueWidths[1];
                if(i == compressedReferenceIndex)
                {
                    compressedWidths[i] = Math.max(residueWidths[1], residueWidths[2]);
                }
            }
        }

        if(compressContig)
        {
            sequenceYOffsets = null;
            int compressedCount = viewer.contigOrdering.getCompressedCount();
            residueOffsets = resizeIntArray(residueOffsets, compressedCount + 1);

            int y = 0;
            // Running sum of compressed-row extents; extents 20, 30 and 25 give offsets 0, 20, 50
            // and a total of 75.
            for(int i = 0; i < compressedCount; i++)
            {
                residueOffsets[i] = y;
                int width = compressedWidths[i];
                y += width;
            }
            residueOffsets[compressedCount] = y;
        }
        else
        {
            residueOffsets = null;
            // Simplified mode stores no per-row offsets; getResidueOffset computes them from the
            // typical and reference extents.
            if(useSimplifiedLayout)
            {
                sequenceYOffsets = null;
            }
            else
            {
                sequenceYOffsets = resizeIntArray(sequenceYOffsets, count + 1);

                int y = 0;
                for(int i = 0; i < count; i++)
                {
                    sequenceYOffsets[i] = y;
                    y += getResidueWidth(i);
                }
                sequenceYOffsets[count] = y;
            }
        }

        // Line height can only be computed once all offsets exist, and the content size depends on
        // it, hence this final order.
        residueLineHeight = computeResidueLineHeight();        
        totalLayoutHeight += residueLineHeight;
        updateContentSize();
    }    

    public int getCompressedWidth(int compressedContigNumber)
    {
        return compressedWidths[compressedContigNumber];
    }

    /**
     * Maps a sequence number to its array slot. In simplified mode the consensus is 0, the
     * reference 2 and every other row 1; otherwise it is the number plus one.
     */
    private int toResidueIndex(int sequenceNumberOrMinus1ForConsensus) {

        if(useSimplifiedLayout) {

            if(sequenceNumberOrMinus1ForConsensus == -1) {
                return 0;
            }
            if(viewer.contigReference.isReference(sequenceNumberOrMinus1ForConsensus)) {
                return 2;
            }
            return 1;
        }
        return sequenceNumberOrMinus1ForConsensus + 1;
    }
    public int getResidueWidth(int sequenceNumberOrMinus1ForConsensus) {
        return residueWidths[toResidueIndex(sequenceNumberOrMinus1ForConsensus)];
    }   
    int getLeadingGap(int sequenceNumberOrMinus1ForConsensus) {
        return leadingGaps[toResidueIndex(sequenceNumberOrMinus1ForConsensus)];
    }   
    int getTrailingGap(int sequenceNumberOrMinus1ForConsensus) {
        return trailingGaps[toResidueIndex(sequenceNumberOrMinus1ForConsensus)];
    }    

    /**
     * Starts from the top margin and ruler row. Real sequences also skip the consensus row and a
     * 6-pixel separator when the consensus or above-residue graphs exist, then their own offset,
     * then the above-residue graph height. For example, 2 + 20 + 18 + 6 + 0 = 46 for sequence 0
     * with no graphs.
     */
    public int getSequenceYOffset(int sequenceNumberOrMinus1ForConsensus) {
         int yoffset = getTopMargin() + getPositionLabelHeight();
        if ((getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0 || viewer.consensus.isVisible()) && sequenceNumberOrMinus1ForConsensus >= 0) {
            yoffset += getResidueWidth(-1) + 6;
        }
        yoffset += getResidueOffset(sequenceNumberOrMinus1ForConsensus);
        if (sequenceNumberOrMinus1ForConsensus >= 0) {
            yoffset += getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        }

         return yoffset;
    }

    /**
     * Returns the vertical offset of a row within the block; the consensus and negative indices
     * start at 0.
     */
    int getResidueOffset(int y) {

        if(y < 0) {
            return 0;
        }
        if(compressContig)
        {
            // Passing the sequence count returns the total height of all compressed rows.
            if(y == viewer.getSequenceCount())
            {
                return residueOffsets[viewer.contigOrdering.getCompressedCount()];
            }
            int compressedContigIndex = viewer.contigOrdering.getCompressedIndex(y);
            return residueOffsets[compressedContigIndex];
        }
        else if(useSimplifiedLayout)
        {
             int referenceIndex = viewer.contigReference.getReferenceIndex();
             // Rows after the reference count as (y - 1) copies of row 0's extent plus row 1's
             // extent; other rows are y copies of row 0's extent.
             if(referenceIndex >= 0 && y > referenceIndex)
             {
                 return (y - 1) * getResidueWidth(0) + getResidueWidth(1);
             }
             else
             {
                 return y * getResidueWidth(0);
             }
        }
        else
        {
            return sequenceYOffsets[y];
        }
    }

    public int getResidueLineHeight() {
        return residueLineHeight;
    }

    int getTotalLayoutHeight() {
        return totalLayoutHeight;
    }

    /**
     * A null location sums every graph's height; otherwise only graphs at that location are
     * counted.
     */
    public int getAnnotationHeight(SequenceGraph.Location location) {
        List<SequenceGraph2> graphs = viewer.viewModel.getGraphs();
        int totalAnnotationHeight = 0;

        for (SequenceGraph2 sequenceGraph : graphs) {
            if (location == null || sequenceGraph.getLocation() == location) {
                totalAnnotationHeight += sequenceGraph.getHeight();
            }
        }
        return totalAnnotationHeight;
    }

    /**
     * Adds the margins, ruler, all row extents, the consensus, a 6-pixel separator and all graph
     * heights. For example, 2 + 2 + 20 + 500 + 18 + 6 + 40 = 588. Each step checks the running sum
     * stays positive, so a zero or an int sum that wrapped negative throws IllegalStateException.
     */
    private int computeResidueLineHeight() {
        int calculateTotalSequencesHeight =  getTopMargin() + getBottomMargin() + getPositionLabelHeight();
        if (calculateTotalSequencesHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + calculateTotalSequencesHeight);
        }
        if (compressContig)
        {
            for(int i : compressedWidths)
            {
                calculateTotalSequencesHeight += i;
            }
        }
        else
        {
            // The offset at the sequence count is the end of the last row, which is the sum of all
            // row extents.
            calculateTotalSequencesHeight += getResidueOffset(viewer.getSequenceCount());
        }

        if (calculateTotalSequencesHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + calculateTotalSequencesHeight);
        }

        if (viewer.consensus.isVisible()) {
            calculateTotalSequencesHeight += getResidueWidth(-1);
        }
        if (calculateTotalSequencesHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + calculateTotalSequencesHeight);
        }

        if (viewer.consensus.isVisible() || getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0)  {
            calculateTotalSequencesHeight += 6;
        }
        if (calculateTotalSequencesHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + calculateTotalSequencesHeight);
        }
        calculateTotalSequencesHeight += getAnnotationHeight(null);

        if (calculateTotalSequencesHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + calculateTotalSequencesHeight);
        }

        return calculateTotalSequencesHeight;
    }

    private boolean showsTranslationFrames = false;

    private boolean largeSequence;
    /**
     * A row needs space below it when translation or complement rows are shown, or when it has a
     * graph at the bottom.
     */
    private boolean shouldShowSequenceRow(int sequenceNumber)
    {
        if (showsTranslationFrames)
        {
            return true;
        }
        if (viewer.viewModel.hasBottomGraph(sequenceNumber))
        {
            return true;
        }
        return false;
    }

    /**
     * Return the height needed for annotations above a sequence
     * @param sequenceNumber
     * @return space needed for top annotations, or 0
     */
    public int getTopAnnotationHeight(int sequenceNumber)
    {
        // Out-of-range rows get no space; otherwise a fixed 5 pixels is reserved whenever the row
        // has top annotations with height.
        if (sequenceNumber < -1 || sequenceNumber >= viewer.getSequenceCount())
        {
            return 0;
        }
        AnnotationCollection collection = viewer.annotationManager.getTopAnnotations(sequenceNumber);
        return (collection.getHeight() > 0) ? 5 : 0;
    }

    /**
     * Return the height needed for annotations below a residue
     * @param sequenceNumber
     * @return space needed for bottom annotations, or 0
     */
    public int getBottomAnnotationHeight(int sequenceNumber)
    {
        // This check comes before the range check, so with frame rows shown even an out-of-range
        // index gets 5 pixels.
        if (shouldShowSequenceRow(sequenceNumber))
        {
            return 5;
        }

        if (sequenceNumber < -1 || sequenceNumber >= viewer.getSequenceCount())
        {
            return 0;
        }

        AnnotationCollection collection = viewer.annotationManager.getBottomAnnotations(sequenceNumber);
        return (collection.getAnnotationCount() > 0) ? 5 : 0;
    }
   
    /**
     * Below 1 when zoomed in further than the fitting zoom; for example, 0.005 over 0.05 gives
     * 0.1.
     */
    public double getZoomFactor()
    {
        return minimumZoom / viewer.scrollController.currentZoom;
    }

    public int getScaledWidth() {
        return (int) (viewer.gapOffset * getZoomFactor());
    }

    public boolean isLargeSequenceMode() {
        return largeSequence;
    }

    /**
     * Determines if a compressed contig has more than 10,000 sequences to lay out.
     * @param isWindowResize
     * @return
     */
    private boolean computeLargeSequence(boolean isWindowResize) {
        // Only compressed contigs can use this mode. Outside a resize the row count is scaled by
        // the zoom factor, which the compound assignment truncates to int. For example, 50000 rows
        // at factor 0.1 count as 5000, which is not large.
        if(isCompressContig())
        {
            int count = viewer.getSequenceCount();
            if(!isWindowResize) {
                count *= getZoomFactor();
            }
            if (count > 10000)  {
                return true;
            }
        }
        return false;
    }

    public boolean isResidueVisible(int sequenceIndex) {
        // In this mode only the consensus and the reference row are drawn.
        if (sequenceIndex >= 0 && !viewer.contigReference.isReference(sequenceIndex) && isLargeSequenceMode()) {
            return false;
        }
        return true;
    }

    /**
     * Computes one row's vertical extent into residueWidths at the given slot, plus its leading
     * and trailing gaps. The extent is built from annotation spacing, annotation heights,
     * original-position labels, graphs, the residue row and frame rows.
     */
    private void layoutRow(int sequenceIndex, int residueIndex)
    {
        int residueWidth = 0;
        trailingGaps[residueIndex] = 0;
        // Out-of-range rows add nothing here, and only the residue and frame rows can be added
        // below.
        if(sequenceIndex < -1 || sequenceIndex >= viewer.getSequenceCount())
        {
            //residue width will be 0
        }
        else if(!isResidueVisible(sequenceIndex))
        {
            // Hidden rows take no space, and they also skip the name-height minimum and the total
            // below.
            residueWidths[residueIndex] = 0;
            return;
        }
        else
        {
            residueWidth += getTopAnnotationHeight(sequenceIndex) + getBottomAnnotationHeight(sequenceIndex);

            AnnotationCollection topAnnotationCollection = viewer.annotationManager.getTopAnnotations(sequenceIndex);
            AnnotationCollection bottomAnnotationCollection = viewer.annotationManager.getBottomAnnotations(sequenceIndex);
            if(topAnnotationCollection.getHeight() > 0 || bottomAnnotationCollection.getHeight() > 0)
            {
                residueWidth += topAnnotationCollection.getHeight() + bottomAnnotationCollection.getHeight();

                // When overlaid, the annotation row next to the residues is drawn over them, so
                // its height is taken back off. If that annotation row is taller than a residue
                // row, the excess comes back as a trailing gap. For example, 5 + 5 + 30 - 12 = 28,
                // then a 12 overlap over a 9-pixel row adds a 3-pixel gap to give 31.
                if(shouldOverlayAnnotations())
                {
                    int overlap = 0;
                    if(bottomAnnotationCollection.getHeight() > 0)
                    {
                        if(bottomAnnotationCollection.canOverlay())
                        {
                            overlap = bottomAnnotationCollection.getRowHeight(0);
                        }
                    }
                    else if(topAnnotationCollection.getHeight() > 0 && !viewer.annotationManager.isOverlayForced())
                    {
                        if(topAnnotationCollection.canOverlay())
                        {
                            overlap = topAnnotationCollection.getRowHeight(topAnnotationCollection.getRowCount() - 1);
                        }
                    }

                    if(overlap > 0)
                    {
                        residueWidth -= overlap;

                        if(this.rowHeight < overlap)
                        {
                            trailingGaps[residueIndex] = overlap - this.rowHeight;
                            residueWidth += trailingGaps[residueIndex];
                        }
                    }
                }
            }

            if(sequenceIndex >= 0)
            {
                residueWidth += getOriginalPositionWidth() + getAnnotationRowsHeight(sequenceIndex);
            }
        }
        // The consensus always gets its residue and frame rows; other rows get them unless bases
        // are hidden.
        if(sequenceIndex == -1 || !(Boolean) viewer.controls.layout.hideBases.getValue()) {
           residueWidth += this.rowHeight + getFrameRowsHeight();
        }
        leadingGaps[residueIndex] = 0;

        // A row shorter than the name text is raised to the name height and its residues are
        // centred with a leading gap of half the difference. For example, a 40-pixel row under a
        // 50-pixel name becomes 50 with a 5-pixel gap. This applies when the mapper is shown or
        // when labels are shown on a row that is not a compressed gap.
        boolean gapAtIndex = labelsShown && !isCompressedGapAtIndex(sequenceIndex);
        if((viewer.sequenceMapper.isShown() || gapAtIndex) && residueWidth <= sequenceNameWidth)
        {
            int extra = sequenceNameWidth - residueWidth;
            residueWidth = sequenceNameWidth;
            leadingGaps[residueIndex] = extra / 2;
        }
        // An unflagged row adds its extent to totalLayoutHeight and is stored as 0; only flagged
        // rows keep their extent here.
        if(!viewer.isSequenceFlagged(sequenceIndex))
        {
            totalLayoutHeight += residueWidth;
            residueWidth = 0;
        }


        residueWidths[residueIndex] = residueWidth;
    }    

    public boolean isTranslationShown(SequenceViewerTranslationFrame frameId) {
        // Translations are never shown for amino-acid sequences or when bases are hidden;
        // otherwise the frame setting decides for each frame.
        if(viewer.isAminoAcid()) {
            return false;
        }
        if((Boolean) viewer.controls.layout.hideBases.getValue()) {
            return false;
        }
        if(((Boolean) viewer.controls.display.showTranslation.getValue())) {
            return viewer.controls.display.getFrame().showFrame(frameId);
        }

        return false;
    }    

    public boolean isComplementShown() {
        if(viewer.isAminoAcid()) {
            return false;
        }
        if((Boolean) viewer.controls.layout.hideBases.getValue()) {
            return false;
        }
        return ((Boolean) viewer.controls.display.showComplement.getValue());
    }

    public int getFrameRowsHeight() {
        return frameRowsHeight;
    }
    /**
     * One rowHeight for the complement and one for each translation frame shown; for example,
     * complement plus three frames at 9 pixels gives 36.
     */
    public int computeFrameRowsHeight() {
        if(viewer.isAminoAcid()) {
            return 0;
        }
        int result = 0;
        if(isComplementShown()) {
            result += rowHeight;
        }
        SequenceViewerTranslationFrame[] frames = SequenceViewerTranslationFrame.values();
        for (SequenceViewerTranslationFrame frame : frames) {
            if (isTranslationShown(frame)) {
                result += rowHeight;
            }
        }
        return result;
    }

    public int getBaseRowHeight() {        
        return rowHeight;
    }   



    /**
     * Bottom of the residue row within its slot: rowHeight plus any trailing gap left by an
     * overlaid annotation row; out-of-range rows get rowHeight.
     */
    public int getRowBottomOffset(int sequenceIndex) {        
        if (sequenceIndex < -1 || sequenceIndex >= viewer.getSequenceCount()) {
            return rowHeight;
        }

        int residueWidth = rowHeight;

       return residueWidth + getTrailingGap(sequenceIndex);
    }    

    public int getAnnotationRowsHeight(int residueLine) {

        List<SequenceGraph2> sequenceGraphs = viewer.viewModel.getGraphsForSequence(residueLine);

        // A row with no graph list, or an empty one, needs no graph space.
        if (sequenceGraphs == null || sequenceGraphs.isEmpty()) {
            return 0;
        }

        int total = 0;
        for (SequenceGraph2 graph : sequenceGraphs) {
            total += graph.getHeight();
        }
        return total;
    }

    public int getCharactersPerLine() {
        return this.charactersPerLine;
    }   

    public int getLineCount() {
        // Ceiling division in long so that gapOffset plus the line length cannot overflow int; for
        // example, 1000 columns at 300 per line gives (1000 + 299) / 300 = 4 lines. Never returns
        // fewer than 1.
        int lineCount = (int) (((long) viewer.gapOffset + getCharactersPerLine() - 1L) / getCharactersPerLine());
        if(lineCount < 1) {
            lineCount = 1;
        }
        return lineCount;
    }

    int getVisibleLineCount() {
        // Whole lines only; the division assumes recalculateLayout has already run, since
        // computeResidueLineHeight makes the line height positive.
        return viewer.canvas.getViewPortHeight() / getResidueLineHeight();
    }

    /**
     * Width of a single position label character.
     * @return
     */
    public double getPositionLabelCharWidth() 
    {
        return labelFont.cellSizeFor(viewer.controls.fonts.positionLabelFontSize.value());
    }   
    
    public int getLeftGutterWidth()
    {
        // Left margin plus offset plus 1, less 5 pixels, never negative; a 104-pixel margin gives
        // a 100-pixel gutter.
        return Math.max(0, getLeftMargin() + leftOffset + 1 - 5);
    }  
   
    public int getHeaderHeight() 
    {
        // Before the first layout the row arrays are null, so there is no header yet.
        if(residueWidths == null)
        {
            return 0;
        }
        if(viewer.layoutRenderer.isFitToView()) {
            return 0;
        }
        // Fit-to-view and wrapped layouts draw their header within the canvas, so no separate
        // header component is needed.
        if(viewer.controls.layout.wrap.value()) {
            return 0;
        }
        return getSequenceTopOffset();
    }  
    
    public int getSequenceTopOffset() 
    {
        int sequenceNumber = 0;
        if(isCompressContig())
        {
            // With compressed contigs the top is taken from the first sequence packed into
            // compressed row 0.
            sequenceNumber = viewer.contigOrdering.getFirstSequence(sequenceNumber);
        }
        return (int) viewer.coordinateMapper.getPointAt(sequenceNumber, 0, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null).getY();
    }

    public int getVerticalPadding() 
    {
        if(viewer.layoutRenderer.isFitToView()) {
            return 0;
        }

        // Centres the lines vertically with half the leftover height; 800 pixels available for 2
        // lines of 300 leaves 200, so 100 goes above.
        int extraSpace = viewer.layoutRenderer.getAvailableHeight() - (getTotalLayoutHeight() * getLineCount());
        if(extraSpace > 0) {
            return extraSpace / 2;
        }
        return 0;
    }

    public boolean shouldShowLabels() {
        return (Boolean)viewer.controls.properties.showNames.getValue() || (Boolean)viewer.controls.properties.showSequenceNumbers.getValue() || (Boolean)viewer.controls.properties.showField.getValue();
    }

    /**
     * Determine whether we should show sequence names
     * This does NOT consider whether we're in circular or rectangular layout
     * @return true if we should try to show the sequence names
     */
    public boolean shouldShowNames() {
        return (Boolean)viewer.controls.properties.showNames.getValue();
    }


    public boolean shouldShowField() {
        return (Boolean)viewer.controls.properties.showField.getValue();
    }

    public boolean shouldShowAnyLabel() {
        return shouldShowNames() || shouldShowField();
    }

    public boolean isCompressedGapPresent() {
        return compressedGapPresent;        
    }

    private boolean isCompressedGapAtIndex(int i)
    {
        // Every row except the consensus and the reference is a compressed gap while
        // compressedGapPresent holds.
        if(compressedGapPresent && i != -1 && !viewer.contigReference.isReference(i))
        {
          return true;  
        }

        return false;
    }

    public boolean shouldShowLabelRow()
    {
        return shouldShowLabels() && !viewer.controls.layout.isShowCircular();
    }

    /**
     * The rectangle surrounding the content including annotations.
     * @param includeLabels if true the content rectangle is grown equally on both sides to cover everything
     * @return The rectangular area required to completely render the sequence view.
     */
    public Rectangle getBoundsIncludingAnnotations(boolean includeLabels) {
        Rectangle rect;
        // A circular painter is bounded by the square around its circle, using the radius rounded
        // up; other layouts use the content size placed at the viewport top.
        if(viewer.layoutRenderer instanceof CircularCanvasPainter) {
            CircularCanvasPainter circularPainter = (CircularCanvasPainter)viewer.layoutRenderer;
            int diameter = (int)Math.ceil(circularPainter.getRadius());
            rect = new Rectangle((int)circularPainter.getCenterX() - diameter, (int)circularPainter.getCenterY() - diameter, diameter * 2, diameter * 2);
        }
        else {
           rect = new Rectangle(new Point(0, viewer.viewportModel.getTop()), getContentSize());
        }

        Rectangle contentRect = rect;
        // Grown to cover every canvas region, which includes labels drawn outside the content.
        for(CanvasLayout.CanvasRegion region : viewer.coordinateMapper.getRegions()) {
            contentRect = contentRect.union(region.getBounds());
        }
        if(includeLabels) {
            // Grows both sides by the larger overhang so the content stays centred; content at x
            // 0..100 with regions reaching -10..130 grows by 30 on each side to -30..130.
            int deltaX = (int)Math.max(contentRect.getMaxX() - rect.getMaxX(), rect.getMinX() - contentRect.getMinX());
            int deltaY = (int)Math.max(contentRect.getMaxY() - rect.getMaxY(), rect.getMinY() - contentRect.getMinY());
            return new Rectangle((int)rect.getMinX() - deltaX, (int)rect.getMinY() - deltaY, (int)rect.getWidth() + (deltaX * 2), (int)rect.getHeight() + (deltaY * 2));
        }
        else {
            return contentRect;
        }
    }

    public boolean isHighlightingVisible()
    {
        return ((Boolean)viewer.controls.highlighting.showHighlighting.getValue() && viewer.colorScheme.hasHighlighting());
    }

    public boolean shouldOverlayAnnotations() {
        // A forced overlay always applies. Otherwise overlays need fewer than one pixel per
        // column, the overlay option, no frame rows and visible bases.
        if(viewer.annotationManager.isOverlayForced()) {
            return true;
        }
        return characterWidth < 1 && (Boolean) viewer.controls.annotationsGeneral.overlay.getValue() && getFrameRowsHeight() == 0 && !(Boolean)viewer.controls.layout.hideBases.getValue();
    }
}
