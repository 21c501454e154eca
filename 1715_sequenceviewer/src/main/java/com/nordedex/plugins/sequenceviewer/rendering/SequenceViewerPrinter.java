/*
 * Prints or exports a sequence viewer through an ExtendedPrintable, whose size queries, page
 * counts and print calls each take one of three paths. They forward to an override printable named
 * in the options, or paint the on-screen scroll pane scaled onto one page, or lay the viewer out
 * again at page size and paint it page by page. Layout-based queries and print calls wrap their
 * work in prepareForPrinting and restoreAfterPrinting, which save zoom, location and label
 * visibility, push print options and size overrides into the viewer, and undo them afterwards; the
 * printing flag makes the two strictly alternate. A page index is split into a block of wrapped
 * rows and a vertical slice of a wrapped row taller than the page, using countPages and
 * findPageStart. isRenderTimedOut and warnSlowRendering let callers notice slow renders, and a
 * cancel there makes print throw a PrinterException.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceCanvas;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter.PaintParameters.Region;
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
import java.awt.print.PrinterException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public final class SequenceViewerPrinter {

    /**
     * Viewer whose layout, canvas, state and zoom are read and temporarily changed while printing.
     */
    private SequenceViewerManager sequenceViewer;

    /**
     * Set through setPainter; paintPage calls paint on it once per region, so it must be set
     * before a page-by-page print.
     */
    private SequenceViewerPainter painter;

    public SequenceViewerPrinter(SequenceViewerManager sequenceViewer) {
        this.sequenceViewer = sequenceViewer;
    }

    /**
     * Paints one page and returns PAGE_EXISTS, or NO_SUCH_PAGE once pageIndex passes the last
     * page. Relies on prepareForPrinting having run, since it reads visibleRect, savedOffset and
     * the page-sized layout.
     */
    private int paintPage(final SequenceViewerPainter painter, final SequenceCanvas canvas, final CanvasLayout layout, Graphics2D g,
                          Dimension pageSize, int pageIndex, final SequenceViewerPrintingOptions printingOptions) {

        double pageX = 0, pageY = 0;
        double pageWidth = pageSize.getWidth();
        double pageHeight = pageSize.getHeight();
        final boolean isFit = printingOptions.isPrintCurrentView();

        // Despite its name this holds the height of one wrapped row; rowsPerPage counts whole
        // wrapped rows that fit the page, never below 1. Example: page height 700 and row height
        // 200 give 3 rows and pagedHeight 600, and 7 wrapped rows give steps = (7 + 2) / 3 = 3.
        final double leftGutterWidth = layout.getWrappedRowHeight();
        int rowsPerPage = (int) (pageHeight / leftGutterWidth);
        if (rowsPerPage < 1) {
            rowsPerPage = 1;
        }
        double pagedHeight = leftGutterWidth * rowsPerPage;
        int steps = (layout.getWrappedRowCount() + rowsPerPage - 1) / rowsPerPage;

        // Only wrapped gutter layout in plain, non-fit rendering is split into blocks of rows;
        // every other mode prints everything in one step.
        if (!sequenceViewer.state.config.gutterEnabled.get() || isFit || sequenceViewer.graphicsTransformer.isAntialiased()) {
            steps = 1;
        }

        // vertPages counts slices of a wrapped row too tall for the page; each row block is
        // printed once per slice, so the page total is their product.
        int vertPages = countPages(pageSize);
        int pages = steps * vertPages;

        if (pageIndex >= pages) {
            return Printable.NO_SUCH_PAGE;
        }
        g.translate(pageX, pageY);

        SequenceViewerGraphicsTransformer graphicsTransformer = sequenceViewer.graphicsTransformer;

        Rectangle2D.Double printableRect = new Rectangle2D.Double(pageX, pageY, pageWidth, pageHeight);
        Rectangle paintRect = new Rectangle((int) pageSize.getWidth(), (int) pageSize.getHeight());
        AffineTransform transform = null;
        if (sequenceViewer.graphicsTransformer.isAntialiased()) {
            // In antialiased mode the transformer maps the canvas onto the page, limited to the
            // on-screen visibleRect when printing the current view. The inverse maps the page
            // corners back, so paintRect becomes the canvas area that lands on the page.
            transform = graphicsTransformer.getTransform(isFit ? visibleRect : null, printableRect);


            AffineTransform inverseTransform;
            try {
                inverseTransform = transform.createInverse();
            } catch (NoninvertibleTransformException e) {
                throw new RuntimeException(e);
            }
            Point2D topLeft = inverseTransform.transform(paintRect.getBounds().getLocation(), null);
            Point2D bottomRight = inverseTransform.transform(new Point2D.Double(paintRect.getMaxX(), paintRect.getMaxY()), null);

            paintRect = new Rectangle((int) topLeft.getX(), (int) topLeft.getY(), (int) (bottomRight.getX()
                    - topLeft.getX()), (int) (bottomRight.getY() - topLeft.getY()));
            // Example: a visible area of 800x400 and a paintRect width of 1600 give
            // visibleHeightPrintArea 800; a paintRect height of 1000 leaves excess 200, so the
            // height becomes 800 and y moves down by 100.
            if (isFit && !printingOptions.isScalingUpAllowed()) {
                //limit the height to the aspect ratio of the visible area and center it vertically
                int visibleHeightPrintArea = (int) (visibleRect.getHeight() * (paintRect.getWidth() / visibleRect.getWidth()));
                if (paintRect.getHeight() > visibleHeightPrintArea) {
                    int excess = paintRect.height - visibleHeightPrintArea;
                    paintRect.setSize((int) (paintRect.getWidth()), visibleHeightPrintArea);
                    paintRect.setLocation(paintRect.x, paintRect.y + excess / 2);
                }
            }

            // From here g draws canvas coordinates scaled onto the page.
            g.transform(transform);

        } else if (isFit) {
            // Without antialiasing, fit mode paints exactly the area that was on screen when
            // printing was prepared.
            paintRect = visibleRect;    //limit the painted area to the visible rectangle
            if(!printingOptions.isScalingUpAllowed()) {
                //apply transform to limit scaling to only shrinking the image
                double printWidth = paintRect.getWidth();
                double printHeight = paintRect.getHeight();
                // Example: printable 500x700 and a 1000x400 view give min(1, min(0.5, 1.75)) = 0.5
                // with no shift; a 300x200 view gives 1.0 and a shift of (500 - 300) / 2 = 100.
                // The shift is applied after the scale, so it is in scaled units.
                double scaleFactor = Math.min(1.0, Math.min(printableRect.getWidth() / printWidth, printableRect.getHeight() / printHeight));
                AffineTransform transform1 = new AffineTransform();
                transform1.scale(scaleFactor, scaleFactor);
                transform1.translate(Math.max((printableRect.getWidth() - printWidth) / 2.0, 0), 0);  //center the image horizontally
                g.transform(transform1);
            }
        }
        // Final copy so the Runnable below can hand it to the painter; it stays null outside
        // antialiased mode.
        final AffineTransform finalTransform = transform;


        // Splits the flat index into a slice and a row block: with vertPages 2, index 3 becomes
        // slice horizontal = 1 of block 1. Fit mode is not sliced.
        if (vertPages > 1 && !isFit) {
            int horizontal = pageIndex % vertPages;
            pageIndex /= vertPages;

            // Clip area where we should paint
            int top = findPageStart(pageSize, horizontal);
            int bottom = findPageStart(pageSize, horizontal + 1);
            // top and bottom are the first rows of this slice and of the next one, and their row
            // offsets bound the slice; the first slice starts at 0 so everything above its first
            // row is kept.
            int clipTop = sequenceViewer.layout.getRowOffset(top);
            if (horizontal == 0) {
                clipTop = 0;
            }
            // Later slices shift the drawing up by clipTop so their first row lands at the page
            // top, move paintRect down by the same amount, and clip everything above; the very
            // large width and height leave only the top edge limiting.
            if (horizontal > 0) {
                g.translate(0, -clipTop);
                paintRect.translate(0, clipTop);
                g.clipRect(0, clipTop, 999999, 999999);
            }
            // Every slice but the last also stops one pixel above the offset of the next slice's
            // first row, so no row is drawn on two pages.
            if (horizontal < vertPages - 1) {
                int clipBottom = sequenceViewer.layout.getRowOffset(bottom);
                g.clipRect(0, clipTop, 999999, clipBottom - clipTop - 1);
            }
        }

        //Shift to the part of the image that belongs on this page
        g.translate(0.0, -pageIndex * pagedHeight);

        // In plain page printing paintRect follows the translate above to the row block this page
        // shows; in the antialiased and fit cases it stays where it was computed above.
        if (!sequenceViewer.graphicsTransformer.isAntialiased() && !isFit) {
            paintRect.translate(0, (int) ((double) pageIndex * pagedHeight));
        }


        // Residue range of this row block: with 100 residues per row, 3 rows per page and block 1,
        // the page covers residues 300 to 599. Fit mode passes -1 for both.
        final int firstResidue = isFit ? -1 : layout.residuesPerRow * pageIndex * rowsPerPage;
        final int lastResidue = isFit ? -1 : firstResidue + layout.residuesPerRow * rowsPerPage - 1;
        final Rectangle finalRectangle = paintRect;
        final boolean showSelection = printingOptions.isShowSelection();
        final boolean showLabels = printingOptions.isShowLabels();

        // Painting runs on the event thread and blocks until done; double buffering is off for the
        // whole pass and switched back on after the last region.
        ThreadUtilities.invokeNowOrWait(new Runnable() {

            @Override
            public void run() {
                canvas.setDoubleBuffered(false);
                int leftWidth = layout.getLeftHeaderWidth();
                int topHeight = layout.getTopHeaderHeight();
                // Differences between the transformer's current translation and the header sizes;
                // savedOffset is the top header height captured in prepareForPrinting before the
                // layout changed.
                int shiftTranslateX = sequenceViewer.graphicsTransformer.getTranslateX() - layout.getLeftHeaderWidth();
                int shiftTranslateY = sequenceViewer.graphicsTransformer.getTranslateY() - savedOffset;

                // Fit mode without antialiasing paints headers and body as separate regions so
                // each can be clipped and shifted on its own; with the gutter on, only the left
                // header and the body are painted.
                List<Region> regionList;
                if (sequenceViewer.graphicsTransformer.isAntialiased()) {
                    regionList = Arrays.asList(Region.ALL);
                } else if (isFit) {
                    if (sequenceViewer.state.config.gutterEnabled.get()) {
                        regionList = Arrays.asList(Region.LEFT, Region.MAIN);
                    } else {
                        regionList = Arrays.asList(Region.TOP_LEFT, Region.TOP, Region.LEFT, Region.MAIN);
                    }
                } else {
                    regionList = Arrays.asList(Region.ALL);
                }
                for (Region region : regionList) {
                    Rectangle rectangle = finalRectangle;
                    Shape originalClip = g.getClip();
                    int xExtraTranslate = 0;
                    int yExtraTranslate = 0;
                    // In fit mode, regions that stick to the left or top keep their offset on that
                    // axis while the others move past the header; the clip then keeps drawing
                    // inside the header strip or the body area.
                    if (isFit) {
                        if (sequenceViewer.graphicsTransformer.isAntialiased()) {
                            g.clipRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
                        } else {
                            xExtraTranslate = region.sticksToLeft ? 0 : leftWidth - shiftTranslateX;
                            yExtraTranslate = region.sticksToTop ? 0 : topHeight - shiftTranslateY;
                            rectangle = new Rectangle(region.sticksToLeft ? rectangle.x - leftWidth - shiftTranslateX : rectangle.x, region.sticksToTop ? rectangle.y - topHeight - shiftTranslateY : rectangle.y, region.sticksToLeft ? rectangle.width - leftWidth : rectangle.width, region.sticksToTop ? rectangle.height - topHeight : rectangle.height);
                            g.clipRect(region.sticksToLeft ? 0 : leftWidth, region.sticksToTop ? 0 : topHeight, region.sticksToLeft ? leftWidth : rectangle.width, region.sticksToTop ? topHeight : rectangle.height);
                        }
                    }
                    // The translate and clip are undone after each region, so every region starts
                    // from the same graphics state.
                    g.translate(xExtraTranslate, yExtraTranslate);
                    SequenceViewerPainter.PaintParameters parameters = new SequenceViewerPainter.PaintParameters(g, true, firstResidue, lastResidue, false, false, rectangle, finalRectangle, showSelection, showLabels, showSelection, false, false, printingOptions.getAnnotationMode(), printingOptions.getGraphMode(), region, finalTransform);
                    painter.paint(parameters);
                    g.translate(-xExtraTranslate, -yExtraTranslate);
                    g.setClip(originalClip);
                }

                canvas.setDoubleBuffered(true);
            }
        });

        return Printable.PAGE_EXISTS;
    }

    /**
     * Every query follows the same order: a fixed answer while the viewer is not ready, then the
     * override printable from the options if present, then the fit-to-page, antialiased and plain
     * layout rules.
     */
    ExtendedPrintable printable = new ExtendedPrintable() {

        /**
         * Computes the printing width of the sequence viewer in pixels
         * @param options printing options specified by the user
         * @return width in pixels of the sequence viewer
         */
        private int computePrintWidth(Options options) {
            // Example: a 1200-pixel canvas, an 80-pixel left header and horizontal offset 0 give
            // 1281; shown labels 150 wide make it 1431.
            int width = sequenceViewer.canvas.getPreferredSize().width + sequenceViewer.layout.getLeftHeaderWidth() - sequenceViewer.layout.horizontalOffset + 1;
            if(((SequenceViewerPrintingOptions)options).isShowLabels()) {
                width += sequenceViewer.labelGutter.getLabelWidth();
            }
            return width;
        }

        /**
         * @param options printing options specified by the user
         * @return the print width, or 0 if gutters are enabled and there is not exactly one wrapped row
         */
        private int getFittedWidth(Options options) {
            // Zero means the width is free because the wrapped layout reflows; with one wrapped
            // row or the gutter off, min and max both become the full print width.
            if(sequenceViewer.state.config.gutterEnabled.get() && sequenceViewer.layout.getWrappedRowCount() != 1) {
                return 0;
            }
            return computePrintWidth(options);
        }

        // The options must be SequenceViewerPrintingOptions; any other Options type makes these
        // casts throw ClassCastException.
        private ExtendedPrintable getDelegatePrintable(Options options) {
            return ((SequenceViewerPrintingOptions)options).getOverridePrintable();
        }

        private Options getDelegateOptions(Options options) {
            return ((SequenceViewerPrintingOptions)options).getOverrideOptions();
        }

        public int getMinimumWidth(Options options) {
            if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMinimumWidth(getDelegateOptions(options));
            }
            // Fit-to-page always uses the on-screen scroll view size, so minimum, maximum and
            // default widths are equal.
            if(isFitToPage(options)) {
                return getScrollViewSize().width;
            } else if(sequenceViewer.graphicsTransformer.isAntialiased()) {
                return 10;
            }

            int fittedWidth = getFittedWidth(options);
            // A zero from getFittedWidth means free width, so the minimum falls back to 10.
            return fittedWidth != 0 ? fittedWidth : 10;
        }

        public int getMaximumWidth(Options options) {
              if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMaximumWidth(getDelegateOptions(options));
            }
            if(isFitToPage(options)) {
                return getScrollViewSize().width;
            } else if(sequenceViewer.graphicsTransformer.isAntialiased()) {
                return Integer.MAX_VALUE;
            }
            int fittedWidth = getFittedWidth(options);
            // With free width there is no upper bound.
            return fittedWidth != 0 ? fittedWidth : Integer.MAX_VALUE;
        }

        public int getDefaultWidth(Options options) {
            if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getDefaultWidth(getDelegateOptions(options));
            }
            if(isFitToPage(options)) {
                return getScrollViewSize().width;
            } else if(sequenceViewer.graphicsTransformer.isAntialiased()) {
                // Antialiased output defaults to the full canvas bounds width.
                return (int) sequenceViewer.layout.getCanvasBounds(true).getWidth();
            }
            return computePrintWidth(options);
        }

        // Answers true when the selection state is enabled; the antialiased height limits then
        // allow any height instead of a square page.
        private boolean isSingleRow() {
            if(sequenceViewer.state.selection.getValue().isEnabled()) {
                return true;
            }
            return false;
        }

        public int getMinimumHeight(int width, Options options) {
            if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMinimumHeight(width, getDelegateOptions(options));
            }

            if(isFitToPage(options)) {
                return getScrollViewSize().height;
            } else if(sequenceViewer.graphicsTransformer.isAntialiased()) {
                // Otherwise the minimum height equals the width, giving a square page.
                return isSingleRow() ? 10 : width;
            }
            // Lays the viewer out at this width with a nominal height of 2 to read its total
            // wrapped height, then restores it; the two calls must pair up because
            // prepareForPrinting asserts that printing is not already under way.
            prepareForPrinting(new Dimension(width, 2), null, options);
            int i = sequenceViewer.layout.getTotalHeight();
            restoreAfterPrinting();
            return i;
        }

        public int getMaximumHeight(int width, Options options) {
             if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMaximumHeight(width, getDelegateOptions(options));
            }

            if(isFitToPage(options)) {
                return getScrollViewSize().height;
            } else if(sequenceViewer.graphicsTransformer.isAntialiased()) {
                return isSingleRow() ? Integer.MAX_VALUE : width;
            }

            prepareForPrinting(new Dimension(width, 2), null, options);
            int x = sequenceViewer.layout.getTotalHeight();
            int rows = sequenceViewer.layout.getWrappedRowCount();
            restoreAfterPrinting();
            // A single wrapped row may be printed at any height; with several rows the maximum is
            // the same laid-out total the minimum reports.
            return rows > 1 ? x : Integer.MAX_VALUE;
        }

        private boolean isFitToPage(Options options) {
            return ((SequenceViewerPrintingOptions)options).isPrintCurrentView();
        }


        public int getDefaultHeight(int width, Options options) {
            if(!sequenceViewer.isReady()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getDefaultHeight(width, getDelegateOptions(options));
            }
            if(isFitToPage(options)) {
                return getScrollViewSize().height;
            } else if(width != getDefaultWidth(options) && sequenceViewer.graphicsTransformer.isAntialiased()) {
                return width;
            } else {
                // Clamped into the range from the minimum and maximum queries; the minimum check
                // runs first, so if it exceeds the maximum, the maximum wins. Each of those calls
                // lays the viewer out again.
                int defaultHeight = (int)sequenceViewer.layout.getCanvasBounds(true).getHeight();
                if(defaultHeight < getMinimumHeight(width, options)) {
                    defaultHeight = getMinimumHeight(width, options);
                }
                if(defaultHeight > getMaximumHeight(width, options)) {
                    defaultHeight = getMaximumHeight(width, options);
                }
                return defaultHeight;
            }
        }

        public int getPagesRequired(Dimension prefSize, Options options) {
            if(!sequenceViewer.isReady()) {
                return 1;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getPagesRequired(prefSize, getDelegateOptions(options));
            }

            SequenceViewerGraphicsTransformer transformer = sequenceViewer.graphicsTransformer;
            if (isFitToPage(options)) {
                return 1;
            }
            // The antialiased page count is whatever the transformer's getPreferredWidth returns
            // for this size.
            if(transformer.isAntialiased()) {
                return transformer.getPreferredWidth(prefSize, options);

            } else {

                // Mirrors paintPage so page indices agree: whole wrapped rows per page height, at
                // least 1. Example: page height 700, row height 200 and 7 rows give rowCount 3 and
                // (7 + 2) / 3 = 3 blocks, multiplied by the slices from countPages.
                prepareForPrinting(prefSize, null, options);

                int rowCount = (int) (prefSize.getHeight() / sequenceViewer.layout.getWrappedRowHeight());
                if (rowCount < 1) {
                    rowCount = 1;
                }
                int pages = (sequenceViewer.layout.getWrappedRowCount() + rowCount - 1) / rowCount;


                // With the gutter off the rows do not wrap into blocks, so there is one.
                if (!sequenceViewer.state.config.gutterEnabled.get()) {
                    pages = 1;
                }
                int vertPages = countPages(prefSize);
                int totalPages = pages * vertPages;

                restoreAfterPrinting();

                return totalPages;

            }
        }

        // Viewport plus row header width and column header height, minus the right and bottom
        // border insets; this is the area a current-view print reproduces.
        private Dimension getScrollViewSize() {
            JScrollPane scroll = sequenceViewer.scrollContainer.getScroll();
            Dimension viewportSize = scroll.getViewport().getSize();
            Insets border = scroll.getBorder().getBorderInsets(scroll);
            return new Dimension(viewportSize.width + scroll.getRowHeader().getSize().width - border.right,
                                 viewportSize.height + scroll.getColumnHeader().getSize().height - border.bottom);
        }

        public int print(Graphics2D g, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
            if(!sequenceViewer.isReady()) {
                return Printable.PAGE_EXISTS;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.print(g, pageSize, pageIndex, getDelegateOptions(options));
            }

            Utils.assertEventThread();
            // Reset on each call so a cancel from an earlier job does not end this one; printFlag
            // true switches isRenderTimedOut off.
            canceled = false;
            printFlag = ((SequenceViewerPrintingOptions)options).isSlowRenderCheckDisabled();

            if (isFitToPage(options)) {
                // Current-view printing is a single page.
                if(pageIndex > 0) {
                    return Printable.NO_SUCH_PAGE;
                }
                JScrollPane scroll = sequenceViewer.scrollContainer.getScroll();
                Dimension viewportSize = getScrollViewSize();
                Insets insets = scroll.getBorder().getBorderInsets(scroll);
                Border temp = scroll.getBorder();
                // An empty border with the same insets keeps the layout unchanged while the border
                // itself is not drawn.
                scroll.setBorder(new EmptyBorder(insets));//remove the main borders so they are not printed
                // Only shrinks and centres on the page. Example: page 600x800 and view 1200x400
                // give min(min(0.5, 2.0), 1.0) = 0.5.
                double scale = Math.min(Math.min(pageSize.getWidth() / viewportSize.getWidth(), pageSize.getHeight() / viewportSize.getHeight()), 1.0); //we scale down to fit in page
                g.translate(pageSize.getWidth() / 2, pageSize.getHeight() / 2);
                g.scale(scale, scale);
                g.translate(-viewportSize.getWidth() / 2, -viewportSize.getHeight() / 2);
                g.setClip(insets.left, insets.top, viewportSize.width, viewportSize.height); //clip out any decorations on the viewer that should not be printed
                // Print options and paint override apply only while the scroll pane paints and are
                // cleared right after, together with restoring the original border.
                sequenceViewer.canvas.setPrintingOptions((SequenceViewerPrintingOptions) options);
                sequenceViewer.state.painting.hook.setOverride(((SequenceViewerPrintingOptions) options).getPaintOverride());
                scroll.paint(g);
                sequenceViewer.state.painting.hook.setOverride(null);
                scroll.setBorder(temp);
                sequenceViewer.canvas.setPrintingOptions(null);
                // Undoes the scale but not the two translates.
                g.scale(1.0 / scale, 1.0 / scale);
                return Printable.PAGE_EXISTS;
            }

            // pageSize serves as both viewport and preferred size, so the layout wraps to the
            // page.
            prepareForPrinting(pageSize, pageSize, options);

            int extent = paintPage(painter, sequenceViewer.canvas, sequenceViewer.layout, g, pageSize, pageIndex, (SequenceViewerPrintingOptions) options);

            // State is restored before the cancel check, so a canceled job still leaves the viewer
            // as it was.
            restoreAfterPrinting();

            if (canceled) {
                throw new PrinterException("Canceled");
            }

            return extent;

        }

        @Override
        public Options getOptions(boolean isSavingToFile) {
            // The last argument tells the options whether the layout has any content.
            return new SequenceViewerPrintingOptions(sequenceViewer, isSavingToFile, !sequenceViewer.layout.isEmpty());
        }
    };

    /**
     * Counts slices needed to print a wrapped row vertically: 1 in antialiased mode or when a
     * wrapped row fits the page. Otherwise it walks rows from first to last, starting from the row
     * -1 offset plus the graph height above residues, plus 6 when there is a top graph or no first
     * row. It opens a new page whenever the next row would overflow; the last row counts the graph
     * height below residues.
     */
    private int countPages(Dimension pageSize) {
        if(sequenceViewer.graphicsTransformer.isAntialiased()) {
            return 1;
        }
        double pageBodyHeight = pageSize.getHeight();
        double height = sequenceViewer.layout.getWrappedRowHeight();
        if (height <= pageBodyHeight) {
            return 1;
        }
        int pages = 0;
        int bodyHeight = 0;
        int topBlockHeight = sequenceViewer.layout.getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        bodyHeight = sequenceViewer.layout.getRowOffset(-1) + topBlockHeight;

        int firstRow = sequenceViewer.getFirstRow();
        if (firstRow == -1 || topBlockHeight > 0) {
            bodyHeight += 6;
        }
        for (int row = firstRow; row <= sequenceViewer.getLastRow(); row++) {
            int h;
            if (row == sequenceViewer.getLastRow()) {
                h = sequenceViewer.layout.getGraphHeight(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                h = sequenceViewer.layout.getSequenceRowHeight(row);
            }
            // Example: page height 500, start height 60 and heights 200, 200, 200: 260, then 460,
            // then 660 > 500 opens a page holding 200, and the final non-empty page makes 2.
            if (row > firstRow && bodyHeight > 0 && bodyHeight + h > pageBodyHeight) {
                pages++;
                bodyHeight = h;
            } else {
                bodyHeight += h;
            }
        }
        if (bodyHeight > 0) {
            pages++;
        }
        return pages;
    }

    /**
     * Returns the row that starts slice pageNo by replaying the walk of countPages; it must keep
     * the same rules so slice bounds and page counts agree. Slice 0, and antialiased mode, start
     * at the first row, and a walk ending on page pageNo returns the last row.
     */
    private int findPageStart(Dimension pageSize, int pageNo) {
        if (pageNo == 0 || sequenceViewer.graphicsTransformer.isAntialiased()) {
            return sequenceViewer.getFirstRow();
        }
        double pageBodyHeight = pageSize.getHeight();
        double height = sequenceViewer.layout.getWrappedRowHeight();
        if (height <= pageBodyHeight) {
            return 1;
        }
        int bodyPageCount = 0;
        int bodyHeight = 0;
        int topBlockHeight = sequenceViewer.layout.getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        bodyHeight = sequenceViewer.layout.getRowOffset(-1) + topBlockHeight;

        int firstRow = sequenceViewer.getFirstRow();
        if (firstRow == -1 || topBlockHeight > 0) {
            bodyHeight += 6;
        }
        for (int row = firstRow; row <= sequenceViewer.getLastRow(); row++) {
            int h;
            if (row == sequenceViewer.getLastRow()) {
                h = sequenceViewer.layout.getGraphHeight(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                h = sequenceViewer.layout.getSequenceRowHeight(row);
            }
            if (row > firstRow && bodyHeight > 0 && bodyHeight + h > pageBodyHeight) {
                bodyPageCount++;
                if (bodyPageCount == pageNo) {
                    return row;
                }
                bodyHeight = h;
            } else {
                bodyHeight += h;
            }
        }
        if (bodyHeight > 0) {
            bodyPageCount++;
        }
        if (bodyPageCount == pageNo) {
            return sequenceViewer.getLastRow();
        }
        return bodyPageCount;
    }

    /**
     * True between prepareForPrinting and restoreAfterPrinting; blocks nested preparation and
     * enables the render timeout.
     */
    private boolean printing = false;
    /**
     * Zoom and location before printing, put back afterwards only if printing changed them.
     */
    private double savedZoom = 0.0;
    private SequenceViewerLocations.Location savedLocation;

    private void prepareForPrinting(Dimension pageSize, Dimension overridePreferredSize, Options options) {
        SequenceViewerPrintingOptions printOptions = (SequenceViewerPrintingOptions)options;
        // Preparation cannot nest; every call must be followed by restoreAfterPrinting before the
        // next.
        assert !printing;
        Utils.assertEventThread();

        sequenceViewer.canvas.setPrintingOptions(printOptions);

        sequenceViewer.state.printOptions.labelsOption.set(printOptions.getLabelsOption());
        sequenceViewer.state.printOptions.gridOption.set(printOptions.getGridOption());
        sequenceViewer.state.printOptions.lineOption.set(printOptions.getLineOption());
        sequenceViewer.state.printOptions.shadowOption.set(printOptions.getShadowOption());

        printing = true;
        // Restarts the slow-render clock and re-enables the checks that an earlier timeout
        // switched off.
        startTime = SystemUtilities.currentTimeMillis();
        maxWaitChecks = 1000;
        savedZoom = sequenceViewer.zoomState.zoom;
        savedLocation = sequenceViewer.getLocation();

        savedFlag = sequenceViewer.layout.labelsVisible;
        sequenceViewer.layout.labelsVisible = printOptions.isShowLabels();

        // Captured before the viewport override and refresh below change the layout; paintPage
        // uses this header height and the on-screen visibleRect.
        savedOffset = sequenceViewer.layout.getTopHeaderHeight();
        visibleRect = sequenceViewer.canvas.getVisibleRect();
        sequenceViewer.state.painting.hook.setOverride(printOptions.getPaintOverride());

        // Plain page printing forces wrapped rows; restoreAfterPrinting sets the value back to
        // null.
        if (!printOptions.isPrintCurrentView() && !sequenceViewer.graphicsTransformer.isAntialiased()) {
            sequenceViewer.state.config.gutterEnabled.set(true);
        }

        // Antialiased current-view printing without scaling up is laid out at exactly the
        // on-screen size.
        if(sequenceViewer.graphicsTransformer.isAntialiased() && printOptions.isPrintCurrentView()) {
            if(!printOptions.isScalingUpAllowed()) {
                overridePreferredSize = visibleRect.getSize();
                pageSize = overridePreferredSize;
            }
        }

        sequenceViewer.canvas.overrideViewportAndCanvasSize(pageSize, overridePreferredSize);

        // Refreshes once with the overrides, then freezes automatic refresh so the layout stays
        // fixed until restore.
        sequenceViewer.refresh();
        sequenceViewer.layout.setAutoRefresh(false);

    }

    private void restoreAfterPrinting() {
        assert printing;
        Utils.assertEventThread();
        sequenceViewer.canvas.setPrintingOptions(null);

        sequenceViewer.state.printOptions.labelsOption.set(null);
        sequenceViewer.state.printOptions.gridOption.set(null);
        sequenceViewer.state.printOptions.lineOption.set(null);
        sequenceViewer.state.printOptions.shadowOption.set(null);

        // Undoes each change of prepareForPrinting; the layout is invalidated first so the refresh
        // below rebuilds it at screen size before automatic refresh comes back on.
        sequenceViewer.layout.invalidateLayout(true);
        sequenceViewer.layout.labelsVisible = savedFlag;
        printing = false;
        sequenceViewer.state.config.gutterEnabled.set(null);
        sequenceViewer.state.painting.hook.setOverride(null);
        sequenceViewer.canvas.overrideViewportAndCanvasSize(null, null);
        sequenceViewer.refresh();
        sequenceViewer.layout.setAutoRefresh(true);
        // Zoom and location are restored only when printing changed them.
        if (sequenceViewer.zoomState.zoom != savedZoom || !((sequenceViewer.getLocation().equals(savedLocation)))) {
            sequenceViewer.zoomState.restore(savedZoom, savedLocation);
        }
    }

    /**
     * Replaces the painter used by later page-by-page prints.
     */
    public void setPainter(SequenceViewerPainter newPainter) {
        this.painter = newPainter;
    }

    public ExtendedPrintable getPrintable() {
        return printable;
    }

    /**
     * When true, isRenderTimedOut always answers false; set for each print call from the options.
     */
    private boolean printFlag = false;
    private Rectangle visibleRect;
    private boolean savedFlag;
    private int savedOffset;

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Set when the user cancels in warnSlowRendering; print then throws after restoring the
     * viewer.
     */
    private boolean canceled = false;

    private int maxWaitChecks;
    /**
     * Initialised while maxWaitChecks is still 0, so the first check in isRenderTimedOut reads the
     * clock right away.
     */
    private int waitCounter = maxWaitChecks;
    private long startTime;
    private int slowRenderSeconds = 15;



    /**
     * Reads the clock only on every (maxWaitChecks + 1)th call to keep polling cheap. Example:
     * with 1000, a call finding the counter at 0 resets it to 1000 and compares the time; past 15
     * seconds it answers true once and sets maxWaitChecks to 0, stopping checks until the next
     * prepareForPrinting.
     */
    public boolean isRenderTimedOut() {
        if(canceled || !printing || printFlag) {
            return false;
        }

        if(maxWaitChecks > 0 && waitCounter-- == 0) {
            waitCounter = maxWaitChecks;
            // 15 seconds gives a limit of startTime plus 15000 milliseconds.
            if (SystemUtilities.currentTimeMillis() > startTime + slowRenderSeconds * 1000) {
                this.maxWaitChecks = 0; //we turn off the render checks
                return true;
            }
        }
        return false;
    }

    /**
     * Only filterable parameters are skipped: when the display filter hides everything, or when it
     * is filtering and excludes -1.0.
     */
    public boolean shouldSkipPaint(SequenceViewerPainter.PaintParameters params) {
        if (params.filterable) {
            if (sequenceViewer.displayFilter.hidesAll()) {
                return true;
            }
            if (sequenceViewer.displayFilter.isFiltering()) {
                if (sequenceViewer.displayFilter.excludes(-1.0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Warn the user that rendering is slow, especially if they are exporting PDFs or SVGs
     * @param percentComplete a fraction between 0.0 and 1.0 indicating how much has been completed, or negative if unknown
     * @return true if the user has decided to cancel
     */
    public boolean warnSlowRendering(double percentComplete) {
        // Asks only while under 80% done, unknown negative progress included; at 0.8 or more it
        // returns false without a dialog.
        if(percentComplete < 0.8) {
            String warning = "<html>It is taking a while to render this image. ";
            if(percentComplete >= 0) {
                // Example: 0.35 is shown as 35%.
                warning += String.format("It is approximately %d%% complete after " + slowRenderSeconds + " seconds. ", (int) (percentComplete * 100));
            }
            warning += "<br><br>Do you want to continue waiting? " +
                        "If you continue, Geneious will become unresponsive until rendering has completed." +
                        "<br><br>Note - if you are saving a PDF or SVG image, you'll probably find saving as a PNG much faster.";
            DebugLog.info(warning);
            // Cancel sets canceled so print throws; continuing logs the warning and reports an
            // incident.
            if(!Dialogs.showContinueCancelDialog(warning, "Slow rendering", null, Dialogs.DialogIcon.WARNING)) {
                canceled = true;
                return true;
            } else {
                DebugLog.warning("Continuing anyway despite warning: " + warning);
                TalkbackIncidentFactory.reportIncident("PotentialHangWhenSavingToImage");
            }
        }

        return false;
    }

    public boolean isPrinting() {
        return printing;
    }
}
