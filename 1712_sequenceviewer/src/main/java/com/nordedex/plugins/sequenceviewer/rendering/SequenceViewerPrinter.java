/*
 * Prints or exports the sequence viewer through an ExtendedPrintable that tries, in order, a fixed
 * fallback when the viewer has no extended printable, a delegate printable taken from the options,
 * a paint of the scroll pane as shown on screen, or a temporary print layout painted one page at a
 * time by the painter. prepareForPrint saves the viewer's zoom, centre location, ruler flag, top
 * margin and visible rectangle, then applies print fonts, sizes and options and recalculates the
 * layout. restoreState undoes this, and asserts on the printing flag check that the two calls
 * alternate. The number of pages is vertical pages of whole rows times the slices a too-tall row
 * is cut into. hasTimedOut, isInterrupted and confirmSlowRender are polled during painting, and a
 * cancel there makes print throw a PrinterException.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.debug.DebugLog;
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
import java.awt.print.PrinterException;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Handles printing of the SequenceViewer
 *
 */
public final class SequenceViewerPrinter {

    /**
     * The printer reads and temporarily changes this viewer's controls, layout, canvas and zoom
     * while measuring and printing.
     */
    private SequenceViewerManager viewer;
    /**
     * Supplied through setPainter. paintPage calls paint on it once for each region it draws.
     */
    private SequenceViewerPainter painter;

    /**
     * Values captured by prepareForPrint: the ruler-space flag that restoreState puts back, the
     * top margin used as the vertical scroll baseline, and the on-screen visible rectangle that
     * visible-region printing renders.
     */
    private boolean savedFlag;
    private int savedOffset;
    private Rectangle savedVisibleRect;

    /**
     * Only the viewer is set here; the painter comes later through setPainter.
     */
    public SequenceViewerPrinter(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Paints the given page
     * @param g2d Graphics object to paint to.
     * @param pageRect Section of the printable area to paint on (1st page).
     * @param pageNumber The 0 based page number to paint.
     * @return Printable.PAGE_EXISTS, or Printable.NO_SUCH_PAGE if the page is out of range
     */
    private int paintPage(final SequenceViewerPainter painter, final SequenceCanvas canvas, final CanvasLayout layout, final Graphics2D g2d, final Dimension pageRect, int pageNumber, SequenceViewerPrintingOptions options) {
        // Both margins are zero but still feed the translate and layout rectangle, so a non-zero
        // margin would move the content and its layout box together.
        final double marginLeft = 0;
        final double marginTop = 0;

        final double pageWidth = pageRect.getWidth();
        double pageHeight = pageRect.getHeight();

        final boolean printVisibleRegionOnly = options.isPrintVisibleRegionOnly();

        final double rowHeight = layout.getScaledRowHeight();

        // Only whole rows go on a page. For example, a 500-unit page with 120-unit rows gives 4
        // rows and a printed height of 480. A row taller than the page still gets 1, and
        // countPages then splits it across several pages.
        int rowsPerPage = (int) (pageHeight/rowHeight);
        if(rowsPerPage < 1) {
            rowsPerPage = 1;
        }

        double printedPageHeight = rowsPerPage * rowHeight;

        // Ceiling division of rows by rows per page: 10 rows at 4 per page gives (10+3)/4 = 3
        // vertical pages.
        int maxVerticalPages = (layout.getRowCount()+rowsPerPage-1)/rowsPerPage;
        // Unwrapped layouts, visible-region printing and fractional positioning all place the
        // whole layout on a single vertical page.
        if(!viewer.controls.layoutOptions.wrapOption.getValue() || printVisibleRegionOnly || viewer.graphicsTransformer.supportsFractionalPositioning()) {
            maxVerticalPages = 1;
        }

        int maxHorizontalPages = countPages(pageRect);

        // Pages are numbered from 0 across both directions. With 3 vertical and 2 horizontal
        // pages, pages 0 to 5 exist and page 6 gets NO_SUCH_PAGE.
        if(pageNumber >= maxVerticalPages*maxHorizontalPages) {
            return Printable.NO_SUCH_PAGE;
        }

        g2d.translate(marginLeft, marginTop);

        SequenceViewerGraphicsTransformer transformer = viewer.graphicsTransformer;
        Rectangle2D.Double layoutRegion = new Rectangle2D.Double(marginLeft, marginTop, pageWidth, pageHeight);
        Rectangle renderRegion = new Rectangle((int)pageRect.getWidth(), (int)pageRect.getHeight());
        AffineTransform affineTransform = null;
        // The transformer maps layout coordinates onto the page. Mapping the page corners back
        // through its inverse gives the layout area that falls on the page, which becomes the
        // render region handed to the painter.
        if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
            affineTransform = transformer.getTransformFor(printVisibleRegionOnly ? savedVisibleRect : null, layoutRegion);

            AffineTransform invertedTransform;
            try {
                invertedTransform = affineTransform.createInverse();
            } catch (NoninvertibleTransformException e) {
                // A transform that cannot be inverted leaves no way to find the render region, so
                // it is rethrown as an unchecked exception.
                throw new RuntimeException(e);
            }

            Point2D upperLeft = invertedTransform.transform(renderRegion.getBounds().getLocation(), null);
            Point2D lowerRight = invertedTransform.transform(new Point2D.Double(renderRegion.getMaxX(), renderRegion.getMaxY()), null);
            renderRegion = new Rectangle((int)upperLeft.getX(), (int)upperLeft.getY(), (int)(lowerRight.getX() - upperLeft.getX()), (int)(lowerRight.getY()-upperLeft.getY()));
            // When printing the visible region to a printer, the height is capped to the saved
            // visible rectangle's aspect ratio and the region is centred vertically. For example,
            // with a saved 800x400 rectangle and a render width of 1600, maxHeight is 800. A
            // height of 1000 shrinks to 800 and y moves down by 100.
            if (printVisibleRegionOnly && !options.isSavingToFile()) {
                int maxHeight = (int)(savedVisibleRect.getHeight() * (renderRegion.getWidth()/savedVisibleRect.getWidth()));
                if(renderRegion.getHeight() > maxHeight) {
                    int heightDifference = renderRegion.height-maxHeight;
                    renderRegion.height = maxHeight;
                    renderRegion.y += heightDifference/2;
                }
            }

            g2d.transform(affineTransform);
        }
        else if(printVisibleRegionOnly) {
            renderRegion = savedVisibleRect;
            if(!options.isSavingToFile()) {
                double width = renderRegion.getWidth();
                double height = renderRegion.getHeight();
                double zoom = Math.min(1, Math.min(layoutRegion.getWidth()/width, layoutRegion.getHeight()/height));
                AffineTransform scaleTransform = new AffineTransform();
                scaleTransform.scale(zoom, zoom);
                scaleTransform.translate(Math.max((layoutRegion.getWidth()-width)/2,0), 0);
                g2d.transform(scaleTransform);
            }

        }

        //if there is more than one horizontal page then only show part of the page, adjust clipping
        if(maxHorizontalPages > 1 && !printVisibleRegionOnly) {
            int horizontalPageToPaint = pageNumber%maxHorizontalPages;
            pageNumber /= maxHorizontalPages;
            // pageStartIndex returns the sequence index where each slice begins, and getRowTop
            // turns that index into a y position for clipping.
            int firstRowOnPage = pageStartIndex(pageRect, horizontalPageToPaint);
            int firstRowOnNextPage = pageStartIndex(pageRect, horizontalPageToPaint+1);
            int clipTop = layout.getRowTop(firstRowOnPage);
            // The first slice starts at the very top, so anything above the first sequence row is
            // included.
            if(horizontalPageToPaint == 0) {
                clipTop = 0;
            }

            // Later slices shift the drawing up so the slice starts at the page top. The render
            // region moves down by the same amount so the painter draws that part, and everything
            // above clipTop is clipped away.
            if(horizontalPageToPaint > 0) {
                g2d.translate(0,  -clipTop);
                renderRegion.translate(0, clipTop);
                g2d.clipRect(0, clipTop, 999999,999999);
            }

            // Every slice except the last is clipped just above the row top of the next slice's
            // first sequence; the -1 keeps that row's first line off this page.
            if(horizontalPageToPaint < maxHorizontalPages-1) {
                g2d.clipRect(0, clipTop, 999999, viewer.layout.getRowTop(firstRowOnNextPage)-clipTop-1);
            }

        }
        // Moves up by the height of all earlier vertical pages. The render region moves down to
        // match only without fractional positioning, because with it there is only one vertical
        // page.
        g2d.translate(0, -pageNumber*(printedPageHeight));
        if(!viewer.graphicsTransformer.supportsFractionalPositioning() && !printVisibleRegionOnly) {
            renderRegion.translate(0, (int)(pageNumber*printedPageHeight));
        }
        // Each vertical page covers charactersPerLine*rowsPerPage characters. For example, at 60
        // per line and 4 rows per page, page 2 covers characters 480 to 719. Visible-region
        // printing passes -1 for both instead of a range.
        final int fromCharacter = printVisibleRegionOnly ? -1 : layout.charactersPerLine*pageNumber*rowsPerPage;
        final int toCharacter = printVisibleRegionOnly ? -1 : fromCharacter + layout.charactersPerLine*rowsPerPage-1;
        final Rectangle paintRegion = renderRegion;
        final boolean includeRuler = options.isPrintRuler();
        final boolean showFullNames = options.isPrintFullNames();
        final AffineTransform finalAffineTransform = affineTransform;



        // Painting runs through ThreadUtilities.invokeNowOrWait. The canvas has double buffering
        // switched off while painting to the print graphics and switched back on afterwards.
        ThreadUtilities.invokeNowOrWait(new Runnable() { public void run() {
            canvas.setDoubleBuffered(false);

            final int LEFT = layout.getLeftMargin();
            final int TOP = layout.getTopMargin();
            // How far the transformer's origin lies from the layout's left margin and from the top
            // margin saved before printing. Only visible-region printing without fractional
            // positioning uses these, to line up non-sticky regions with the screen.
            int xOffset = viewer.graphicsTransformer.getOriginX() - layout.getLeftMargin();
            int yOffset = viewer.graphicsTransformer.getOriginY() - savedOffset;

            // By default every region is painted in one pass. Visible-region printing without
            // fractional positioning paints each region on its own so the sticky parts stay in
            // place: the left and main parts when wrapped, and also the top-left corner and top
            // strip when unwrapped.
            Iterable<SequenceViewerPainter.PaintParameters.Region> regionsToRender = Arrays.asList(SequenceViewerPainter.PaintParameters.Region.ALL);

            boolean fractional = viewer.graphicsTransformer.supportsFractionalPositioning();
            if(!fractional && printVisibleRegionOnly) {
                if(viewer.controls.layoutOptions.wrapOption.getValue()) {
                    regionsToRender = Arrays.asList(SequenceViewerPainter.PaintParameters.Region.LEFT, SequenceViewerPainter.PaintParameters.Region.MAIN);
                }
                else {
                    regionsToRender = Arrays.asList(SequenceViewerPainter.PaintParameters.Region.TOP_LEFT, SequenceViewerPainter.PaintParameters.Region.TOP, SequenceViewerPainter.PaintParameters.Region.LEFT, SequenceViewerPainter.PaintParameters.Region.MAIN);
                }
            }

            for (SequenceViewerPainter.PaintParameters.Region region : regionsToRender) {
                Rectangle region1 = paintRegion;
                // The clip is saved so it can be restored after each region, which stops clips
                // from earlier regions from cutting off later ones.
                Shape clipping = g2d.getClip();
                int xTranslation = 0;
                int yTranslation = 0;
                if(printVisibleRegionOnly) {
                    if(fractional) {
                        g2d.clipRect(region1.x, region1.y, region1.width, region1.height);
                    }
                    else {
                        // Regions that stick to the left or top are not translated, and their
                        // rectangle is moved by the margin and scroll offset instead. Other
                        // regions are translated by margin minus offset. Each region is clipped to
                        // its own band: from 0 to the margin for sticky sides, or from the margin
                        // onward for the others.
                        xTranslation = region.sticksToLeft ? 0 : LEFT - xOffset;
                        yTranslation = region.sticksToTop ? 0 : TOP - yOffset;
                        region1 = new Rectangle(region.sticksToLeft ? region1.x - LEFT - xOffset : region1.x, region.sticksToTop ? region1.y - TOP - yOffset : region1.y, region.sticksToLeft ? region1.width - LEFT : region1.width, region.sticksToTop ? region1.height - TOP : region1.height);
                        g2d.clipRect(region.sticksToLeft ? 0 : LEFT, region.sticksToTop ? 0 : TOP, region.sticksToLeft ? LEFT : region1.width, region.sticksToTop ? TOP : region1.height);
                    }
                }
                g2d.translate(xTranslation, yTranslation);

                SequenceViewerPainter.PaintParameters parameters = new SequenceViewerPainter.PaintParameters(
                        g2d, true, fromCharacter, toCharacter, false,
                        false, region1, paintRegion, includeRuler, showFullNames, includeRuler,
                        false, false, options.isHighlightingShown(), options.isGraphsShown(), region, finalAffineTransform);
                painter.paint(parameters);

                // Undoing the translation and clip returns g2d to the same state for the next
                // region.
                g2d.translate(-xTranslation, -yTranslation);
                g2d.setClip(clipping);
            }

            canvas.setDoubleBuffered(true);
        }});

        return Printable.PAGE_EXISTS;
    }

    /**
     * Each size query falls through the same chain: 100 when the viewer has no extended printable,
     * then the delegate from the options, then the viewport size for visible-region printing, then
     * fixed or transformer-based values for fractional positioning, and otherwise a value measured
     * from the layout.
     */
    ExtendedPrintable printable = new ExtendedPrintable() {
        private int preferredWidth(Options options) {
            // The canvas's preferred width plus the left margin minus the right margin plus 1. The
            // names width is added only when full names are printed.
            int width = viewer.canvas.getPreferredSize().width+viewer.layout.getLeftMargin()- viewer.layout.rightMargin+1;
            if (((SequenceViewerPrintingOptions)options).isPrintFullNames()) {
                width += viewer.names.getNamesWidth();
            }
            return width;
        }

        // A wrapped layout with more than one row has no fixed width, so this returns 0. Callers
        // turn 0 into 10 for the minimum and Integer.MAX_VALUE for the maximum.
        private int wrappedWidth(Options options) {
            if(viewer.controls.layoutOptions.wrapOption.getValue() && viewer.layout.getRowCount() != 1) {
                return 0;
            }
            else {
                return preferredWidth(options);
            }
        }

        private ExtendedPrintable getDelegatePrintable(Options options) {
            return ((SequenceViewerPrintingOptions)options).getDelegatePrintable();
        }

        private Options getDelegateOptions(Options options) {
            return ((SequenceViewerPrintingOptions)options).getDelegateOptions();
        }

        // Without fractional positioning, the minimum is the preferred width for unwrapped or
        // single-row layouts and 10 when wrapped rows can reflow.
        public int getMinimumWidth(Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMinimumWidth(getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().width;
            }
            else if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
                return 10;
            }
            else {
                int width = wrappedWidth(options);
                return width != 0 ? width : 10;
            }
        }

        public int getMaximumWidth(Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMaximumWidth(getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().width;
            }
            else if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
                return Integer.MAX_VALUE;
            }
            else {
                int width = wrappedWidth(options);
                return width != 0 ? width : Integer.MAX_VALUE;
            }
        }

        public int getDefaultWidth(Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getDefaultWidth(getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().width;
            }
            else if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
                // Uses the width of the layout's printable bounds as the default for fractional
                // positioning.
                return (int) viewer.layout.getPrintableBounds(true).getWidth();
            }
            else {
                return preferredWidth(options);
            }
        }

        private boolean allowsOutsideText() {
            return ((AnnotationTextLocation) viewer.controls.annotationControls.textLocationOption.getValue()).isOutside();
        }

        public int getMinimumHeight(int width, Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMinimumHeight(width, getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().height;
            }
            else if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
                // When annotation text cannot be placed outside, the minimum height equals the
                // width, giving a square. Otherwise it is 10.
                return allowsOutsideText() ? 10 : width;
            }
            else {
                // Lays out the viewer at the given width on a two-unit-tall page, reads the full
                // layout height, then restores the viewer.
                prepareForPrint(new Dimension(width,2), null, options);

                int height = viewer.layout.getLayoutHeight();
                restoreState();
                return height;
            }
        }

        public int getMaximumHeight(int width, Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getMaximumHeight(width, getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().height;
            }
            else if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
                return allowsOutsideText() ? Integer.MAX_VALUE : width;
            }
            else {
                prepareForPrint(new Dimension(width,2), null, options);

                int height = viewer.layout.getLayoutHeight();
                int rowCount = viewer.layout.getRowCount();
                restoreState();
                // A single row can stretch without limit, while several rows are capped at the
                // measured layout height.
                if(rowCount > 1) {
                    return height;
                }
                return Integer.MAX_VALUE;
            }
        }

        private boolean isVisibleRegionOnly(Options options) {
            return ((SequenceViewerPrintingOptions)options).isPrintVisibleRegionOnly();
        }

        public int getDefaultHeight(int width, Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 100;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getDefaultHeight(width, getDelegateOptions(options));
            }
            else if(isVisibleRegionOnly(options)) {
                return getViewportSize().height;
            }
            else if(width == getDefaultWidth(options) || !viewer.graphicsTransformer.supportsFractionalPositioning()) {
                int height = (int) viewer.layout.getPrintableBounds(true).getHeight();
                if(height < getMinimumHeight(width, options)) {
                    height = getMinimumHeight(width, options);
                }
                if(height > getMaximumHeight(width, options)) {
                    height = getMaximumHeight(width, options);
                }
                return height;
            }
            else {
                return width;
            }
        }

        /**
         * Calculates the number of pages that will be painted.
         *
         * @return The number of pages that will be painted.
         */
        public int getPagesRequired(Dimension dimensions, Options options) {
            if(!viewer.hasExtendedPrintable()) {
                return 1;
            }
            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.getPagesRequired(dimensions, getDelegateOptions(options));
            }
            else {
                SequenceViewerGraphicsTransformer transformer = viewer.graphicsTransformer;
                if(isVisibleRegionOnly(options)) {
                    return 1;
                }
                else if(transformer.supportsFractionalPositioning()) {
                    // Under fractional positioning the page count comes from the transformer's
                    // calcRequiredWidth for these dimensions.
                    return transformer.calcRequiredWidth(dimensions, options);
                }
                else {
                    prepareForPrint(dimensions, null, options);

                    // Repeats paintPage's row arithmetic on the same prepared layout, so the count
                    // here matches the pages paintPage reports as existing. For example, 10 rows
                    // at 4 per page with 2 slices gives 3*2 = 6.
                    int rowsPerPage = (int)(dimensions.getHeight()/viewer.layout.getScaledRowHeight());
                    if(rowsPerPage < 1) {
                        rowsPerPage = 1;
                    }

                    int pagesPerLayout = (viewer.layout.getRowCount()+rowsPerPage-1)/rowsPerPage;
                    if(!viewer.controls.layoutOptions.wrapOption.getValue()) {
                        pagesPerLayout = 1;
                    }

                    int pagesRequired = pagesPerLayout*countPages(dimensions);
                    restoreState();
                    return pagesRequired;
                }
            }
        }

        // The viewport plus the row header's width and the column header's height, minus the right
        // and bottom border insets. This matches the area painted in visible-region mode.
        private Dimension getViewportSize() {
            JScrollPane scroll = viewer.panel.getScroll();
            Dimension viewport = scroll.getViewport().getSize();
            Insets insets = scroll.getBorder().getBorderInsets(scroll);
            return new Dimension(viewport.width + scroll.getRowHeader().getSize().width-insets.right, viewport.height + scroll.getColumnHeader().getSize().height-insets.bottom);
        }

        /**
         * @param g2d graphics object to print to
         * @param pageNumber page to print (0 based)
         * @throws java.awt.print.PrinterException if printing was canceled
         */
        public int print(Graphics2D g2d, Dimension pageRect, int pageNumber, Options options) throws PrinterException {
            if(!viewer.hasExtendedPrintable()) {
                return Printable.PAGE_EXISTS;
            }

            ExtendedPrintable delegate = getDelegatePrintable(options);
            if(delegate != null) {
                return delegate.print(g2d, pageRect, pageNumber, getDelegateOptions(options));
            }

            Utils.checkThread();
            // Clears any earlier cancel. cancelled comes from the timeout-disabled option, and
            // while it is true hasTimedOut never reports a timeout.
            canceled = false;
            cancelled = ((SequenceViewerPrintingOptions)options).isTimeoutDisabled();
            // Visible-region printing has exactly one page and paints the scroll pane itself,
            // scaled and centred.
            if(isVisibleRegionOnly(options)) {
                if(pageNumber > 0) {
                    return Printable.NO_SUCH_PAGE;
                }
                JScrollPane scroll = viewer.panel.getScroll();
                Dimension viewport = getViewportSize();
                Insets insets = scroll.getBorder().getBorderInsets(scroll);
                Border border = scroll.getBorder();
                // An empty border with the same insets keeps the contents in place while the real
                // border is left undrawn. The original border is put back after painting.
                scroll.setBorder(new EmptyBorder(insets));
                // Fits the viewport to the page but never enlarges it. For example, an 800x600
                // viewport on a 400x600 page gives min(0.5, 1, 1) = 0.5. The translate, scale and
                // translate sequence centres the scaled viewport on the page.
                double zoom = Math.min(Math.min(pageRect.getWidth()/viewport.getWidth(), pageRect.getHeight()/viewport.getHeight()),1);
                g2d.translate(pageRect.getWidth()/2.0,pageRect.getHeight()/2.0);
                g2d.scale(zoom, zoom);
                g2d.translate(-viewport.getWidth()/2.0,-viewport.getHeight()/2.0);
                g2d.setClip(insets.left, insets.top, viewport.width, viewport.height);
                viewer.canvas.setPrintingOptions((SequenceViewerPrintingOptions)options);
                viewer.controls.blackBoxControls.blackBoxOption.setValue(((SequenceViewerPrintingOptions) options).isShowingBlackBoxes());
                scroll.paint(g2d);
                viewer.controls.blackBoxControls.blackBoxOption.setValue(null);
                scroll.setBorder(border);
                viewer.canvas.setPrintingOptions(null);
                g2d.scale(1/zoom, 1/zoom);
            }
            else {
                // The page size serves as both the viewport and the canvas size. The viewer is
                // restored before checking canceled, so a cancel raised during painting still
                // leaves the viewer restored before the exception is thrown.
                prepareForPrint(pageRect, pageRect, options);

                int pageResult = paintPage(painter, viewer.canvas, viewer.layout, g2d, pageRect, pageNumber, (SequenceViewerPrintingOptions) options);

                restoreState();
                if(canceled) {
                    throw new PrinterException("Canceled");
                }
                return pageResult;
            }
            return Printable.PAGE_EXISTS;
        }

        public Options getOptions(boolean forSavingFile) {
            // The last argument is the negation of whether the ruler is currently visible.
            return new SequenceViewerPrintingOptions(viewer, forSavingFile, !viewer.layout.isRulerVisible());
        }
    };


    /**
     * Counts how many slices one row is cut into when it is taller than the page; the result is 1
     * with fractional positioning or when a row fits. Slices start with the space above the first
     * sequence row plus the graphs above residues, then add each sequence's gap above. The extra
     * index equal to the sequence count stands for the graphs below residues. For example, with a
     * 100-unit page, a start of 30 and heights 50, 50, 40: 30+50=80 fits, 80+50 overflows and
     * begins slice 2 at 50, 50+40=90 fits, giving 2 slices.
     */
    private int countPages(final Dimension pageRect) {
        if(viewer.graphicsTransformer.supportsFractionalPositioning()) {
            return 1;
        }
        final double pageHeight = pageRect.getHeight();

        if(viewer.layout.getScaledRowHeight() <= pageHeight) {
            return 1;
        }

        int pageCount = 0;
        int spaceLeft = 0;

        final int annotationHeight = viewer.layout.getGraphSize(SequenceGraph.Location.ABOVE_RESIDUES);
        spaceLeft = viewer.layout.getRowTop(-1)+annotationHeight;
        int firstSequence = viewer.getMinimumSequenceNumber();
        // Six extra units are reserved when the first sequence number is -1 or there are graphs
        // above the residues.
        if(firstSequence == -1 || annotationHeight > 0) {
            spaceLeft += 6;
        }

        for (int sequenceIndex=firstSequence; sequenceIndex <= viewer.getSequenceCount(); sequenceIndex++) {
            int sequenceHeight;
            if (sequenceIndex == viewer.getSequenceCount()) {
                sequenceHeight = viewer.layout.getGraphSize(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                sequenceHeight = viewer.layout.getRowGapAbove(sequenceIndex);
            }
            // A new slice begins only after the first sequence and only when the current one holds
            // something, so a single oversized sequence still stays on one slice.
            if(sequenceIndex > firstSequence && spaceLeft > 0 && spaceLeft+sequenceHeight > pageHeight) {
                pageCount++;
                spaceLeft = sequenceHeight;
            }
            else {
                spaceLeft += sequenceHeight;
            }
        }

        if (spaceLeft > 0) {
            pageCount++;
        }

        return pageCount;
    }

    /**
     * Repeats countPages' walk but returns the sequence index where slice pageToFind begins; slice
     * 0 starts at the minimum sequence number. With the numbers from countPages, slice 1 starts at
     * the second sequence, where the overflow happened. When the rows fit the page it returns 1.
     */
    private int pageStartIndex(final Dimension pageRect, int pageToFind) {
        if(pageToFind == 0 || viewer.graphicsTransformer.supportsFractionalPositioning()) {
            return viewer.getMinimumSequenceNumber();
        }
        final double pageHeight = pageRect.getHeight();

        if(viewer.layout.getScaledRowHeight() <= pageHeight) {
            return 1;
        }

        int pageCount = 0;
        int spaceLeft = 0;

        final int annotationHeight = viewer.layout.getGraphSize(SequenceGraph.Location.ABOVE_RESIDUES);
        spaceLeft = viewer.layout.getRowTop(-1)+annotationHeight;
        int firstSequence = viewer.getMinimumSequenceNumber();
        if(firstSequence == -1 || annotationHeight > 0) {
            spaceLeft += 6;
        }

        for (int sequenceIndex=firstSequence; sequenceIndex <= viewer.getSequenceCount(); sequenceIndex++) {
            int sequenceHeight;
            if (sequenceIndex == viewer.getSequenceCount()) {
                sequenceHeight = viewer.layout.getGraphSize(SequenceGraph.Location.BELOW_RESIDUES);
            } else {
                sequenceHeight = viewer.layout.getRowGapAbove(sequenceIndex);
            }
            if(sequenceIndex > firstSequence && spaceLeft > 0 && spaceLeft+sequenceHeight > pageHeight) {
                pageCount++;
                if(pageCount == pageToFind) {
                    return sequenceIndex;
                }
                spaceLeft = sequenceHeight;
            }
            else {
                spaceLeft += sequenceHeight;
            }
        }

        if (spaceLeft > 0) {
            pageCount++;
        }

        // A request for the trailing slice, counted after the loop, returns the sequence count;
        // any other unmatched request returns the slice count itself.
        if(pageCount == pageToFind) {
            return viewer.getSequenceCount();
        }

        return pageCount;
    }

    /**
     * True between prepareForPrint and restoreState. The asserts in both methods and hasTimedOut
     * depend on it.
     */
    private boolean printing = false;

    /**
     * The zoom and centre location from before printing. restoreState reapplies them only when the
     * print layout changed either one.
     */
    private double savedZoom = 0;
    private SequenceViewerLocations.Location savedLocation;

    /**
     * Sets the print options and fonts, marks printing and starts the timeout clock. It then saves
     * the zoom, location, ruler flag, top margin and visible rectangle before anything resizes the
     * canvas, so the saved values reflect the screen. Paged printing without fractional
     * positioning forces wrapping. Finally it overrides the sizes, refreshes the display and
     * recalculates the layout. Every caller pairs it with restoreState.
     */
    private void prepareForPrint(Dimension pageRect, Dimension canvasSize, Options options) {
        SequenceViewerPrintingOptions printingOptions = (SequenceViewerPrintingOptions)options;
        assert !printing;
        Utils.checkThread();
        viewer.canvas.setPrintingOptions(printingOptions);


        viewer.controls.printState.annotationFont.setValue(printingOptions.getAnnotationFontSize());
        viewer.controls.printState.baseNumbersFont.setValue(printingOptions.getBaseNumbersFontSize());
        viewer.controls.printState.sequenceNamesFont.setValue(printingOptions.getSequenceNamesFontSize());
        viewer.controls.printState.basesFont.setValue(printingOptions.getBasesFontSize());

        printing = true;

        // Restarts the clock that hasTimedOut compares against warningDelaySeconds, and sets the
        // number of calls between clock reads.
        startTimeMillis = SystemUtilities.currentTimeMillis();
        checkIntervalMs = 1000;

        savedZoom = viewer.zoom.zoomLevel;
        savedLocation = viewer.getCenterLocation();

        savedFlag = viewer.layout.showRulerSpace;
        viewer.layout.showRulerSpace = printingOptions.isPrintFullNames();
        savedOffset = viewer.layout.getTopMargin();
        savedVisibleRect = viewer.canvas.getVisibleRect();

        viewer.controls.blackBoxControls.blackBoxOption.setValue(printingOptions.isShowingBlackBoxes());

        if (!printingOptions.isPrintVisibleRegionOnly() && !viewer.graphicsTransformer.supportsFractionalPositioning()) {
            viewer.controls.layoutOptions.wrapOption.setValue(true);
        }
        // Visible-region printing to a printer under fractional positioning sizes both the
        // viewport and the canvas to the on-screen visible rectangle, so the print layout matches
        // what is shown.
        if(viewer.graphicsTransformer.supportsFractionalPositioning() && printingOptions.isPrintVisibleRegionOnly() && !printingOptions.isSavingToFile()) {
            pageRect = savedVisibleRect.getSize();
            canvasSize = pageRect;
        }
        viewer.canvas.overrideViewportAndCanvasSize(pageRect, canvasSize);
        viewer.refreshDisplay();

        viewer.layout.recalculateLayout(false);
    }

    /**
     * Reverses prepareForPrint. Font metrics are updated after the print fonts are cleared and
     * before the layout is recalculated, so the layout is measured with the screen fonts. Zoom and
     * location are restored last, after the layout has its screen size again.
     */
    private void restoreState() {
        assert printing;
        Utils.checkThread();
        viewer.canvas.setPrintingOptions(null);

        viewer.controls.printState.annotationFont.setValue(null);
        viewer.controls.printState.baseNumbersFont.setValue(null);
        viewer.controls.printState.sequenceNamesFont.setValue(null);
        viewer.controls.printState.basesFont.setValue(null);
        viewer.layout.updateFontMetrics(true);

        viewer.layout.showRulerSpace = savedFlag;
        printing = false;
        viewer.controls.layoutOptions.wrapOption.setValue(null);

        viewer.controls.blackBoxControls.blackBoxOption.setValue(null);
        viewer.canvas.overrideViewportAndCanvasSize(null, null);
        viewer.refreshDisplay();

        viewer.layout.recalculateLayout(true);

        if(viewer.zoom.zoomLevel != savedZoom || !viewer.getCenterLocation().equals(savedLocation)) {
            viewer.zoom.setZoomAndLocation(savedZoom, savedLocation);
        }
    }

    public void setPainter(SequenceViewerPainter painter) {
        this.painter = painter;
    }

    public ExtendedPrintable getPrintable() {
        return printable;
    }

    /**
     * When true, hasTimedOut always returns false.
     */
    private boolean cancelled = false;
    /**
     * Set when the user declines to keep waiting in confirmSlowRender; print then throws
     * "Canceled".
     */
    private boolean canceled = false;
    /**
     * How many hasTimedOut calls pass between clock reads. Zero stops further reads until the next
     * prepareForPrint.
     */
    private int checkIntervalMs;
    private int checkCountdown = checkIntervalMs;
    private long startTimeMillis;
    private int warningDelaySeconds = 15;

    public boolean isCanceled() {
        return canceled;
    }

   /**
    * Counts calls down and reads the clock only when the count passes zero. With an interval of
    * 1000, that is one read in every 1001 calls. Once more than warningDelaySeconds have passed it
    * returns true once and sets the interval to 0, so the warning is raised at most once per
    * print.
    */
   public boolean hasTimedOut() {
       if(canceled || !printing || cancelled) {
           return false;
       }
       if(checkIntervalMs > 0 && checkCountdown-- == 0) {
            checkCountdown = checkIntervalMs;
            if(SystemUtilities.currentTimeMillis() > startTimeMillis + warningDelaySeconds*1000) {
                checkIntervalMs = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Interrupts painting for printing or image saving when the clipboard is busy, or when it is
     * rendering and isStale(-1) reports true.
     */
    public boolean isInterrupted(SequenceViewerPainter.PaintParameters parameters) {
        if(parameters.printingOrSavingImage) {
            if(viewer.clipboard.isBusy()) {
                return true;
            }
            if(viewer.clipboard.isRendering()) {
                if(viewer.clipboard.isStale(-1)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the user only while progress is below 0.8. For example, 0.42 reads "approximately 42%
     * complete after 15 seconds", and negative progress leaves the percentage out. Declining sets
     * canceled and returns true. Continuing logs a warning, reports an incident and returns false,
     * as does any progress of 0.8 or more.
     */
    public boolean confirmSlowRender(double progress) {
        if(progress < 0.8) {
            String message = "<html>It is taking a while to render this image. ";
            if(progress >= 0) {
                message += String.format("It is approximately %d%% complete after "+warningDelaySeconds+" seconds. ", (int)(progress*100));
            }
            message += "<br><br>Do you want to continue waiting? If you continue, Geneious will become unresponsive until rendering has completed.<br><br>Note - if you are saving a PDF or SVG image, you'll probably find saving as a PNG much faster.";
            DebugLog.info(message);
            if(!Dialogs.showContinueCancelDialog(message, "Slow rendering", null, Dialogs.DialogIcon.WARNING)) {
                canceled = true;
                return true;
            }
            DebugLog.warning("Continuing anyway despite warning: " + message);
            TalkbackIncidentFactory.reportIncident("PotentialHangWhenSavingToImage");
        }
        return false;
    }

    public boolean isPrinting() {
        return printing;
    }
}
