/*
 * Prints a sequence viewer's contents to pages through an ExtendedPrintable that reports width and
 * height limits, page counts and renders each page. Except for visible-region-only output, every
 * measurement and page render is wrapped in prepareForPrinting and restoreAfterPrinting. Those
 * calls swap the print fonts, sidebar, black-box and wrapping settings into the shared viewer
 * state, force the canvas size and relayout, then put everything back; inPrintMode asserts that
 * the two alternate. printPage turns a page index into a length page and a page slice from
 * getPageCount, sets translation and clipping, and has the RenderTarget draw each region on the
 * event dispatch thread. Visible-region-only printing instead paints the scroll pane, scaled to
 * fit a single page.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceCanvas;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;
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

/**
 * Bound to the viewer given at construction; the fields below hold viewer state saved by
 * prepareForPrinting so restoreAfterPrinting can put it back.
 */
public final class SequencePrinter {

    private SequenceViewer2 viewer;
    /**
     * Renders the page content in printPage, and its model preferences supply the font sizes saved
     * before printing, so setPainter must be called before any non-visible-region measurement or
     * print.
     */
    private RenderTarget painter;
    private boolean previousFullNames;
    /**
     * Layout top offset captured before the print layout is applied; printPage subtracts it from
     * the transform's Y offset to find how far the view was scrolled.
     */
    private int savedScrollOffset;
    /**
     * Canvas visible rectangle captured in prepareForPrinting; visible-region-only printing uses
     * it as the clip, and the circular case uses it to keep the aspect ratio.
     */
    private Rectangle visibleRect;
    private boolean previousUglyBoxes;
    private int savedAnnotationFontSize;
    private int savedBaseNumbersFontSize;
    private int savedSequenceNamesFontSize;
    private int savedResiduesFontSize;

    public SequencePrinter(SequenceViewer2 viewer) {
        this.viewer = viewer;
    }

    /**
     * Returns NO_SUCH_PAGE or PAGE_EXISTS. pageIndex packs two indices, length page times the
     * slice count plus slice, so with 3 slices page 7 is slice 1 of length page 2.
     */
    private int printPage(final RenderTarget target, final SequenceCanvas canvas, final SequenceViewerPreferences preferences, final SequenceViewerLayout layout, final Graphics2D graphics, Dimension size, int pageIndex, final SequenceViewerPrintingOptions options) {
        double x0 = 0, y0 = 0;
        double pageWidth = size.getWidth();
        double pageHeight = size.getHeight();
        boolean printVisibleOnly = options.isPrintVisibleRegionOnly();

        //check if we are beyond the end of the contents of the viewer. Fail if so.
        double lineHeight = layout.getContentHeight();
        //this is really the number of rows there are space to print in
        int rowsPerPage = (int)(pageHeight / lineHeight);
        if(rowsPerPage < 1) {
            rowsPerPage = 1;
        }
        // Only whole rows fit, so a page advances by this amount rather than the full page height,
        // and each new page starts on a row boundary.
        double pageHeightPrinted = ((double)rowsPerPage)*lineHeight;
        //compute total number of pages due to length of sequence
        int totalLengthPages = (layout.getRowCount() + rowsPerPage - 1) / rowsPerPage;
        //override total length down to one if pagination not used
        if(!preferences.shouldWrap() || printVisibleOnly || viewer.transform.isCircular()) {
            totalLengthPages = 1;
        }
        //get number of pages due to width of layout
        int totalWidthPages = getPageCount(size);
        //if no of this page greater than total number of pages, fail
        if(pageIndex >= totalLengthPages * totalWidthPages) {
            return Printable.NO_SUCH_PAGE;
        }
        
        graphics.translate(x0, y0);
        CoordinateTransform transform = viewer.transform;
        Rectangle2D.Double renderArea = new Rectangle2D.Double(x0, y0, pageWidth, pageHeight);
        // Starts as the whole page at the origin; the branches below replace or reshape it.
        Rectangle clipRect = new Rectangle((int)size.getWidth(), (int)size.getHeight());
        AffineTransform directionlessCircularTransform;
        if(viewer.transform.isCircular()) {
            //clip rect needs to match the render area but the coordinates of the circular
            //transform are not explicit in on-screen pixels
            directionlessCircularTransform = transform.createTransform(printVisibleOnly ? visibleRect : null, renderArea);
            //so now we must invert the transform to get one that functions (approximately) as expected
            AffineTransform fakeAtf;
            try {
                 fakeAtf = directionlessCircularTransform.createInverse();
            }
            catch(NoninvertibleTransformException e) { //this would be a bug in CoordinateTransform or in createTransform
                throw new RuntimeException(e);
            }
            // Page corners are mapped back through the inverse so the clip is expressed in the
            // circular drawing coordinates instead of page pixels.
            Point2D topLeft = fakeAtf.transform(clipRect.getBounds().getLocation(), null);
            Point2D bottomRight = fakeAtf.transform(new Point2D.Double(clipRect.getMaxX(), clipRect.getMaxY()), null);
            clipRect = new Rectangle(
                    (int)topLeft.getX(),
                    (int)topLeft.getY(),
                    (int)(bottomRight.getX() - topLeft.getX()),
                    (int)(bottomRight.getY() - topLeft.getY())
            );
            // Example: a 400x200 visible rect with a clip 800 wide allows a height of 400; a clip
            // 600 high is cut by 200 and moved down 100 so the circle stays centred.
            if(printVisibleOnly && !options.isSavingToFile()) {
                //this is approximate due to floating point shenanigans,
                //but circle on paper will at least print at a constant aspect ratio
                int maxHeight = (int) (visibleRect.getHeight() * (clipRect.getWidth() / visibleRect.getWidth()));
                if(clipRect.getHeight() > maxHeight) {
                    int additionalTopOffset = clipRect.height - maxHeight;
                    clipRect.height = maxHeight;
                    clipRect.y += additionalTopOffset / 2;
                }
            }
            graphics.transform(directionlessCircularTransform);
        }
        else {
            directionlessCircularTransform = null;
            if(printVisibleOnly) {
                clipRect = visibleRect;
                if(!options.isSavingToFile()) {
                    double sourceWidth = clipRect.getWidth();
                    double sourceHeight = clipRect.getHeight();
                    // Shrinks only, never enlarges: a 1000x500 source on an 800x600 area gives
                    // min(1, min(0.8, 1.2)) = 0.8.
                    double scale = Math.min(1, Math.min(renderArea.getWidth() / sourceWidth, renderArea.getHeight() / sourceHeight));
                    AffineTransform linearTransform = new AffineTransform();
                    linearTransform.scale(scale, scale);
                    // A source narrower than the area is shifted right by half the spare width;
                    // the max with 0 stops a wider source from moving left.
                    linearTransform.translate(Math.max((renderArea.getWidth() - sourceWidth) / 2, 0), 0);  //center
                    graphics.transform(linearTransform);
                }
            }
        }

        //  if multiple pages, set the clipping rect to the visible area for this page
        if(totalWidthPages > 1 && !printVisibleOnly) {
            int wrappedPageIndex = pageIndex % totalWidthPages;
            pageIndex /= totalWidthPages;
            // getPageBreak gives the first row of a slice, so these two rows bound the current
            // slice.
            int firstTopRow = getPageBreak(size, wrappedPageIndex);
            int lastTopRow = getPageBreak(size, wrappedPageIndex + 1);
            int y0Clip = viewer.layout.getRowY(firstTopRow);
            // The first slice starts at y 0 so whatever sits above its first row, such as the
            // ruler and top annotations, is printed too.
            if(wrappedPageIndex == 0) {
                y0Clip = 0;
            }
            if(wrappedPageIndex > 0) {
                //we need to sync the clip rect on the graphics object with the actual clip rect if we're going to adjust the latter
                graphics.translate(0, -y0Clip);
                clipRect.translate(0, y0Clip);
                graphics.clipRect(0, y0Clip, 999999, 999999);
            }
            // Every slice but the last is cut off just above the next slice's first row; the minus
            // one keeps that row off this page.
            if(wrappedPageIndex < totalWidthPages - 1) {
                graphics.clipRect(0, y0Clip, 999999, viewer.layout.getRowY(lastTopRow) - y0Clip - 1);
            }
        }
        // After the division above pageIndex is the length page, so content moves up by whole
        // printed rows per earlier page.
        graphics.translate(0, -(pageIndex * pageHeightPrinted));
        // clipRect is kept in content coordinates to match the shifted graphics; visible-only and
        // circular clips are already set.
        if(!viewer.transform.isCircular() && !printVisibleOnly) {
            clipRect.translate(0, (int) (pageIndex * pageHeightPrinted));
        }

        //  compute the range of positions covered by the page
        final int start = printVisibleOnly ? -1 : layout.charactersPerLine * pageIndex * rowsPerPage;
        final int end = printVisibleOnly ? -1 : start + layout.charactersPerLine * rowsPerPage - 1;

        //  double buffering is switched off while rendering to the page

        final Rectangle clipRegion = clipRect;
        final boolean printSelection = options.isPrintSelection();
        final boolean printFullNames = options.isPrintFullNames();
        // Drawing runs on the event dispatch thread, and double buffering is off for its duration
        // and switched back on afterwards.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                canvas.setDoubleBuffered(false);
                int left = layout.getLeftGutter();  //in absolute pixels, that is, same meaning as clipRect*
                int top = layout.getTopOffset();
                //offsets of the transform relative to the left gutter and the saved top offset
                int offsetX = viewer.transform.getOffsetX() - layout.getLeftGutter();
                int offsetY = viewer.transform.getOffsetY() - savedScrollOffset;
                List<RenderTarget.RenderContext.Region> renderOrder;
                // Circular and full-layout printing draw everything in one pass; visible-only
                // draws each on-screen panel separately, adding the top headers only when not
                // wrapping.
                if(viewer.transform.isCircular()) {
                    renderOrder = Arrays.asList(RenderTarget.RenderContext.Region.ALL);
                }
                else if(printVisibleOnly) {
                    if(viewer.preferences.shouldWrap()) {
                        renderOrder = Arrays.asList(RenderTarget.RenderContext.Region.LEFT, RenderTarget.RenderContext.Region.MAIN);
                    }
                    else {
                        renderOrder = Arrays.asList(
                                RenderTarget.RenderContext.Region.TOP_LEFT,
                                RenderTarget.RenderContext.Region.TOP,
                                RenderTarget.RenderContext.Region.LEFT,
                                RenderTarget.RenderContext.Region.MAIN
                        );
                    }
                }
                else {
                    renderOrder = Arrays.asList(RenderTarget.RenderContext.Region.ALL);
                }

                for(RenderTarget.RenderContext.Region region : renderOrder) {
                    Rectangle renderArea = clipRegion;
                    // The clip is saved per region and restored at the end, so one region's clip
                    // never narrows the next.
                    Shape oldClip = graphics.getClip();
                    int delta_x = 0;  //distance from on-screen position to translated position
                    int delta_y = 0;
                    if(printVisibleOnly) {
                        if(viewer.transform.isCircular()) {
                            graphics.clipRect(renderArea.x, renderArea.y, renderArea.width, renderArea.height);
                        }
                        else {
                            // Regions that scroll are moved by the gutter minus the scroll offset;
                            // regions fixed to an edge stay where they are.
                            delta_x = region.sticksToLeft ? 0 : left - offsetX;
                            delta_y = region.sticksToTop ? 0 : top - offsetY;
                            //renderArea will have the fixed bits as 0 but we need to render all of the contents
                            //if those contained bits are present
                            renderArea = new Rectangle(
                                    region.sticksToLeft ? renderArea.x - left - offsetX : renderArea.x,
                                    region.sticksToTop ? renderArea.y - top - offsetY : renderArea.y,
                                    region.sticksToLeft ? renderArea.width - left : renderArea.width,
                                    region.sticksToTop ? renderArea.height - top : renderArea.height
                            );
                            // A region fixed to the left is clipped to the gutter from x 0, others
                            // start at the gutter; the same rule applies vertically with the top
                            // offset.
                            graphics.clipRect(region.sticksToLeft ? 0 :left, region.sticksToTop ? 0 : top, region.sticksToLeft ? left : renderArea.width, region.sticksToTop ? top : renderArea.height);
                        }
                    }
                    graphics.translate(delta_x, delta_y);
                    RenderTarget.RenderContext context = new RenderTarget.RenderContext(graphics, true, start, end, false, false, renderArea, clipRegion, printSelection, printFullNames, printSelection, false, false, region, directionlessCircularTransform);
                    target.render(context);
                    // The translation is undone before the next region so deltas do not build up
                    // across regions.
                    graphics.translate(-delta_x, -delta_y);
                    graphics.setClip(oldClip);
                }
                canvas.setDoubleBuffered(true);
            }
        });
        return Printable.PAGE_EXISTS;
    }

    /**
     * Size queries from the print framework land here; non-visible modes measure by temporarily
     * applying the print layout.
     */
    ExtendedPrintable printable = new ExtendedPrintable() {

        private int getBaseWidth(Options options) {
            // Canvas width plus gutter minus side panels and one pixel, widened by the full names
            // column when full names are printed.
            int span = viewer.canvas.getPreferredSize().width + viewer.layout.getLeftGutter() - viewer.layout.leftPanelsWidth + 1;
            if (((SequenceViewerPrintingOptions) options).isPrintFullNames()) {
                span += viewer.sequenceNames.getFullNamesWidth();
            }
            return span;
        }

        private int getNaturalWidth(Options options) {
            // Zero means no fixed width: when wrapping over several rows the width is free, and
            // callers turn 0 into 10 or Integer.MAX_VALUE.
            return viewer.preferences.shouldWrap()&& viewer.layout.getRowCount() != 1 ? 0 : getBaseWidth(options);   //suppress ability to pick width when wrapping, except when we're in a single line
        }

        public int getMinimumWidth(Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().width;
            }
            if (viewer.transform.isCircular()) {
                // A circular view can be drawn at any width, so only a token minimum is imposed.
                return 10;
            }
            int naturalWidth = getNaturalWidth(options);
            return naturalWidth != 0 ? naturalWidth : 10;
        }

        public int getMaximumWidth(Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().width;
            }
            if (viewer.transform.isCircular()) {
                return Integer.MAX_VALUE;
            }
            int naturalWidth = getNaturalWidth(options);
            return naturalWidth != 0 ? naturalWidth : Integer.MAX_VALUE;
        }

        public int getDefaultWidth(Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().width;
            }
            if (viewer.transform.isCircular()) {
                // A circular view defaults to the width currently visible on screen.
                return (int)viewer.layout.getVisibleRectangle(true).getWidth();
            }
            else {
                return getBaseWidth(options);
            }
        }

        private boolean mayHaveTextOutside() {
            return viewer.preferences.getTextLocation().mayHaveTextOutsideImage();
        }


        public int getMinimumHeight(int width, Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().height;
            }
            if (viewer.transform.isCircular()) {
                // When labels cannot fall outside the image, the height equals the width, giving a
                // square page for the circle.
                return mayHaveTextOutside() ? 10 : width;   //set to current bounds if known not possible to have text outside bounds
            }
            // Lays out at the requested width with a nominal height of 2 to read the total rows
            // height, then restores the screen layout at once.
            prepareForPrinting(new Dimension(width, 2), null, options);
            int result = viewer.layout.getRowsHeight();
            restoreAfterPrinting();
            return result;
        }

        public int getMaximumHeight(int width, Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().height;
            }
            if (viewer.transform.isCircular()) {
                return mayHaveTextOutside() ? Integer.MAX_VALUE : width;   //set to current bounds if known not possible to have text outside bounds
            }
            prepareForPrinting(new Dimension(width, 2), null, options);
            int result = viewer.layout.getRowsHeight();
            int rowCount = viewer.layout.getRowCount();
            restoreAfterPrinting();
            // A single row can be given any height, so the maximum is unbounded; with several rows
            // it is the measured rows height.
            if (rowCount > 1) {
                return result;
            }
            return Integer.MAX_VALUE;
        }

        private boolean isVisibleRegionOnly(Options options) {
            return ((SequenceViewerPrintingOptions) options).isPrintVisibleRegionOnly();
        }

        public int getDefaultHeight(int width, Options options) {
            if (isVisibleRegionOnly(options)) {
                return getScrollViewportSize().height;
            }
            // A circular view at a non-default width is made square.
            if (width != getDefaultWidth(options) && viewer.transform.isCircular()) {
                return width;
            }
            else {
                // The on-screen visible height, clamped between the minimum and maximum; each
                // bound call runs its own prepare and restore cycle.
                int maxHeight = (int) viewer.layout.getVisibleRectangle(true).getHeight();
                if (maxHeight < getMinimumHeight(width, options)) {
                    maxHeight = getMinimumHeight(width, options);
                }
                if (maxHeight > getMaximumHeight(width, options)) {
                    maxHeight = getMaximumHeight(width, options);
                }
                return maxHeight;

            }
        }

        public int getPagesRequired(Dimension size, Options options) {
            CoordinateTransform transform = viewer.transform;
            if (isVisibleRegionOnly(options)) {
                return 1;
            }
            if(transform.isCircular()) {
                // Circular page counts are left to the transform.
                return transform.getPageCount(size, options);
            }
            prepareForPrinting(size, null, options);
            //compute the pagelength and number of pages due to sequence length
            int pageLength = (int) (size.getHeight() / viewer.layout.getContentHeight());
            if (pageLength < 1) {
                pageLength = 1;
            }
            int lengthPages = (viewer.layout.getRowCount() + pageLength - 1) / pageLength;
            //override total length down to one if pagination not used
            if (!viewer.preferences.shouldWrap()) {
                lengthPages = 1;
            }
            //get number of pages due to width of layout
            int widthPages = getPageCount(size);
            // Multiplied because printPage treats each length page as having every slice.
            int rval = lengthPages * widthPages;
            restoreAfterPrinting();
            return rval;
        }

        private Dimension getScrollViewportSize() {
            JScrollPane scroll = viewer.scrollHolder.getScroll();
            Dimension viewportSize = scroll.getViewport().getSize();
            Insets borderInsets = scroll.getBorder().getBorderInsets(scroll);
            // Viewport plus row header width and column header height, less the right and bottom
            // border insets, so the headers are included in the printed size.
            return new Dimension(viewportSize.width + scroll.getRowHeader().getSize().width - borderInsets.right,
                              viewportSize.height + scroll.getColumnHeader().getSize().height - borderInsets.bottom);
        }

        public int print(Graphics2D graphics, Dimension size, int pageIndex, Options options) {
            // Swing components are painted and reconfigured here, so this must be on the event
            // dispatch thread.
            Utils.assertIsDispatchThread();
            if (isVisibleRegionOnly(options)) {
                if (pageIndex > 0) {
                    return Printable.NO_SUCH_PAGE;
                }
                JScrollPane scroll = viewer.scrollHolder.getScroll();
                Dimension viewportSize = getScrollViewportSize();

                Insets borderInsets = scroll.getBorder().getBorderInsets(scroll);
                Border previousBorder = scroll.getBorder();
                // Swapped for an empty border with the same insets so the scroll pane keeps its
                // layout but no border line is drawn; the original is put back after painting.
                scroll.setBorder(new EmptyBorder(borderInsets));
                // Example: a 500x400 page and a 1000x500 viewport give min(0.5, 0.8) = 0.5; the
                // cap below stops it ever enlarging.
                double scale = Math.min(size.getWidth() / viewportSize.getWidth(), size.getHeight() / viewportSize.getHeight());

                scale = Math.min(scale, 1);
                //first translate to centre, then scale and translate by the actual scroll pane size
                graphics.translate(size.getWidth() / 2.0, size.getHeight() / 2.0);
                graphics.scale(scale, scale);
                graphics.translate(-viewportSize.getWidth() / 2.0, -viewportSize.getHeight() / 2.0);
                graphics.setClip(borderInsets.left, borderInsets.top, viewportSize.width, viewportSize.height); //restrain back to viewport area (do this after the translation so the co-ordinates are the same as on-screen)
                viewer.canvas.setPrintingOptions((SequenceViewerPrintingOptions) options);
                // The black-box preference is switched to the print option only while painting and
                // restored right after.
                boolean oldUglyBoxes = viewer.preferences.showBlackBoxes;
                viewer.preferences.showBlackBoxes = ((SequenceViewerPrintingOptions) options).isShowUglyBlackBoxesAroundResidues();
                scroll.paint(graphics);
                viewer.preferences.showBlackBoxes = oldUglyBoxes;
                scroll.setBorder(previousBorder);
                viewer.canvas.setPrintingOptions(null);
                // Only the scale is reversed here; the translations stay on the graphics.
                graphics.scale(1.0/scale, 1.0/scale);
                return Printable.PAGE_EXISTS;

            }
            else {
                // The page size serves as both canvas and viewport, so the layout wraps to the
                // page width.
                prepareForPrinting(size, size, options);
                int rval = printPage(painter, viewer.canvas, viewer.preferences, viewer.layout, graphics, size, pageIndex, (SequenceViewerPrintingOptions) options);
                restoreAfterPrinting();
                return rval;
            }
        }

        public Options getOptions(boolean previouslySetting) {
            // The last flag is the inverse of the layout's large-font state.
            return new SequenceViewerPrintingOptions(viewer, previouslySetting, !viewer.layout.isLargeFont());
        }

    };

    /**
     * Packs row heights into pages of the given height and counts them; printPage and
     * getPagesRequired use this as the slice count.
     */
    private int getPageCount(Dimension size) {
        if(viewer.transform.isCircular()) {
            return 1;
        }
        double pageHeightPrinted = size.getHeight();
        // Content shorter than a page needs one slice.
        if(viewer.layout.getContentHeight() < pageHeightPrinted) {
            return 1;
        }
        int rval = 0;
        int pageHeightUsed = 0;
        //do top annotations/ruler
        int topAnnotationHeight = viewer.layout.getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        // Starts with the space above the first row plus the top annotation height, with 6 pixels
        // of padding added when there are top annotations or no first row.
        pageHeightUsed = viewer.layout.getRowY(-1) + topAnnotationHeight;
        //top annotation padding (check for getFirstRow because fenceposts)
        int firstRow = viewer.getFirstRow();
        if(firstRow == -1 || topAnnotationHeight > 0) {
            pageHeightUsed += 6;
        }
        //count the pages filled by the rows
        for(int row = firstRow; row <= viewer.getLastRow(); row++) {
            int rowHeight;
            // The last row adds only the height of the annotations below residues; other rows add
            // getRowWidth.
            if(row == viewer.getLastRow()) {
                rowHeight = viewer.layout.getAnnotationHeight(SequenceGraph.Location.BELOW_RESIDUES);
            }
            else {
                rowHeight = viewer.layout.getRowWidth(row);
            }
            // Starts a new page when a row would overflow, but never before the first row, so an
            // oversized first row stays on page one. Example: page 1000, start 100, rows of 400,
            // 400, 400 and last 50 give 500, 900, a break leaving 400, then 450: two pages.
            if(row > firstRow && pageHeightUsed > 0 && pageHeightUsed + rowHeight > pageHeightPrinted) {
                rval++;
                pageHeightUsed = rowHeight;
            }
            else {
                pageHeightUsed += rowHeight;
            }
        }
        //count the last, partially filled page
        if(pageHeightUsed > 0) {
            rval++;
        }
        return rval;
    }

    /**
     * Repeats getPageCount's packing and returns the row at which break number whichBreak occurs,
     * so a slice runs from break n to break n + 1; break 0 is the first row.
     */
    private int getPageBreak(Dimension size, int whichBreak) {
        if (whichBreak != 0 && !viewer.transform.isCircular()) {
            double pageHeightPrinted = size.getHeight();
            if(viewer.layout.getContentHeight() < pageHeightPrinted) {
                return 1;
            }
            int rval = 0; //number of pages
            int pageHeightUsed = 0;
            //do top annotations/ruler
            int topAnnotationHeight = viewer.layout.getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES);
            pageHeightUsed = viewer.layout.getRowY(-1) + topAnnotationHeight;
            //top annotation padding (check for getFirstRow because fenceposts)
            int firstRow = viewer.getFirstRow();
            if(firstRow == -1 || topAnnotationHeight > 0) {
                pageHeightUsed += 6;
            }
            //count the pages filled by the rows
            for(int row = firstRow; row <= viewer.getLastRow(); row++) {
                int rowHeight;
                if(row == viewer.getLastRow()) {
                    rowHeight = viewer.layout.getAnnotationHeight(SequenceGraph.Location.BELOW_RESIDUES);
                }
                else {
                    rowHeight = viewer.layout.getRowWidth(row);
                }
                if(row > firstRow && pageHeightUsed > 0 && pageHeightUsed + rowHeight > pageHeightPrinted) {
                    rval++;
                    if(rval == whichBreak) {
                        return row;
                    }
                    pageHeightUsed = rowHeight;
                }
                else {
                    pageHeightUsed += rowHeight;
                }
            }
            //count the last, partially filled page
            if(pageHeightUsed > 0) {
                rval++;
            }
            // When the requested break is one past the last break, the last row is returned as the
            // end of the final slice.
            if (rval == whichBreak) return viewer.getLastRow();
            return rval;
        }
        return viewer.getFirstRow();
    }

    /**
     * Set only between prepareForPrinting and restoreAfterPrinting; the asserts in both reject
     * nested or unmatched calls.
     */
    private boolean inPrintMode = false;
    /**
     * Holds the wrapping flag read before printing, put back by restoreAfterPrinting.
     */
    private boolean savedShowNumbers;

    /**
     * viewportSize is null when only measuring height; the circular visible-only case replaces
     * both sizes.
     */
    private void prepareForPrinting(Dimension canvasSize, Dimension viewportSize, Options options) {
        SequenceViewerPrintingOptions options1 = (SequenceViewerPrintingOptions) options;
        assert !inPrintMode;
        Utils.assertIsDispatchThread();
        // Old font sizes are read from the painter's model preferences and the print sizes written
        // into the viewer's preferences, so the painter must already be set.
        savedAnnotationFontSize = painter.getModel().preferences.getAnnotationFontSize();
        savedBaseNumbersFontSize = painter.getModel().preferences.getPositionLabelFontSize();
        savedSequenceNamesFontSize = painter.getModel().preferences.getSequenceNameFontSize();
        savedResiduesFontSize = painter.getModel().preferences.getResidueFontSize();
        viewer.preferences.setAnnotationFontSize(options1.getAnnotationLabelFontSize());
        viewer.preferences.setPositionLabelFontSize(options1.getbaseNumbersFontSize());
        viewer.preferences.setSequenceNameFontSize(options1.getSequenceNamesFontSize());
        viewer.preferences.setResidueFontSize(options1.getResiduesAt100ZoomFontSize());
        inPrintMode = true;
        savedShowNumbers = viewer.preferences.isWrapping();
        previousFullNames = viewer.layout.hasSidebar;
        viewer.layout.hasSidebar = options1.isPrintFullNames();
        savedScrollOffset = viewer.layout.getTopOffset();
        visibleRect = viewer.canvas.getVisibleRect();
        previousUglyBoxes = viewer.preferences.showBlackBoxes;
        viewer.preferences.showBlackBoxes = options1.isShowUglyBlackBoxesAroundResidues();
        // Full-layout printing always wraps so rows can be spread over pages; visible-only keeps
        // the on-screen wrapping.
        if (!options1.isPrintVisibleRegionOnly()) {
            viewer.preferences.setWrapping(true);
        }
        // A circular visible-only print to paper is laid out at the on-screen visible size so it
        // matches what is shown.
        if (viewer.transform.isCircular() && options1.isPrintVisibleRegionOnly() && !options1.isSavingToFile()) {
            canvasSize = visibleRect.getSize();
            viewportSize = canvasSize;
        }
        // The size override must be set before the layout update so the relayout uses the page
        // size rather than the window.
        viewer.canvas.overrideViewportAndCanvasSize(canvasSize, viewportSize);
        viewer.updateLayout();
        viewer.layout.layoutAndFit(false);
    }

    /**
     * Reverses prepareForPrinting; font metrics are recomputed after the old sizes go back so the
     * layout measures with them.
     */
    private void restoreAfterPrinting() {
        assert inPrintMode;
        Utils.assertIsDispatchThread();
        viewer.preferences.setAnnotationFontSize(savedAnnotationFontSize);
        viewer.preferences.setPositionLabelFontSize(savedBaseNumbersFontSize);
        viewer.preferences.setSequenceNameFontSize(savedSequenceNamesFontSize);
        viewer.preferences.setResidueFontSize(savedResiduesFontSize);
        viewer.layout.computeFontMetrics();
        viewer.layout.hasSidebar = previousFullNames;
        inPrintMode = false;
        viewer.preferences.setWrapping(savedShowNumbers);
        viewer.preferences.showBlackBoxes = previousUglyBoxes;
        // Null sizes remove the override so the canvas takes its size from the window again before
        // relayout.
        viewer.canvas.overrideViewportAndCanvasSize(null, null);
        viewer.updateLayout();
        viewer.layout.layoutAndFit(true);
    }

    /**
     * Must be called before printing or measuring in any mode other than visible region only, as
     * prepareForPrinting and printPage use it.
     */
    public void setPainter(RenderTarget painter) {
        this.painter = painter;
    }

    public ExtendedPrintable getPrintable() {
        return printable;
    }
}
