/*
 * Works out the sequence viewer's geometry: font sizes, the character width for a zoom, characters
 * per line, row heights and offsets, the content size, and the zoom range. applyZoom sets the
 * width-dependent fields (characterWidth, fontSize, charactersPerLine, trackWidth, rowPadding),
 * and recalculate then rebuilds the per-row arrays, contentHeight and contentSize from them, so
 * the getters stay stale until both have run. updateMinimumZoom and layoutAndFit probe zooms by
 * calling these two repeatedly, and they toggle the canvas scroll bars as they go. Each probe
 * leaves the layout in the state of its last call. applyLayout finally pushes the fitted sizes to
 * the canvas, row header and ruler.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRowLayout;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasMetrics;
import com.nordedex.plugins.sequenceviewer.rendering.CoordinateTransform;
import com.nordedex.plugins.sequenceviewer.rendering.FontScaler;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.ScrollPaneConstants;

import unnamed.DeferredTask;

/**
 * keeps track of the information about font metrics and layout used in the sequence viewer.
 */
public final class SequenceViewerLayout {
    /**
     * Pixel size of the name font, set by computeFontMetrics; computeRowHeight raises short rows
     * to this height when the sidebar is visible or the row is centred.
     */
    private int labelHeight;

	private final SequenceViewer2 view;

    /**
     * Set by applyZoom: with a large font it is the character pixel width plus a small gap on each
     * side, otherwise it comes from the settings' base row height.
     */
    public int trackWidth;
    /**
     * trackWidth plus 2 (plus 2 more with extraBorder in the small-font case); it is added once
     * per padded row and once per translation line in computeTranslationHeight.
     */
    public int rowPadding;
    public int leftOffset;
    /**
     * Result of the bisection in updateMinimumZoom, reduced by fitToViewHeight for proteins;
     * getScale divides it by the base zoom.
     */
    public double minimumZoom;
    /**
     * minimumZoom, halved for protein sequences.
     */
    double adjustedZoom;
    /**
     * Starts at 7.0, is bisected down if the last cell's coordinates would overflow an int, and is
     * raised to minimumZoom if it ends up smaller.
     */
    double maximumZoom;
    /**
     * Width of the space between letter groups; applyZoom sets it equal to characterWidth.
     */
    double spaceWidth;
    /**
     * zoom times getCharCellWidth, e.g. zoom 0.5 with a 14 px cell gives 7.0 px per character.
     */
    public double characterWidth;
    public int fontSize;
    /**
     * Per-character width including the share of group spaces when spaces are used, e.g. groupSize
     * 10, characterWidth 8 and space 8 give (80+8)/10 = 8.8.
     */
    public double averageCharWidth;
    /**
     * Characters laid out per line; applyZoom caps it at the column count and sets it to the whole
     * column count when the view is not stacked.
     */
    public int charactersPerLine;
	
    public SequenceViewerLayout(SequenceViewer2 view) {
        this.view = view;
    }

    /**
     * When true, getAvailableWidth also subtracts the gutter width in non-linear transforms.
     */
    public boolean hasSidebar = false;	
    
    public int leftInset = 0;

    /**
     * True when the zoomed sequence font size is at least 8; it decides between the glyph-based
     * and the settings-based track width.
     */
    private boolean largeFont;

    public boolean isLargeFont() {
        return largeFont;
    }
 
    /**
     * Linear transforms start at 0; otherwise the edge is 4 px plus leftInset plus the sidebar
     * width, e.g. leftInset 0 and a 30 px sidebar give 34.
     */
    public int getLeftEdge() {
        if(view.transform.isLinear())
            return 0;
        return 4+leftInset+view.sidebar.getWidth();
    }

    /**
     * Same as getLeftEdge without the sidebar width, so text starts inside the sidebar area.
     */
    public int getTextLeft() {
        if(view.transform.isLinear())
            return 0;
        return 4+leftInset;
    }

    /**
     * Static scalers are shared by every layout instance; each measures its sample string to map a
     * font size to a pixel size.
     */
    private static FontScaler monoFont = new FontScaler(
            "Monospaced", "ACW", ViewerFlags.isDefault);
    private static FontScaler digitFont = new FontScaler(
                "SansSerif", "0123456789,", true);
    private static FontScaler letterFont = new FontScaler(
                "SansSerif", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvqxyz", true);
    
    /**
     * Uses fontSize from the last applyZoom, so it follows the zoom; the digit, name and
     * annotation fonts follow their sizes in the settings instead.
     */
    public Font getSequenceFont() {
        return monoFont.getFont(fontSize);
    }
    public Font getDigitFont() {
        return digitFont.getFont(view.settings.getDigitFontSize());
    }
    public Font getNameFont() {
        return letterFont.getFont(view.settings.getNameFontSize());
    }
    private int baselineOffset;
    public int getBaselineOffset() {
        return baselineOffset;
    }
    public Font getAnnotationFont() {
        return letterFont.getFont(view.settings.getAnnotationFontSize());
    }
    private int letterHeight;
    public int getLetterHeight() {
        return letterHeight;
    }
    /**
     * One letter height plus 2 px; fitToViewHeight treats this as the height of one row.
     */
    public int getLineHeight() {
        return letterHeight+2;
    }

    /**
     * Must run before fitToViewHeight, computeRowHeight and getBaselineOffset are used, since they
     * read letterHeight, labelHeight and baselineOffset. The baseline offset needs the canvas's
     * font metrics, so the canvas has to exist.
     */
    public void computeFontMetrics() {
        letterHeight = letterFont.getPixelSize(view.settings.getAnnotationFontSize());
        labelWidth = 5+digitFont.getPixelSize(view.settings.getDigitFontSize())+(ViewerFlags.mode);
        labelHeight = (letterFont.getPixelSize(view.settings.getNameFontSize()));
        baselineOffset = (int)getBaselineCenter(getNameFont() );
    }

    /**
     * the offset between the vertical centre and the baseline of text drawn in the given font.
     */
    public double getBaselineCenter(Font f) {
        // The subtraction and halving are done on ints, so odd differences round down, e.g. ascent
        // 12 and descent 3 give 9/2 = 4, returned as 4.0.
        FontMetrics fm = view.canvas.getFontMetrics(f);
        int descent = (int) fm.getDescent();
        return (fm.getAscent()-descent)/2;
    }


    
    /**
     * Static, so it is shared across instances; the first updateMinimumZoom call anywhere skips
     * the duration log and later calls write it.
     */
    private static boolean hasLogged = false;
    /** *
     * scales the zoom level so that a border is left within the view height.
     * @param zoom - the zoom level determined by width.
     * @return the adjusted zoom level
     */
    private double fitToViewHeight(double zoom) {
        // The border is the smaller of four rows and a quarter of the viewport, and it is only
        // applied if it is at least two rows. Example: height 400, row 14 gives border min(56,100)
        // = 56, so zoom is scaled by 344/400 = 0.86; height 100 gives border 25 < 28 and leaves
        // the zoom unchanged.
        int canvasHeight = view.canvas.getViewPortHeight();
        int rowHeight = getLineHeight();
        int borderHeight = Math.min(rowHeight*4, canvasHeight/4);
        if(borderHeight>=rowHeight*2) {
            zoom = (canvasHeight-borderHeight)/(canvasHeight/zoom);
        }
        return zoom;
    }

    /** finds the minimum zoom level at which all sequence data can be fully displayed inside the viewport
     */
    void updateMinimumZoom() {
        // Resets the annotation layouts to zoom 1.0 before the probes below apply other zooms.
        view.annotationLayouts.setZoom(1.0, false);
        long start = Logs.start();
        // 7.0 is the ceiling; isZoomTooLarge applies that zoom and recalculates, so the layout is
        // left at the probed state.
        maximumZoom  = 7.0;
        if(isZoomTooLarge(maximumZoom)) {
            //make sure the maximum zoom doesn't exceed the size allowed by our canvas
            maximumZoom = findMaxZoom(0, maximumZoom);
        }
        //the range searched for the minimum zoom
        double min = 0;
        // Default bisection range when no narrower estimate is available below.
        double max = 1;
        String error = null;
        
        //try to narrow the range using an estimate from the available width
        if(!view.settings.isStacked() && !view.settings.isProtein()) {
            // Available width is measured once with both scroll bars hidden and once with the
            // horizontal bar shown, giving a bracket for the zoom estimate; the second call leaves
            // the horizontal bar visible.
            int unzoomedWidth = 0;
            int maxResidues = view.getMaxResidues();
            view.canvas.setScrollbarsVisibility(false, false);
            unzoomedWidth = getAvailableWidth();
            view.canvas.setScrollbarsVisibility(true, false);
            int zoomedWidth = getAvailableWidth();
            // Pixels available per residue; Math.max guards against division by zero when there
            // are no residues.
            double minWidthRatio = (unzoomedWidth/(double)Math.max(1,maxResidues));
            double maxWidthRatio = (zoomedWidth/(double)Math.max(1, maxResidues));
            // The estimate is used only when both widths are positive and there is less than one
            // pixel per residue, i.e. the zoom must be below 1.
            if(unzoomedWidth>0 && zoomedWidth>0 && (minWidthRatio<1) && (maxWidthRatio<1)) {
                double charCount = getCharCellWidth()*1.0; 
                int expectedZoom = 1;
                // Zoom at which maxResidues cells of width zoom*cellWidth fill the width, e.g. 800
                // px, 10000 residues and a 8 px cell give 0.08/8 = 0.01.
                double minZoom = (minWidthRatio/charCount)*expectedZoom;
                double maxZoom = (maxWidthRatio/charCount)*expectedZoom;
                double tolerance = 0.00000001;
                // Brackets of relative width 1e-8 around each estimate; if fitsWithZoom changes
                // between the two ends, the bracket becomes the search range and findMinZoom ends
                // almost at once.
                double limitMin2 = minZoom*(1.0-tolerance);
                double limitMin = minZoom*(1.0+tolerance);
                double limitMax2= maxZoom*(1.0-tolerance);
                double limitMax = maxZoom*(1.0+tolerance);
                //this estimate isn't guaranteed to work
                if(!fitsWithZoom(limitMin2) && fitsWithZoom(limitMin)) {
                    min = limitMin2;
                    max = limitMin;
                } else if(!fitsWithZoom(limitMax2) && fitsWithZoom(limitMax)) {
                    min = limitMax2;
                    max  = limitMax;
                } else {
                    // Neither bracket holds, so the search keeps the 0 to 1 range; the message is
                    // logged after the search and trips the assert when assertions are enabled.
                    error = "Limited range check failed - this shouldn't really happen be happening, but should cause no problems other than degrading performance. width1="+unzoomedWidth+" width2="+zoomedWidth+" expectedMinZoom1="+minZoom+" expectedMinZoom2="+maxZoom;
                }
            }
        }
        
        // Each step of the search calls fitsWithZoom, so this also changes scroll bar visibility
        // and the current layout.
        minimumZoom = findMinZoom(min, max);
        if(view.settings.isProtein()) {
            minimumZoom = fitToViewHeight(minimumZoom);
        }
        if(error!=null) {
        	error += " minimumZoom="+minimumZoom;

            Logs.warning(error);
            assert false : error;
        }
        adjustedZoom = view.settings.isProtein() ? minimumZoom/2.0 : minimumZoom;

        // Keeps the zoom range non-empty when the content only fits at a zoom above the overflow
        // limit.
        if(this.maximumZoom<this.minimumZoom) {
            maximumZoom = minimumZoom;
        }
        if(hasLogged) {
            Logs.duration(start,25,(" to calculate minimum Zoom ="+minimumZoom)+" Width ="+view.canvas.getViewPortWidth()+" height= "+view.canvas.getViewPortHeight()+" from "+min+" to "+max);
        }
        hasLogged = true;
    }

    /**
     * true if at the given zoom the last cell would lie outside the int coordinate range.
     */
    private boolean isZoomTooLarge(double zoom) {
        // Side effect: the layout stays at this zoom after the check.
        applyZoom(zoom, false);
        recalculate(false);
        Point2D maxLocation = view.canvasLayout.locate(view.getSequenceCount()-1, view.columnCount-1, null);

        // The 10000 px margin and the long conversion let the comparison detect an overflow of int
        // coordinates without wrapping.
        long x = (long)(maxLocation.getX()+10000);
        long y = (long)(maxLocation.getY()+10000);
        if(x> Integer.MAX_VALUE || y>Integer.MAX_VALUE) {
            return true;
        }
        return false;
    }
    private double findMaxZoom(double min, double max) {
        // Recursive bisection that stops when the interval is under 1e-5 of min; it returns min,
        // the largest zoom probed that was not too large. With min 0 the first step cannot stop,
        // so at least one probe runs.
        boolean done = min>(max-min)*100000.0;
        if(done) {
            return min;
        }
        double mid = min+(max-min)/2.0;
        if(isZoomTooLarge(mid))
            return findMaxZoom(min, mid);
        return findMaxZoom(mid, max);
    }
    /**
     * finds the minimum zoom factor required to fill the data into the viewport
     * minZoom must be a value that will not fit, and maxZoom must be a value that does fit
     */
    private double findMinZoom(double minZoom, double maxZoom) {
        // Stops when the interval shrinks below a 1e-5 fraction of minZoom, e.g. min 0.5 and max
        // 0.500004 give 0.4 < 0.5 and stop.
        boolean done = minZoom>=(maxZoom-minZoom)*100000.0;
        while(!done) {
            //bisect to find the greatest zoom that will still fit
            double mid = minZoom+(maxZoom-minZoom)/2.0;
            if(fitsWithZoom(mid))
                maxZoom = mid;
            else
                minZoom = mid;
            done = minZoom>=(maxZoom-minZoom)*100000.0;
        }
        // When maxZoom fits, minZoom is returned and re-applied so the layout matches the returned
        // value; otherwise maxZoom is returned and the layout is left at maxZoom from the probe.
        if(fitsWithZoom(maxZoom)) {
            applyZoom(minZoom, false);
            return minZoom;
        }
        return maxZoom;
    }
    public boolean isViewportTooSmall() {
    	// Compares the height of the content, as fitted to the viewport by the transform, with the
    	// viewport height.
    	return exceedsViewHeight(getContentSize());
    }
    public boolean exceedsViewHeight(Dimension size) {
        Dimension fitSize = view.transform.fitToViewport(size, view.canvas.getViewportSize());
        return (int)fitSize.getHeight()>view.canvas.getViewPortHeight();
    }
    public boolean exceedsViewWidth() {
        Dimension fitSize = view.transform.fitToViewport(getContentSize(), view.canvas.getViewportSize());
        return (int)fitSize.getWidth()>view.canvas.getViewPortWidth();
    }
    private boolean fitsWithZoom(double zoom) {
        // The horizontal bar is hidden for the first check, while the vertical bar follows what
        // the transform needs; recalculate gets true so the large-sequence test uses the unscaled
        // sequence count.
        boolean needsVerticalBar = view.transform.needsVerticalScroll();
        view.canvas.setScrollbarsVisibility(false, needsVerticalBar);
        applyZoom(zoom, false);
        recalculate(true);
        // Content width reaches to the right edge of the last column, as placed by getColumnX.
        double nw = getColumnX(view.columnCount-1);
        DimensionWithDoublePrecision contentSize = new DimensionWithDoublePrecision(nw, getContentHeight());
        if(exceedsViewHeight(contentSize)) {
            // When the height overflows, content wrapped onto several rows counts as fitting; a
            // single row is retried with the horizontal bar shown, since that changes the viewport
            // height.
            if(getRowCount()>1) {
                return true;
            }
            //recheck with horizontal scrollbar
            view.canvas.setScrollbarsVisibility(true, needsVerticalBar);
            applyZoom(zoom, false);
            recalculate(true);
            if(getRowCount()>1) {
                return true;
            }
        }
        // Stacked content with several rows is judged by height alone: true when content height
        // times the row count exceeds the viewport height.
        if(view.settings.isStacked()) {
            int totalRows = getRowCount();
            if(totalRows==1) {
                //a single stacked row is checked against the viewport below
            } else {
                long neededHeight = (long) getContentHeight() * totalRows;
                if (neededHeight <= view.canvas.getViewPortHeight()) {
                    return false;
                }
                return true;
            }
        }
        Dimension viewportDimension = view.canvas.getViewportSize();
        int leftSpace = getLeftGutter();
        // The viewport width used here is at least the left gutter plus 20 px, so a very narrow
        // viewport still leaves room for some content.
        if(viewportDimension.width<(leftSpace+20)) {
            viewportDimension.width = leftSpace+20;
        }
        return !view.transform.exceedsViewport(contentSize, viewportDimension);
    }
    /**
     * Stacked layouts repeat the content block once per wrapped row, so the total height scales
     * with getRowCount.
     */
    public int getRowsHeight() {
        if(view.settings.isStacked()) {
            return getContentHeight()*getRowCount();
        } else {
            return getContentHeight();
        }
    }
    private double getColumnX(int columnIndex) {
        // x of the column in the first row, plus a margin of 1 px (linear) or 6 px, plus half the
        // viewport spacing; linear with spaces adds spaceWidth and truncates, e.g. spaceWidth 7.5
        // gives (int)8.5 = 8.
        Point2D rowTopLeft = view.canvasLayout.locate(0, columnIndex, null);
        boolean compact = view.transform.isLinear();
        int extra = compact ? 1 : 6;
        if(compact && view.useSpaces) {
            extra = (int) (extra + spaceWidth);
        }
        return rowTopLeft.getX()+extra+view.viewport.spacing/2.0;
    }
    public int getContentWidth() {
        return (int)contentSize.getWidth();
    }
    public Dimension getContentSize() {
        return contentSize;
    }
    /**
     * Sizes from the last applyLayout; the initial null and -1 values make the first call resize
     * the components.
     */
    private Dimension lastSize = null;
    private int lastLeftWidth = -1;
    private int lastTopHeight = -1;
    /**
     * Set only by updateContentSize during recalculate, so it is null until the first recalculate.
     */
    private Dimension contentSize;
    private void updateContentSize() {
        int height;
        int width;
        // Several stacked rows: height is one block per row and width ends at the last column
        // within one line; otherwise one block spans all columns.
        if(view.settings.isStacked() && getRowCount()>1) {
            height = getContentHeight()*getRowCount() ;
            width = (int)getColumnX(charactersPerLine-1);
        } else {
            height = getContentHeight();
            width = (int)getColumnX(view.columnCount - 1);
        }
        contentSize = new Dimension(width, height);
    }
    private void applyLayout(boolean force) {
        // recalculate comes first so contentSize and the gutter sizes match the current zoom
        // before the transform is updated.
        recalculate(false);
        int scrollBars = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
        view.headerPane.setScrollBarsVisibility(scrollBars);
        Dimension viewportDimension = view.canvas.getViewportSize();
        view.transform.setContentSize((int)contentSize.getWidth(), (int)contentSize.getHeight());
        view.transform.setViewportSize(view.canvas.getViewPortWidth(), view.canvas.getViewPortHeight());
        Dimension size = view.transform.fitToViewport(contentSize, viewportDimension);
        int leftWidth = getLeftGutter();
        int topHeight = getTopOffset();
        if(!size.equals(lastSize) || leftWidth!=lastLeftWidth || topHeight!=lastTopHeight) {
            // The canvas gets the fitted size minus the left gutter and top offset, the row header
            // the gutter width, the ruler the top height, e.g. 1000x600 with gutter 34 and top 20
            // gives 966x580, 34x580 and 966x20.
            Dimension canvasSize = new Dimension(size.width-leftWidth, size.height-topHeight);
            Dimension headerSize = new Dimension(leftWidth, size.height-topHeight);
            Dimension rulerSize = new Dimension(size.width-leftWidth, topHeight);
            view.canvas.setSize(canvasSize);
            view.canvas.setPreferredSize(canvasSize);
            view.headerPane.getLeftComponent().setPreferredSize(headerSize);
            view.headerPane.getLeftComponent().setSize(headerSize);
            view.headerPane.getTopComponent().setPreferredSize(rulerSize);
            view.headerPane.getTopComponent().setSize(rulerSize);
            // Only when sizes changed and force is set are the scroll pane's view, headers and
            // corner invalidated, and the pane revalidated and refreshed.
            if(force) {
                view.canvas.scroll.getViewport().getView().invalidate();
                view.canvas.scroll.getRowHeader().getView().invalidate();
                view.canvas.scroll.getColumnHeader().getView().invalidate();
                Component corner = view.canvas.scroll.getCorner(ScrollPaneConstants.UPPER_LEFT_CORNER);
                corner.invalidate();
                view.canvas.scroll.validate();
                view.refreshLayout();
            }
        }
        // Cached after every call, whether or not the components were resized.
        lastSize = size;
        lastLeftWidth = leftWidth;
        lastTopHeight = topHeight;
    }
    
    private int getAvailableWidth() {
    	// Linear transforms use the whole viewport; others subtract the left edge, a 6 px margin
    	// and the gutter if a sidebar is shown, e.g. 800-34-6-20 = 740.
    	int width = view.canvas.getViewPortWidth();
    	if(!view.transform.isLinear()) {
    		int left = getLeftEdge();
    		width = width-left-6-(hasSidebar ? view.gutter.width() : 0);
    	}
    	return width;
    }
    
    /**
     * Runs layoutAndFit(true) when the scheduled task executes, so several scheduleUpdate calls
     * can go through one layout pass.
     */
    private DeferredTask deferredUpdate = new DeferredTask() {  
        @Override
        protected void execute() {
            layoutAndFit(true);    
        }        
     };
     
     public void scheduleUpdate() {
    	 deferredUpdate.schedule();
     }
     public void cancelUpdate() {
    	 // Delegates to the task's flush.
    	 deferredUpdate.flush();
     }
     
    /**
     * lays out the view at the base zoom, showing the scroll bars that the content needs, and sizes the subpanes.
     */
    public void layoutAndFit(boolean force) {
        // Lays out at the base zoom, not at minimumZoom.
        double zoom = view.zoomScale.baseZoom;
        boolean verticalFits = false;
        boolean horizontalFits = false;
        if(!view.settings.isStacked()) {
            //repeat until the scroll bars needed match the scroll bars shown
            while(true) {
                // Both bars start hidden; each pass shows what the previous pass found necessary,
                // re-applies the zoom and checks again. The needsExtraSpacing check passes
                // exceedsViewWidth as the second (vertical) flag and isViewportTooSmall as the
                // first.
                view.canvas.setScrollbarsVisibility(horizontalFits, verticalFits);
                applyZoom(zoom, false);
                recalculate(false);
                boolean verticalNeeded = exceedsViewWidth();
                boolean horizontalNeeded = isViewportTooSmall();
                
                // A bar shown but no longer needed would make the loop oscillate, so it stops
                // there. Otherwise flags only switch from false to true, so the loop runs at most
                // three passes.
                if(verticalFits && !verticalNeeded || horizontalFits && !horizontalNeeded) {
                    assert false;
                    break;
                }
                if(verticalFits==verticalNeeded && horizontalFits==horizontalNeeded) {
                    break;
                } else {
                    verticalFits = verticalNeeded;
                    horizontalFits = horizontalNeeded;
                }
            }
        } else {
            // Stacked views wrap instead of scrolling sideways, so only the horizontal bar is
            // added, and only when the height does not fit.
            view.canvas.setScrollbarsVisibility(false, false);
            applyZoom(zoom, false);
            recalculate(false);
            if(isViewportTooSmall()) {
                view.canvas.setScrollbarsVisibility(true, false);
                applyZoom(zoom, false);
                recalculate(false);
            }
        }
        applyLayout(force);
    }
    private int getSmallGap(int columnWidth) {
        // Gap in pixels on each side of a glyph: 2 for widths of 16 px or more, otherwise 1.
        return (columnWidth>=16) ? 2 : 1;
    }
    private int getLargeGap(int fontSize) {
        // Gap on each side of a character cell: 2 from 20 px, 1 from 10 px, else 0, e.g. a 12 px
        // sample gives a 14 px cell.
        return (fontSize>=20) ? 2 : (fontSize>=10) ? 1 : 0;
    }
    int adjustFontSize(int fontSize) {
        // Large sizes are reduced, e.g. 30 becomes 26, 16 becomes 14 and 10 stays 10.
        if(fontSize>=24) {
            fontSize-=4;
        } else if(fontSize>=12) {
            fontSize-=2;
        }
        return fontSize;
    }
    public int getFontSizeForZoom(double zoom) {
        // Called with the character width in pixels: it is truncated, reduced by adjustFontSize,
        // then fitted against the mono font size in the settings, e.g. 14.7 becomes 14 and then 12
        // before fitting.
        int valueSize = adjustFontSize((int)zoom);
        return monoFont.fitFontSize(valueSize, view.settings.getMonoFontSize());
    }
    
    public int getCharWidth() {
        return monoFont.getPixelSize(fontSize);
    }
    /**
     * Set in applyZoom when the view is wrapped and the font is small; isGapPosition reads it.
     */
    private boolean reducedSpacing = false;
    private void applyZoom(double zoom, boolean verbose) {
        // Must run before recalculate, which reads the fields set here.
        characterWidth = zoom*getCharCellWidth();
        spaceWidth = characterWidth;
        view.annotationLayouts.setCharacterWidth(characterWidth);
        averageCharWidth = characterWidth;

        // The font size follows the pixel width of one character, so zooming changes the sequence
        // font.
        fontSize = getFontSizeForZoom(characterWidth);
        largeFont = fontSize>=8;
        view.useSpaces = largeFont && view.settings.spacedLetters;
        reducedSpacing = (isWrapped() && !largeFont);
        if(view.useSpaces) {
            averageCharWidth = (view.settings.groupSize*characterWidth+spaceWidth)/(double)view.settings.groupSize;
        }
        if(verbose) { Logs.info("zoomed ="+zoom+" character width ="+characterWidth);
        Logs.info("average ="+averageCharWidth);
        Logs.info("space character ="+spaceWidth); }
        
        // At least 10 px so the character count below stays positive for tiny viewports.
        int lineWidth = getAvailableWidth();
        if(lineWidth<10)
            lineWidth = 10;
        // Estimate from the average width, e.g. 740 px at 8.8 px gives 84.
        charactersPerLine = (int) (( lineWidth )/averageCharWidth);
        int j = charactersPerLine;
        // Scans upward from the estimate while the next character, with its group spaces, still
        // fits; charactersPerLine becomes the column count only if the scan reaches it, otherwise
        // the estimate stands.
        for(; j<view.columnCount; j++) {
            double needed = (j+1)*characterWidth;
            if(view.useSpaces) {
                needed = needed+(j/view.settings.groupSize)*spaceWidth;
            }
            if(!(needed<lineWidth)) {
                break;
            }
        }
        if(view.columnCount <= j) {
            charactersPerLine = view.columnCount;
        }
        if(charactersPerLine>view.columnCount)
            charactersPerLine=view.columnCount;
        if(!view.settings.isStacked()) {
        } 
        // Stacked spaced text is cut to whole groups when a line holds more than one group but not
        // all columns, e.g. 84 with groups of 10 becomes 80.
        if (view.settings.spacedLetters && view.settings.isStacked()) {
            if(charactersPerLine<view.columnCount && charactersPerLine>view.settings.groupSize) {
                charactersPerLine = charactersPerLine-(charactersPerLine%view.settings.groupSize);
            }
        }
        if(verbose) { Logs.info(", charactersPerLine ="+charactersPerLine); }
        if(charactersPerLine<1)
            charactersPerLine=1;
        // Non-stacked views put every column on one line, which overrides the count worked out
        // above.
        if(!view.settings.isStacked())
            charactersPerLine = Math.max(1, view.columnCount);
        if(largeFont ) {
           // With a large font the track is the glyph width plus a gap on each side, e.g. 14 px
           // gives 16 and rowPadding 18.
           trackWidth = getCharWidth();
           trackWidth+= (getSmallGap(trackWidth)*2);
           rowPadding = trackWidth+2;
        } else {
            if(view.hasMultiSequence()) {
                trackWidth = 7;
            } else {
                if(view.settings.isProtein()) {
                    trackWidth = 5;
                    if(characterWidth<1) {
                        trackWidth=2;
                    }
                } else {
                    trackWidth = 5;
                    if(characterWidth<1) {
                        trackWidth=3;
                    }
                }
            }
            // The track width comes from the settings' base row height; protein at 1 px or more
            // per character gets one more pixel, otherwise a shown ruler raises it to at least 3.
            trackWidth = view.settings.getBaseRowHeight();
            if(view.settings.isProtein() && characterWidth>=1) {
                trackWidth++;
            } else if(view.settings.isRulerShown()) {
                trackWidth = Math.max(trackWidth, 3);
            }
            rowPadding = trackWidth+2;
            if(view.settings.extraBorder) {
                rowPadding+=2;
            }
            if(trackWidth<1)
                trackWidth = 1;
        }
        // Must follow the rowPadding assignment, since computeTranslationHeight adds rowPadding
        // per translation line.
        translationHeight = computeTranslationHeight();
        double charactersWidth = charactersPerLine*characterWidth;
        if(view.useSpaces) {
            // Number of group spaces within one line; with the second formula 80 characters in
            // groups of 10 need (80-1)/10 = 7 spaces.
            int maximumSpace = (charactersPerLine+view.settings.groupSize-2)/view.settings.groupSize;
            if(!view.settings.isStacked() || charactersPerLine<=view.columnCount) {
                maximumSpace = (charactersPerLine-1)/view.settings.groupSize;
            }
            if(verbose) { Logs.info("maximum space is ="+maximumSpace); }
            charactersWidth+=maximumSpace*spaceWidth;
        }
        if(verbose) { Logs.info("at all ="+charactersWidth+" view =" +
                (view.canvas.getViewPortWidth())+","+getLeftEdge()+","+6); }
        // Half the width left over after the characters, clamped at zero.
        leftOffset = (int) (((getAvailableWidth())-charactersWidth)/2.0);
        if(leftOffset<0) {
            leftOffset=0;
        }
        if(view.transform.isLinear()) {
            leftOffset = 0;
        } else {
            leftOffset = 0;
        }
    }

    private int getCharCellWidth() {
        // Width of one character cell at zoom 1: the mono sample width at the settings' size plus
        // the large gap on both sides.
        int guardWidth = monoFont.getSampleWidth(view.settings.getMonoFontSize());
        return guardWidth+getLargeGap(guardWidth)*2;
    }
    
    public double getZoomForWidth(int width) {
        // Zoom at which the given number of characters fills the available width, e.g. 740 px for
        // 100 characters with a 14 px cell gives about 0.529.
        return (getAvailableWidth()/ (double)width)/getCharCellWidth();
    }
    
    int getTopGap() { 
        return 2;
    }
    
    private int getBottomGap() {
        return 2;
    }
    
    /**
     * 5 px plus the digit font pixel size plus ViewerFlags.mode, set by computeFontMetrics; used
     * as the annotations offset and the frame offset.
     */
    private int labelWidth =0;
    
    private int frameOffset;
    /**
     * Per-row arrays have one slot more than the sequence count: slot 0 holds row -1, the
     * annotation bar row, and row r is stored at r+1.
     */
    private int[] rowWidths;
    private int [] rowCenterPads;
    private int [] rowExtras;
    
    /**
     * Top of each row relative to the content; the final slot holds the total height of all rows
     * or lines.
     */
    private int [] rowOffsets;
    private int contentHeight;
    /**
     * Content height plus the heights of rows that view.isVisibleRow rejects.
     */
    private int totalHeight;
    /**
     * Per wrapped line, the height of its tallest row; null when not wrapped.
     */
    private int [] lineHeights;

    private boolean wrapped;

    private boolean showsGaps;

    int getAnnotationsOffset() {
        // Row labels reserve the label width above the content.
        if(view.settings.showRowLabels)
            return getLabelWidth();
        return 0;
    }

    int getFrameOffset() {
        return frameOffset;
    }
    
    public boolean hasFrameOffset() {
        // Collapsed views reserve the label width in each row when there are several sequences or
        // annotations.
        return view.settings.isCollapsed() && (view.hasMultiSequence() || view.annotationLayouts.hasAnnotations());
    }

    public int getLabelWidth() {
        return labelWidth;
    }

    public boolean isWrapped() {
        return wrapped;
    }
    
    public void refresh() {
      recalculate(false);  
    }

    public boolean canWrap() {
        // Wrapping needs a row mapping, a non-stacked view, and fewer lines than sequences, so at
        // least two sequences share a line.
        return !(view.rowMapping==null) && !view.settings.isStacked() && view.rowMapping.getLineCount()<view.getSequenceCount();
    }

    public void recalculate(boolean includeScrollbarsInCharCount) {
        // The order matters: wrapped, frameOffset and showsGaps are read by computeLargeSequence
        // and computeRowHeight, and lineHeights is sized by wrapped.
        wrapped = view.settings.allowsWrapping() && canWrap() && view.settings.isRowWrapEnabled();
        translationsVisible = view.settings.showTranslations && view.isTranslationAllowed() && (view.settings.hasTranslations() || view.settings.showsFrames());
	    frameOffset = hasFrameOffset() ? getLabelWidth() : 0;
        largeSequence = computeLargeSequence(includeScrollbarsInCharCount);
        showsGaps = shouldShowGaps();
        view.annotationBar.refresh();
        int rc = view.getSequenceCount();
        // Fresh arrays each time, so rows skipped early in computeRowHeight keep a zero centre
        // pad.
        rowWidths = new int[rc+1];
        rowCenterPads = new int[rc+1];
        rowExtras = new int[rc+1];
        lineHeights = wrapped ? new int[view.rowMapping.getLineCount()] : null;
        int topHeight = 0;
        // Starts at -1 to include the annotation bar row; rows the view does not show add their
        // height to topHeight and get width 0.
        for(int i = -1; i<rc; i++) {
            int width =computeRowHeight(i);
            if(!view.isVisibleRow(i)) {
                topHeight+=width;
                width = 0;
            }
            rowWidths[i+1] = width;
            if(wrapped && i>=0) {
            	int line = view.rowMapping.getLine(i);
                lineHeights[line] = Math.max(lineHeights[line], width);
            }
        }
        rowOffsets = new int[rc+1];
        // Wrapped rows take the offset of their line, and lines stack by their tallest row, e.g.
        // line heights 20 and 30 give offsets 0 and 20 and a total of 50.
        if(wrapped) {
            int lines = view.rowMapping.getLineCount();
            int[] lineOffsets = new int[lines];
            int yo= 0;
            for(int i = 0; i<lines; i++) {
                lineOffsets[i] = yo;
                yo+=lineHeights[i];
            }
            for(int i = 0; i<rc; i++) {
            	int line = view.rowMapping.getLine(i);
                int offset = lineOffsets[line];
                rowOffsets[i] = offset;
            }
            rowOffsets[rc] = yo;
        } else {
        	int rowOffset = 0;
            // Unwrapped rows stack one after another, so each offset is the sum of the heights
            // above it.
            for(int i = 0; i<rc; i++) {
                rowOffsets[i] = rowOffset;
                int width = getRowWidth(i);
                rowOffset+=width;
            }
            rowOffsets[rc] = rowOffset;
        }
        contentHeight = computeTotalHeight();
        totalHeight = topHeight+contentHeight;
        updateContentSize();
    }

    public int getLineHeightAt(int line) {
    	return lineHeights[line];
    }

    public int getRowWidth(int row) {
    	return rowWidths[row+1];
    }

    int getRowCenterPad(int row) {
        return rowCenterPads[row+1];
    }

    int getRowExtra(int row) {
        return rowExtras[row+1];
    }

    public int getRowY(int row) {
        // Real rows start below the top gap, the label offset, the annotation bar row and a 6 px
        // separator, then their own offset and the graphs above residues, e.g. 2+0+12+6+40+10 =
        // 70.
        int y = getTopGap()+getAnnotationsOffset();
        if((getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES)>0 || view.annotationBar.isShown()) && row>=0) {
        	y+=getRowWidth(-1)+6;
        }
        y = y +getRowOffset(row);
        if(row>=0) {
            y += getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        }
        return y;
    }

    int getRowOffset(int row) {
        // Row -1 and other negative rows sit at offset zero.
        if(row<0)
            return 0;
        return rowOffsets[row];
    }
    
    public int getContentHeight() {
        return contentHeight;
    }
    int getTotalHeight() {
        return totalHeight;
    }
    public int getAnnotationHeight(SequenceGraph.Location location) {
        List<SequenceGraphTrack> graphs = view.graphTracks.getGraphs();
        int annotationHeight = 0;
        for(SequenceGraphTrack graph : graphs) {
            // A null location sums the graphs at every location.
            if(location!=null && graph.getLocation()!=location) {
                continue;
            }
            annotationHeight+=graph.getHeight();
        }
        return annotationHeight;
    }
    private int computeTotalHeight() {
        int topGap = getTopGap();
        int bottomGap = getBottomGap();
        // Adds the same parts getRowY uses for positioning: gaps, label offset, rows or wrapped
        // lines, the bar row, the 6 px separator, and all graph heights.
        int y = topGap+bottomGap+getAnnotationsOffset();
        if(wrapped) {
            int[]lines =  lineHeights;
            for(int height : lines) {
                y = y+height;
            }
        } else {
            for(int i = 0; i< view.getSequenceCount(); i++) {
                y+=getRowWidth(i);
            }
        }
        if(view.annotationBar.isShown())
            y+=getRowWidth(-1);
        if(view.annotationBar.isShown() ||getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES)>0) {
            y+=6;
        }
        y = y + getAnnotationHeight(null);
        return y;
    }

    private boolean translationsVisible = false;
    private boolean largeSequence;

    //rows that always reserve space for the reverse feature lane
    private boolean isRowVisible(int row) {
        if(translationsVisible)
            return true;
        if(view.graphTracks.hasGraphs(row))
            return true;
        return false;
    }
    public int getForwardFeatureHeight(int row) {
         // A 5 px lane for rows in range that have forward annotations.
         if(row>=0 && row<view.getSequenceCount() && (view.annotationLayouts.getForwardAnnotations(row).getAnnotationCount()>0)) {
            return 5;
        }
        return 0;
    }
    public int getReverseFeatureHeight(int row)
    {
        // A row reserves the 5 px reverse lane when translations are visible or it has graphs,
        // even without reverse annotations.
        if(isRowVisible(row))
             return 5;
        if (row >= 0 && row < view.getSequenceCount() && (view.annotationLayouts.getReverseAnnotations(row).getVisibleRowCount() > 0)) {
            return 5;
        }
        return 0;
    }
    public double getScale()
    {
        // Ratio of minimumZoom to base zoom; below 1 when the minimum zoom is smaller than the
        // base zoom.
        return minimumZoom/view.zoomScale.baseZoom;
    }
    /** @return the number of columns scaled by the ratio of the minimum zoom to the base zoom
     */
    public int getScaledColumnCount()
    {
        return (int)(view.columnCount*getScale());
    }

    public boolean isLargeSequence() {
         return largeSequence;
     }

    private boolean computeLargeSequence(boolean includeScrollbarsInCharCount) {
        // Only wrapped views can be large; without includeScrollbarsInCharCount the count is
        // scaled by getScale, e.g. 8000 rows at 0.5 gives 4000, under the 5000 limit.
        if(!isWrapped())
            return false;
        int rows = view.getSequenceCount();
        if(!includeScrollbarsInCharCount) {
            rows = (int)(rows *  getScale());
        }
        if(rows>5000) {
            return true;
        }
        return false;
    }
    public boolean isColumnVisible(int row) {
        // Row -1 and negative rows always count as visible; real rows need showHidden, and a
        // hidden row is dropped in large sequences.
        if(row>=0) {
            if(!view.settings.showHidden)
                return false;
            if(!view.hiddenRows.isVisible(row) && isLargeSequence())
                return false;
        }
        return true;
    }
    //returns the height of the row, recording its extra padding and centring offset
     private int computeRowHeight(int row) {
        int height = 0;
        // Reset first so a row that now returns early keeps no extra padding from the previous
        // recalculate.
        rowExtras[row+1] = 0;
        if(row>=0 && row<view.getSequenceCount()) {
            if(!isColumnVisible(row)) {
                return 0;
            }
            int feature = getForwardFeatureHeight(row);
            int rfeature =  getReverseFeatureHeight(row);
            height += feature+rfeature;
            AnnotationRowLayout forward = view.annotationLayouts.getForwardAnnotations(row);
            AnnotationRowLayout reverse = view.annotationLayouts.getReverseAnnotations(row);
            if(forward.getAnnotationCount()>0 || reverse.getAnnotationCount()>0) {
                // Adds the annotation layouts' row counts on top of the lane heights.
                height = height+forward.getRowCount();
                height = height+reverse.getRowCount();
                if(needsExtraSpacing()) {
                    int gap = 0;
                    // The gap is the first reverse row's size, or else the forward spacer row's
                    // size; it is removed, and any part larger than rowPadding comes back as an
                    // extra, e.g. gap 12 with padding 9 gives -12+3 and an extra of 3.
                    if(reverse.getAnnotationCount()>0) {
                        gap = reverse.getRowSize(0);
                    } else if(forward.getAnnotationCount()>0) {
                        gap = forward.getRowSize(forward.getSpacerRows()-1);
                    }
                    if(gap>0) {
                        height-=gap;
                        if(rowPadding<gap) {
                            rowExtras[row+1] = gap-rowPadding;
                            height += rowExtras[row+1];
                        }
                    }
                }
                
            }
            height = height + getFrameOffset() + getGraphHeight(row);
        }
        // The annotation bar row, and every row when translations are on, get padding plus the
        // translation lines.
        if(row==-1 || view.settings.showTranslations) {
            height+=rowPadding+getTranslationHeight();
        }
        rowCenterPads[row+1] = 0;
        boolean iscentered = showsGaps && !isGapPosition(row);
        // Short rows are raised to the label height and centred, e.g. height 9 with a 14 px label
        // becomes 14 with a pad of 2.
        if((view.sidebar.isVisible() || iscentered) && height<=labelHeight) {
            int excess = labelHeight-height;
            height = labelHeight;
            rowCenterPads[row+1] = excess/2;
        }
        return height;
    }

    
    public boolean isFrameShown(SequenceViewerTranslationFrame frame) {
        // A frame is shown only for a non-empty view with translations on, frames enabled, and the
        // frame enabled in the frame settings.
        if(view.isEmpty())
            return false;
        if(!view.settings.showTranslations)
            return false;
        if(!view.settings.showsFrames())
            return false;
        return view.settings.getFrameSettings().showFrame(frame);
    }

    public boolean isTranslationActive() {
        if(view.isEmpty())
            return false;
        if(!view.settings.showTranslations)
            return false;
        return view.settings.hasTranslations();
    }
    
    private int translationHeight;
    public int getTranslationHeight() {
        return translationHeight;
    }
    
    public int computeTranslationHeight() {
        // One rowPadding for the translation plus one per shown frame, e.g. padding 9 with a
        // translation and three frames gives 36.
        if(view.isEmpty()) {
            return 0;
        }
        int height = 0;
        if(isTranslationActive()) {
            height+=rowPadding;
        }
        SequenceViewerTranslationFrame[] frames = SequenceViewerTranslationFrame.values();
        for(SequenceViewerTranslationFrame f : frames) {
            if(isFrameShown(f)) {
                height+=rowPadding;
            }
        }
        return height;
    }

    public int getRowPadding() {
        return rowPadding;
    }

    public int getRowPaddingAt(int row) {
        if(row>=0 && row<view.getSequenceCount()){
            // Real rows add the extra recorded by computeRowHeight; other rows use the plain
            // padding.
            return getRowPadding()+getRowExtra(row);
        } else {
            return getRowPadding();
        }
    }
    public int getGraphHeight(int row) {
        List<SequenceGraphTrack> g =  view.graphTracks.getGraphsAt(row);
        // No graph list, or an empty one, gives zero height.
        if(g==null || g.isEmpty())
            return 0;
        int height = 0;
        for(SequenceGraphTrack graph : g) {
            height = height+graph.getHeight();
        }
        return height;
    }

    public int getCharactersPerLine() {
        return charactersPerLine;
    }

    public int getRowCount() {
        // Ceiling division done in long so the sum cannot overflow, e.g. 1000 columns at 80 per
        // line gives 1079/80 = 13; at least 1 is returned.
        int count = (int)(((long)view.columnCount+(long)getCharactersPerLine()-1)/getCharactersPerLine());
        if(count<1)
            count = 1;
        return count;
    }
    int getViewportRows() {
        return view.canvas.getViewPortHeight()/getContentHeight();
    }

    public double getDigitScale() {
        return digitFont.getSampleWidth(view.settings.getDigitFontSize());
    }

    /**
     * the width left of the sequence content, never negative.
     */
    public int getLeftGutter() {
        // Left edge plus offset, less 4 px, clamped at zero, e.g. an edge of 34 gives 30 and a
        // linear edge of 0 gives 0.
        return Math.max(0,getLeftEdge()+leftOffset+1-5);
    }

    public int getTopOffset() {
        // Zero before the first recalculate, for compact transforms and for stacked views.
        if(rowWidths==null)
            return 0;
        if(view.transform.isCompact())
            return 0;
        if(view.settings.isStacked()) {
            return 0;
        }
        int topOffset = computeTopOffset();

        return topOffset;
    }
    
    /**
     * the offset above the first row
     * @return the y position of the top of the first shown sequence
     */
    public int computeTopOffset() {
        int row = 0;
        if(isWrapped()) {
            row = view.rowMapping.firstOffset(0);
        }
        Point2D firstLocation = view.canvasLayout.locateAt(row, 0, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
        return (int)firstLocation.getY();
    }

    public int getCenterOffset() {
        if(view.transform.isCompact())
            return 0;
        // Half the space left below when the bottom margin exceeds total height times the row
        // count, e.g. margin 600, height 200 and 2 rows give 100.
        int centering = view.transform.getBottomMargin()-getTotalHeight()*getRowCount();
        if(centering>0)
            return centering/2;
        return 0;
    }
    
    /** @return true if there are either (a) multiple sequences (b) a protein sequence or (c) 
     * sequence graphs (d) translations or frames shown
     */
    public boolean isMultiRow() {
        if(view.getSequenceCount()==1 && !view.settings.isProtein() && !view.graphTracks.hasGraphs(0) && 
            !view.settings.showsFrames()
            && !view.settings.hasTranslations()) {
            return false;
        } else {
            return true;
        }

    }
    public boolean shouldShowGaps() {
    	// Gaps need more than one row and a shown ruler.
    	if(!isMultiRow()) {
    		return false;
    	}
    	return view.settings.isRulerShown();
    }
    
     public boolean isReducedSpacing() {
        return reducedSpacing;
    }
    private boolean isGapPosition(int row) {
        // With reduced spacing, hidden real rows are gap positions and are not centred in
        // computeRowHeight.
        if(reducedSpacing && (row!=-1) && !view.hiddenRows.isVisible(row)) {
            return true;
        }
        return false;
    }
     
     public boolean isSpaced() {
         return shouldShowGaps() && !view.settings.isProtein();
     }

     public Rectangle getVisibleRectangle(boolean grown) { 
         CoordinateTransform transform = view.transform;
         Rectangle baseBounds;
         if(transform instanceof CanvasMetrics) {
             CanvasMetrics metrics = (CanvasMetrics)transform;
             //bounding square around the circle
             int halfSize = (int) Math.ceil(metrics.getRadius());
             int mx = (int)((double)metrics.getCenterX());
             int my = (int)((double)metrics.getCenterY());
             baseBounds = new Rectangle(mx-halfSize, my-halfSize, halfSize*2, halfSize*2);
         } else {
            baseBounds = new Rectangle(new Point(0, view.viewport.getY()), getContentSize());
         }
         Rectangle bounds = baseBounds;
         // Every hit region is merged into the bounds.
         for(CanvasLayout.HitRegion hitBox : view.canvasLayout.getHitRegions()) {
             bounds = bounds.union(hitBox.getBounds());
         }
         if(grown) {
             //grow the base bounds symmetrically so that they contain all hit regions
             int dx = (int) Math.max((bounds.getMaxX()-baseBounds.getMaxX()), (baseBounds.getMinX()-bounds.getMinX()));
             int dy = (int) Math.max((bounds.getMaxY()-baseBounds.getMaxY()),(baseBounds.getMinY()-bounds.getMinY()));
             return new Rectangle((int)baseBounds.getMinX()-dx, (int)baseBounds.getMinY()-dy, (int)baseBounds.getWidth()+dx*2, (int)baseBounds.getHeight()+dy*2);
         }
         return bounds;
    }
     
     public boolean isHighlighted() {
         return view.settings.showRuler && view.overview.isVisible();
     }

    public boolean needsExtraSpacing() {
    	// A fixed annotation layout always needs extra spacing; otherwise it needs characters
    	// under 1 px, numbering, translations on, and no translation height.
    	if(view.annotationLayouts.hasFixedLayout())
    		return true;
        return averageCharWidth<1 && view.settings.hasNumbering() && getTranslationHeight()==0 && view.settings.showTranslations;
    }

}
