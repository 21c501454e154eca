/*
 * Computes the pixel geometry of the sequence viewer canvas: font metrics, zoom-dependent residue
 * widths, per-row heights and offsets, the total canvas size and the sizes pushed to the Swing
 * canvas and its row and column headers. Zoom limits come from bisection: calculateMinimumZoom
 * lays the content out at trial zooms through applyZoom and fitsAtZoom or exceedsCanvasAt, and
 * narrows a bracket until its width is tiny relative to its low end. recalculateLayout applies the
 * current zoom, settles which scroll bars are shown, and then calls calculateCanvasSize, which
 * resizes the components and revalidates them. computeLayout fills reused arrays of row heights,
 * offsets and gaps plus prefix-sum positions, which getRowY, getRowBodyHeight and the canvas size
 * read. Probing calls change shared state such as scroll bar visibility, zoom metrics and,
 * briefly, context.zoom.level, so a full relayout is expected after any search.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.AlignmentLayout;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerSizeAndFontOptions;
import com.nordedex.plugins.sequenceviewer.graphics.DeferredAction;
import com.nordedex.plugins.sequenceviewer.rendering.CircularGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.ResidueImageCache;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.FontCache;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextMetrics;

import javax.swing.JScrollPane;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds the mutable layout state for one SequenceViewerManager; apart from the static font caches
 * and flags, every value here is recomputed from that manager's controls, canvas and annotations.
 */
public final class CanvasLayout {

    /**
     * Threshold compared with zoomedCharacterCount in updateZoomMetrics: rulerVisible becomes true
     * once the residue font size reaches it, which is 7 with the bundled fonts and 8 with system
     * fonts.
     */
    final private static int BASELINE_OFFSET = SequenceViewerSizeAndFontOptions.usesBundledFonts() ? 7 : 8;

    /**
     * Gap added to both getTotalRulerHeight and getRulerOffset, ahead of extraOffset.
     */
    public static final int SEQUENCE_GAP = 4;
    /**
     * Added between the consensus or above-residue band and the first sequence, both in getRowY
     * and in calculateTotalSequencesHeight.
     */
    public static final int TRACK_GAP = 6;
    public static final int ANNOTATION_GAP = 3;
    public static final int RULER_HEIGHT = 10;
    /**
     * Subtracted from the viewport width together with the ruler width in getUsableViewWidth.
     */
    public static final int LABEL_GAP = 6;
    /**
     * Subtracted in getLeftColumnOffset so the left header is that much narrower than ruler plus
     * centring.
     */
    public static final int SCROLL_PADDING = 5;

    private static final int MIN_ROW_HEIGHT = 1;

    /**
     * Pixel size of the label font, set in updateFontMetrics; rowHeight adds padding on both sides
     * of it.
     */
    private int baseRowHeight;
    /**
     * Minimum height that short rows are padded up to in computeRowHeight when fixed row heights
     * or spacers apply.
     */
    private int rowHeight;
    private final SequenceViewerManager context;
    /**
     * Height of the residue strip for one sequence, chosen in layoutForZoom from the glyph size
     * when the ruler is visible and from the sequenceHeight option otherwise.
     */
    public int sequenceRowHeight;
    /**
     * sequenceRowHeight plus 2, plus 2 more with extra padding; translation and frame bands are
     * sized in multiples of it.
     */
    public int rowHeightWithPadding;
    public int centreOffset;
    /**
     * Smallest zoom found by calculateMinimumZoom; getZoomRatio and getZoomForRows measure against
     * it.
     */
    public double minimumZoom;
    /**
     * Zoom chosen after a minimum-zoom search: equal to minimumZoom, or for circular views the
     * result of a further search between half of it and itself.
     */
    double zoomAfterAdjust;
    /**
     * Upper zoom limit, 7 unless that would push canvas coordinates past the int range, and never
     * below minimumZoom.
     */
    double maximumZoom;
    /** Width of an unstretched space character. */
    double spaceCharacterWidth;
    /**
     * Pixels per residue, equal to zoom times getCharacterWidthPadding.
     */
    public double characterWidth;
    /**
     * Truncated reciprocal of characterWidth, so it is 0 whenever a residue is wider than one
     * pixel.
     */
    public int charactersPerPixel;
    /**
     * Font size used for residues at the current zoom, capped by getMaximumCharactersPerLine.
     */
    public int zoomedCharacterCount;
    /**
     * characterWidth plus each residue's share of the space inserted between blocks when space
     * blocks are active.
     */
    public double averageCharacterWidth;
    /**
     * Residues drawn per line; the whole sequence length when not wrapping.
     */
    public int charactersPerLine;

    /**
     * When set, getUsableViewWidth also subtracts the width of the name column.
     */
    public boolean showRulerSpace = false;
    /**
     * Extra pixels added to the ruler height and ruler offset.
     */
    public int extraOffset = 0;
    /**
     * Captured from the translation controls on each updateZoomMetrics call and returned by
     * isRulerOnly.
     */
    private boolean useLargeFont = false;
    /**
     * Band heights from computeAnnotationBandHeight, used for reference rows and the consensus
     * (top) and for all other rows (bottom).
     */
    private int topAnnotationHeight;
    private int bottomAnnotationHeight;
    private boolean rulerVisible;
    /**
     * Set and cleared by calculateCanvasSize while it measures the header; hasTopAnnotations reads
     * it.
     */
    private boolean rulerOnly = true;
    private int digitFontWidth;

    /**
     * Reserves a 3-pixel margin above the first sequence when there is a reference or
     * above-residue content; getFirstRowY subtracts it.
     */
    public int getTopMarginHeight() {
        return context.referenceSequence.hasReference() ? 3 :
                hasAboveResidueAnnotations() ? 3 : 0;
    }

    /**
     * True only while rulerOnly is set and row 0 is the reference, which is when getFirstRowY
     * extends the header down through row 0's tracks.
     */
    public boolean hasTopAnnotations() {
        return rulerOnly && context.referenceSequence.isReference(0);
    }

    public boolean isRulerVisible() {
        return rulerVisible;
    }

    /**
     * Returns the useLargeFont flag captured in updateZoomMetrics; it selects the track count and
     * band height that non-reference rows use.
     */
    public boolean isRulerOnly() {
        return useLargeFont;
    }

    /**
     * A row counts as visible when the isRulerOnly flag is set or it is the consensus or reference
     * row.
     */
    public boolean isRowVisible(int i) {
        return isRulerOnly() || isReferenceRow(i);
    }

    /**
     * Ruler width is the sequence tree width plus SEQUENCE_GAP and extraOffset, for example 100 +
     * 4 + 0 = 104, and 0 when the transformer hides the ruler.
     */
    public int getTotalRulerHeight() {
        if (context.graphicsTransformer.hidesRuler()) {
            return 0;
        }
        return SEQUENCE_GAP + extraOffset + context.sequenceTree.getWidth();
    }

    /**
     * Same as getTotalRulerHeight without the tree width.
     */
    public int getRulerOffset() {
        if (context.graphicsTransformer.hidesRuler()) {
            return 0;
        }
        return SEQUENCE_GAP + extraOffset;
    }

    /**
     * The manager is captured before the deferred action is built, because the action's body reads
     * it whenever it later runs.
     */
    public CanvasLayout(final SequenceViewerManager d) {
        this.context = d;
        // When the deferred action runs on the background executor it returns early for a disposed
        // manager, then clears residue caches and refreshes annotation layout before relaying out,
        // so the layout measures fresh data and resizes the components if anything changed.
        repaintQueue = new DeferredAction(d.backgroundRunner.getExecutor()) {
            @Override
            protected void performAction() {
                if (d.isDisposed()) {
                    return;
                }
                d.residues.clearCache();
                d.annotations.updateLayout();
                recalculateLayout(true);
            }
        };

    }


    /**
     * Residue font cache: the bundled font when configured, Courier on macOS with Java 7 or later,
     * otherwise the logical Monospaced font; the string argument is the sample text the cache is
     * built from.
     */
    private static FontCache residueFont = SequenceViewerSizeAndFontOptions.usesBundledFonts() ? new FontCache("OpenSans-Regular.ttf", "ACTG", true) : SystemUtilities.isMac() && SystemUtilities.isJava7OrLater() ? new FontCache("Courier", "ACW", true) : new FontCache("Monospaced", "ACW", true);
    private static FontCache digitFont;
    private int letterFontHeight;
    private static String primaryFontName = SequenceViewerSizeAndFontOptions.usesBundledAnnotationFonts() ? "OpenSans-Regular.ttf" : "SansSerif";
    private static String boldFontName = SequenceViewerSizeAndFontOptions.usesBundledAnnotationFonts() ? "OpenSans-Bold.ttf" : null;
    private static FontCache letterFont;
    

    static {
        digitFont = new FontCache(CanvasLayout.primaryFontName, boldFontName, "0123456789,", true);
        letterFont = new FontCache(CanvasLayout.primaryFontName, boldFontName, "ABCDEFGHIKLMNOPRSTUVWXYZ", true);
    }


    /**
     * Residue font at the size chosen for the current zoom.
     */
    public Font getResidueFontForZoom() {
        return residueFont.getFont(zoomedCharacterCount);
    }

    /**
     * Bold residues are drawn 2 points larger from size 14 upward, for example 14 becomes 16 while
     * 13 stays 13.
     */
    public Font getResidueFontBold() {
        return residueFont.getBoldFont(zoomedCharacterCount >= 14 ? zoomedCharacterCount + 2 : zoomedCharacterCount);
    }

    public Font getPrimaryFont() {
        return digitFont.getFont(context.controls.sizeAndFont.numberFontSize.get());
    }

    public Font getPrimaryBoldFont() {
        return digitFont.getBoldFont(context.controls.sizeAndFont.numberFontSize.get());
    }

    public Font getLetterFont() {
        return letterFont.getFont(context.controls.sizeAndFont.labelFontSize.get());
    }

    public int getLetterFontHeight() {
        return letterFontHeight;
    }

    public Font getLetterBoldFont() {
        return letterFont.getFont(context.controls.sizeAndFont.boldLabelFontSize.get());
    }

    public Font getLetterBoldFontMetrics() {
        return letterFont.getBoldFont(context.controls.sizeAndFont.boldLabelFontSize.get());
    }

    private int letterFontWidth;
    private double letterFontAdvance;

    public int getLetterFontWidth() {
        return letterFontWidth;
    }

    public double getLetterFontAdvance() {
        return letterFontAdvance;
    }

    /**
     * Letter width plus 2 pixels; zoomToFitRows reserves four of these.
     */
    public int getCharacterSpacing() {
        return getLetterFontWidth() + 2;
    }

    /**
     * Must run before layout, since rowHeight feeds the padding in computeRowHeight and
     * numberAreaWidth is returned as the ruler height by getTopRulerHeight. The digit width is
     * half the bold "A" width but at least 6, and the repainter is told last so it sees the new
     * values.
     */
    public void updateFontMetrics(boolean reset) {
        letterFontWidth = letterFont.getPixelSize(context.controls.sizeAndFont.boldLabelFontSize.get());
        letterFontAdvance = TextMetrics.getCharWidth(getLetterBoldFont());
        digitFontWidth = Math.max(6, TextMetrics.getStringWidth("A", context.layout.getLetterBoldFont(), null) / 2);
        numberAreaWidth = 5 + digitFont.getPixelSize(context.controls.sizeAndFont.numberFontSize.get()) + UNUSED_ZERO;
        int height = context.controls.sizeAndFont.labelFontSize.get();
        baseRowHeight = letterFont.getPixelSize(height);
        rowHeight = baseRowHeight + paddingForSize(baseRowHeight) * 2;
        letterFontHeight = getBaselineOffset(getLetterFont());
        context.repainter.fontsChanged(reset);
    }

    public int getDigitFontWidth() {
        return digitFontWidth;
    }

    /**
     * Padding per side for a font size, computed as a quarter of the size with fixed values for
     * small sizes, one extra for sizes 14, 15 and from 19, then minus one. Traced: 7 gives 1, 10
     * gives 2, 14 gives 3, 16 gives 3, 20 gives 5, so a 14-pixel font yields rowHeight 14 + 3*2 =
     * 20.
     */
    private static int paddingForSize(int fontSize) {
        int amount = fontSize / 4;

        if (fontSize <= 7) {
            amount = 2;
        } else if (fontSize <= 11) {
            amount = 3;
        }

        if(fontSize == 14 ||fontSize == 15 ||fontSize >=19) {
            amount += 1;
        }

        return amount - 1;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getBaseRowHeight() {
        return baseRowHeight;
    }

    /**
     * Vertical offset that centres glyphs, half of ascent minus descent rounded, reduced by 1 for
     * the first list of sizes and by another 1 for the second. For example ascent 12 and descent 3
     * at size 12 give round(4.5) = 5; size 34 appears in both lists and loses 2.
     */
    public int getBaselineOffset(Font f) {
        FontMetrics fm = context.canvas.getFontMetrics(f);
        int descent = fm.getDescent();
        int base = (int) Math.round((fm.getAscent() - descent) / 2.0);

        int size = f.getSize();
        if (size == 16 || size == 17 || size == 19 || size == 20 || size == 22 || size == 24 || size == 25 || size == 27 || size == 28 || size >= 30) {
            base -= 1;
        }

        if (size == 34 || size == 37 || size == 45 || size == 47 || size == 48 || size == 50 || size == 51) {
            base -= 1;
        }
        
        return base;
    }

    /**
     * Only called for circular views, since it casts the transformer to the circular one. It lays
     * out at the current state, then measures how far four character spacings exceed the vertical
     * space outside the circle's diameter, and scales max by (h - overshoot) / h; for example h
     * 600, max 0.5 and overshoot 60 give 0.45. A non-positive viewport height is returned as it
     * is.
     */
    private double zoomToFitRows(double max) {
        int h = context.canvas.getViewPortHeight();
        if (h <= 0) {
            return h;
        }
        applyCanvasSize(true,false);
        int overshoot = getCharacterSpacing()*4-Math.max(h - (int) (((CircularGraphicsTransformer)context.graphicsTransformer).getRadius()*2),0);
        // An overshoot beyond a quarter of the height is reduced by the top annotation band height
        // less that quarter.
        if (overshoot > h/4) {
            overshoot -= topAnnotationHeight - h/4;
        }
        if (overshoot <= 0) {
            return max;
        }
        else {
            return (h-overshoot)/ (h/max);
        }
    }

    private static boolean loggedOnce = false;
    /**
     * Finds the zoom limits for the current viewport and leaves the layout computed at a zoom near
     * the result. A negative viewport width means no size yet, so fixed defaults are used.
     */
    void calculateMinimumZoom() {
        if (context.canvas.getViewPortWidth() < 0) {
            minimumZoom = 0;
            maximumZoom = 7;
            return;
        }
        // Annotations are initialised before any trial layout, because every fitsAtZoom call
        // measures their heights.
        context.annotations.initialise();
        long startTime = DebugLog.start();

            maximumZoom = 7;
            if (isZoomTooLarge(maximumZoom)) { // canvas coordinates would overflow an int
                maximumZoom = bisectMinimum(0,maximumZoom);
            }


        // Diagnostic text, set only when the narrow bracket check fails.
        String devWarning = null;

        // Half-width of the narrow bracket, relative to the estimated zoom.
        double relativePrecision = 0.00000001;
        double lowerBound = 0;
        double upperBound = 1;

        // For linear unwrapped views the boundary can be estimated directly: usable width divided
        // by sequence length and by the padded character width. For example width 1000, length
        // 100000 and padding 10 give 0.001, bracketed as 0.001 times (1 ± 1e-8).
        if (!context.controls.general.wrap.get() && !context.controls.general.isCircular()) {
            int maxLength = context.getMaxLength();
            // Usable width is measured once with both scroll bars hidden and once with the first
            // (vertical) bar shown, because either state may be the one the final layout ends in.
            context.canvas.setScrollbarsVisibility(false, false);
            int width1 = getUsableViewWidth();
            context.canvas.setScrollbarsVisibility(true, false);
            int width2 = getUsableViewWidth();
            double expectedMinZoom1 = (double) width1/Math.max(1, maxLength);
            double expectedMinZoom2 = (double) width2 / Math.max(1, maxLength);

            // The estimate is used only when both widths are positive and the sequence is longer
            // than the view in pixels, which makes both ratios below 1.
            if (width1 > 0 && width2 > 0 && expectedMinZoom1 < 1.0 && expectedMinZoom2 < 1.0) {
                int includeSpaces = getCharacterWidthPadding();
                expectedMinZoom1 = (expectedMinZoom1/includeSpaces);
                expectedMinZoom2 = (expectedMinZoom2/includeSpaces);
                double lowerBoundHorizontalScrollbar = expectedMinZoom1 * ((1 - relativePrecision));
                double higherBoundHorizontalScrollbar = expectedMinZoom1 * ((1 + relativePrecision));
                double lowerBoundNoHorizontalScrollbar = expectedMinZoom2 * ((1 - relativePrecision));
                double higherBoundNoHorizontalScrollbar = expectedMinZoom2 * ((1 + relativePrecision));
                // A bracket is taken only when fitsAtZoom is false at its low end and true at its
                // high end, which is the invariant the bisection keeps; otherwise the search falls
                // back to the full 0 to 1 range.
                if (!fitsAtZoom(lowerBoundHorizontalScrollbar) && fitsAtZoom(higherBoundHorizontalScrollbar)) {
                    lowerBound = lowerBoundHorizontalScrollbar;
                    upperBound = higherBoundHorizontalScrollbar;
                }else if (!fitsAtZoom(lowerBoundNoHorizontalScrollbar) && fitsAtZoom(higherBoundNoHorizontalScrollbar)) {
                    lowerBound = lowerBoundNoHorizontalScrollbar;
                    upperBound = higherBoundNoHorizontalScrollbar;
                }
                else {

                    // Records a diagnostic when neither bracket holds, unless warnings are
                    // suppressed; the full-range search still gives the result.
                    if(!context.integrity.isWarningSuppressed()) {
                        devWarning = "Limited range check failed - this shouldn't really happen be happening, but should cause no problems other than degrading performance. width1=" + width1 + " width2=" + width2 + " expectedMinZoom1=" + expectedMinZoom1 + " expectedMinZoom2=" + expectedMinZoom2;
                    }
                }
            }
        }

        // Bisection over the chosen bracket; findZoomBoundary also lays out at the returned zoom
        // when it returns the low end.
        minimumZoom = findZoomBoundary(lowerBound, upperBound);
        if (context.controls.general.isCircular()) {
            // Circular views are narrowed further between the row-fitting estimate and the linear
            // result, using the viewport test of the circular transformer.
            minimumZoom = findZoomBoundaryChecked(zoomToFitRows(minimumZoom), minimumZoom);
        }
        // The diagnostic is logged at most once per process through the static flag, and in
        // non-release builds also shown as a dialog later on the runner's thread.
        if (devWarning != null && !devWarningShown) {
            devWarningShown = true;
            final String message = devWarning + " minimumZoom=" + minimumZoom;
            DebugLog.warning(message);
            if (!com.nordedex.geneious.common.BuildInfo.isRelease()) {
                context.backgroundRunner.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("Dev Only: Please send Robin a screen shot and attach the document you are viewing: " + message);
                    }
                });
            }
        }
        zoomAfterAdjust = minimumZoom;
        if (context.controls.general.isCircular()) {
            // For circular views the zoom after adjustment is searched between half of minimumZoom
            // and minimumZoom.
            zoomAfterAdjust = findZoomBoundaryChecked(minimumZoom/2, minimumZoom);
        }

        if (maximumZoom < minimumZoom) {
            maximumZoom = minimumZoom;
        }
        // Timing is logged from the second call onward, since the static flag is set only after
        // the first.
        if(loggedOnce && context.debugLogging) {
            DebugLog.logTime(startTime, 30, " to calculate minimum Zoom =" + minimumZoom+ " Width =" + context.canvas.getViewPortWidth() + " height= "+context.canvas.getViewPortHeight() + " from " + lowerBound + " to " + upperBound);
        }
        loggedOnce = true;
    }

    private static boolean devWarningShown = false;
    /**
     * Lays out at the given zoom and checks whether the last residue of the last sequence, plus a
     * 10000-pixel margin, passes Integer.MAX_VALUE on either axis. The sums are taken in long so
     * they cannot wrap, and the layout is left at that zoom.
     */
    private boolean isZoomTooLarge(double highZoom) {
        applyZoom(highZoom, false, true);
        Point2D farCornerPoint = context.locations.getPosition(context.getSequenceCount()-1,context.getMaxLength()-1);
        long x = (long) (farCornerPoint.getX() + 10000);
        long y = (long) (farCornerPoint.getY() + 10000);
        return x > Integer.MAX_VALUE || y> Integer.MAX_VALUE ;
    }

    /**
     * Recursive bisection that keeps low safe and high overflowing; it stops once the interval is
     * under 1/100000 of low and returns low. Starting from 0 and 7, the first probe is 3.5.
     */
    private double bisectMinimum(double lowIsAccurate, double highIsTooBig) {
        if (lowIsAccurate > (highIsTooBig - lowIsAccurate)*100000) {
            return lowIsAccurate;
        }
        double average = lowIsAccurate +(highIsTooBig - lowIsAccurate) / 2;

        if (isZoomTooLarge(average)) {
            return bisectMinimum(lowIsAccurate,average);
        }
        else {
            return bisectMinimum(average,highIsTooBig);
        }
    }

    /**
     * Halves the bracket, moving high down when fitsAtZoom holds at the midpoint and low up
     * otherwise, until its width is under 1/100000 of low. If fitsAtZoom still holds at high it
     * lays out at low and returns low, otherwise it returns high without a final layout.
     */
    private double findZoomBoundary(double lowZoomIsAccurate, double highZoomIsTooBig) {

        while(lowZoomIsAccurate < (highZoomIsTooBig - lowZoomIsAccurate)*100000) {
            double average = lowZoomIsAccurate +(highZoomIsTooBig - lowZoomIsAccurate)/2;
            if(fitsAtZoom(average)) {
                highZoomIsTooBig = average;
            }
            else {
                lowZoomIsAccurate = average;
            }
        }
        if (fitsAtZoom(highZoomIsTooBig)) {
            layoutForZoom(lowZoomIsAccurate, false,false);
            return lowZoomIsAccurate;
        }
        else {
            return highZoomIsTooBig;
        }
    }

    /**
     * Same bisection as findZoomBoundary but driven by exceedsCanvasAt, with guards that throw
     * when the bounds are reversed, after 2200 halvings, or when the midpoint is no longer
     * strictly between the bounds because the doubles cannot be split further.
     */
    private double findZoomBoundaryChecked(double lowZoomIsAccurate, double highZoomIsTooBig) {
        int loopCount = 0;
        if (lowZoomIsAccurate > highZoomIsTooBig) {
            throw new RuntimeException("minimum = " + lowZoomIsAccurate + " and maximum=" + highZoomIsTooBig);
        }
        while(lowZoomIsAccurate < (highZoomIsTooBig - lowZoomIsAccurate)*100000) {
            if (loopCount++ >= 2200) {
                throw new RuntimeException("loopCount is " + loopCount + " for " + lowZoomIsAccurate + " and " + highZoomIsTooBig);
            }
            double average = lowZoomIsAccurate +(highZoomIsTooBig - lowZoomIsAccurate)/2;
            if (!(average > lowZoomIsAccurate && average < highZoomIsTooBig)) {
                throw new RuntimeException("average is " + average + " of "  + lowZoomIsAccurate + " and " + highZoomIsTooBig);
            }
            if (exceedsCanvasAt(average)) {
                highZoomIsTooBig = average;
            }
            else {
                lowZoomIsAccurate = average;
            }
        }
        if (exceedsCanvasAt(highZoomIsTooBig)) {
            layoutForZoom(lowZoomIsAccurate, false,false);
            return lowZoomIsAccurate;
        }
        else {
            return highZoomIsTooBig;
        }
    }



    /**
     * Uses the dimension computed by the last computeLayout call.
     */
    public boolean canvasNeedsVerticalScroll() {
        return needsVerticalScroll(getCanvasDimension());
    }

    /**
     * The transformer maps the layout dimension to the canvas size it would need for the current
     * viewport, and that height is compared with the viewport height.
     */
    public boolean needsVerticalScroll(Dimension dim) {
        Dimension canvasSize = context.graphicsTransformer.getCanvasSize(dim, context.canvas.getViewportSize());
        return canvasSize.getHeight() > context.canvas.getViewPortHeight();
    }

    /**
     * A child viewer with a parent manager never reports a horizontal scroll need.
     */
    public boolean canvasNeedsHorizontalScroll() {
        return context.graphicsTransformer.getCanvasSize(getCanvasDimension(), context.canvas.getViewportSize()).getWidth() > context.canvas.getViewPortWidth() && !context.hasParentManager();
    }

    /**
     * Circular-only probe: it hides the vertical bar, shows the horizontal one unless there is a
     * parent manager, lays out at the zoom and asks the circular transformer whether the width to
     * the last column and the total height exceed the viewport.
     */
    private boolean exceedsCanvasAt(double optimum) {
        context.canvas.setScrollbarsVisibility(false, !context.hasParentManager());
        applyZoom(optimum, true, false);
        double maxX = getColumnStartX(context.getMaxLength()-1);
        DimensionWithDoublePrecision dim = new DimensionWithDoublePrecision(maxX, getTotalHeight());
        Dimension dim2 = getViewportWithMinimumWidth();
        return ((CircularGraphicsTransformer)context.graphicsTransformer).exceedsViewport(dim,dim2);
    }

    /**
     * Lays out at the trial zoom with the vertical bar hidden and decides from the resulting size.
     * Content that needs vertical scrolling and already spans more than one line returns true at
     * once; otherwise the layout is redone with the vertical bar shown, because the narrower view
     * may add lines.
     */
    private boolean fitsAtZoom(double optimum) {
        boolean wholeScrollbar = context.graphicsTransformer.usesHorizontalScrollbar() && !context.hasParentManager();
        context.canvas.setScrollbarsVisibility(false, wholeScrollbar);
        applyZoom(optimum, true, false);
        double maxX = getColumnStartX(context.getMaxLength()-1);
        DimensionWithDoublePrecision dim = new DimensionWithDoublePrecision(maxX, getTotalHeight());
        if (needsVerticalScroll(dim)) {
            if (getLineCount() > 1) {
                return true;
            }
            else {
                context.canvas.setScrollbarsVisibility(true, wholeScrollbar);
                applyZoom(optimum, true, false);
                if (getLineCount() > 1) {
                    return true;
                }
            }
        }
        // When wrapping onto several lines, the stacked height decides alone; for example 3 lines
        // of 250 pixels give 750, against a viewport of 600. The long cast keeps large products
        // from wrapping.
        if (context.controls.general.wrap.get()) {
            int numberOfLines = getLineCount();
            if (numberOfLines != 1) {
                return numberOfLines*((long) getTotalHeight()) > context.canvas.getViewPortHeight();
            }
        }
        // Single-line content is decided by the transformer's width test against the viewport,
        // widened so that some sequence data always fits.
        Dimension dim2 = getViewportWithMinimumWidth();
        return !context.graphicsTransformer.isOverWidth(dim, dim2);
    }


    /** Ensures that some of the sequence data fits onto the canvas. */
    private Dimension getViewportWithMinimumWidth() {
        Dimension dim2 = context.canvas.getViewportSize();
        // Example: a left offset of 120 makes the width at least 140.
        int minSize = getLeftColumnOffset() + 20;
        if (dim2.width < minSize) {
            dim2.width = minSize;
        }
        return dim2;
    }

    /**
     * Last desired canvas dimension and header sizes, compared by calculateCanvasSize to detect a
     * change; the -1 starting values make the first call always count as a change.
     */
    private Dimension canvasSize = null;
    private int lastCanvasWidth = -1, lastCanvasHeight = -1;
    private Dimension canvasDimension;
    private static final int MAX_ZOOM_LOOP = 10000;
    /**
     * Canvas height is clamped 30000 below the int maximum, leaving room for offsets added later.
     */
    public static final int MAX_CANVAS_SIZE = Integer.MAX_VALUE - 30000;

    /**
     * Total sequence height times the number of wrapped lines when wrapping, otherwise one line's
     * height.
     */
    public int getCanvasWidthInPixels() {
        if (context.controls.general.wrap.get()) {
            return getTotalHeight() * getLineCount();
        }
        else {
            return getTotalHeight();
        }
    }

    /**
     * X of a column's centre in row 0: its position plus 6, or 1 when the ruler is hidden, plus
     * half a character width. With the ruler hidden and space blocks on, the compound assignment
     * adds the space width and truncates to int, so 1 + 2.7 gives 3.
     */
    private double getColumnStartX(int column) {
        Point2D p1 = context.locations.getPosition(0, column);

        int subOffset = context.graphicsTransformer.hidesRuler() ? 1 : 6;

        if (subOffset == 1 && context.refreshed) {
            subOffset += spaceCharacterWidth;
        }

        return p1.getX()+ subOffset + context.layout.characterWidth/2d ;

    }

    /**
     * Valid only after computeLayout has run, since canvasDimension is null until then.
     */
    public int getCanvasWidth() {
        return (int) canvasDimension.getWidth();
    }

    public int getCanvasHeight() {
        return (int) canvasDimension.getHeight();
    }

    public Dimension getCanvasDimension() {
        return canvasDimension;
    }

    /**
     * Uses the width of one wrapped line and the height of all lines when wrapping with more than
     * one line, otherwise one line spanning the whole sequence. Height is summed in long and
     * clamped, so 10000 lines of 300000 pixels become MAX_CANVAS_SIZE instead of wrapping
     * negative.
     */
    private void updateCanvasDimension() {
        long height;
        int width;
        if (context.controls.general.wrap.get() && getLineCount() > 1) {
            height = (long)getTotalHeight() * getLineCount();
            width  = (int) getColumnStartX(charactersPerLine-1);
        }
        else {
            height = (long)getTotalHeight();
            width = (int) getColumnStartX(context.getMaxLength()-1);
        }

        if (height > MAX_CANVAS_SIZE) {
            height = MAX_CANVAS_SIZE;
        }

        canvasDimension = new Dimension(width, (int)height);
    }

    /**
     * The order matters: computeLayout sets canvasDimension, scroll bar visibility may change the
     * viewport, and only then are both sizes handed to the transformer.
     */
    private void applyCanvasSize(boolean overcomePath, boolean redraw) {
        computeLayout(overcomePath, redraw);
        context.panel.setScrollBarsVisibility();
        context.graphicsTransformer.setCanvasSize((int) canvasDimension.getWidth(), (int) canvasDimension.getHeight());
        context.graphicsTransformer.setViewportSize(context.canvas.getViewPortWidth(), context.canvas.getViewPortHeight());
    }

    /**
     * Relays out, then sizes the canvas and headers from the transformer's desired dimension and
     * returns whether any size changed.
     */
    private boolean calculateCanvasSize(boolean redrawIfChanged) {
        applyCanvasSize(false, false);
        Dimension viewSize = context.canvas.getViewportSize();
        Dimension desiredDimension = context.graphicsTransformer.getCanvasSize(canvasDimension, viewSize);
        final int requiredVisibleColumnHeaderWidth = getLeftColumnOffset();
        // The header is first measured with rulerOnly set; if it would leave less than 80 pixels
        // of viewport the flag is cleared and the header measured again, which drops row 0's
        // tracks from it through hasTopAnnotations.
        rulerOnly = true;
        int requiredVisibleRowHeaderHeight = getFirstRowY();
        if (requiredVisibleRowHeaderHeight > viewSize.height - 80) {
            rulerOnly = false;
            requiredVisibleRowHeaderHeight = getFirstRowY();
        }
        // Wrapped layouts never use rulerOnly, matching getFirstRowY returning 0 for them.
        if (isWrappedLayout()) {
            rulerOnly = false;
        }
        boolean changingDimensions = !desiredDimension.equals(canvasSize) || requiredVisibleColumnHeaderWidth != lastCanvasWidth || requiredVisibleRowHeaderHeight != lastCanvasHeight;

        if (changingDimensions) {
            // The canvas gets the desired size minus both headers; for example desired 2000x900
            // with a 150-pixel left header and a 60-pixel top header give a 1850x840 canvas, a
            // 150x840 row header and a 1850x60 column header.
            Dimension canvasDimension = new Dimension(desiredDimension.width - requiredVisibleColumnHeaderWidth, desiredDimension.height - requiredVisibleRowHeaderHeight);
            Dimension rowDimension = new Dimension(requiredVisibleColumnHeaderWidth, desiredDimension.height - requiredVisibleRowHeaderHeight);
            Dimension columnDimension = new Dimension(desiredDimension.width - requiredVisibleColumnHeaderWidth, requiredVisibleRowHeaderHeight);
            context.canvas.setSize(canvasDimension);
            context.canvas.setPreferredSize(canvasDimension);
            context.panel.getLeftComponent().setPreferredSize(rowDimension);
            context.panel.getLeftComponent().setSize(rowDimension);
            context.panel.getTopComponent().setPreferredSize(columnDimension);
            context.panel.getTopComponent().setSize(columnDimension);
        }

        // True when the header kept or lost height compared with the previous call.
        boolean moved = lastCanvasHeight >= requiredVisibleRowHeaderHeight;
        DebugLog.fine("size was " + canvasSize + " " + lastCanvasWidth + "/" + lastCanvasHeight + " redrawIfChanged=" + redrawIfChanged + " changingDimensions=" + recalculationDepth + " dimensionsChanged=" + changingDimensions + " viewportSize=" + viewSize + " scrollVert=" + context.panel.scroll.getVerticalScrollBarPolicy() + "/" + context.canvas.hasVerticalScrollbars() + " scrollHoriz=" + context.panel.scroll.getHorizontalScrollBarPolicy() + "/" + context.canvas.hasHorizontalScrollbars());
        // Revalidation can call back into this method; depth above 3 is logged and above 4 throws,
        // stopping unbounded recursion.
        if (recalculationDepth > 3) {
            String message = "changingDimensions=" + recalculationDepth + " calculateCanvasSize recursion " + canvasSize + "->" + desiredDimension + " / " + lastCanvasWidth + "->" + requiredVisibleColumnHeaderWidth + " / " + lastCanvasHeight + "->" + requiredVisibleRowHeaderHeight;
            DebugLog.info(message);
            if (recalculationDepth > 4) {
                throw new RuntimeException(message);
            }
        }
        // Stored before revalidation, so a re-entrant call sees these sizes and reports no change.
        canvasSize = desiredDimension;
        lastCanvasWidth = requiredVisibleColumnHeaderWidth;
        lastCanvasHeight = requiredVisibleRowHeaderHeight;

        // Only a redraw request with changed sizes revalidates; the depth counter wraps the calls
        // that can re-enter, and annotation positions are recomputed once nesting passes 2 and the
        // header did not grow.
        if (changingDimensions && redrawIfChanged) {
            recalculationDepth++;

            if (recalculationDepth > 2 && moved) {
                context.annotations.recalculatePositions();
            }
            context.canvas.scroll.getViewport().getView().invalidate();
            context.canvas.scroll.getRowHeader().getView().invalidate();
            context.canvas.scroll.getColumnHeader().getView().invalidate();
            context.canvas.scroll.getCorner(JScrollPane.UPPER_LEFT_CORNER).invalidate();
            context.canvas.scroll.validate();
            context.revalidateCanvas();
            recalculationDepth--;
        }
        return changingDimensions;
    }

    private int recalculationDepth = 0;
    private final DeferredAction repaintQueue;

    /**
     * Single-entry memo for computeRowMinimum; getRowHeightEntry replaces it whenever another row
     * is asked for.
     */
    private static class RowHeightEntry {
        int index;
        int height;

        /**
         * startRowHeightCache uses index -2, which no row has since rows start at -1, so the first
         * lookup always computes.
         */
        private RowHeightEntry(int iindex) {
            index = iindex;
        }
    }

    /**
     * null turns the memo off, and getRowHeightEntry then returns null.
     */
    private RowHeightEntry cachedRowHeight;

    /** Returns the viewport width without the ruler and label area, at least 10. */
    private int getUsableViewWidth() {
        // Example: viewport 900 with a 104-pixel ruler and LABEL_GAP 6 leaves 790; the floor of 10
        // keeps later divisions meaningful in tiny views.
        int viewWidth = context.canvas.getViewPortWidth();
        if (!context.graphicsTransformer.hidesRuler()) {
            viewWidth -= getTotalRulerHeight() + LABEL_GAP + (showRulerSpace ? context.names.getWidth() : 0);
        }
        if (viewWidth < 10) {
            viewWidth = 10;
        }
        return viewWidth;
    }

    /**
     * Schedules the relayout action built in the constructor.
     */
    public void requestRepaint() {
        repaintQueue.schedule();
    }

    public void cancelRepaint() {
        repaintQueue.cancel();
    }


    /**
     * Lays out at a zoom without committing it: zoom.level is set only while computeLayout runs,
     * because needsReflow reads it, and then restored. The second flag becomes layoutForZoom's
     * row-cache argument and computeLayout's accumulateHeight, the third computeLayout's
     * brokenZoomCheck.
     */
    public void applyZoom(double newZoom, boolean hasHorizontalScrollbar, boolean hasVerticalScrollbar) {
        layoutForZoom(newZoom, false, hasHorizontalScrollbar);
        double oldZoom = context.zoom.level;
        context.zoom.level = newZoom;
        computeLayout(hasHorizontalScrollbar, hasVerticalScrollbar);
        context.zoom.level = oldZoom;
    }

    /**
     * Returns false until the manager is initialised; otherwise lays out at the committed zoom,
     * settles the scroll bars and returns whether the canvas size changed.
     */
    public boolean recalculateLayout(boolean redrawIfChanged) {
        if (!context.initialized) {
            return false;
        }
        double newZoom = context.zoom.level;
        if (!context.controls.general.wrap.get()) {
            boolean vertScrollOn = false;
            boolean horizontalOn = false;

            // repeat until the scroll bars needed match the scroll bars shown
            while (true) {
                context.canvas.setScrollbarsVisibility(vertScrollOn, horizontalOn);
                applyZoom(newZoom, false, false);
                boolean horizontalNeeded = canvasNeedsHorizontalScroll();
                boolean vertNeeded = canvasNeedsVerticalScroll();
                if (horizontalOn && !horizontalNeeded || vertScrollOn && !vertNeeded) {
                    DebugLog.warning("removed scrollbar - shouldn't happen. horizontal=" + horizontalOn + "/" + horizontalNeeded + " vertical=" + vertScrollOn + "/" + vertNeeded);
                    assert false;
                    break;
                }
                if (horizontalNeeded == horizontalOn && vertNeeded == vertScrollOn) {
                    break;
                }
                horizontalOn = horizontalNeeded;
                vertScrollOn = vertNeeded;
            }
        }
        else {
            // When wrapping, only the vertical bar is considered, since lines wrap to the width.
            context.canvas.setScrollbarsVisibility(false, false);
            applyZoom(newZoom, false, false);
            if (canvasNeedsVerticalScroll()) {
                context.canvas.setScrollbarsVisibility(true, false);
                applyZoom(newZoom, false, false);
            }
        }
        return calculateCanvasSize(redrawIfChanged);
    }

    /**
     * Example: a 16-pixel residue strip gets 2 pixels of spacing per side, giving
     * sequenceRowHeight 20.
     */
    private int getSpacingFactor(int characterSize) {

    if (characterSize >= 16) {
        return 2;
    }
    else {
        return 1;
    }
    }

    /**
     * Padding per side around a residue glyph: 2 from width 20, 1 from 6 (bundled fonts) or 10
     * (system fonts), else 0.
     */
    private int getOuterPadding(int characterSize) {
        if (characterSize >= 20) {
            return 2;
        }
        else if(characterSize >= (SequenceViewerSizeAndFontOptions.usesBundledFonts() ? 6 : 10)) {
            return 1;
        }
        else {
            return 0;
        }

    }

    /**
     * Returns a residue font size cap, not a count: the user's size at zoom 1 or above or with
     * system fonts; otherwise the size allowed by the pixel width of a residue. For example 9.5
     * pixels allow 12, so a user size of 14 becomes 12, and 6.005 pixels allow 7.
     */
    public int getMaximumCharactersPerLine(double widthWithoutPadding, double zoom) {
        int userMaximum = context.controls.sizeAndFont.residueFontSize.get();
        if (zoom >= 1 || !SequenceViewerSizeAndFontOptions.usesBundledFonts()) {
            return userMaximum;
        }
        else {
            int maxFontSize;
            if (widthWithoutPadding >= 16) {
                maxFontSize = (int) widthWithoutPadding;
            }
            else if(widthWithoutPadding >= 15) {
                maxFontSize = 16;
            }
            else if(widthWithoutPadding >= 13) {
                maxFontSize = 15;
            }
            else if(widthWithoutPadding >= 11) {
                maxFontSize = 14;
            }
            else if(widthWithoutPadding >= 10) {
                maxFontSize = 13;
            }
            else if(widthWithoutPadding >= 9) {
                maxFontSize = 12;
            }
            else if(widthWithoutPadding >= 8) {
                maxFontSize = 11;
            }
            else if(widthWithoutPadding >= 7) {
                maxFontSize = 10;
            }
            else if(widthWithoutPadding >= 6.01) {
                maxFontSize = 9;
            }
            else if(widthWithoutPadding >= 5) {
                maxFontSize = 7;
            }
            else {
                maxFontSize = 6;
            }

            return Math.min(userMaximum, maxFontSize);
        }
    }

    /**
     * Residue glyph pixel size at the zoomed font size plus the image cache padding for that size.
     */
    public int getCharacterOffset() {
        return residueFont.getPixelSize(zoomedCharacterCount) + ResidueImageCache.getPadding(zoomedCharacterCount);
    }

    public void recalculateZoom() {
        updateZoomMetrics(context.zoom.level);
    }

    /**
     * Derives all per-zoom character metrics. Example: padding width 12 at zoom 0.5 gives
     * characterWidth 6 and charactersPerPixel 0. With space blocks of 10 the average becomes (6*10
     * + 6)/10 = 6.6.
     */
    private void updateZoomMetrics(double newZoom) {
        useLargeFont = context.controls.translation.useLargeFont();

        characterWidth = newZoom * getCharacterWidthPadding();
        charactersPerPixel = (int) (1 / characterWidth);
        spaceCharacterWidth = characterWidth;
        averageCharacterWidth = characterWidth;
        zoomedCharacterCount = getMaximumCharactersPerLine(characterWidth, newZoom);
        rulerVisible = zoomedCharacterCount >= BASELINE_OFFSET;

        // Space blocks apply only when the ruler is visible and the option is on; the result is
        // stored on the manager, where getColumnStartX and layoutForZoom read it.
        context.refreshed = rulerVisible && (Boolean) context.controls.general.spaceBlocks.getValue();

        if (context.refreshed) {
            averageCharacterWidth = (characterWidth * (((Integer) context.controls.general.spaceBlockSize.getValue()).intValue()) + spaceCharacterWidth) / ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue();
        }
    }

    /**
     * Sets the zoom metrics, then the characters per line, row heights, band heights and centring
     * for that zoom; the debug flag only adds log lines.
     */
    private void layoutForZoom(double newZoom, boolean debug, boolean vertScrollBarOn) {
        updateZoomMetrics(newZoom);
        if (debug) {
            DebugLog.info("zoomed =" + newZoom + " character width =" + characterWidth);
            DebugLog.info("average =" + averageCharacterWidth);
            DebugLog.info("space character =" + spaceCharacterWidth);
        }

        int w = getUsableViewWidth();

        // First estimate from the average width, for example 790 / 6.6 = 119.
        charactersPerLine = (int) (w / averageCharacterWidth);

        //this performs a correction for getting onto the next line when the margins of the last character
        //fit the width but the character itself doesn't
        {
            // Counts further characters while i+1 residues plus their block spaces stay under the
            // width; if this reaches the sequence length, the whole sequence is placed on one
            // line.
            int i = charactersPerLine;
            while (i < context.getMaxLength() && ((i + 1) * characterWidth + (context.refreshed ? (((i + 1) - 1) / ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue()) * spaceCharacterWidth : 0)) < w) {
                i += 1;
            }
            if (context.getMaxLength() <= i) {
                charactersPerLine = context.getMaxLength();
            }
        }

        if (charactersPerLine > context.getMaxLength()) {
            charactersPerLine = context.getMaxLength();
        }

        if (!context.controls.general.wrap.get()) {
        }

        // When wrapping with space blocks, lines longer than a block are cut to whole blocks, for
        // example 57 with blocks of 10 becomes 50.
        if ((Boolean) context.controls.general.spaceBlocks.getValue() && context.controls.general.wrap.get() && charactersPerLine < context.getMaxLength()) {
            if (charactersPerLine > ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue()) {
                charactersPerLine -= charactersPerLine % ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue();
            }
        }

        if (debug) {
            DebugLog.info(", charactersPerLine =" + charactersPerLine);
        }

        if (charactersPerLine < 1) {
            charactersPerLine = 1;
        }

        // Without wrapping the single line holds the whole sequence, at least one residue.
        if (!context.controls.general.wrap.get()) {
            charactersPerLine = Math.max(1, context.getMaxLength());
        }

        // With the ruler visible the strip height follows the residue glyph.
        if (rulerVisible) {
            int residueSize = getCharacterOffset();
            sequenceRowHeight = residueSize + getSpacingFactor(residueSize) * 2;

            rowHeightWithPadding = sequenceRowHeight + 2;

        } else {
            if (context.isAlignment()) {
                sequenceRowHeight = 7;
            } else if(context.controls.general.isCircular()) {
                sequenceRowHeight = 5;
                if(characterWidth < 1) {
                    sequenceRowHeight = 2;
                }
            } else {
                sequenceRowHeight = 5;
                if (characterWidth < 1) {
                    sequenceRowHeight = 3;
                }
            }
            // Without the ruler, the sequenceHeight option sets the strip height; circular views
            // at one pixel or more per residue add 1, and linear views with translation rows need
            // at least 3.
            sequenceRowHeight = ((Integer) context.controls.sizeAndFont.sequenceHeight.getValue()).intValue();
            if (context.controls.general.isCircular() && characterWidth >= 1) {
                sequenceRowHeight += 1;
            }
            else if (hasTranslationRows() && !context.controls.general.isCircular()) {
                sequenceRowHeight = Math.max(sequenceRowHeight, 3);
            }
            rowHeightWithPadding = sequenceRowHeight + 2;
            if (context.controls.rows.extraPadding.get()) {
                rowHeightWithPadding += 2;
            }

            if (sequenceRowHeight < 1) {
                sequenceRowHeight = 1;
            }
        }

        // Reference rows and the consensus always count the frame rows; other rows follow the
        // isRulerOnly flag.
        topAnnotationHeight = computeAnnotationBandHeight(true);
        bottomAnnotationHeight = computeAnnotationBandHeight(isRulerOnly());
        // Line width including block spaces; a line of 25 residues in blocks of 10 has (25-1)/10 =
        // 2 spaces.
        double width = charactersPerLine * characterWidth;
        if (context.refreshed) {
            int maximumPadding = (charactersPerLine + (((Integer) context.controls.general.spaceBlockSize.getValue()).intValue()) - 2) / ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue();
            if (!context.controls.general.wrap.get() || charactersPerLine <= context.getMaxLength()) {
                maximumPadding = (charactersPerLine - 1) / ((Integer) context.controls.general.spaceBlockSize.getValue()).intValue();
            }

            if (debug) {
                DebugLog.info("maximum space is =" + maximumPadding);
            }
            width += maximumPadding * spaceCharacterWidth;
        }

        if (debug) {
            DebugLog.info("at all =" + (width) + " view =" + context.canvas.getViewPortWidth() + "," + getTotalRulerHeight() + "," + LABEL_GAP);
        }
        centreOffset = (int) ((getUsableViewWidth() - width) / 2.0);
        if (centreOffset < 0) {
            centreOffset = 0;
        }
        if (context.graphicsTransformer.hidesRuler()) {
            centreOffset = 0;
        }

        // centreOffset ends at 0 here whatever was computed above, so getLeftColumnOffset sees no
        // centring.
        centreOffset = 0;

        // Annotations get the new residue width and whether the row cache would apply for the
        // given flag.
        context.annotations.setCharacterWidth(characterWidth, shouldUseRowCache(vertScrollBarOn));
    }

    /**
     * Residue pitch at zoom 1: glyph width at the user's residue font size, plus 1 with bundled
     * fonts, plus outer padding on both sides; a 9-pixel glyph with bundled fonts gives 10 + 1*2 =
     * 12.
     */
    int getCharacterWidthPadding() {
        int fontSize = residueFont.getCharacterWidth(context.controls.sizeAndFont.residueFontSize.get())  + (SequenceViewerSizeAndFontOptions.usesBundledFonts() ? 1 : 0);
        return fontSize + getOuterPadding(fontSize) * 2;
    }

    /**
     * Zoom at which rowCount residues span the usable width. Both bars are shown while measuring
     * so the width is the narrowest case, then the previous state is restored; for example 800 /
     * 100 / 12 gives about 0.667, never below minimumZoom.
     */
    public double getZoomForRows(int rowCount) {

        boolean horzScrollbarsVisible = context.canvas.hasVerticalScrollbars();
        boolean vertScrollbarsVisible = context.canvas.hasHorizontalScrollbars();
        context.canvas.setScrollbarsVisibility(true, true);

        double viewWidth = getUsableViewWidth();
        double result = viewWidth / ((double) rowCount);

        context.canvas.setScrollbarsVisibility(horzScrollbarsVisible, vertScrollbarsVisible);
        result = result / getCharacterWidthPadding();
        if (result < minimumZoom) {
            result = minimumZoom;
        }
        return result;

    }

    int getBottomPadding() {
        return 2;
    }


    private int getTopPadding() {
        return 2;
    }


    /**
     * Ruler number area height, 5 plus the digit font pixel size; getTopRulerHeight returns it.
     */
    private int numberAreaWidth = 0;

    /**
     * Ruler height used by rows other than the reference and consensus, 0 unless the ruler is
     * shown for other rows.
     */
    private int fixedRowHeight;
    /**
     * Result of needsReflow for the last computeLayout, read by isRowEnabled to skip non-reference
     * rows.
     */
    private boolean useCachedLayout;

    public int getAnnotationRulerHeight() {
        return context.controls.rows.isRulerShown() ? getTopRulerHeight() : 0;
    }

    /**
     * The reference row and the consensus (-1) follow their own ruler setting; every other row
     * uses fixedRowHeight.
     */
    int getRulerHeightFor(int i) {
        if (context.referenceSequence.isReference(i) || i == -1) {
            return context.controls.rows.isRulerShown(i) ? getTopRulerHeight() : 0;
        }
        else {
            return fixedRowHeight;
        }
    }

    public int getTopRulerHeight() {
        return numberAreaWidth;
    }

    private boolean sequencesInRows = false;

    /**
     * Prefix sums of row heights, with one extra entry holding the total; null in column layout
     * and in some row-cache cases.
     */
    private int[] rowPositions;
    private static final int UNUSED_ZERO = 0;
    /**
     * Prefix sums of column heights, with one extra entry holding the total, only in column
     * layout.
     */
    private int[] columnPositions;
    private int totalHeight;
    /**
     * Heights of rows hidden by context.isVisible plus totalHeight; getHorizontalCentreOffset uses
     * it.
     */
    private int accumulatedHeight;
    private int aboveResiduesHeight = UNUSED_ZERO;
    private int belowResiduesHeight = UNUSED_ZERO;
    private int[] columnWidths;
    private boolean columnLayoutEnabled;
    private boolean hasSpacers;

    public boolean isColumnLayoutEnabled() {
        return columnLayoutEnabled;
    }

    /**
     * When non-null it decides needsReflow directly for column layouts.
     */
    public static Boolean cachedSequenceCountOverride = null;

    public void invalidateLayout() {
        computeLayout(false, false);
    }

    private Boolean cachedFlag = null;

    public void resetRowFlag() {
        cachedFlag = null;
    }

    public boolean isSequencesInRows() {
        return sequencesInRows;
    }

    /**
     * The row layout option is read once and memoised until resetRowFlag clears it.
     */
    public boolean usesRowLayout() {
        if (cachedFlag == null) {
            cachedFlag = context.controls.general.isRowLayout();
        }
        return cachedFlag;
    }

    public boolean isContigRow(int row) {
        return usesRowLayout() && context.contigOrdering.isContig(context.contigOrdering.getColumn(row));
    }

    public boolean isContigColumn(int column) {
        return usesRowLayout() && context.contigOrdering.isContig(column);
    }

    /**
     * Reuses the array only when it already has the requested length, zeroing it, and otherwise
     * allocates a new one.
     */
    private static int[] reuseArray(int[] old, int size) {
        if (old == null || old.length != size) {
            old = new int[size];
        }
        else {
            Arrays.fill(old, 0);
        }
        return old;
    }

    private static final int UNUSED_TWO = 2;
    private static final int UNUSED_ONE = 1;

    /**
     * Very large documents always use the row cache: over 250000 sequences, alignments over
     * 100000, or simplified annotations above the graph row limit. Otherwise it is used only when
     * forComputing is set, the tree is collapsed and there are at least 1000 sequences.
     */
    private boolean shouldUseRowCache(boolean forComputing) {
        if (context.getSequenceCount() > 250000 || context.isAlignment() && context.getSequenceCount() > 100000) {
            return true;
        }
        else if (context.annotations.isSimplified() && context.getSequenceCount() > context.graphs.getRowLimit()) {
            return true;
        }
        else if (!forComputing) {
            return false;
        }
        else if (context.sequenceTree.isExpanded()) {
            return false;
        }
        else if (context.getSequenceCount() < 1000) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Rebuilds every row measurement and position for the current zoom metrics; the locations
     * cache is cleared first so no stale positions are read during measuring, and the consensus is
     * updated before rows are measured.
     */
    private void computeLayout(boolean accumulateHeight, boolean brokenZoomCheck) {
        context.locations.clearCache();
        columnLayoutEnabled = context.controls.general.isColumnLayout();
        aboveResiduesHeight = context.controls.rows.getTrackCount(true);
        belowResiduesHeight = context.controls.rows.getTrackCount(isRulerOnly());
        fixedRowHeight = context.controls.rows.isRulerShownForOtherRows() ? getTopRulerHeight() : UNUSED_ZERO;
        useCachedLayout = needsReflow(accumulateHeight, brokenZoomCheck);
        hasSpacers = hasTranslationRows();
        context.consensus.update();
        sequencesInRows = shouldUseRowCache(accumulateHeight);
        int sequenceCount = context.getSequenceCount();

        // with the row cache only the consensus, one ordinary row and the reference row are measured
        if (sequencesInRows) {
            // With the row cache the count becomes 2 when there is a reference, else 1, so the
            // loop from -1 fills slots 0 to count.
            sequenceCount = context.referenceSequence.hasReference()  ? UNUSED_TWO : UNUSED_ONE;
        }
        rowAboveHeights = reuseArray(rowAboveHeights, sequenceCount+1);
        rowOffsets = reuseArray(rowOffsets, sequenceCount+1);
        rowGapsAbove = reuseArray(rowGapsAbove, sequenceCount+1);
        columnWidths = columnLayoutEnabled ? reuseArray(columnWidths, context.contigOrdering.getColumnCount()) : null;

        accumulatedHeight = 0;
        for (int i = -1; i < sequenceCount; ++i) {
            if (sequencesInRows && i >= 0) {
                // Slot 1 measures row 0, or row 1 when row 0 is the reference; slot 2 measures the
                // reference row.
                if (i == 0) {
                    int refIdx =   context.referenceSequence.getIndex() == 0 ? 1 : 0;
                    computeRowHeight(true, refIdx, i + 1);
                }
                else {
                    int refIdx = context.referenceSequence.getIndex();
                    computeRowHeight(false, refIdx, i+1);
                }
            }
            else {
                computeRowHeight(false, i, i+1);
                int heightAboveI = rowAboveHeights[i + 1];

                // In column layout each column is as tall as its tallest row.
                if (columnLayoutEnabled && i >= 0)  {
                    int iColumn = context.contigOrdering.getColumn(i);
                    columnWidths[iColumn] = Math.max(columnWidths[iColumn], heightAboveI);
                }
            }
        }

        // With the row cache every column takes the ordinary row height, and the reference's
        // column the larger of ordinary and reference heights.
        if (columnLayoutEnabled && sequencesInRows) {
            int refRow = context.referenceSequence.getIndex();
            int refiColumn = refRow != -1 ? context.contigOrdering.getColumn(refRow) : -1;
            for (int i = 0; i<context.contigOrdering.getColumnCount(); ++i) {
                columnWidths[i] = rowAboveHeights[1];
                if (i == refiColumn) {
                    columnWidths[i] = Math.max(rowAboveHeights[1], rowAboveHeights[2]);
                }
            }
        }
        // Example: column heights 30, 40 and 25 give positions 0, 30, 70 and a final 95.
        if (columnLayoutEnabled) {
            rowPositions = null;
            int width = context.contigOrdering.getColumnCount();
            columnPositions = reuseArray(columnPositions, width + 1);
            int rowPosition = 0;
            for (int i = 0; i < width; rowPosition += columnWidths[i], ++i) {
                columnPositions[i] = rowPosition;
            }
            columnPositions[width] = rowPosition;
        }
        else {
            columnPositions = null;
            if (!sequencesInRows || context.referenceSequence.hasReference()) {
                rowPositions = reuseArray(rowPositions, sequenceCount + 1);
                int rowPosition = 0;
                for (int i = 0; i < sequenceCount; rowPosition += getRowAboveHeight(i), ++i) {
                    rowPositions[i] = rowPosition;
                }
                rowPositions[sequenceCount] = rowPosition;
            }
            else {
                rowPositions = null;
            }
        }

        // Cleared again because positions computed during measuring used the half-built arrays.
        context.locations.clearCache();


        // totalHeight must be set before updateCanvasDimension, which multiplies or reads it.
        totalHeight = calculateTotalSequencesHeight();
        accumulatedHeight += totalHeight;
        updateCanvasDimension();


    }

    public int getColumnWidth(int columnPosition) {
        return columnWidths[columnPosition];
    }

    private int rowAboveHeights[];
    private int rowOffsets[];
    private int rowGapsAbove[];
    /**
     * With the row cache every row maps to one of three slots: 0 for the consensus, 2 for the
     * reference and 1 for the rest; otherwise row i uses slot i+1.
     */
    private int toRowSlot(int row) {
        return sequencesInRows ? (row == -1 ? 0 : context.referenceSequence.isReference(row) ? 2 : 1) : row+1;
    }

    public int getRowAboveHeight(int row) {
        return rowAboveHeights[toRowSlot(row)];
    }

    int getRowOffset(int row) {
        return rowOffsets[toRowSlot(row)];
    }

    int getRowGapAbove(int row) {
        return rowGapsAbove[toRowSlot(row)];
    }

    /**
     * Top of a row: bottom padding and ruler, then for real rows the consensus or above-residue
     * band with TRACK_GAP, the row's body offset and the above-residue graphs.
     */
    public int getRowY(int i) {
        int y = getBottomPadding() + getAnnotationRulerHeight();
        if ((getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0 || context.consensus.isVisible()) && i >= 0) {
            y += getRowAboveHeight(-1) + TRACK_GAP;
        }
        y += getRowBodyHeight(i);
        if (i >= 0) {
            y += getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        }
        return y;
    }

    /**
     * Offset of row i from the first row; passing the sequence count gives the height of all rows.
     */
    int getRowBodyHeight(int i) {
        if (i < 0) {
            return 0;
        }
        if (columnLayoutEnabled) {
            // Special case for the last row.
            return i == context.getSequenceCount() ? columnPositions[context.contigOrdering.getColumnCount()] : columnPositions[context.contigOrdering.getColumn(i)];
        } else {
            // With the row cache offsets are computed arithmetically in long: with ordinary rows
            // of 20, a reference of 35 at index 3, row 5 starts at 4*20 + 35 = 115. The result is
            // capped below the int maximum.
            if (sequencesInRows) {
                long rowBody;
                int referenceSequence = context.referenceSequence.getIndex();

                long sequenceHeight = rowAboveHeights[1];
                if (referenceSequence >= 0 && i > referenceSequence) {
                    rowBody = (i - 1) * sequenceHeight + rowAboveHeights[2];
                } else {
                    rowBody =  i * sequenceHeight;
                }
                if (rowBody >= Integer.MAX_VALUE - 20000l) {
                    rowBody = Integer.MAX_VALUE - 20000l;
                }
                return (int)rowBody;
            } else {
                return rowPositions[i];
            }
        }
    }

    /** Returns the height of all rows, spacers, ruler and padding. */
    public int getTotalHeight() {
        return totalHeight;
    }

    int getAccumulatedHeight() {
        return accumulatedHeight;
    }

    /**
     * A null location sums every graph.
     */
    public int getAnnotationHeight(SequenceGraph.Location location)
    {
        List<AnnotationGraph> graphs = context.graphs.getGraphs();
        int height = 0;
        for (AnnotationGraph histogram : graphs) {
            if (location == null || histogram.getLocation() == location) {
                height+=histogram.getHeight();
            }
        }
        return height;
    }

    /**
     * Adds padding, ruler, rows, consensus, gap and graphs in turn, throwing IllegalStateException
     * as soon as the running sum is not positive, as happens when an int sum wraps past
     * Integer.MAX_VALUE.
     */
    private int calculateTotalSequencesHeight() {

        int totalHeight = getBottomPadding() + getTopPadding() + getAnnotationRulerHeight();

        if (totalHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + totalHeight);
        }

        if (columnLayoutEnabled) {
            for (int i : columnWidths) {
                totalHeight += i;
            }
        }
        else {
            totalHeight += getRowBodyHeight(context.getSequenceCount());
        }
        if (totalHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + totalHeight);
        }

        if (context.consensus.isVisible()) {
            totalHeight += getRowAboveHeight(-1);
        }
        if (totalHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + totalHeight);
        }

        if(hasAboveResidueAnnotations()) {
            totalHeight += TRACK_GAP;
        }
        if (totalHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + totalHeight);
        }

        totalHeight += getAnnotationHeight(null);

        if (totalHeight <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + totalHeight);
        }

        return totalHeight;
    }

    private boolean hasAboveResidueAnnotations() {

        return context.consensus.isVisible() || getAnnotationHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0;
    }

    /**
     * A row counts as annotated when its track count exceeds 1, the above count for the reference
     * and consensus and the below count otherwise, or when it has graphs.
     */
    private boolean hasAnnotationsAtRow(int row) {
        if ((isReferenceRow(row) ? aboveResiduesHeight : belowResiduesHeight) > 1) {
            return true;
        }


        if (context.graphs.hasGraphs(row)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the single-entry memo when startRowHeightCache has turned it on.
     */
    public int getRowMinimumHeight(int row) {
        RowHeightEntry r = getRowHeightEntry(row);
        if (r != null) {
            return r.height;
        }
        else {
            return computeRowMinimum(row);
        }
    }

    /**
     * 5 pixels for the reference or for a row with any above track of non-zero size, else 0; rows
     * outside -1 to count-1 get 0.
     */
    private int computeRowMinimum(int row) {
        int height = 0;
        if (context.referenceSequence.isReference(row)) {
            return 5;
        }
        if (row >= -1 && row < context.getSequenceCount()) {
            List<SequenceAnnotationLayout> rowAnnotations = context.annotations.getAboveTracks(row);
            for (int i = 0; i < rowAnnotations.size(); i++) {
                SequenceAnnotationLayout layout = rowAnnotations.get(i);
                if (layout.getTotalSize() > 0) {
                    height = 5;
                    break;
                }

            }
        }
        return height;
    }

    public void startRowHeightCache() {
        cachedRowHeight = new RowHeightEntry(-2);
    }

    public void clearRowHeightCache() {
        cachedRowHeight = null;
    }


    /**
     * Only the most recently asked row is kept, so repeated lookups for the same row reuse it.
     */
    public RowHeightEntry getRowHeightEntry(int row) {
        if (cachedRowHeight == null) {
            return null;
        }
        if (cachedRowHeight.index != row) {
            cachedRowHeight = new RowHeightEntry(row);
            cachedRowHeight.height = computeRowMinimum(row);
        }
        return cachedRowHeight;
    }

    /**
     * 5 pixels for the reference, for annotated rows or for rows with a below track of non-zero
     * size, else 0.
     */
    public int getBelowRowHeight(int row) {
        int height = 0;
        if (context.referenceSequence.isReference(row)) {
            return 5;
        }
        if (hasAnnotationsAtRow(row)) {
            return 5;
        }
        if (row >= -1 && row < context.getSequenceCount()) {
            List<SequenceAnnotationLayout> rowAnnotations = context.annotations.getBelowTracks(row);
            for (int i = 0; i < rowAnnotations.size(); i++) {
                SequenceAnnotationLayout layout = rowAnnotations.get(i);
                if (layout.getBelowSize() > 0) {
                    height = 5;
                    break;
                }

            }
        }
        return height;
    }

    /**
     * Equals 1 at minimum zoom and falls as the zoom rises, for example 0.001 / 0.01 = 0.1.
     */
    public double getZoomRatio() {
        return minimumZoom/context.zoom.level;
    }

    public int getVisibleRowCount() {
        return (int)(context.getMaxLength()*getZoomRatio());
    }
    public boolean isUsingCachedLayout() {
        return useCachedLayout;
    }

    /**
     * Decides whether only the reference and consensus rows are laid out: never for
     * brokenZoomCheck, at zoom 1 or above, at maximum zoom unless accumulating, or outside column
     * layout.
     */
    private boolean needsReflow(boolean accumulateHeight, boolean brokenZoomCheck) {

        if (brokenZoomCheck) {
            return false;
        }

        boolean reflowRequired = (context.zoom.level < 1);

        if (!reflowRequired || (!accumulateHeight && context.zoom.level == maximumZoom)) {
            return false;
        }
        if (isColumnLayoutEnabled()) {
            if (cachedSequenceCountOverride != null) {
                return cachedSequenceCountOverride;
            }
            int numberOfRowsVisibleNow = context.getSequenceCount();
            int maximumSequencesCached = SequenceListOnDisk.getMaximumSequencesCached(context.isAlignmentView());


            // Documents below the sequence cache limit never reflow.
            if (context.getSequenceCount() < maximumSequencesCached) {
                reflowRequired = false;
            }
            else {
                // Rows shown now are estimated by scaling the count by the zoom ratio.
                if (!accumulateHeight) {
                    numberOfRowsVisibleNow *= getZoomRatio();
                }

                if (context.isAlignment() && !accumulateHeight) {
                    SequenceListSummary summary = context.getSequenceListSummary();
                    if (summary != null && summary.getCoverageMean() > 0) {
                        // For alignments, each of the three index modes with visible ranges gives
                        // an estimate from the first range: coverage times reads across it. A
                        // range from 0 to 999 with reads of 100 gives 1001 / 100 = 10 reads, and
                        // coverage 30 gives 300 rows.
                        for (Boolean useAlignmentIndexes : new Boolean[]{null, false, true}) {
                            List<SequenceViewerCanvasPainter.VisibleRange> visibleRanges = context.painterState.getVisibleRanges(false, useAlignmentIndexes);
                            if (visibleRanges != null) {
                                SequenceViewerCanvasPainter.VisibleRange visibleRange = visibleRanges.get(0);
                                int startingColumnFirstRow = visibleRange.start;
                                int endingColumnFirstRow = visibleRange.end + 1;


                                if (startingColumnFirstRow < 0) {
                                    startingColumnFirstRow = 0;
                                }
                                if (endingColumnFirstRow >= context.getMaxLength()) {
                                    endingColumnFirstRow = context.getMaxLength() - 1;
                                }
                                SequenceListSummary.Coverage c = summary.getCoverage(startingColumnFirstRow, endingColumnFirstRow);

                                long baseLength = estimateAverageLength(summary.getSequenceLengthsExcludingGaps());
                                if (baseLength < 1) {
                                    baseLength = 1;
                                }
                                int numberOfReads = (int) ((endingColumnFirstRow - startingColumnFirstRow + 1) / baseLength);

                                if (numberOfReads < 2) {
                                    numberOfReads = 2;
                                }

                                numberOfRowsVisibleNow = Math.max(numberOfRowsVisibleNow, (int) (c.getMeanCoverage() * numberOfReads));
                            }
                        }
                    }
                }

                // Reflows when the estimate exceeds a quarter of the cache limit, or failing that
                // when visible columns pass three quarters of the column cache and there is an
                // alignment data field.
                reflowRequired = numberOfRowsVisibleNow > maximumSequencesCached/2/2;

                if (!reflowRequired) {
                    if (!accumulateHeight && (int) (context.getMaxLength()*getZoomRatio()) > AlignmentLayout.getMaximumColumnsCached()*3/4) {
                        if (context.getAlignmentDataField() != null) {
                            reflowRequired = true;
                        }
                    }
                }

            }
        }
        else {
            reflowRequired = false;
        }
        return reflowRequired;
    }

    /**
     * Uses the midpoint when min is at least half of max, for example 80 and 120 give 100;
     * otherwise a frequency-weighted mean over at most the first 1001 values, or 0 when there are
     * no sequences.
     */
    private static long estimateAverageLength(ValueAndFrequencyDistribution distribution) {
        long numberOfBases = 0;
        long numberOfSequences = 0;
        int numberToExamine = 0;
        if (distribution.getMin() >= distribution.getMax()/2) // use the middle when min and max are close
        {
            return (distribution.getMin()+distribution.getMax())/2;
        }
        for (ValueAndFrequencyDistribution.ValueAndFrequency v : distribution.getValues()) {
            numberOfBases += v.getValue()*v.getFrequency();
            numberOfSequences += v.getFrequency();
            numberToExamine++;
            if (numberToExamine > 1000) {
                break;
            }
        }

        if (numberOfSequences > 0) {
            return numberOfBases/numberOfSequences;
        }
        else {
            return 0;
        }
    }

    /**
     * Only ordinary rows are disabled, and only while the cached layout is in use.
     */
    public boolean isRowEnabled(int row) {
        if (row < 0 || context.referenceSequence.isReference(row) || !isUsingCachedLayout()) {
            return true;
        }
        return false;
    }

    /**
     * Sums everything drawn with one row into its slot: minimum above height, below height,
     * annotation heights less any overlap, ruler, graphs, gap, translation track and annotation
     * band. Rows outside -1 to count-1 get only the track and band part.
     */
    private void computeRowHeight(boolean isRef, int row, int slot) {
        int rowHeight = 0;
        rowGapsAbove[slot] = 0;
        if (row >= -1 && row < context.getSequenceCount()) {
            // A disabled row gets zero height and returns before any annotations are fetched.
            if (!isRowEnabled(row)) {
                rowAboveHeights[slot] = 0;
                return;
            }

            List<AnnotationRenderable> positionedAnnotations = context.annotations.getPlacedRenderables(row);
            List<AnnotationRenderable> plainAnnotations = context.annotations.getPlainRenderables(row);

            // For the isRef case the placed and plain lists are replaced by single reference
            // renderables.
            if (isRef) {
                positionedAnnotations = Collections.<AnnotationRenderable>singletonList(context.annotations.getReferenceRenderable(row, true));
                plainAnnotations = Collections.<AnnotationRenderable>singletonList(context.annotations.getReferenceRenderable(row, false));
            }

            int minimum = getRowMinimumHeight(row);
            int placed = AnnotationRenderable.getTotalHeight(positionedAnnotations);
            int plain = AnnotationRenderable.getTotalHeight(plainAnnotations);
            // A reference with no annotation height still reserves the configured reference gap,
            // unless annotations are simplified.
            if (isRef && !context.annotations.isSimplified()) {

                if(placed == 0 && plain == 0) {
                    plain += context.controls.sizeAndFont.referenceGap.get();
                }

            }
            // A reference with placed or plain content gets at least 5 pixels above or below it.
            if (minimum == 0 && isRef && placed > 0) {
                minimum = 5;
            }

                rowHeight += minimum;

            int below = getBelowRowHeight(row);
            if (below == 0 && isRef && plain > 0) {
                below = 5;
            }

                rowHeight += below;

            if (placed > 0 || plain > 0) {

                rowHeight += placed + plain;

                // Overlap is taken from the first plain layout's first track, or else from the
                // last placed layout's last track when not stacked, and removed from the height;
                // any part beyond rowHeightWithPadding moves into the gap above, so 14 against 10
                // gives a gap of 4.
                if (isTranslationRow(row))  {
                    int overlap = 0;
                    if (plainAnnotations.size() > 0 && plainAnnotations.get(0).getHeight() > 0) {
                        SequenceAnnotationLayout layout = plainAnnotations.get(0).getLayout();
                        if (layout != null && layout.hasOverlap()) {
                            overlap = layout.getOverlap(0);
                        }
                    }

                    if(overlap == 0 && positionedAnnotations.size() > 0 && positionedAnnotations.get(positionedAnnotations.size() - 1).getHeight() > 0 && !context.annotations.isStacked()) {
                        SequenceAnnotationLayout layout =  positionedAnnotations.get(positionedAnnotations.size() - 1).getLayout();
                        if (layout.hasOverlap()) {
                            overlap = layout.getOverlap(layout.getTrackCount()-1);
                        }
                    }

                    if (overlap > 0) {
                        rowHeight -= overlap;
                        if (rowHeightWithPadding < overlap) {
                            rowGapsAbove[slot] = overlap - rowHeightWithPadding;
                        }
                    }

                }
            }

            boolean hasText = endsWithText(positionedAnnotations) || startsWithText(plainAnnotations);

            // Text at the row's edge needs room for the visible names: with names 15 high the
            // threshold is 18, so padding 10 gets a gap of 8.
            if (hasText && context.names.isVisible()) {
                int threshold = context.names.getHeight()+3;

                if (rowHeightWithPadding + rowGapsAbove[slot] < threshold) {
                    rowGapsAbove[slot] = threshold - rowHeightWithPadding;
                }
            }

            rowHeight += getRulerHeightFor(row);

            if (row >= 0) {
                rowHeight += getRowAnnotationSize(row);
            }

        }

        rowHeight += rowGapsAbove[slot];

        // The consensus always counts the translation track and band; other rows count them unless
        // the view shows residues only.
        if (row == -1 || !context.layout.isResidueOnly()) {

            if (context.controls.translation.isTrackShown()) {
                rowHeight += rowHeightWithPadding;
            }

            rowHeight += getAnnotationBandHeight(row);
        }

        rowOffsets[slot] = 0;

        // Spacers are inserted for translation rows except on rows measured by text widths.
        boolean insert = hasSpacers && !isMeasuredRow(row);

        // pad short rows up to the row height and centre them
        if ((context.sequenceTree.hasFixedRowHeights() || insert)&& rowHeight <= getRowHeight()) {

            // Example: a 14-pixel row padded to 20 is offset by 3 to centre it.
            int newHeight = getRowHeight() - rowHeight;
            rowHeight = getRowHeight();
            rowOffsets[slot] = newHeight/2;
        }

        // Hidden rows keep their height in accumulatedHeight but take no space.
        if (!context.isVisible(row)) {
            accumulatedHeight += rowHeight;
            rowHeight = 0;
        }
        rowAboveHeights[slot] = rowHeight;
    }


    /**
     * True when the first renderable with height is not a sequence annotation layout.
     */
    private static boolean startsWithText(List<AnnotationRenderable> positionedAnnotations) {
        for (AnnotationRenderable layout : positionedAnnotations) {
            if (layout.getHeight() > 0) {
                return !(layout instanceof SequenceAnnotationLayout);
            }
        }
        return false ;
    }

    /**
     * True when the last renderable with height is not a sequence annotation layout.
     */
    private static boolean endsWithText(List<AnnotationRenderable> positionedAnnotations) {
        for (int  i = positionedAnnotations.size() - 1; i >= 0; --i) {
            AnnotationRenderable layout = positionedAnnotations.get(i);
            if (layout.getHeight() > 0) {
                return !(layout instanceof SequenceAnnotationLayout);
            }
        }
        return false ;
    }


    
    /**
     * Frames are shown only for nucleotide views with frames on and this frame selected.
     */
    public boolean isFrameShown(SequenceViewerTranslationFrame frame) {
        if (context.isNucleotideOff()) {
            return false;
        }

        if (!(Boolean)context.controls.translation.showFrames.getValue()) {
            return false;
        }
        else {
            return context.controls.translation.getFrameSelection().isSelected(frame);
        }
    }

    public boolean isTranslationVisible() {
        if (context.isNucleotideOff()) {
            return false;
        }

        return context.controls != null && ((Boolean)context.controls.translation.showTranslation.getValue());
    }


    public int getAnnotationBandHeight(int row) {
        return isReferenceRow(row) ? topAnnotationHeight : bottomAnnotationHeight;
    }

    /**
     * The consensus (-1) and the reference index use the top band; a reference index of -1 matches
     * only the consensus.
     */
    private boolean isReferenceRow(int row) {
        return row == -1  || row == context.referenceSequence.getIndex();
    }

    /**
     * One padded row for the translation, and when the flag is set one more per shown frame, so a
     * translation with three frames at 10 pixels gives 40.
     */
    public int computeAnnotationBandHeight(boolean isBelow) {
        if (context.isNucleotideOff()) {
            return 0;
        }
        int height = 0;
        if (isTranslationVisible()) {
            height += rowHeightWithPadding;
        }
        if (isBelow) {
            SequenceViewerTranslationFrame[] frames = SequenceViewerTranslationFrame.values();
            for (SequenceViewerTranslationFrame frame : frames) {
                if (isFrameShown(frame)) {
                    height += rowHeightWithPadding;
                }
            }
        }
        return height;
    }


    /**
     * For protein views this depends only on whether annotations are shown; for nucleotides, on
     * the track, frames and translation all being off.
     */
    public boolean isResidueOnly() {
        if (context.isNucleotideOff()) {
            return !(Boolean) context.controls.general.showAnnotations.getValue();
        }
        else {
            return !context.controls.translation.isTrackShown() && !( Boolean) context.controls.translation.showFrames.getValue() && !( Boolean) context.controls.translation.showTranslation.getValue();
        }
    }


    public int getRowHeightWithPadding() {
        return rowHeightWithPadding;
    }

    /**
     * Indices outside the sequence range get the padded height without a gap.
     */
    public int getRowHeightAt(int i) {
        if (i < -1 || i >= context.getSequenceCount()) {
            return rowHeightWithPadding;
        }
        else {
            return rowHeightWithPadding + getRowGapAbove(i);
        }
    }

    public int getRowAnnotationSize(int row) {
        List<AnnotationGraph> histograms = context.graphs.getGraphsForRow(row);
        if (histograms == null || histograms.isEmpty()) {
            return 0;
        }
        int height = 0;
        for (AnnotationGraph histogram : histograms) {
            height+=histogram.getHeight();
        }
        return height;
    }
    

    public int getCharactersPerLine() {
        return charactersPerLine;
    }
    
    /**
     * Ceiling division in long, for example 1050 residues at 100 per line give 11 lines, never
     * fewer than 1.
     */
    public int getLineCount() {
        int linesPerContig = (int) (((long) context.getMaxLength() + getCharactersPerLine() - 1) / getCharactersPerLine());
        if (linesPerContig < 1) {
            linesPerContig = 1;
        }
        return linesPerContig;
    }


    /**
     * A zero total height is treated as 1 to avoid dividing by zero.
     */
    int getVisibleRowsForHeight() {
        int totalHeight = getTotalHeight();
        if (totalHeight == 0) {
            totalHeight = 1;
        }
        return context.canvas.getViewPortHeight()/totalHeight;
    }

    public double getDigitFontAdvance() {
        return digitFont.getCharacterWidth(context.controls.sizeAndFont.numberFontSize.get());
    }

    /**
     * Example: a 104-pixel ruler with no centring gives 104 + 1 - 5 = 100, never negative.
     */
    public int getLeftColumnOffset() {
        return Math.max(0, getTotalRulerHeight() + centreOffset + 1 - SCROLL_PADDING);
    }

    /**
     * Height of the column header: 0 before layout, without headers or when wrapped; otherwise the
     * top of the first sequence less the top margin.
     */
    public int getFirstRowY() {
        if (rowAboveHeights == null) {
            return 0;
        }

        if (context.graphicsTransformer.hasNoHeaders()) {
            return 0;
        }
        
        if(isWrappedLayout()) {
            return 0;
        }
        
        int height = getTopOfSequences() - getTopMarginHeight();
        // When row 0 is the reference, the header also covers its tracks: up to one pixel past row
        // 0's above height when no track after the top track has height, or else up to one pixel
        // below the first such track.
        if (hasTopAnnotations()) {
            List<SequenceAnnotationLayout> topTracks = context.annotations.getBelowTracks(0);
            assert topTracks.get(0).getTrack().getIndex() == -1;
            AnnotationTrackList trackList = context.annotations.getTrackList(0);
            int firstTopButNotMostTopTrackIndex = trackList != null ? trackList.getTopTrackIndex() : 0;
            boolean hasTextBelow = false;
            for (int index = (firstTopButNotMostTopTrackIndex+1); index < topTracks.size(); ++index) {
                SequenceAnnotationLayout track =  topTracks.get(index);
                if(track.getHeight() > 0) {
                    hasTextBelow = true;
                }
            }
            if (!hasTextBelow) {
                height += getRowAboveHeight(0)+1;
            }
            else {
                AnnotationPosition position = topTracks.get(firstTopButNotMostTopTrackIndex+1).getTrack();
                height = (int) context.locations.getPositionForAnnotation(0, 0, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES, position, null).getY()+1;
            }
        }

        return height;
    }
    public boolean isWrappedLayout() {
        return context.controls.general.wrap.get();
    }

    public int getTopOfSequences() {
        int row = 0;
        if (isColumnLayoutEnabled()) {
            row = context.contigOrdering.getFirstRow(0);
        }
        return (int)context.locations.getPositionAt(row, 0, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null).getY();
    }

 
    /**
     * Vertical offset that centres the content, half of the space left by all lines, for example
     * (1000 - 2*300) / 2 = 200; 0 without headers or when it does not fit.
     */
    public int getHorizontalCentreOffset()  {
        if (context.graphicsTransformer.hasNoHeaders()) {
            return 0;
        }
        long lengthWithAllLines = (long) getAccumulatedHeight()*((long)getLineCount());
        long difference = context.graphicsTransformer.getAvailableHeight() - lengthWithAllLines;
        if (difference > 0) {
            return (int) (difference/2);
        }
        else {
            return 0;
        }

    }

    public int getFirstContentY() {
        if( getFirstRowY() > 0) {
            return getFirstRowY();
        }
        else {
            return getTopOfSequences();
        }
    }

    public boolean hasTranslationRows() {
        return ((Boolean)context.controls.rows.translationFrames.getValue()).booleanValue() || ((Boolean)context.controls.rows.translationNumbers.getValue()).booleanValue()
                || ((Boolean)context.controls.rows.codonNumbers.getValue()).booleanValue() ;
    }

    public boolean showsTranslationFrames() {
        return ((Boolean)context.controls.rows.translationFrames.getValue()).booleanValue();
    }

    public boolean showsCodonNumbers() {
        return ((Boolean)context.controls.rows.codonNumbers.getValue()).booleanValue();
    }

    public boolean showsAnyTranslationRows() {
        return showsTranslationFrames() || showsCodonNumbers();
    }



    /**
     * Only column layouts measure text widths: always with the cached layout, otherwise above 100
     * sequences with the ruler hidden.
     */
    public boolean needsMeasuredTextWidths() {
        if (!isColumnLayoutEnabled()) {
            return false;
        }

        if (isUsingCachedLayout()) {
            return true;
        }

        return context.getSequenceCount() > 100 && !context.layout.isRulerVisible();
    }

    private boolean isMeasuredRow(int row) {
        return (needsMeasuredTextWidths()  && row != -1 && !context.referenceSequence.isReference(row));
    }

    public boolean showsRowSpacing(int row) {
        return !isMeasuredRow(row) && hasTranslationRows();
    }

    public boolean showsRowLabels() {
        return hasTranslationRows() && !context.controls.general.isCircular();
    }

    /**
     * Bounding box of the circle or of the canvas shifted by the centring offset, joined with
     * every hit region. With includeHotspots it is instead grown equally on both sides by the
     * larger overhang per axis, so a region sticking out 10 right and 4 left widens it by 20.
     */
    public Rectangle getBoundingRectangle(boolean includeHotspots) {

        SequenceViewerGraphicsTransformer graphicsTransformer = context.graphicsTransformer;
        Rectangle area;

        if (graphicsTransformer instanceof CircularGraphicsTransformer) {
            CircularGraphicsTransformer circularGraphicsTransformer = (CircularGraphicsTransformer)graphicsTransformer;
            int radius = (int) Math.ceil(circularGraphicsTransformer.getRadius());
            int x = (int) circularGraphicsTransformer.getCentreX();
            int y = (int) circularGraphicsTransformer.getCentreY();


            area = new Rectangle(x-radius, y-radius, radius*2, radius*2);
        }
        else {
           area = new Rectangle(new Point(0, context.layout.getHorizontalCentreOffset()), getCanvasDimension());
        }

        //include all hotspots
        Rectangle areaWithHotspots = area;
        for (SequenceViewerLocations.LocatedRectangle located : context.locations.getHitRegions()) {
            areaWithHotspots = areaWithHotspots.union(located.getRectangle());
        }
        if (includeHotspots) {
            int leftOffset = (int) Math.max(areaWithHotspots.getMaxX() - area.getMaxX(), area.getMinX()
                    - areaWithHotspots.getMinX());
            int topOffset = (int) Math.max(areaWithHotspots.getMaxY() - area.getMaxY(), area.getMinY()
                    - areaWithHotspots.getMinY());
            return new Rectangle((int) area.getMinX()  - leftOffset , (int) area.getMinY() - topOffset,
                        (int) area.getWidth()+leftOffset*2, (int) area.getHeight() + topOffset* 2 );
        }
        else {
            return areaWithHotspots;
        }

    }

    public boolean isChromatogramShown() {
        return (Boolean)context.controls.chromatogram.show.getValue() && context.colors.hasChromatograms();
    }

    /**
     * Stacked annotations make every row a translation row; otherwise the relevant track must be
     * shown, residues narrower than a pixel, the overlap option on and the row's band height 0.
     */
    public boolean isTranslationRow(int i) {
        if (context.annotations.isStacked()) {
            return true;
        }

        if (context.isNucleotideOff()) {

            if (!(Boolean) context.controls.general.showAnnotations.getValue()) {
                return false;
            }
        }
        else {
            if (!context.controls.translation.isTrackShown()) {
                return false;
            }
        }
        return averageCharacterWidth < 1 && (Boolean)context.controls.annotationDisplay.overlap.getValue() && getAnnotationBandHeight(i) == 0;
    }


    /**
     * Stacked annotations count as placed; otherwise only translation rows whose placed layout
     * overlaps.
     */
    public boolean isPlacedAnnotationRow(int row) {
        return context.annotations.isStacked() || isTranslationRow(row) &&  context.annotations.getPlacedLayout(row).hasOverlap();
    }

    /**
     * Plain only when not placed and the plain layout overlaps.
     */
    public boolean isPlainAnnotationRow(int row) {
        return !isPlacedAnnotationRow(row) && context.annotations.getPlainLayout(row).hasOverlap();
    }


}
