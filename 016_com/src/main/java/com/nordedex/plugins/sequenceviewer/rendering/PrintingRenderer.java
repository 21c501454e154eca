/*
 * Lays out and paints a sequence viewer onto printed or saved pages. The anonymous
 * ExtendedPrintable answers size and page-count queries, and for most of them it switches the
 * viewer into a print state with beginPrinting and restores it with endPrinting; the two must
 * always be called as a pair on the Swing event thread. To print, it either paints the scroll pane
 * scaled to fit one page, when only the visible region is wanted, or calls printPage. printPage
 * turns a page index into a transform, clip and residue range, then runs the RegionPainter set
 * through setPainter.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceCanvas;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.utilities.Utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class PrintingRenderer {
    private SequenceViewerController viewer;
    /**
     * Must be set through setPainter before printing, because printPage hands each region's
     * RenderPass to this painter.
     */
    private RegionPainter painter;

    /**
     * Constructs a new PrintingRenderer based on the given SequenceViewerController.
     *
     * @param viewer The {@link com.nordedex.plugins.sequenceviewer.SequenceViewerController} to render
     */
    public PrintingRenderer(SequenceViewerController viewer) {
        this.viewer = viewer;
    }

    /**
     * Prints a single page using the selected printing options.
     *
     * @param painter The RegionPainter to use to render the page
     * @param canvas The SequenceCanvas being printed
     * @param layout The SequenceLayout which has been setup for use for printing
     * @param graphics The Graphics2D object to print to
     * @param size The size of the space available
     * @param pageIndex The index of the page to print
     * @param options Printing options
     * @return {@link java.awt.print.Printable#PAGE_EXISTS} if the page was printed
     *          or {@link java.awt.print.Printable#NO_SUCH_PAGE} if the page was not printed
     */
    private int printPage(final RegionPainter painter, final SequenceCanvas canvas, final SequenceLayout layout,
                          final Graphics2D graphics, final Dimension size,
                          final int pageIndex, final SequenceViewerPrintingOptions options)
    {
        // With a zero margin, the page origin is the caller's origin and the translation further
        // down moves nothing; top and left margins both derive from this one value.
        double printMargin = 0;
        double pageMarginTop = printMargin;
        double pageMarginLeft = printMargin;
        double pageWidth = size.getWidth();
        double pageHeight = size.getHeight();

        boolean printingVisRegion = options.isPrintVisibleRegionOnly();

        double lineHeight = layout.getLineHeight();

        // Whole lines per page, never fewer than one. For example, pageHeight 1000 and lineHeight
        // 300 give 3 lines and 900 units per page; 10 lines then need (10 + 2) / 3 = 4 pages.
        int maxLinesPerPage = (int) (pageHeight / lineHeight);
        if (maxLinesPerPage < 1) maxLinesPerPage = 1;
        double maxHeightPerPage = lineHeight * maxLinesPerPage;
        final int canvasTotalPageCount = (layout.getLineCount() + maxLinesPerPage -1)/maxLinesPerPage;

        int numPages = canvasTotalPageCount;
        // When the canvas does not wrap, when only the visible region is printed, or when the
        // layout renderer draws, everything goes onto one vertical page; any further splitting
        // comes from the row slices counted below.
        if (!viewer.controls.layout.wrap.get() || printingVisRegion || viewer.layoutRenderer.isActive()) {
            numPages = 1;   //canvas doesn't wrap, handle using internal wraps
        }

        // Page indexes run over vertical pages times row slices. An index past that total returns
        // NO_SUCH_PAGE before the graphics is touched.
        int rows = countPageRows(size);
        if (pageIndex >= numPages * rows) {
            return Printable.NO_SUCH_PAGE;
        }

        int thisPageIndex = pageIndex;

        graphics.translate(pageMarginLeft, pageMarginTop);

        CanvasPainter canvasPainter = viewer.layoutRenderer;
        final Rectangle2D.Double pageFormat = new Rectangle2D.Double(pageMarginLeft, pageMarginTop, pageWidth, pageHeight);

        // Starts as the page area in page coordinates; each branch below converts it to the area
        // of the canvas that this page shows.
        Rectangle innerRenderingBounds = new Rectangle((int) size.getWidth(), (int) size.getHeight());
        final AffineTransform viewFromScreen;
        if (viewer.layoutRenderer.isActive()) {
            // visibleRect was captured by beginPrinting, which always runs before this method.
            viewFromScreen = canvasPainter.createTransform(printingVisRegion ? visibleRect : null, pageFormat);
            AffineTransform screenFromView;
            try {
                screenFromView = viewFromScreen.createInverse();
            } catch (NoninvertibleTransformException ex) {
                throw new RuntimeException(ex);
            }
            // The inverse maps the page corners back into view coordinates, so the bounds describe
            // which part of the view lands on the page.
            Point2D min = screenFromView.transform(innerRenderingBounds.getBounds().getLocation(), null);
            Point2D max = screenFromView.transform(new Point2D.Double(innerRenderingBounds.getMaxX(), innerRenderingBounds.getMaxY()), null);
            innerRenderingBounds = new Rectangle((int)min.getX(), (int)min.getY(), (int)(max.getX() - min.getX()), (int)(max.getY() - min.getY()));
            if(printingVisRegion && !options.isSavingToFile()) {
                // Keeps the visible rectangle's aspect ratio at the computed width and centres the
                // result vertically. For example, a width of 800 view units and a 400x300 visible
                // rect give fixedHeight 600; a height of 1000 then shrinks to 600, and y moves
                // down by 200.
                int fixedHeight = (int)(visibleRect.getHeight() * (innerRenderingBounds.getWidth()/visibleRect.getWidth()));
                //reduce the height
                if(innerRenderingBounds.getHeight() > fixedHeight) {
                    int dif = innerRenderingBounds.height - fixedHeight;
                    innerRenderingBounds.height = fixedHeight;
                    innerRenderingBounds.y += dif/2;
                }
            }
            // Applied only after the bounds are worked out, so painting afterwards happens in view
            // coordinates.
            graphics.transform(viewFromScreen);
        } else {
            viewFromScreen = null;
            if(printingVisRegion) {
                innerRenderingBounds = this.visibleRect;
                if(!options.isSavingToFile()) {// Fix scale if printing to printer
                    double useWidth = innerRenderingBounds.getWidth();
                    double useHeight = innerRenderingBounds.getHeight();

                    double divisorX = pageFormat.width / useWidth;
                    double divisorY = pageFormat.height / useHeight;
                    // Only shrinks, never enlarges. For example, a 600x800 page and a 1200x400
                    // visible rect give divisors 0.5 and 2, so the scale is 0.5.
                    double additionalScale = Math.min(1, Math.min(divisorX, divisorY));
                    AffineTransform additionalTransform = new AffineTransform();
                    additionalTransform.scale(additionalScale, additionalScale);

                    // Half the unused width, or zero when the visible region is wider than the
                    // page. A 600-wide page and a 400-wide region give 100.
                    double horizontalPadding = Math.max((pageFormat.width - useWidth)/2, 0);// Center the print if it's too narrow
                    additionalTransform.translate(horizontalPadding, 0);
                    graphics.transform(additionalTransform);
                }
            }
        }

        // The index splits into a row slice (the remainder) and a vertical page (the quotient).
        // With 3 rows, pageIndex 7 is slice 1 of page 2.
        if (rows > 1 && !printingVisRegion) {
            final int thisSecondaryPageIndex = pageIndex % rows;
            thisPageIndex = pageIndex / rows;

            int thePageStartIndex = findPageStart(size, thisSecondaryPageIndex);
            int nextPageStartIndex = findPageStart(size, thisSecondaryPageIndex + 1);

            int startY = viewer.viewportModel.getRowY(thePageStartIndex);
            // The first slice starts at the very top, so the header above the first row is
            // included.
            if (thisSecondaryPageIndex == 0) startY = 0;
            if (thisSecondaryPageIndex > 0) {
                // Moves the slice's start to the page top, shifts the bounds to match, and clips
                // away everything above it; 999999 only serves as an unbounded extent.
                graphics.translate(0, -startY);
                innerRenderingBounds.translate(0, startY);
                graphics.clipRect(0, startY, 999999, 999999);
            }
            if (thisSecondaryPageIndex < rows - 1) {
                // Any slice but the last is clipped to end one unit above where the next slice
                // starts, so a row is never printed on two slices.
                int endY = viewer.viewportModel.getRowY(nextPageStartIndex);
                graphics.clipRect(0, startY, 999999, endY - startY - 1);
            }
        }

        // Shifts earlier vertical pages off the top. In plain wrapped mode the bounds move by the
        // same amount, so they still name the canvas area that now falls on the page.
        graphics.translate(0, -thisPageIndex*maxHeightPerPage);
        if (!viewer.layoutRenderer.isActive() && !printingVisRegion) {
            innerRenderingBounds.translate(0, (int)(thisPageIndex*maxHeightPerPage));
        }
        // The residue range for this page. For example, 60 residues per line, 3 lines per page and
        // page 2 give 360 to 539; visible-region printing passes -1 for both ends.
        final int startPosition = printingVisRegion ? -1 : layout.residuesPerLine*thisPageIndex*maxLinesPerPage;
        
        final int endPosition = printingVisRegion ? -1 : startPosition + layout.residuesPerLine * maxLinesPerPage  -1;

        final Rectangle pageBounds = innerRenderingBounds;

        final boolean printSelection = options.isPrintSelection();
        final boolean printFullNames = options.isPrintFullNames();

        // Painting runs on the event thread. Double buffering is off for the whole pass and
        // switched back on afterwards.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                canvas.setDoubleBuffered(false);

                int left = layout.getLeftMargin();
                int top = layout.getTopMargin();

                // Scroll offsets are measured from the margins. savedScrollOffset is the viewport
                // top margin that beginPrinting recorded.
                int scrollX = viewer.layoutRenderer.getScrollX() - layout.getLeftMargin();
                int scrollY = viewer.layoutRenderer.getScrollY() - savedScrollOffset;

                // Visible-region printing without the layout renderer paints each region
                // separately, so the margin strips can be placed independently of the scrolled
                // main area. The TOP regions are painted only when the canvas does not wrap.
                List<RegionPainter.RenderPass.Region> regionsToPaint;
                if(viewer.layoutRenderer.isActive()) {
                    regionsToPaint = Arrays.asList(RegionPainter.RenderPass.Region.ALL);
                } else if(printingVisRegion) {
                    if(viewer.controls.layout.wrap.get()) {
                        regionsToPaint = Arrays.asList(RegionPainter.RenderPass.Region.LEFT, RegionPainter.RenderPass.Region.MAIN);
                    } else {
                        regionsToPaint = Arrays.asList(RegionPainter.RenderPass.Region.TOP_LEFT, RegionPainter.RenderPass.Region.TOP,
                                RegionPainter.RenderPass.Region.LEFT, RegionPainter.RenderPass.Region.MAIN);
                    }
                } else {
                    regionsToPaint = Arrays.asList(RegionPainter.RenderPass.Region.ALL);
                }

                for(RegionPainter.RenderPass.Region region : regionsToPaint) {
                    Rectangle bounds = pageBounds;
                    Shape oldClip = graphics.getClip();
                    int restrictedScrollX = 0;
                    int restrictedScrollY = 0;
                    if(printingVisRegion) {
                        if(viewer.layoutRenderer.isActive()) {
                            graphics.clipRect(bounds.x, bounds.y, bounds.width, bounds.height);
                        } else {
                            // Regions that stick to an edge are drawn without a scroll offset
                            // along that axis; the others are shifted by the margin minus the
                            // scroll amount. For example, left 50 and scrollX 200 give -150.
                            restrictedScrollX = region.sticksToLeft ? 0 : left - scrollX;
                            restrictedScrollY = region.sticksToTop ? 0 : top - scrollY;

                            bounds = new Rectangle(
                                    region.sticksToLeft ? bounds.x - left - scrollX : bounds.x,
                                    region.sticksToTop ? bounds.y - top - scrollY : bounds.y,
                                    region.sticksToLeft ? bounds.width - left : bounds.width,
                                    region.sticksToTop ? bounds.height - top : bounds.height
                            );
                            // Sticky regions are clipped to the margin strip, from 0 to left or
                            // top; the others start clipping at the margin.
                            graphics.clipRect(region.sticksToLeft ? 0 : left,
                                    region.sticksToTop ? 0 : top,
                                    region.sticksToLeft ? left : bounds.width,
                                    region.sticksToTop ? top : bounds.height);
                        }
                    }
                    // The shift and the clip are undone after each region, so one region's offset
                    // or clip never leaks into the next.
                    graphics.translate(restrictedScrollX, restrictedScrollY);
                    RegionPainter.RenderPass renderPass = new RegionPainter.RenderPass(graphics, true, startPosition, endPosition,
                            false, false, bounds, pageBounds, printSelection,
                            printFullNames, printSelection,
                            false, false, region, viewFromScreen);
                    painter.paint(renderPass);
                    graphics.translate(-restrictedScrollX, -restrictedScrollY);
                    graphics.setClip(oldClip);

                }
                
                canvas.setDoubleBuffered(true);
            }
        });

        return Printable.PAGE_EXISTS;
    }

    /**
     * Counts how many row slices are needed when a single line block is taller than the page. It
     * replays the vertical stack: header height first, then each row, with the below-residue graph
     * height taking the last row's place. For example, page 500, header 100, rows of 200, 200 and
     * 200, and a below-graph height of 50 give 300, then 500 (which still fits), then a new slice
     * at 200, then 250, so the count is 2.
     */
    private int countPageRows(Dimension size) {
        // The layout renderer has already divided its output into pages.
        if (viewer.layoutRenderer.isActive()) return 1;   //canvas doesn't wrap, and has already been divided into pages

        int count = 0;

        double pageHeight = size.getHeight();
        // When a whole line fits on the page, no slicing is needed.
        if (viewer.viewportModel.getLineHeight() < pageHeight) {
            return 1;
        }
        int currentPageSize = 0;

        int aboveHeight = viewer.viewportModel.getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        int topHeight = viewer.viewportModel.getRowY(-1) + aboveHeight;
        currentPageSize += topHeight;

        int startIndex = viewer.getFirstRowIndex();
        if (startIndex == -1 || aboveHeight > 0) {
            // Adds 6 units of extra space when there is no first row or an above-residue graph is
            // present.
            currentPageSize += 6;
        }

        for(int i = startIndex ; i <= viewer.getEndRowIndex() ; ++i) {
            int h;

            if (i == viewer.getEndRowIndex()) {
                h = viewer.viewportModel.getGraphHeight(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                h = viewer.viewportModel.getRowHeight(i);
            }

            // The first row always shares its slice with the header, and a new slice starts only
            // when something is already on the current one and the next height would overflow the
            // page.
            if (i > startIndex && currentPageSize > 0 && currentPageSize + h > pageHeight) {
                //next page
                count++;
                currentPageSize = h;
            } else {
                currentPageSize += h;
            }
        }

        // Counts the last, partly filled slice.
        if (currentPageSize > 0) count++;
        return count;
    }

    /**
     * Replays the same walk as countPageRows and returns the row index where slice thePageIndex
     * begins. Slice 0, and every slice under the layout renderer, start at the first row.
     */
    private int findPageStart(Dimension size, int thePageIndex) {
        if (thePageIndex == 0 || viewer.layoutRenderer.isActive()) return viewer.getFirstRowIndex();   //canvas doesn't wrap, and has already been divided into pages

        int count = 0;

        double pageHeight = size.getHeight();
        if (viewer.viewportModel.getLineHeight() < pageHeight) {
            return 1;
        }
        int currentPageSize = 0;

        int aboveHeight = viewer.viewportModel.getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        int topHeight = viewer.viewportModel.getRowY(-1) + aboveHeight;
        currentPageSize += topHeight;

        int startIndex = viewer.getFirstRowIndex();
        if (startIndex == -1 || aboveHeight > 0) {
            currentPageSize += 6;
        }

        for(int i = startIndex ; i <= viewer.getEndRowIndex() ; ++i) {
            int h;

            if (i == viewer.getEndRowIndex()) {
                h = viewer.viewportModel.getGraphHeight(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                h = viewer.viewportModel.getRowHeight(i);
            }

            if (i > startIndex && currentPageSize > 0 && currentPageSize + h > pageHeight) {
                //next page
                count++;
                // The row that overflowed becomes the first row of the new slice.
                if (count == thePageIndex) return i;
                currentPageSize = h;
            } else {
                currentPageSize += h;
            }
        }

        if (currentPageSize > 0) count++;
        // The slice one past the last one maps to the end row index. printPage asks for this when
        // it looks up the following slice of the final slice.
        if (count == thePageIndex) return viewer.getEndRowIndex();
        return count;
    }

    // PRINTING

    private boolean printing = false;
    /**
     * The zoom and centre anchor recorded at the start of printing, restored by endPrinting when
     * they differ.
     */
    private double savedZoom = 0;
    private CanvasLayout.Location savedAnchor;
    /**
     * Holds the viewer's hasRightPadding while printing replaces it with the full-names option.
     */
    private boolean savedFullNames;
    private int savedScrollOffset;   // the y offset of the viewport, needed to fix up the scrollY during printing
    /**
     * Captured before the canvas sizes are overridden, so it is the on-screen visible area.
     */
    private Rectangle visibleRect;

    /**
     * The printing flag and the assertions enforce one active print state at a time, always on the
     * dispatch thread. Overrides are set before updateLayout so the layout uses the print fonts
     * and settings. Auto-update is turned off last, so the print layout stays fixed until
     * endPrinting. Size queries pass a null canvasSize.
     */
    private void beginPrinting(Dimension viewportSize, Dimension canvasSize, Options options) {
        SequenceViewerPrintingOptions printingOptions = (SequenceViewerPrintingOptions)options;

        assert !printing;
        Utils.assertIsDispatchThread();
        
        viewer.controls.fonts.annotationFontSize.setOverride(printingOptions.getAnnotationLabelFontSize());
        viewer.controls.fonts.positionLabelFontSize.setOverride(printingOptions.getbaseNumbersFontSize());
        viewer.controls.fonts.sequenceNameFontSize.setOverride(printingOptions.getSequenceNamesFontSize());
        viewer.controls.fonts.residueFontSize.setOverride(printingOptions.getResiduesAt100ZoomFontSize());

        printing = true;
        savedZoom = viewer.scrollController.zoom;
        savedAnchor = viewer.getCenterLocation();
        savedFullNames = viewer.viewportModel.hasRightPadding;
        viewer.viewportModel.hasRightPadding = printingOptions.isPrintFullNames();
        savedScrollOffset = viewer.viewportModel.getTopMargin();
        visibleRect = viewer.canvas.getVisibleRect();

        viewer.controls.properties.outlineResidues.setOverride(printingOptions.isShowUglyBlackBoxesAroundResidues());

        if (!printingOptions.isPrintVisibleRegionOnly() && !viewer.layoutRenderer.isActive()) {
            // A full print without the layout renderer forces wrapping, so lines break at the page
            // width.
            viewer.controls.layout.wrap.setOverride(true);
        }

        if(viewer.layoutRenderer.isActive() && printingOptions.isPrintVisibleRegionOnly() && !printingOptions.isSavingToFile()) {
            // When printing the visible region to a printer through the layout renderer, both
            // sizes become the visible rect's size.
            canvasSize = visibleRect.getSize();
            viewportSize = canvasSize;
        }

        viewer.canvas.overrideViewportAndCanvasSize(viewportSize, canvasSize);
 
        viewer.updateLayout();

        viewer.viewportModel.setAutoUpdate(false);
    }

    /**
     * Undoes beginPrinting: it clears the font, wrap and outline overrides, drops the cached
     * layout, restores padding and sizes, lays out again, and turns auto-update back on.
     */
    private void endPrinting() {
        assert printing;
        Utils.assertIsDispatchThread();
        
        viewer.controls.fonts.annotationFontSize.setOverride(null);
        viewer.controls.fonts.positionLabelFontSize.setOverride(null);
        viewer.controls.fonts.sequenceNameFontSize.setOverride(null);
        viewer.controls.fonts.residueFontSize.setOverride(null);

        viewer.viewportModel.clearCache();
        viewer.viewportModel.hasRightPadding = savedFullNames;

        printing = false;
        viewer.controls.layout.wrap.setOverride(null);
        viewer.controls.properties.outlineResidues.setOverride(null);

        viewer.canvas.overrideViewportAndCanvasSize(null, null);
        viewer.updateLayout();

        viewer.viewportModel.setAutoUpdate(true);


        // Zoom and centre are reset only when they differ from the values captured when printing
        // began.
        if (viewer.scrollController.zoom != savedZoom || !viewer.getCenterLocation().equals(savedAnchor)) {
            viewer.scrollController.setZoomAndCenter(savedZoom, savedAnchor);
        }
    }
    
    public void setPainter(RegionPainter painter) {
        this.painter = painter;
    }

    public ExtendedPrintable getPrintable() {
        return printable;
    }

    /**
     * Serves every printing request. Most size and page queries lay out the viewer in print state
     * and then restore it.
     */
    ExtendedPrintable printable = new ExtendedPrintable() {
        private int calculateWidth(Options options) {
            // The canvas's preferred width plus the left margin, less leftOffset, plus 1. When
            // full names are printed, their width is added.
            int calculatedWidth = viewer.canvas.getPreferredSize().width + viewer.viewportModel.getLeftMargin() - viewer.viewportModel.leftOffset + 1;
            if(((SequenceViewerPrintingOptions)options).isPrintFullNames()) {
                calculatedWidth += viewer.sequenceNames.getFullNamesWidth();
            }
            return calculatedWidth;
        }

        private int getFixedWidth(Options options) {
            // Returns 0 when wrapping produces more than one line, meaning the width is free;
            // otherwise the content needs its exact calculated width.
            return !viewer.controls.layout.wrap.get() || viewer.viewportModel.getLineCount() == 1 ? calculateWidth(options) : 0;
        }

        public int getMinimumWidth(Options options) {
            if(isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().width;
            }
            if(viewer.layoutRenderer.isActive()) {
                return 10;
            }
            int w1 = getFixedWidth(options);
            // A free width gets a floor of 10.
            return w1 == 0 ? 10 : w1;
        }

        public int getMaximumWidth(Options options) {
            if(isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().width;
            }
            if(viewer.layoutRenderer.isActive()) {
                return Integer.MAX_VALUE;
            }
            int w1 = getFixedWidth(options);
            // A free width has no upper limit.
            return w1 == 0 ? Integer.MAX_VALUE : w1;
        }

        public int getDefaultWidth(Options options) {
            if (isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().width;
            }
            if(viewer.layoutRenderer.isActive()) {
                return (int)viewer.viewportModel.getPreferredBounds(true).getWidth();
            }
            return calculateWidth(options);
        }

        private boolean mayHaveTextOutsideImage() {
            return ((AnnotationTextLocation)viewer.controls.annotationsGeneral.labelPosition.getValue()).mayHaveTextOutsideImage();
        }

        public int getMinimumHeight(int width, Options options) {
            if (isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().height;
            }
            if(viewer.layoutRenderer.isActive()) {
                // When annotation text stays inside the image, the height follows the width;
                // otherwise any height from 10 up is accepted.
                return mayHaveTextOutsideImage() ? 10 : width;
            }
            // Lays out at the requested width with a token height of 2, then reads the total
            // height that wrapping produces.
            beginPrinting(new Dimension(width, 2), null, options);
            int height = viewer.viewportModel.getTotalHeight();
            endPrinting();
            return height;
        }

        public int getMaximumHeight(int width, Options options) {
            if (isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().height;
            }
            if(viewer.layoutRenderer.isActive()) {
                return mayHaveTextOutsideImage() ? Integer.MAX_VALUE : width;
            }
            beginPrinting(new Dimension(width, 2), null, options);
            int height = viewer.viewportModel.getTotalHeight();
            int numPages = viewer.viewportModel.getLineCount();
            endPrinting();
            // Multi-line layouts need exactly their total height. A single line can take any
            // height, so it returns Integer.MAX_VALUE.
            if(numPages > 1) {
                return height;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        private boolean isPrintVisibleRegionOnly(Options options) {
            return ((SequenceViewerPrintingOptions)options).isPrintVisibleRegionOnly();
        }

        public int getDefaultHeight(int width, Options options) {
            if (isPrintVisibleRegionOnly(options)) {
                return getVisibleRegionSize().height;
            }
            // With the layout renderer, a non-default width yields a square page.
            if(width != getDefaultWidth(options) && viewer.layoutRenderer.isActive()) {
                return width;
            }
            int height = (int)viewer.viewportModel.getPreferredBounds(true).getHeight();
            // The preferred height is clamped between minimum and maximum. Each of those calls
            // runs a full begin/end layout pass.
            if(height < getMinimumHeight(width, options)) {
                height = getMinimumHeight(width, options);
            }
            if(height > getMaximumHeight(width, options)) {
                height = getMaximumHeight(width, options);
            }
            return height;
        }

        // Mirrors the count printPage uses: vertical pages of whole lines times row slices. For
        // example, a line height of 300, a page height of 1000 and 10 lines give 4 pages, times 1
        // slice.
        public int getPagesRequired(Dimension size, Options options) {

            CanvasPainter canvasPainter = viewer.layoutRenderer;
            if (isPrintVisibleRegionOnly(options)) {
                return 1;  // ignore width and height
            }
            
            if(canvasPainter.isActive()) {
                return canvasPainter.getPagesRequired(size, options);
            }
            
            beginPrinting(size, null, options);

            int maxLinesPerPage = (int) (size.getHeight() / viewer.viewportModel.getLineHeight());
            if (maxLinesPerPage < 1) maxLinesPerPage = 1;
            int numPages = (viewer.viewportModel.getLineCount() + maxLinesPerPage -1)/ maxLinesPerPage;

            if (!viewer.controls.layout.wrap.get()) {
                //canvas doesn't wrap, handle using internal wraps
                numPages = 1;
            }

            numPages *= countPageRows(size);

            endPrinting();
            return numPages;
        }

        private Dimension getVisibleRegionSize() {
            JScrollPane scrollPane = viewer.panel.getScroll();
            Dimension scrollPanePreferred = scrollPane.getViewport().getSize();

            Insets borderInsets = scrollPane.getBorder().getBorderInsets(scrollPane);
            // The viewport size, plus the row header's width and the column header's height, minus
            // the right and bottom border insets.
            return new Dimension(
                    scrollPanePreferred.width + scrollPane.getRowHeader().getSize().width - borderInsets.right,
                    scrollPanePreferred.height + scrollPane.getColumnHeader().getSize().height - borderInsets.bottom);
        }

        public int print(final Graphics2D graphics, Dimension size, int pageIndex, Options options) {
            Utils.assertIsDispatchThread();

            if(isPrintVisibleRegionOnly(options)) {
                // The visible region always fits on a single page.
                if(pageIndex > 0) {
                    return Printable.NO_SUCH_PAGE;
                }

                JScrollPane scrollPane = viewer.panel.getScroll();
                Dimension scrollPanePreferred = getVisibleRegionSize();

                Insets insets = scrollPane.getBorder().getBorderInsets(scrollPane);

                Border border = scrollPane.getBorder();
                // An empty border with the same insets keeps the layout unchanged while leaving
                // the frame out of the print; the original border is put back after painting.
                scrollPane.setBorder(new EmptyBorder(insets));
                // Shrinks to fit and never enlarges. For example, a 600x400 page and 1200x400
                // content give a scale of 0.5.
                double scaleFactor = Math.min(Math.min(size.getWidth()/scrollPanePreferred.getWidth(), size.getHeight()/scrollPanePreferred.getHeight()), 1);

                // Translating to the page centre, scaling, then translating back by half the
                // content size centres the scaled content on the page.
                graphics.translate(size.getWidth()/2, size.getHeight()/2);
                graphics.scale(scaleFactor, scaleFactor);
                graphics.translate(-scrollPanePreferred.getWidth()/2, -scrollPanePreferred.getHeight()/2);
                graphics.setClip(insets.left, insets.top, scrollPanePreferred.width, scrollPanePreferred.height);

                // The printing options and the outline override hold only for this one paint and
                // are cleared straight after.
                viewer.canvas.setPrintingOptions((SequenceViewerPrintingOptions)options);
                viewer.controls.properties.outlineResidues.setOverride(((SequenceViewerPrintingOptions) options).isShowUglyBlackBoxesAroundResidues());
                scrollPane.paint(graphics);
                viewer.controls.properties.outlineResidues.setOverride(null);
                scrollPane.setBorder(border);
                viewer.canvas.setPrintingOptions(null);

                // Undoes only the scale; the centring translations stay on the graphics.
                graphics.scale(1/scaleFactor, 1/scaleFactor);
                return Printable.PAGE_EXISTS;
            }
            
            // The page size serves as both viewport and canvas size, so wrapping and line counts
            // match the page.
            beginPrinting(size, size, options);
            int result = printPage(painter, viewer.canvas, viewer.viewportModel, graphics, size, pageIndex, (SequenceViewerPrintingOptions)options);
            endPrinting();

            return result;
        }

        public Options getOptions(boolean isInBackground) {
            // The selection flag passed in is true only when the viewer currently has a selection.
            return new SequenceViewerPrintingOptions(viewer, isInBackground, !viewer.viewportModel.isSelectionEmpty());
        }
    };
}
