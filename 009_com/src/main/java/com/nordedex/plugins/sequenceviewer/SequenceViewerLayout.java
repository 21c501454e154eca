/*
 * Works out the on-screen geometry of a sequence viewer and stores the results in fields that
 * other components read. These results include character width and font size for a zoom level,
 * characters per line, per-row heights and offsets, total height, and the canvas size. The central
 * path is setZoomAndRefresh: layoutCharacters calls applyZoom and fixes characters per line and
 * row spacing, then recalculateLayout fills the row arrays through calculateRowSizes, builds row
 * or column offsets, sums the total height and calls recalculateCanvasSize. The zoom searches
 * (recalculateZoom, findZoomLimit, searchZoomBoundary, binarySearchZoom) run that path again and
 * again with trial zooms while switching canvas scrollbars, so they overwrite the shared layout
 * state and finish laid out at a chosen value. updateScrollbars repeats layout until scrollbar
 * visibility is stable, and updateCanvasSize then pushes the resulting sizes onto the canvas and
 * its row and column headers.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.laf.LafFonts;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.AlignmentLayout;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.tasks.AnnotationRepopulateTask;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLayout;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerSizeAndFontOptions;
import com.nordedex.plugins.sequenceviewer.rendering.AnnotationRenderable;
import com.nordedex.plugins.sequenceviewer.rendering.CharacterSpacing;
import com.nordedex.plugins.sequenceviewer.rendering.CursorGlyphRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.GlyphFontMetrics;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.TextMetrics;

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
 * Handles spacing between sequences. Stores the results of the calculations as fields.
 */
public final class SequenceViewerLayout {

    /**
     * Font-size threshold for large-font mode: applyZoom sets largeFont when fontSize is at least
     * this value. It is evaluated once when the class loads, so a later change of the residue font
     * option does not move it.
     */
    private static final int DEFAULT_ROW_HEIGHT = SequenceViewerSizeAndFontOptions.useModernResidueFont() ? 7 : 8;

    /**
     * Manager that all layout reads from and writes back to, including canvas, controls,
     * annotations, zoom value and cached locations.
     */
    private final SequenceViewerManager context;


    /**
     * Pixel height of one residue line, set by layoutCharacters. In large-font mode it is line
     * spacing plus padding; otherwise it comes from the row height option.
     */
    public int sequenceRowHeight;
    /**
     * Height given to each extra line (graphs, translation frames, complement). It is always
     * sequenceRowHeight + 2, plus 2 more when the extra spacing option is on.
     */
    public int lineGap;

    /**
     * Horizontal offset of the first residue inside the sequence area. It is added into
     * getLeftMargin and is never negative after layoutCharacters.
     */
    public int leftOffset;
    /**
     * Smallest zoom at which the content fits, found by recalculateZoom. It is the lower floor in
     * getZoomForSequenceCount and the numerator of getRelativeZoom.
     */
    public double minimumZoom;
    double zoomLevel;
    /**
     * Starts at 7, is capped by binarySearchZoom when coordinates would overflow int, and is
     * raised to minimumZoom if it ends below it.
     */
    double preferredZoom;
    /**
     * Width of the blank inserted every spaceInterval residues when spaces are shown; applyZoom
     * sets it equal to characterWidth.
     */
    double spaceCharacterWidth;
    /**
     * Pixel width of one residue: zoom times getPaddedCharWidth, so zoom 1 means one padded glyph
     * per residue.
     */
    public double characterWidth;
    /**
     * Integer part of 1 / characterWidth, so it is 0 whenever a residue is wider than one pixel
     * (for example 4 at characterWidth 0.25).
     */
    public int charsPerPixel;
    public int fontSize;
    /**
     * Residue width with inserted spaces spread evenly over the residues. With interval 10 and
     * characterWidth 8 it is (10*8 + 8) / 10 = 8.8.
     */
    public double averageCharWidth;
    /**
     * Residues per wrapped line, always at least 1 after layoutCharacters. When not wrapping it is
     * the whole alignment length.
     */
    public int charactersPerLine;

    /**
     * Read once from user preferences at construction, with 100 when the setting is absent.
     */
    public final int maxPrimerHintSelectionLength;

    public boolean showSidebar = false;
    /**
     * Number of annotation tracks in the gutter. Each track widens getTrackGutterWidth by one
     * pixel, and getLeftMargin is non-zero only when this is positive.
     */
    public int annotationTrackCount = 0;
    private boolean largeFont;
    private boolean headerVisible = true;
    private boolean showsTrackLabels;

    /**
     * Three pixels of padding above the first row when a reference sequence exists or consensus or
     * above-residue graphs are shown, otherwise none.
     */
    public int getVerticalPadding() {
        return !context.referenceSequence.hasReference() && !hasAboveResidueAnnotations() ? 0 : 3;
    }

    /**
     * Left gutter is the track gutter plus the sequence tree width. It collapses to zero when the
     * graphics transformer keeps headers at fixed size.
     */
    public int getLeftGutter() {
        if (context.graphicsTransformer.isMaintainingHeaderSize()) {
            return 0;
        }
        return getTrackGutterWidth() + context.sequenceTree.getWidth();
    }

    public int getTrackGutterWidth() {
        if (context.graphicsTransformer.isMaintainingHeaderSize()) {
            return 0;
        }
        // Eight pixels of base gutter plus one pixel per annotation track, for example 11 with
        // three tracks.
        return 8 + annotationTrackCount;
    }

    public int getAnnotationTrackHeight(int row, boolean above) {
        // A row's track has no height when annotations are hidden globally or that row's track is
        // hidden; otherwise the annotations manager decides it.
        if (!context.areAnnotationsHidden() && !context.isAnnotationTrackHidden(row)) {
            return context.annotationsManager.getTrackHeight(row, above);
        }
        return 0;
    }

    /**
     * Reads the primer hint preference and builds the deferred relayout task. The task does not
     * run until scheduleUpdate is called.
     */
    public SequenceViewerLayout(final SequenceViewerManager manager) {
        this.context = manager;
        this.maxPrimerHintSelectionLength = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maxSelectionLengthForPrimerHint", 100);
        // Deferred relayout runs on the EDT runner's executor. It invalidates residues and relays
        // out annotations before updateScrollbars(true), so the scrollbar and canvas pass measures
        // annotation heights from the new layout.
        deferredRedraw = new AnnotationRepopulateTask(manager.edtRunner.getExecutor()) {
            @Override
            protected void execute() {
                // Does nothing once the manager has been disposed.
                if(context.isDisposed()) return;
                context.residues.invalidate();
                context.annotationsManager.relayout();
                updateScrollbars(true);
            }
        };
    }

    /**
     * Residue glyph metrics, chosen once per class load: a bundled font when the modern residue
     * font option is set, otherwise a platform-dependent monospaced font. The second argument is
     * the string of glyphs passed for measuring.
     */
    private static GlyphFontMetrics residueFontMetrics = SequenceViewerSizeAndFontOptions.useModernResidueFont() ? new GlyphFontMetrics("OpenSans-Regular.ttf", "ACTG", true) : SystemUtilities.isMac() ? new GlyphFontMetrics("Courier", "ACW", true) : new GlyphFontMetrics("Monospaced", "ACW", true);


    /**
     * Label font name is fixed at class load from the modern label font option; the bold name
     * below is null unless that option is set.
     */
    private static String labelFontName = SequenceViewerSizeAndFontOptions.useModernLabelFont() ? "OpenSans-Regular.ttf" : LafFonts.getDefaultFontName();

    private static String labelBoldFontName = SequenceViewerSizeAndFontOptions.useModernLabelFont() ? "OpenSans-Bold.ttf" : null;


    /**
     * Metrics for sequence numbers. annotationHeight and getFontScale are derived from these at
     * the number font size.
     */
    private static GlyphFontMetrics numberFontMetrics = new GlyphFontMetrics(labelFontName, labelBoldFontName, "0123456789,", true);

    /**
     * Metrics for names and ruler text; the line and row heights in updateFontMetrics and all
     * ruler fonts come from these.
     */
    private static GlyphFontMetrics labelFontMetrics = new GlyphFontMetrics(labelFontName, labelBoldFontName, "ABCDEFGHIKLMNOPRSTUVWXYZ", true);
    /**
     * Baseline shift for the name font, recomputed in updateFontMetrics from getBaselineOffset.
     */
    private int ascentOffset;

    public Font getCurrentFont() {
        return getFontForSize(fontSize);

    }

    public Font getFontForSize(int fontSize) {
        return residueFontMetrics.getFont(fontSize);
    }

    public Font getBoldFont() {
        int fontSize = this.fontSize;
        // The bold residue font gets two extra points from size 14 up: 14 becomes 16, while 13
        // stays 13.
        fontSize = fontSize >= 14 ? fontSize + 2 : fontSize;
        return residueFontMetrics.getBoldFont(fontSize);
    }

    public Font getSequenceFont() {
        // Number font size is read from the size-and-font controls on every call, so it follows
        // control changes without a relayout.
        return numberFontMetrics.getFont(context.controls.sizeAndFont.numberFontSize.get());
    }


    public Font getSequenceBoldFont() {
        return numberFontMetrics.getBoldFont(context.controls.sizeAndFont.numberFontSize.get());
    }

    public Font getNameFont() {
        return labelFontMetrics.getFont(context.controls.sizeAndFont.nameFontSize.get());

    }

    public int getAscentOffset() {
        return ascentOffset;
    }

    public Font getRulerFont() {
        return getRulerFontForSize(context.controls.sizeAndFont.rulerFontSize.get());
    }

    /**
     * Static so callers without a layout instance can size a ruler font from the shared label
     * metrics.
     */
    public static Font getRulerFontForSize(int rulerFontSize) {

        return labelFontMetrics.getFont(rulerFontSize);
    }

    public Font getRulerBoldFont() {
        return labelFontMetrics.getBoldFont(context.controls.sizeAndFont.rulerFontSize.get());
    }
    /**
     * Ruler font ascent, refreshed only by updateFontMetrics; it reads 0 until that first runs.
     */
    private int fontAscent;

    public int getFontAscent() {
        return fontAscent;
    }

    private double fontCharWidth;

    public double getFontCharWidth() {
        return fontCharWidth;
    }

    /**
     * One ruler text line is the ascent plus two pixels. calculateZoomForViewport uses four of
     * these lines as its height target.
     */
    public int getFontLineHeight() {
        return fontAscent + 2;
    }

    /**
     * Recomputes every metric that depends on the font-size controls, then notifies the layout
     * listener, passing repopulate on. It must run after those controls change, because
     * annotationHeight, rowHeight and the gutter are only updated here.
     */
    public void updateFontMetrics(boolean repopulate) {
        fontAscent = labelFontMetrics.getAscent(context.controls.sizeAndFont.rulerFontSize.get());
        fontCharWidth = TextMetrics.getCharWidth(getRulerFont());
        // Gutter is half the ruler width of "A" but never below 6 pixels. For example an "A" 14 px
        // wide gives 7, and one 10 px wide gives 6.
        gutterWidth = Math.max(6, TextMetrics.getStringWidth("A", context.viewportLayout.getRulerFont(), null) / 2);
        // Annotation height is the number font ascent plus five pixels; getMaxAnnotationHeight and
        // getTranslationHeight use this value.
        annotationHeight = 5 + numberFontMetrics.getAscent(context.controls.sizeAndFont.numberFontSize.get());

        int nameFontSize = context.controls.sizeAndFont.nameFontSize.get();
        lineHeight = labelFontMetrics.getAscent(nameFontSize);
        // Row height is the name line height plus padding on both sides. For example lineHeight 10
        // gets padding 2, so rowHeight is 14.
        rowHeight  = lineHeight + (SequenceViewerLayout.getFontPadding(lineHeight) * 2);
        ascentOffset = getBaselineOffset(getNameFont());

        context.layoutListener.layoutChanged(repopulate);
    }

    public int getGutterWidth() {
        return gutterWidth;
    }

    /**
     * Padding starts at a quarter of the height, is set to 2 up to 7 px and 3 up to 11 px, gains
     * one at 14, 15 and 19 or more, then loses one. Traces: 7→1, 10→2, 14→3, 16→3, 20→5.
     */
    private static int getFontPadding(int fontHeight) {
        int fontPadding = fontHeight / 4;
        if (fontHeight <= 7) {
            fontPadding = 2;
        } else if (fontHeight <= 11) {
            fontPadding = 3;
        }
        if ((fontHeight == 14) || (fontHeight == 15) || fontHeight >= 19) {
            fontPadding += 1;
        }
        return fontPadding - 1;
    }

    private int gutterWidth;
    public static final int TOP_MARGIN = 8;
    /**
     * Gap added below consensus or above-residue graphs, both in getRowY and in the total sequence
     * height.
     */
    public static final int BOTTOM_MARGIN = 6;
    public static final int GAP = 3;
    private int rowHeight;

    public static final int MIN_SCROLL_PADDING = 10;

    public int getRowHeight() {
        return rowHeight;
    }

    private int lineHeight;
    public static final int LINE_PADDING = 6;

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Half the difference between ascent and descent, rounded, then lowered by one for each listed
     * size set that contains the font size. For example ascent 12 and descent 3 give round(4.5) =
     * 5; at size 16 that becomes 4, and at 34 it becomes 3. It needs the canvas for font metrics.
     */
    public int getBaselineOffset(Font font) {
        FontMetrics fontMetrics = context.canvas.getFontMetrics(font);
        int descent = fontMetrics.getDescent();
        int average = (int) Math.round((fontMetrics.getAscent() - descent) / 2.0);
        int fontSize = font.getSize();
        final int odd = 1;
        if (fontSize == 16 || fontSize == 17 || fontSize == 19 || fontSize == 20 || fontSize == 22 || fontSize == 24 || fontSize == 25 || fontSize == 27 || fontSize == 28 || fontSize >= 30) {
            average -= odd;
        }
        if (fontSize == 34 || fontSize == 37 || fontSize == 45 || fontSize == 47 || fontSize == 48 || fontSize == 50 || fontSize == 51) {
            average -= odd;
        }
        return average;
    }


    /**
     * Subtracted in getLeftMargin so the margin starts this many pixels before the gutter edge.
     */
    public static final int TRACK_PADDING = 5;

    /**
     * Static, so it is shared by all layouts; the duration log in recalculateZoom is skipped only
     * for the very first calculation in the process.
     */
    private static boolean hasCalculatedZoom = false;


    /**
     * Lays the canvas out and compares four ruler lines against the viewport height less the
     * cursor glyph diameter. If they overflow, the zoom is scaled down in proportion; for example
     * pix 400, zoomToFit 2 and delta 40 give 360 / 200 = 1.8.
     */
    private double calculateZoomForViewport(double zoomToFit) {
        int pix = context.canvas.getViewPortHeight();

        if (pix <= 0) {
            return pix;
        }

        applyScrollAndResize(true, false);
        // Its only caller runs it in circular mode, where the transformer must be a
        // CursorGlyphRenderer or this cast throws. The result is clamped at zero.
        int heightWithCursor = Math.max(pix - (int) (((CursorGlyphRenderer) context.graphicsTransformer).getRadius() * 2), 0);
        int height = getFontLineHeight() * 4;
        int delta = height - heightWithCursor;

        // When the overshoot exceeds a quarter of the viewport, the part of the above-track height
        // beyond that quarter is taken off the overshoot.
        if (delta > (pix / 4)) {
            delta = delta - (aboveTrackHeight - (pix / 4));
        }

        if (delta > 0) {
            double newZoom = (((pix - delta)) / (pix / zoomToFit));
            return newZoom;
        }
        return zoomToFit;

    }

    void recalculateZoom() {
        // A negative viewport width means the canvas has no usable size yet, so fixed defaults are
        // stored and no trial layouts run. Otherwise the annotation layout cache is reset first,
        // because every trial zoom below relays out annotations.
        if (context.canvas.getViewPortWidth() < 0) {
            minimumZoom = 0;
            preferredZoom = 7;
            return;
        }
        // don't try to zoom too far
        context.annotationsManager.resetLayoutCache();
        long start = Logs.start();

        double max = 0;
        preferredZoom = 7;

        // Caps the preferred zoom at the largest value, found by bisection between 0 and 7, at
        // which the last residue's position plus a 10000 px margin still fits in an int.
        if (isZoomTooLarge(preferredZoom)) {
            preferredZoom = binarySearchZoom(max, preferredZoom);
        }

        // Search bounds default to [0, 1]. For unwrapped linear views they are narrowed to a tiny
        // bracket around the zoom at which the whole alignment fits the sequence area, measured
        // both without and with the vertical scrollbar, so findZoomLimit converges in few trials.
        double min = 0;
        double rangeStart = 1;
        String issue = null;

        // shortcut this check if scrollbars aren't always present as it just chews up CPU time.
        if (!context.controls.sequenceOptions.wrap.get() && !context.controls.sequenceOptions.isCircular()) {
            int sequenceCount = context.getAlignmentLength();
            // turn the scrollbars off and work out the zoom required to allow the whole sequence to fit in
            context.canvas.setScrollbarsVisibility(false, false);
            int width = getSequenceAreaWidth();
            // now the same with the scrollbar as otherwise we will  miss the range where the scrollbar first appears
            context.canvas.setScrollbarsVisibility(true, false);
            int width2 = getSequenceAreaWidth();
            // Pixels available per residue. For example 800 px for 4000 columns gives 0.2, which
            // is then divided by the padded glyph width (say 10) to give zoom 0.02.
            double expectedMinimumZoom = (double) width / Math.max(1, sequenceCount);
            double expectedMinimumZoom2 = (double) width2 / Math.max(1, sequenceCount);
            // The estimate is used only when both widths are positive and the alignment does not
            // already fit at one pixel per residue under either scrollbar state.
            if (width > 0 && width2 > 0 && expectedMinimumZoom < 1 && expectedMinimumZoom2 < 1) {

                int charWidth =  getPaddedCharWidth();

                expectedMinimumZoom /= charWidth;
                expectedMinimumZoom2 /= charWidth;

                // there is a lot of rounding error in the maths, so fudge the zooms a fair bit but not enough to throw the future calculations to far off
                double fudge = 0.00000001;

                // The bracket is one part in 10^8 either side of each estimate. It is used when
                // the fit check changes from false to true across it, with the scrollbar-free
                // estimate tried first.
                double lowerZoom = expectedMinimumZoom * (1 - fudge);
                double upperZoom = expectedMinimumZoom * (1 + fudge);
                double lowerZoom2 = expectedMinimumZoom2 * (1 - fudge);
                double upperZoom2 = expectedMinimumZoom2 * (1 + fudge);

                if (!isZoomWithinHeight(lowerZoom) && isZoomWithinHeight(upperZoom)) {
                    min = lowerZoom;
                    rangeStart = upperZoom;
                } else if (!isZoomWithinHeight(lowerZoom2) && isZoomWithinHeight(upperZoom2)) {
                    min = lowerZoom2;
                    rangeStart = upperZoom2;
                } else {

                    // If neither bracket contains the boundary, the search keeps the full [0, 1]
                    // range, and a message is prepared for a warning, except while a tooltip is
                    // showing.
                    if (!context.toolTipsHelper.isShowing()) {
                        issue = "Limited range check failed - this shouldn't really happen be happening, but should cause no problems other than degrading performance. width1=" + width + " width2=" + width2 + " expectedMinZoom1="
                                + expectedMinimumZoom + " expectedMinZoom2=" + expectedMinimumZoom2;


                    }
                }
            }

        }

        // Bisection between min and rangeStart using isZoomWithinHeight, which lays out at each
        // trial zoom.
        minimumZoom = findZoomLimit(min, rangeStart);

        // Circular views are further limited: first by viewport height through
        // calculateZoomForViewport, then by a width bisection between that value and the
        // height-based minimum.
        if (context.controls.sequenceOptions.isCircular()) {
            double heightLimit = calculateZoomForViewport(minimumZoom);

            minimumZoom = searchZoomBoundary(heightLimit, minimumZoom);
        }

        // The static flag limits the warning to once per class load for all viewers. Only
        // non-release builds also show a dialog, posted to the EDT because this may run elsewhere.
        if (issue != null && !hasWarnedZoom) {
            hasWarnedZoom = true;
            final String message = issue + " minimumZoom=" + minimumZoom;
            Logs.warning(message);
            if(!BuildInfo.isReleaseBuild()) {
                context.edtRunner.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.showMessageDialog("Dev Only: Please send Robin a screen shot and attach the document you are viewing: " + message);

                    }
                });
            }
        }

        // Circular views bisect the width check between half the minimum and the minimum itself,
        // so zoomLevel can end below minimumZoom there.
        zoomLevel = minimumZoom;
        if (context.controls.sequenceOptions.isCircular()) {
            zoomLevel = searchZoomBoundary(minimumZoom / 2, minimumZoom);
        }

        // Preferred zoom is never left below the minimum, so zooming to the preferred value always
        // fits.
        if (preferredZoom < minimumZoom) {
            preferredZoom = minimumZoom;

        }

        if (hasCalculatedZoom && context.debugLogging) {

            Logs.duration(start, 30, " to calculate minimum Zoom =" + minimumZoom + " Width =" + context.canvas.getViewPortWidth()
                    + " height= " + context.canvas.getViewPortHeight() + " from " + min + " to " + rangeStart);
        }
        hasCalculatedZoom = true;
    }


    /**
     * Lays out at the trial zoom and takes the canvas position of the last sequence's last column.
     * The long casts keep the added 10000 px margin from overflowing, so the comparison with
     * Integer.MAX_VALUE is exact.
     */
    private boolean isZoomTooLarge(double minZoom) {
        setZoomAndRefresh(minZoom, false, true);
        Point2D lastPosition = context.locations.getPosition(context.getSequenceCount() - 1, context.getViewWidth(true) - 1);
        long plus = 10000;
        long i = (long) (lastPosition.getX() + plus);
        long i1 = (long) (lastPosition.getY() + plus);

        return i > Integer.MAX_VALUE || i1 > Integer.MAX_VALUE;
    }

    /**
     * Recursive bisection that stops once the interval is under a 1/100000 share of the lower
     * bound. For example min 3 and max 3.00002 stop because 3 > 2. It returns the lower bound,
     * which is the last zoom tested as not too large, or the starting value.
     */
    private double binarySearchZoom(double min, double max) {
        if (min > (max - min) * 100000) {
            return min;
        }
        // check in the middle of the range
        double average = min + ((max - min) / 2);
        if (isZoomTooLarge(average)) {
            return binarySearchZoom(min, average);
        } else {
            return binarySearchZoom(average, max);
        }

    }

    private static boolean hasWarnedZoom = false;

    private double findZoomLimit(double minimum, double max) {
        // Keeps values where isZoomWithinHeight is true in max and values where it is false in
        // minimum. It halves the gap until the gap is below minimum/100000.
        while (!(minimum >= ((max - minimum) * 100000))) {
            // check in the middle of the range
            double average = minimum + ((max - minimum) / 2);
            if (isZoomWithinHeight(average)) {
                max = average;
            } else {
                minimum = average;
            }
        }
        // Either way the current layout matches the returned zoom: the check on max leaves the
        // layout at max, and in the other case the layout is redone at minimum.
        if (isZoomWithinHeight(max)) {
            // layout characters again - on the assumption that the last one we tried wasn't the correct one
            layoutCharacters(minimum, false, false);
            return minimum;
        }

        return max;
    }

    /**
     * Same bisection as findZoomLimit but driven by isZoomWithinWidth. It throws if the bounds are
     * inverted, if the loop passes 2200 rounds, or if the midpoint no longer falls strictly
     * between the bounds, which happens once double precision is exhausted.
     */
    private double searchZoomBoundary(double minimum, double max) {
        int i = 0;
        if (minimum > max) {
            throw new RuntimeException("minimum = " + minimum + " and maximum=" + max);
        }
        // For example bounds 0.5 and 1 continue because 0.5 < 50000; the loop ends when the gap is
        // below 0.000005.
        while (minimum < (max - minimum) * 100000) {

            // count the number of times around the loop and throw an exception if it is higher than we would expect
            if (i++ >= 2200) {
                throw new RuntimeException("loopCount is " + i + " for " + minimum + " and " + max);
            }
            double average = minimum + ((max - minimum) / 2);
            if (average <= minimum || average >= max) {
                throw new RuntimeException("average is " + average + " of " + minimum + " and " + max);
            }

            if (isZoomWithinWidth(average)) {
                max = average;
            } else {
                minimum = average;
            }
        }

        if (isZoomWithinWidth(max)) {
            layoutCharacters(minimum, false, false);

            return minimum;
        }
        return max;
    }


    public boolean needsVerticalScroll() {
        // Uses the cached canvasSize, so recalculateLayout must have run at the current zoom and
        // scrollbar state.
        return exceedsViewportHeight(getCanvasSize());
    }

    public boolean exceedsViewportHeight(Dimension size) {
        // The canvas size is passed through the graphics transformer with the viewport size before
        // it is compared, so rendered and logical sizes are not confused.
        size = context.graphicsTransformer.transformSize(size, context.canvas.getViewportSize());
        return size.getHeight() > context.canvas.getViewPortHeight();
    }

    public boolean needsHorizontalScroll() {
        Dimension sizeWithVerticalScrollBar = context.graphicsTransformer.transformSize(getCanvasSize(), context.canvas.getViewportSize());

        // Sub-viewers never ask for a horizontal scrollbar, whatever their width.
        return sizeWithVerticalScrollBar.getWidth() > context.canvas.getViewPortWidth() && !context.isSubViewer();
    }


    /**
     * Trial for one zoom: the first scrollbar flag is off and the second is on unless this is a
     * sub-viewer. The measured width runs to the column before the scroll minimum, and the
     * renderer decides whether that fits the margin-adjusted viewport. It leaves scrollbars and
     * layout at the trial state.
     */
    private boolean isZoomWithinWidth(double zoom) {
        context.canvas.setScrollbarsVisibility(false, !context.isSubViewer());
        setZoomAndRefresh(zoom, true, false);

        double x = getColumnX(context.getScrollMinimum() - 1);
        DimensionWithDoublePrecision size = new DimensionWithDoublePrecision(x, getTotalSequenceHeight());
        Dimension sizeWithRequestedViewportDimensions = getViewportSizeWithMargin();
        return ((CursorGlyphRenderer) context.graphicsTransformer).fitsWidth(size, sizeWithRequestedViewportDimensions);
    }

    /**
     * Trial for one zoom that also changes scrollbar visibility and the shared layout; callers
     * restore state afterwards by laying out again.
     */
    private boolean isZoomWithinHeight(double zoom) {
        boolean scrollbar = context.graphicsTransformer.allowsHorizontalScrollbar() && !context.isSubViewer();
        context.canvas.setScrollbarsVisibility(false, scrollbar);
        setZoomAndRefresh(zoom, true, false);

        double x = getColumnX(context.getViewWidth(true) - 1);
        DimensionWithDoublePrecision size = new DimensionWithDoublePrecision(x, getTotalSequenceHeight());


        if (exceedsViewportHeight(size)) {
            // ok, if we have more than one line then it can't be it
            if (getLinesCount() > 1) {
                // An overflowing layout that already spans several lines returns true straight
                // away.
                return true;
            }

            // Retried with the first scrollbar flag on, because its width can push residues onto a
            // second line.
            context.canvas.setScrollbarsVisibility(true, scrollbar);
            setZoomAndRefresh(zoom, true, false);

            // well, if a horizontal scrollbar can push it down to a new line, it certainly won't fit. So just return.
            if (getLinesCount() > 1) {
                return true;
            }
        }
        // If we are wrapping then we need to check that we are zoomed enough to allow the hidden size to be less than the window height
        if (context.controls.sequenceOptions.wrap.get()) {

            // In wrapped mode the result is true unless all lines stacked fit the viewport height.
            // For example 120 px per line times 3 lines is 360 ≤ 400, so it returns false.
            int lines = getLinesCount();
            if (lines != 1) {
                long fudge = lines;
                return !((long) getTotalSequenceHeight() * fudge <= context.canvas.getViewPortHeight());
            }

        }
        // Final check compares the single-line size with the viewport widened to at least the left
        // margin.
        Dimension dim = getViewportSizeWithMargin();

        return !context.graphicsTransformer.exceedsViewport(size, dim);

    }

    /**
     * Widens the viewport width to the left margin plus 20 px when it is narrower. For example
     * margin 50 and viewport 60 give 70.
     */
    private Dimension getViewportSizeWithMargin() {
        Dimension dim = context.canvas.getViewportSize();
        int marginRequired = getLeftMargin() + 20;
        if (dim.width < marginRequired) {
            dim.width  = marginRequired;
        }
        return dim;
    }

    /**
     * Values last pushed to the components by updateCanvasSize. The null size and -1 margins make
     * the first call always count as a change.
     */
    private Dimension lastSize = null;
    private int lastWidth = -1;
    private int lastHeight = -1;

    private Dimension canvasSize;

    private static final int PRECISION_SCALE = 10000;
    /**
     * Cap on canvas height applied in recalculateCanvasSize, so the int cast never wraps.
     */
    public static final int MAX_CANVAS_SIZE = 2147453647;

    public int getTotalHeight() {
        // Wrapped layouts stack one full sequence block per line.
        if (context.controls.sequenceOptions.wrap.get()) {
            return getTotalSequenceHeight() * getLinesCount();
        }
        return getTotalSequenceHeight();
    }


    /**
     * Canvas x of a column on row 0, plus a gap (1 px when headers keep their size, 6 otherwise,
     * plus a space width when spaces show in that mode) and half a character. For example x 100,
     * gap 6 and characterWidth 8 give 110.
     */
    private double getColumnX(int columnCount) {
        Point2D point2D = context.locations.getPosition(0, columnCount);

        boolean maintainHeaderSize = context.graphicsTransformer.isMaintainingHeaderSize();
        int gap = maintainHeaderSize ? 1 : 6;

        if (maintainHeaderSize && context.showingSpaces) {
            gap += (int)spaceCharacterWidth;
        }
        return point2D.getX() + gap + context.viewportLayout.characterWidth / 2.0;
    }

    public int getCanvasWidth() {
        return (int) canvasSize.getWidth();
    }

    public int getCanvasHeight() {
        return (int) canvasSize.getHeight();
    }

    public Dimension getCanvasSize() {
        return canvasSize;
    }

    /**
     * Wrapped layouts with more than one line take the height of all lines, with the product kept
     * in a long, and the width of one line shifted by the left margin. Other layouts use one block
     * height and the full view width. Height is then clamped to MAX_CANVAS_SIZE.
     */
    private void recalculateCanvasSize() {
        long totalHeight;
        int width;
        if (context.controls.sequenceOptions.wrap.get() && getLinesCount() > 1) {
            totalHeight = (long) getTotalSequenceHeight() * getLinesCount();
            width = (int) getColumnX(charactersPerLine - 1 + context.getLeftMargin());
        } else {
            totalHeight = getTotalSequenceHeight();
            width = (int) getColumnX(context.getViewWidth(true) - 1);
        }
        if (totalHeight > MAX_CANVAS_SIZE) {
            totalHeight = MAX_CANVAS_SIZE;
        }

        canvasSize = new Dimension((int) width, (int) totalHeight);

    }

    /**
     * The transformer is told the canvas and viewport sizes only after recalculateLayout has
     * refreshed canvasSize and the panel has updated its scrollbars.
     */
    private void applyScrollAndResize(boolean b, boolean repopulate) {
        recalculateLayout(b, repopulate);

        context.viewerPanel.setScrollBarsVisibility();

        context.graphicsTransformer.setCanvasSize((int) canvasSize.getWidth(), (int) canvasSize.getHeight());
        context.graphicsTransformer.setViewportSize(context.canvas.getViewPortWidth(), context.canvas.getViewPortHeight());
    }

    /**
     * Lays out, then splits the transformed canvas size into the main canvas, row header and
     * column header sizes. The sizes are applied only when the size or either margin has changed,
     * and it returns whether they changed.
     */
    private boolean updateCanvasSize(boolean repopulate) {
        applyScrollAndResize(false, false);

        Dimension size = context.canvas.getViewportSize();

        Dimension newSize = context.graphicsTransformer.transformSize(canvasSize, size);

        int newCanvasLeftMargin = getLeftMargin();

        // The header is assumed visible first. If that puts the first row within 80 px of the
        // viewport bottom, it is hidden and the top margin is recomputed, because getFirstRowY
        // depends on header visibility.
        headerVisible = true;
        int newCanvasTopMargin = getFirstRowY();
        if(newCanvasTopMargin > size.height - 80) {
            headerVisible = false;
            newCanvasTopMargin = getFirstRowY();
        }
        // Wrapped mode always hides the header, but this happens after the margin has been
        // computed.
        if(hasPrimerMode()) {
            headerVisible = false;
        }

        boolean isChangingDimensions = !newSize.equals(lastSize) || newCanvasLeftMargin != lastWidth || newCanvasTopMargin != lastHeight;

        if (isChangingDimensions) {
            // Main canvas gets what remains after both margins, the row header gets the left strip
            // below the top margin, and the column header gets the top strip to the right of the
            // left margin.
            Dimension canvasSize = new Dimension(newSize.width - newCanvasLeftMargin, newSize.height - newCanvasTopMargin);
            Dimension rowHeaderSize = new Dimension(newCanvasLeftMargin, newSize.height - newCanvasTopMargin);
            Dimension columnHeaderSize = new Dimension(newSize.width - newCanvasLeftMargin, newCanvasTopMargin);

            context.canvas.setSize(canvasSize);
            context.canvas.setPreferredSize(canvasSize);
            context.viewerPanel.getLeftComponent().setPreferredSize(rowHeaderSize);
            context.viewerPanel.getLeftComponent().setSize(rowHeaderSize);

            context.viewerPanel.getTopComponent().setPreferredSize(columnHeaderSize);
            context.viewerPanel.getTopComponent().setSize(columnHeaderSize);
        }
        // Compares against the previous top margin before it is overwritten below.
        boolean isChangingDimensionsDown = lastHeight >= newCanvasTopMargin;
        Rectangle scrollerBounds = context.canvas.scroll.getBounds();
        String info = "size was " + lastSize + " " + lastWidth + "/" + lastHeight + " newSize=" + newSize + " redrawIfChanged=" + repopulate
                + " changingDimensions=" + recalcDepth
                + " dimensionsChanged=" + isChangingDimensions + " viewportSize=" + size + " scrollBounds=" + scrollerBounds + " scrollVert=" + context.viewerPanel.scroll.getVerticalScrollBarPolicy()
                + "/" + context.canvas.hasVerticalScrollbars() + " scrollHoriz=" + context.viewerPanel.scroll.getHorizontalScrollBarPolicy() + "/" + context.canvas.hasHorizontalScrollbars();
        Logs.fine(info);
        // Throws IllegalStateException, with the logged diagnostics and the viewer description,
        // when the scroll pane bounds exceed a fixed limit on either axis.
        if (scrollerBounds.getWidth() > 9890 * 10 || scrollerBounds.getHeight() > 9890 * 10) {
            Logs.info("Invalid size. Crashing now for " + context.getDetailedDescription());
            throw new IllegalStateException(info + " " + context.getDetailedDescription());
        }
        // recalcDepth counts re-entry through the validate below. Depth above 3 is logged, and
        // above 4 it throws.
        if (recalcDepth > 3) {
            String message = "changingDimensions=" + recalcDepth + " calculateCanvasSize recursion " + lastSize + "->" + newSize + " / " + lastWidth + "->" + newCanvasLeftMargin + " / " + lastHeight + "->" + newCanvasTopMargin;
            Logs.info(message);
            if (recalcDepth > 4) {
                throw new RuntimeException(message);
            }
        }

        // Stored before revalidating, so a nested call made during validate compares against these
        // values and reports no change.
        lastSize = newSize;
        lastWidth = newCanvasLeftMargin;
        lastHeight = newCanvasTopMargin;


        // Only with repopulate does it invalidate the viewport view, both headers and the corner,
        // then validate synchronously. From depth 3, if the top margin did not grow, annotation
        // layouts are also invalidated.
        if (isChangingDimensions && repopulate) {
            recalcDepth++;
            if(recalcDepth > 2 && isChangingDimensionsDown) {
                context.annotationsManager.invalidateLayouts();
            }
            context.canvas.scroll.getViewport().getView().invalidate();
            context.canvas.scroll.getRowHeader().getView().invalidate();
            context.canvas.scroll.getColumnHeader().getView().invalidate();
            context.canvas.scroll.getCorner("UPPER_LEFT_CORNER").invalidate();
            context.canvas.scroll.validate();
            context.noOp();
            recalcDepth--;
        }
        return isChangingDimensions;
    }

    public boolean isHeaderVisible() {
        // Needs row 0 to be the reference, in addition to the header not being hidden by
        // updateCanvasSize.
        return headerVisible && context.referenceSequence.isReference(0);
    }

    public boolean isLargeFont() {
        return largeFont;
    }

    public boolean isShowingNames() {
        return showingNames;
    }

    /**
     * In alignments, the consensus row (-1) and the reference row are always visible and other
     * rows only when names show. Otherwise any non-negative row shows when names show.
     */
    public boolean isRowVisible(int rowIndex) {
        if (context.isAlignment()) {
            return isSelectedRow(rowIndex) || isShowingNames();
        } else {
            return isShowingNames() && rowIndex >= 0;
        }
    }

    public boolean isRowSelectable(int index) {
        // Contig rows other than consensus and reference cannot be selected.
        return hasFullTrackLabels() && isRowVisible(index) && (!context.isContig() || isSelectedRow(index));
    }


    public boolean hasFullTrackLabels() {
        // Track labels are off whenever a residue is narrower than one pixel, whatever the option
        // says.
        if(characterWidth < 1) {
            return false;
        }
        return showsTrackLabels;
    }

    /**
     * Depth of nested updateCanvasSize revalidation; see the checks there.
     */
    private int recalcDepth = 0;

    private final AnnotationRepopulateTask deferredRedraw;

    /**
     * Viewport width less the gutter, a 6 px gap and, with the sidebar shown, the name column,
     * never below 10. For example 800 − 160 − 6 gives 634.
     */
    private int getSequenceAreaWidth() {
        int width = context.canvas.getViewPortWidth();
        if (!context.graphicsTransformer.isMaintainingHeaderSize()) {
            width = width - getLeftGutter() - 6 - (showSidebar ? context.sequenceNames.getWidth() : 0);
        }
        if (width < 10) {
            width = 10;
        }
        return width;
    }

    public void scheduleUpdate() {
        deferredRedraw.schedule();
    }

    public void cancelUpdate() {
        deferredRedraw.cancel();
    }

    /**
     * Lays characters out at the trial zoom and puts it into context.zoom.value while
     * recalculateLayout runs, because row sizing reads that value through needsSequenceRendering
     * and getRelativeZoom. The old value is restored afterwards.
     */
    public void setZoomAndRefresh(double minimum, boolean repopulate, boolean isScrollbarChanging) {
        layoutCharacters(minimum, false, repopulate);
        double oldZoom = context.zoom.value;
        context.zoom.value = minimum;

        recalculateLayout(repopulate, isScrollbarChanging);
        context.zoom.value = oldZoom;

    }

    /**
     * Returns false and changes nothing before the manager is initialized. Otherwise it settles
     * scrollbar visibility at the current zoom and returns whether updateCanvasSize changed the
     * component sizes.
     */
    public boolean updateScrollbars(boolean repopulate) {
        if (!context.initialized) {
            return false;
        }
        double zoomLevel = context.zoom.value;

        if (!context.controls.sequenceOptions.wrap.get()) {

            boolean showsVertical = false;
            boolean showsHorizontal = false;

            // Keep looping until we have enough room to fit in everything we need to
            while (true) {
                // Both scrollbars start hidden. Each pass lays out and adopts the scrollbars now
                // needed, and it stops when the needs equal the shown state.
                context.canvas.setScrollbarsVisibility(showsVertical, showsHorizontal);
                setZoomAndRefresh(zoomLevel, false, false);

                boolean requiresHorizontal = needsHorizontalScroll();
                boolean requiresVertical = needsVerticalScroll();



                // A scrollbar that is no longer needed after being shown is treated as unexpected:
                // it is logged, asserts in debug runs, and the loop ends to avoid oscillating.
                if (showsHorizontal && !requiresHorizontal || showsVertical && !requiresVertical) {
                    Logs.warning("removed scrollbar - shouldn't happen. horizontal=" + showsHorizontal + "/" + requiresHorizontal + " vertical=" + showsVertical + "/" + requiresVertical);
                    assert false;
                    break;
                }


                if (requiresHorizontal == showsHorizontal && requiresVertical == showsVertical) {
                    break;
                }
                showsHorizontal = requiresHorizontal;
                showsVertical = requiresVertical;
            }

        } else {
            // Wrapped layouts never scroll horizontally; the vertical scrollbar is added only when
            // the single trial overflows.
            context.canvas.setScrollbarsVisibility(false, false);
            setZoomAndRefresh(zoomLevel, false, false);

            if (needsVerticalScroll()) {
                context.canvas.setScrollbarsVisibility(true, false);
                setZoomAndRefresh(zoomLevel, false, false);
            }
        }
        // Always ends by pushing sizes to the components, so headers follow the final layout.
        return updateCanvasSize(repopulate);
    }

    /**
     * Padding above and below a large-font residue row: 2 px from a 16 px line, otherwise 1.
     */
    private int getSpacingForSize(int curFontSize) {
        if (curFontSize >= 16) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Glyph side padding: 2 px from width 20, 1 px from 6 (modern font) or 10, else none.
     */
    private int getWideSpacingForSize(int curFontSize) {
        if(curFontSize >= 20) {
            return  2;
        }
        if (curFontSize >= (SequenceViewerSizeAndFontOptions.useModernResidueFont() ? 6 : 10)) {
            return 1;
        } else {
            return 0;
        }
    }


    /**
     * Returns the residue font size to draw with. It is the configured size at zoom 1 or above or
     * with the classic font; otherwise it is capped by a size stepped from the on-screen character
     * width. For example width 9.5 gives 12, so a configured 14 becomes 12; widths under 5 give 6.
     */
    public int getCharactersPerLimit(double totalCharWidth, double zoom) {
        int charactersPerLimit = context.controls.sizeAndFont.residueFontSize.get();

        if (zoom >= 1 || !SequenceViewerSizeAndFontOptions.useModernResidueFont()) {
            // at >= 100% we will always render at that zoom level, unless it overflows
            return charactersPerLimit;
        }
        int charactersPerLimit2 = 6;
        if (totalCharWidth >= 16) {
            charactersPerLimit2 = (int) totalCharWidth;
        } else if (totalCharWidth >= 15) {
            charactersPerLimit2 = 16;
        } else if (totalCharWidth >= 13) {
            charactersPerLimit2 = 15;
        } else if (totalCharWidth >= 11) {
            charactersPerLimit2 = 14;
        } else if (totalCharWidth >= 10) {
            charactersPerLimit2 = 13;
        } else if (totalCharWidth >= 9) {
            charactersPerLimit2 = 12;
        } else if (totalCharWidth >= 8) {
            charactersPerLimit2 = 11;
        } else if (totalCharWidth >= 7) {
            charactersPerLimit2 = 10;
        } else if (totalCharWidth >= 6.01) {
            charactersPerLimit2 = 9;
        } else if (totalCharWidth >= 5) {
            charactersPerLimit2 = 7;
        }
        charactersPerLimit = Math.min(charactersPerLimit, charactersPerLimit2);
        return charactersPerLimit;
    }

    public int getLineSpacing() {
        // Line spacing at the current rendering font size.
        return getLineSpacingForSize(fontSize);
    }

    public int getLineSpacingForSize(int paddedSize) {
        return residueFontMetrics.getAscent(paddedSize) + CharacterSpacing.getExtraSpacing(paddedSize);
    }

    public int getAscentForSize(int paddedSize) {
        return residueFontMetrics.getCharWidth(paddedSize);
    }

    public void refreshZoom() {
        // Recomputes only the per-character values from the current zoom, without touching lines,
        // rows or canvas size.
        applyZoom(context.zoom.value);
    }

    /**
     * Also re-reads the name and track-label options on every call. For example zoom 0.5 and
     * padded width 12 give characterWidth 6, charsPerPixel 0 and, with the modern font, fontSize
     * min(configured, 7).
     */
    private void applyZoom(double zoom) {
        showingNames = context.controls.displayOptions.isShowingNames();
        showsTrackLabels = context.controls.displayOptions.trackLabels.getBoolean();
        characterWidth = zoom * getPaddedCharWidth();

        charsPerPixel = (int)(1 / characterWidth);
        spaceCharacterWidth = characterWidth;
         averageCharWidth = characterWidth;

        fontSize = getCharactersPerLimit(characterWidth, zoom);

        largeFont = (fontSize >= DEFAULT_ROW_HEIGHT);

        // Spaces are drawn only in large-font mode and when the option is on.
        context.showingSpaces =largeFont && (boolean)context.controls.sequenceOptions.addSpaces.getValue();

         if (context.showingSpaces) {
            // Spreads one space over each interval. For example interval 10 and width 6 give (60 +
            // 6) / 10 = 6.6.
            averageCharWidth = (((Integer)context.controls.sequenceOptions.spaceInterval.getValue() * characterWidth) + spaceCharacterWidth) / ((Integer)context.controls.sequenceOptions.spaceInterval.getValue());
        }

    }



    /**
     * Fixes character metrics, characters per line, row height, line gap, track heights and left
     * offset for a zoom, then relays out annotations at that width. It does not rebuild row
     * arrays; recalculateLayout does that.
     */
    private void layoutCharacters(double zoom, boolean logOutput, boolean repopulate) {

        applyZoom(zoom);

        if (logOutput) {
            Logs.info("zoomed =" + zoom + " character width =" + characterWidth);
            Logs.info("average =" + averageCharWidth);
            Logs.info("space character =" + spaceCharacterWidth);

        }
        int sequenceAreaWidth = getSequenceAreaWidth();
        // First estimate truncates the area width divided by the average width, for example 634 /
        // 6.6 = 96.
        charactersPerLine = (int) (sequenceAreaWidth / averageCharWidth);


        int charactersPerLine2 = charactersPerLine;
        int sequenceCount = context.getAlignmentLength();

        // Counts residues while one more residue plus its spaces still fits strictly inside the
        // area. The count only decides whether the whole alignment fits on one line.
        while (charactersPerLine2 < sequenceCount) {

            double width = (charactersPerLine2 + 1) * characterWidth;
            if (context.showingSpaces) {
                width += (charactersPerLine2) / ((Integer)context.controls.sequenceOptions.spaceInterval.getValue()) * spaceCharacterWidth;
            }
            if (width < sequenceAreaWidth) {
                charactersPerLine2++;
            } else {
                break;
            }
        }

        if (sequenceCount <= charactersPerLine2) {
            charactersPerLine = sequenceCount;
        }
        // A line never holds more residues than the alignment has.
        if (charactersPerLine > sequenceCount) {
            charactersPerLine = sequenceCount;
        }

        if (!context.controls.sequenceOptions.wrap.get()) {
        }
        // When wrapping with spaces, a line shorter than the alignment but longer than one
        // interval is cut down to whole intervals. For example 57 with interval 10 becomes 50.
        if ((boolean)context.controls.sequenceOptions.addSpaces.getValue() && context.controls.sequenceOptions.wrap.get() && charactersPerLine < context.getAlignmentLength() && charactersPerLine > ((Integer)context.controls.sequenceOptions.spaceInterval.getValue())) {
            charactersPerLine = charactersPerLine - charactersPerLine % ((Integer)context.controls.sequenceOptions.spaceInterval.getValue());
        }
        if (logOutput) {
            Logs.info(", charactersPerLine =" + charactersPerLine);
        }
        // Raised to 1 when the alignment is empty or the area is too narrow, so getLinesCount
        // never divides by zero.
        if (charactersPerLine < 1) {
            charactersPerLine = 1;
        }

        // Unwrapped views put the whole alignment on one line.
        if (!context.controls.sequenceOptions.wrap.get()) {
            charactersPerLine = Math.max(1, context.getAlignmentLength());
        }
        if (largeFont) {

            // For example line spacing 14 gets 1 px each side, giving row 16 and lineGap 18; line
            // spacing 16 gets 2 px each side, giving 20.
            sequenceRowHeight = getLineSpacing();
            sequenceRowHeight += (getSpacingForSize(sequenceRowHeight) * 2);


            lineGap = sequenceRowHeight + 2;
        } else {
            if (context.isAlignment()) {
                sequenceRowHeight = 7;
            } else {
                if (context.controls.sequenceOptions.isCircular()) {
                    sequenceRowHeight = 5;
                    if (characterWidth < 1) {
                        sequenceRowHeight = 2;
                    }
                } else {
                    sequenceRowHeight = 5;
                    if (characterWidth < 1) {
                        sequenceRowHeight = 3;
                    }
                }
            }

            // Small-font rows take the row height option. Circular views with residues at least a
            // pixel wide add one, and linear views in any annotation mode are floored at 3.
            sequenceRowHeight = (Integer) context.controls.sizeAndFont.rowHeight.getValue();
            if (context.controls.sequenceOptions.isCircular() && characterWidth >= 1) {
                sequenceRowHeight++;
            } else if (hasAnyAnnotationMode() && !context.controls.sequenceOptions.isCircular()) {
                sequenceRowHeight = Math.max(sequenceRowHeight, 3);
            }


            // For example row 5 gives lineGap 7, or 9 with extra spacing.
            lineGap = sequenceRowHeight + 2;
            if (context.controls.annotationOptions.extraSpacing.get()) {
                lineGap += 2;
            }
            // Row height is at least 1 even if the option is 0.
            if (sequenceRowHeight < 1) {
                sequenceRowHeight = 1;
            }
        }

        // Consensus and reference rows always count translation frames; other rows do only when
        // names show. Annotation height per frame is added only with full track labels, and for
        // other rows never in contigs.
        aboveTrackHeight = getTranslationHeight(true, context.viewportLayout.hasFullTrackLabels());
        belowTrackHeight = getTranslationHeight(isShowingNames(), context.viewportLayout.hasFullTrackLabels() && !context.isContig());

        // Total text width adds one space per completed interval. For example 25 residues with
        // interval 10 give (25 − 1) / 10 = 2 spaces.
        double widthOfAllChars = charactersPerLine * characterWidth;
        if (context.showingSpaces){
            int maximumSpace = (charactersPerLine + (int)context.controls.sequenceOptions.spaceInterval.getValue() - 2) /(int) context.controls.sequenceOptions.spaceInterval.getValue();

            if (!context.controls.sequenceOptions.wrap.get() || charactersPerLine <= sequenceCount) {
                maximumSpace = (charactersPerLine - 1) /(int) context.controls.sequenceOptions.spaceInterval.getValue();
            }
            if (logOutput) {
                Logs.info("maximum space is =" + maximumSpace);

            }
            widthOfAllChars += (maximumSpace * spaceCharacterWidth);
        }

        if (logOutput) {
            Logs.info("at all =" + widthOfAllChars + " view =" + context.canvas.getViewPortWidth() + "," + getLeftGutter() + "," + 6);
        }
        // Centering offset within the sequence area, clamped to zero when the text is wider than
        // the area.
        leftOffset = (int) ((getSequenceAreaWidth() - widthOfAllChars) / 2);

        if (leftOffset < 0) {
            leftOffset = 0;
        }

        if (context.graphicsTransformer.isMaintainingHeaderSize()) {
            leftOffset = 0;
        } else {
            leftOffset = 0;
        }
        // Annotation layouts follow the new character width and condensed decision, so
        // recalculateLayout reads annotation heights for this zoom.
        context.annotationsManager.updateLayout(characterWidth, shouldUseCondensedLayout(repopulate));
    }

    /**
     * Glyph width at the configured residue size (+1 px with the modern font) plus side padding on
     * both sides. For example glyph 9 becomes 10, then 12 with 1 px padding each side.
     */
    int getPaddedCharWidth() {
        int width = residueFontMetrics.getCharWidth(context.controls.sizeAndFont.residueFontSize.get()) + (SequenceViewerSizeAndFontOptions.useModernResidueFont() ? 1 : 0);
        return width + (getWideSpacingForSize(width) * 2);
    }

    /**
     * Zoom at which sequenceCount columns fill the area with both scrollbars shown. Scrollbar
     * flags are restored afterwards, and the result is floored at minimumZoom. For example 600 px,
     * 300 columns and padded width 12 give 2/12 ≈ 0.167.
     */
    public double getZoomForSequenceCount(int sequenceCount) {
        // work out what we need if we want everything to be displayed
        boolean vs = context.canvas.hasVerticalScrollbars();
        boolean hs = context.canvas.hasHorizontalScrollbars();
        context.canvas.setScrollbarsVisibility(true, true);
        double inputZoomLevel = (double) getSequenceAreaWidth() / sequenceCount;
        context.canvas.setScrollbarsVisibility(vs, hs);
        inputZoomLevel /= getPaddedCharWidth();
        if (inputZoomLevel < minimumZoom) {
            inputZoomLevel = minimumZoom;
        }
        return inputZoomLevel;
    }


    int getBaseRowHeight() {
        return 2;
    }

    private int getSpacingRows() {

        return 2;
    }

    private int annotationHeight = 0;
    private int aboveTrackHeight;
    private int belowTrackHeight;

    public int getAnnotationRowsHeight() {
        // Annotation rows take the full annotation height only while the option to show them is
        // on.
        if (context.controls.annotationOptions.isShowingAnnotationRows()) {
            return getMaxAnnotationHeight();
        }
        return 0;
    }

    private int highlightTrackHeight;

    /**
     * Parallel per-row arrays: slot 0 is the consensus row (-1) and slot i+1 is sequence i. In
     * condensed mode there are only slots 0, 1 (representative) and 2 (reference); see
     * getRowIndex.
     */
    private int[] rowHeights;
    private int[] rowTrailingOffsets;

    private int[] rowExtraOffsets;

    int getSequenceGap(int forRow) {
        // Sequence rows other than the reference get the highlight track height. Consensus and
        // reference get the annotation height when annotations show for that row.
        if (!context.referenceSequence.isReference(forRow) && forRow != -1) {
            return highlightTrackHeight;
        } else {
            return context.controls.annotationOptions.isShowingFor(forRow) ? getMaxAnnotationHeight() : 0;
        }
    }

    public int getMaxAnnotationHeight() {
        return annotationHeight;
    }

    private boolean usesCondensedRows = false;

    /**
     * Start y of each sequence row, with one extra entry holding the end. It is null in column
     * layout or when condensed without a reference.
     */
    private int[] rowOffsets;

    /**
     * Start offset of each contig group, with one extra entry holding the sum of all columnWidths.
     */
    private int[] columnOffsets;
    private int totalSequencesHeight;
    /**
     * Rebuilt by recalculateLayout as the heights of rows hidden by isVisible plus the total
     * sequence height; getCenteringOffset uses it.
     */
    private int cumulativeHeight;

    private int[] columnWidths;
    private boolean hasColumnLayout;
    private boolean showsDenseAnnotations;

    public boolean hasAlignment() {
        return hasColumnLayout;

    }

    public void refreshLayout() {
        recalculateLayout(false, false);
    }


    /**
     * Cached translation setting; null means it has not been read since the last
     * clearTranslationCache.
     */
    private Boolean translationEnabled = null;

    public void clearTranslationCache() {
        translationEnabled = null;

    }

    private boolean showingNames = false;
    private static final int MODE_NONE = 0;
    private static final int MODE_TWO = 2;
    private static final int MODE_ONE = 1;

    public boolean isCollapsedRows() {
        return usesCondensedRows;
    }

    public boolean isTranslationEnabled() {
        if (translationEnabled == null) {
            translationEnabled = context.controls.sequenceOptions.isTranslationEnabled();
        }

        return translationEnabled;

    }

    /**
     * A character row shows only with translation enabled and its contig group expanded.
     */
    public boolean isCharacterRowVisible(int characterRow) {
        return isTranslationEnabled() && context.contigOrdering.isExpanded(context.contigOrdering.getGroupIndex(characterRow));

    }

    public boolean isColumnVisible(int columnIndex) {
        return isTranslationEnabled() && context.contigOrdering.isExpanded(columnIndex);
    }

    /**
     * Reuses an array of the right length after zeroing it, otherwise allocates a new one, so no
     * stale sizes carry into a new layout.
     */
    private static int[] ensureArray(int[] array, int length) {
        if (array == null || array.length != length) {
            array = new int[length];
        } else {
            Arrays.fill(array, 0);
        }
        return array;
    }

    /**
     * Condensed for more than 250000 sequences, or more than 100000 in an alignment, or in summary
     * mode beyond the graph limit. Otherwise it is condensed only when forced, with the tree
     * collapsed and at least 1000 sequences.
     */
    private boolean shouldUseCondensedLayout(boolean forceRenderSelectedGuy) {
        if (context.getSequenceCount() > 250000 || (context.isAlignment() && context.getSequenceCount() > 100000)) {
            return true;
        }

        if (context.annotationsManager.isSummaryMode() && context.getSequenceCount() > context.graphsView.getMaximumSequenceCount()) {
            return true;
        }

        if (!forceRenderSelectedGuy) {
            return false;
        }

        if (context.sequenceTree.isExpanded()) {
            return false;
        }

        if (context.getSequenceCount() < 1000) {
            return false;
        }
        return true;
    }

    private void recalculateLayout(boolean forceRenderSelectedGuy, boolean forTooltipsOnly) {
        // Cached locations are cleared because every row position may change.
        context.locations.clear();
        hasColumnLayout = context.controls.sequenceOptions.isColumnLayout();
        visibleRowsAbove = context.controls.annotationOptions.getTrackCount(true);
        visibleRowsBelow = context.controls.annotationOptions.getTrackCount(isShowingNames());
        highlightTrackHeight = context.controls.annotationOptions.isHighlightingTracks() ? getMaxAnnotationHeight() : 0;
        // Computed before rows are sized, because calculateRowSizes reads it through
        // isRowVisibleInAlignment to zero out hidden rows.
        showsFullAnnotations = needsSequenceRendering(forceRenderSelectedGuy, forTooltipsOnly);

        showsDenseAnnotations = hasAnyAnnotationMode();
        // Consensus is rebuilt before sizing, because slot 0 holds the consensus row.
        context.consensusBuilder.recalculate();

        usesCondensedRows = shouldUseCondensedLayout(forceRenderSelectedGuy);

        // Condensed layouts size only a representative row and, with a reference, the reference
        // row; all arrays get one extra slot for consensus.
        int rowCount = context.getSequenceCount();
        if (usesCondensedRows) {
            rowCount = context.referenceSequence.hasReference() ? 2 : 1;
        }
        rowHeights = ensureArray(rowHeights, rowCount + 1);
        rowTrailingOffsets = ensureArray(rowTrailingOffsets, rowCount + 1);
        rowExtraOffsets = ensureArray(rowExtraOffsets, rowCount + 1);

        columnWidths = hasColumnLayout ? ensureArray(columnWidths, context.contigOrdering.getGroupCount()) : null;
        cumulativeHeight = 0;
        // Starts at -1 for the consensus row. In condensed mode slot 1 is measured from sequence
        // 0, or from sequence 1 when the reference is 0, and slot 2 from the reference.
        for (int rowIndex = -1; rowIndex < rowCount; rowIndex++) {
            if (usesCondensedRows && rowIndex >= 0) {
                if(rowIndex == 0) {
                    calculateRowSizes(true,  context.referenceSequence.getIndex() == 0 ? 1 : 0, rowIndex + 1);
                } else {
                    calculateRowSizes(false,  context.referenceSequence.getIndex(), rowIndex + 1);
                }
            } else {
                calculateRowSizes(false, rowIndex, rowIndex + 1);
                int rowHeight = rowHeights[rowIndex + 1];
                // In column layout a group's width is the tallest height of its member rows.
                if (hasColumnLayout && rowIndex >= 0) {
                    int columnIndex = context.contigOrdering.getGroupIndex(rowIndex);
                    columnWidths[columnIndex] = Math.max(columnWidths[columnIndex], rowHeight);
                }
            }
        }


        // Condensed column layouts give every column the representative height; the reference's
        // column takes the larger of the two heights.
        if (hasColumnLayout && usesCondensedRows) {
            int referenceRowIndex = context.referenceSequence.getIndex();
            int comparisonRowIndex = referenceRowIndex != -1 ? context.contigOrdering.getGroupIndex(referenceRowIndex) : -1;
            for (int column = 0; column < context.contigOrdering.getGroupCount(); column++) {
                columnWidths[column] = rowHeights[1];

                if (column == comparisonRowIndex) {
                    columnWidths[column] = Math.max(rowHeights[1], rowHeights[2]);
                }
            }
        }

        if (hasColumnLayout) {
            rowOffsets = null;
            int columnCount = context.contigOrdering.getGroupCount();
            columnOffsets = ensureArray(columnOffsets, columnCount + 1);
            int offset = 0;
            for (int column = 0; column < columnCount; column++) {
                columnOffsets[column] = offset;
                offset += columnWidths[column];
            }
            columnOffsets[columnCount] = offset;

        } else {
            columnOffsets = null;
            if (usesCondensedRows && !context.referenceSequence.hasReference()) {
                rowOffsets = null;
            } else {
                rowOffsets = ensureArray(rowOffsets, rowCount + 1);
                // Running sum of row heights. For example heights 20, 0 and 35 give offsets 0, 20,
                // 20 and end 55.
                int y = 0;
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    rowOffsets[rowIndex] = y;
                    y += getRowHeightAt(rowIndex);
                }
                rowOffsets[rowCount] = y;
            }
        }

        context.locations.clear();
        totalSequencesHeight = calculateTotalSequencesHeight();
        // Adds the visible total to the heights of hidden rows already collected during sizing.
        cumulativeHeight += totalSequencesHeight;

        recalculateCanvasSize();
    }

    public int getColumnWidth(int columnIndex) {
        return columnWidths[columnIndex];
    }


    /**
     * Maps a sequence index to its array slot. In condensed mode the consensus goes to 0, the
     * reference to 2 and every other row to 1; otherwise it is index + 1.
     */
    private int getRowIndex(int virtualRowIndex) {
        if (usesCondensedRows) {
            if (virtualRowIndex == -1) {
                return 0;
            } else if (context.referenceSequence.isReference(virtualRowIndex)) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return virtualRowIndex + 1;
        }
    }

    public int getRowHeightAt(int rowIndex) {
        return rowHeights[getRowIndex(rowIndex)];
    }


    int getRowTrailingOffset(int rowIndex) {
        return rowTrailingOffsets[getRowIndex(rowIndex)];
    }


    int getRowExtra(int rowIndex) {
        return rowExtraOffsets[getRowIndex(rowIndex)];
    }


    public int getRowY(int forRowIndex) {
        // Start y of a row's region: base row height and annotation rows, then for sequence rows
        // also the consensus row, bottom margin and above-residue graph height when those graphs
        // or consensus show.
        int rowHeight = getBaseRowHeight() + getAnnotationRowsHeight();
        if ((getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0 || context.consensusBuilder.isShowing())
                && forRowIndex >= 0) {

            rowHeight += getRowHeightAt(-1) + BOTTOM_MARGIN;
        }
        int rowStartOffset = getRowStartOffset(forRowIndex);
        int rowStart = rowHeight + rowStartOffset;
        if (forRowIndex >= 0) {
            rowStart += getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES);
        }
        return rowStart;
    }

    /**
     * The y-coordinate of the start of the region for the sequence of the given row (excluding annotation rows but
     * including the header for the next row and any space above the API graphs).
     *
     * @param rowIndex -the row for the target sequence
     */
    int getRowStartOffset(int rowIndex) {
        // The consensus row starts at the top.
        if (rowIndex < 0) {
            return 0;
        }
        if (hasColumnLayout) {
            // Index equal to the sequence count gives the end offset of the last column.
            return rowIndex == context.getSequenceCount() ? columnOffsets[context.contigOrdering.getGroupCount()] : columnOffsets[context.contigOrdering.getGroupIndex(rowIndex)];

        } else if (usesCondensedRows) {
            int referenceRow = context.referenceSequence.getIndex();
            long translatedSequenceHeight = rowHeights[1];
            long startOffset;
            if (referenceRow >= 0 && rowIndex > referenceRow) {
                // Rows after the reference are shifted by the reference height instead of one
                // representative height. For example representative 20, reference 50 at index 3
                // and row 5 give 4*20 + 50 = 130. A long product is clamped to a fixed cap before
                // the int cast.
                startOffset = ((rowIndex - 1) * translatedSequenceHeight) + rowHeights[2];
            } else {
                startOffset = rowIndex * translatedSequenceHeight;
            }
            if (startOffset >= 2147463647L) {
                startOffset = 2147463647L;
            }
            return (int) startOffset;
        } else {
            return rowOffsets[rowIndex];
        }
    }

    public int getTotalSequenceHeight() {
        return totalSequencesHeight;
    }

    int getCumulativeHeight() {
        return cumulativeHeight;
    }

    public int getGraphHeight(SequenceGraph.Location location) {
        // A null location sums graphs at every location.
        List<GraphLayer> layers = (List<GraphLayer>) context.graphsView.getGraphs();
        int totalHeight = 0;
        for (GraphLayer layer : layers) {
            if (location == null || layer.getLocation() == location) {
                totalHeight += layer.getHeight();
            }
        }
        return totalHeight;
    }

    private int calculateTotalSequencesHeight() {
        // Base and spacing rows plus annotation rows, then all column widths or the end row
        // offset, consensus, bottom margin and graphs. A non-positive running total, which a
        // wrapped int sum gives, throws IllegalStateException at each step.
        int total = getBaseRowHeight() + getSpacingRows() + getAnnotationRowsHeight();
        if (total <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + total);
        }
        if (hasColumnLayout) {
            for (int columnWidth : columnWidths) {
                total += columnWidth;
            }
        } else {
            total += getRowStartOffset(context.getSequenceCount());
        }
        if (total <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + total);
        }
        if (context.consensusBuilder.isShowing()) {
            total += getRowHeightAt(-1);
        }
        if (total <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + total);
        }
        if (hasAboveResidueAnnotations()) {
            total += BOTTOM_MARGIN;
        }
        if (total <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + total);
        }
        total += getGraphHeight(null);
        if (total <= 0) {
            throw new IllegalStateException("calculateTotalSequencesHeight=" + total);
        }
        return total;
    }

    private boolean hasAboveResidueAnnotations() {
        return context.consensusBuilder.isShowing() || getGraphHeight(SequenceGraph.Location.ABOVE_RESIDUES) > 0;
    }

    private int visibleRowsAbove = 0;
    private int visibleRowsBelow = 0;

    /**
     * Consensus and reference rows look at the above track count, other rows at the below count;
     * more than one track or any graph needs padding.
     */
    private boolean needsExtraRow(int row) {
        int visibleRows = isSelectedRow(row) ? visibleRowsAbove : visibleRowsBelow;
        if (visibleRows > 1) {
            return true;
        }
        if (context.graphsView.hasGraphs(row)) {
            return true;
        }
        return false;
    }

    /**
     * One-entry cache mapping a row to its minimum height. Row -2 marks an empty cache.
     */
    private static class LineHighlight {
        int row;
        int height;

        private LineHighlight(int row) {
            this.row = row;
        }
    }

    public int getHighlightHeight(int row) {
        // Uses the cache only between startHighlightCaching and stopHighlightCaching; otherwise it
        // computes the height directly.
        LineHighlight highlightRow = getHighlightRow(row);
        if (highlightRow != null) {
            return highlightRow.height;
        }
        return getMinimumRowHeight(row);
    }

    private LineHighlight highlightedRow = null;
    private boolean showsFullAnnotations;

    /**
     * Five pixels for the reference, for any row whose above layouts have top padding, or for row
     * 0 when the CRISPR type is visible with rows; otherwise zero.
     */
    private int getMinimumRowHeight(int row) {
        if (context.referenceSequence.isReference(row)) {
            return 5;
        }
        if (row >= -1 && row < context.getSequenceCount()) {
            List<AnnotationLayout> layouts = context.annotationsManager.getAboveLayouts(row);
            for (int i = 0; i < layouts.size(); i++) {
                AnnotationLayout layout = layouts.get(i);
                if (layout.getTopPadding() > 0) {
                    return 5;
                }
            }
            if (row == 0) {
                AnnotationType type = context.annotationsManager.getAnnotationType("CRISPR", false);
                if (type != null && type.visible && type.rowCount > 0) {
                    return 5;
                }
            }
        }
        return 0;
    }


    public void startHighlightCaching() {
        // Turns on the single-row cache; it holds one row at a time, so alternating rows recompute
        // each time.
        highlightedRow = new LineHighlight(-2);
    }

    public void stopHighlightCaching() {
        highlightedRow = null;
    }

    public LineHighlight getHighlightRow(int row) {
        if (highlightedRow == null) {
            return null;
        } else if (highlightedRow.row != row) {
            highlightedRow = new LineHighlight(row);
            highlightedRow.height = getMinimumRowHeight(row);
        }
        return highlightedRow;
    }

    /**
     * Five pixels of trailing padding for the reference, for rows needing an extra row, or when
     * any below layout has bottom padding; otherwise zero.
     */
    public int getTrailingPadding(int row) {
        if (context.referenceSequence.isReference(row)) {
            return 5;
        } else if (needsExtraRow(row)) {
            return 5;
        }
        if (row >= -1 && row < context.getSequenceCount()) {
            List<AnnotationLayout> layouts = context.annotationsManager.getBelowLayouts(row);
            for (int i = 0; i < layouts.size(); i++) {
                AnnotationLayout layout = layouts.get(i);
                if (layout.getBottomPadding() > 0) {
                    return 5;
                }
            }
        }
        return 0;
    }


    public double getRelativeZoom() {
        // 1 at the minimum zoom and 0.25 at four times it.
        return minimumZoom / context.zoom.value;

    }

    public int getScaledLength() {
        // For example a view width of 10000 at relative zoom 0.25 gives 2500.
        return (int) (context.getViewWidth(true) * getRelativeZoom());
    }

    /**
     * Static override for the dense-rendering decision in column layouts, shared by every layout
     * while non-null.
     */
    public static Boolean cachedDenseOverride = null;


    public boolean hasPendingAnnotations() {
        return showsFullAnnotations;
    }

    /**
     * True means non-reference sequence rows get no height (see isRowVisibleInAlignment). It is
     * false for tooltip-only layouts, at zoom 1 or more, when unforced at the preferred zoom, or
     * without column layout.
     */
    private boolean needsSequenceRendering(boolean performedZoomed, boolean repopulate) {
        if(repopulate) {
            return false;
        }

        if (context.zoom.value >= 1) {
            return false;
        } else if (!performedZoomed && context.zoom.value == preferredZoom) {
            return false;
        } else if (hasAlignment()) {
            if (cachedDenseOverride != null) {
                return cachedDenseOverride;
            }
            int sequenceCount = context.getSequenceCount();
            int maximum = SequenceListOnDisk.getMaximumSequencesCached(context.getAlignmentUrnsUnused());
            // No dense rendering while every sequence fits the on-disk cache.
            if (context.getSequenceCount() < maximum) {
                return false;
            }
            if (!performedZoomed) {
                // Unforced layouts scale the count by how much of the alignment is on screen.
                sequenceCount = (int) (sequenceCount * getRelativeZoom());
            }
            if (context.isAlignment() && !performedZoomed) {
                SequenceListSummary summary = context.getSequenceListSummary();
                if (summary != null && summary.getCoverageMean() > 0) {
                    // For each highlight filter whose visible ranges exist, the sequences in view
                    // are estimated as mean coverage times (range length / mean sequence length,
                    // at least 2). For example a range of 1000 with mean length 250 and coverage
                    // 30 gives 4 × 30 = 120.
                    for (Boolean onlyHighlighted : new Boolean[]{null, false, true}) {

                        List<SequenceViewerCanvasPainter.SequenceRange> sequenceRanges = context.canvasPainter.getVisibleRanges(false, onlyHighlighted);
                        if (sequenceRanges != null) {
                            SequenceViewerCanvasPainter.SequenceRange range = sequenceRanges.get(0);
                            int start = range.startIndex;
                            int endPlusOne = range.endIndex + 1;
                            if (start < 0) {
                                start = 0;
                            }
                            if (endPlusOne >= context.getScrollMinimum()) {
                                endPlusOne = context.getScrollMinimum() - 1;
                            }

                            SequenceListSummary.Coverage coverage = summary.getCoverage(start, endPlusOne);
                            long meanLength = computeWeightedMean(summary.getSequenceLengthsExcludingGaps());
                            if (meanLength < 1) {
                                meanLength = 1;
                            }
                            int longSequenceCount = (int) ((endPlusOne - start + 1) / meanLength);
                            if (longSequenceCount < 2) {
                                longSequenceCount = 2;
                            }
                            sequenceCount = Math.max(sequenceCount, (int) (coverage.getMeanCoverage() * longSequenceCount));
                        }
                    }
                }
            }
            // Dense when the estimate exceeds a quarter of the cache maximum, for example 10000 of
            // 40000. Unforced layouts are also dense when the visible columns exceed three
            // quarters of cached columns and alignment data exists.
            if (sequenceCount > maximum / 2 / 2) {
                return true;
            } else if (!performedZoomed && (int) (context.getScrollMinimum() * getRelativeZoom()) > (AlignmentLayout.getMaximumColumnsCached() * 3 / 4)) {
                if (context.getAlignmentData() != null) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Midpoint when the minimum is at least half the maximum, for example 100 and 150 give 125.
     * Otherwise it is the frequency-weighted mean over at most the first 1001 entries, or 0 with
     * no frequency.
     */
    private static long computeWeightedMean(ValueAndFrequencyDistribution distribution) {
        long total = 0;
        long frequency = 0;
        int index = 0;
        if (distribution.getMin() >= distribution.getMax() / 2) {
            return (distribution.getMin() + distribution.getMax()) / 2;
        }
        for (ValueAndFrequencyDistribution.ValueAndFrequency valueAndFrequency : (Iterable<ValueAndFrequencyDistribution.ValueAndFrequency>) (Iterable) distribution.getValues()) {
            total += (valueAndFrequency.getValue() * valueAndFrequency.getFrequency());
            frequency += valueAndFrequency.getFrequency();
            if (++index > 1000) {
                break;
            }
        }
        return frequency > 0 ? total / frequency : 0;
    }

    public boolean isRowVisibleInAlignment(int row) {
        // The consensus and reference always keep their height; other rows only when full
        // annotations are not pending.
        return row < 0 || context.referenceSequence.isReference(row) || !hasPendingAnnotations();
    }

    /**
     * Sums the height of one slot: highlight, trailing padding, annotations less any overlapped
     * line, gap, graphs, extra offset, complement and track rows. It pads to the name row height
     * when needed and sets hidden sequences to zero after adding them to cumulativeHeight.
     */
    private void calculateRowSizes(final boolean condensed, final int sequence, final int rowIndex) {
        int rowHeight = 0;
        rowExtraOffsets[rowIndex] = 0;
        if (sequence >= -1 && sequence < context.getSequenceCount()) {
            // Rows suppressed by dense rendering get zero height with no extra offsets and no
            // padding.
            if (!isRowVisibleInAlignment(sequence)) {
                rowHeights[rowIndex] = 0;
                return;
            }
            List<AnnotationRenderable> visibleAnnotations = context.annotationsManager.getAboveRenderables(sequence);
            List<AnnotationRenderable> hiddenAnnotations = context.annotationsManager.getBelowRenderables(sequence);

            if (condensed) {
                visibleAnnotations = Collections.singletonList(context.annotationsManager.getCondensedRenderable(sequence, true));
                hiddenAnnotations = Collections.singletonList(context.annotationsManager.getCondensedRenderable(sequence, false));

            }

            int highlightHeight = getHighlightHeight(sequence);
            int topAnnotationHeight = AnnotationRenderable.getTotalHeight(visibleAnnotations);
            int bottomAnnotationHeight = AnnotationRenderable.getTotalHeight(hiddenAnnotations);
            // add space to the bottom annotation height for the sequence numbers
            if (condensed && !context.annotationsManager.isSummaryMode() && topAnnotationHeight == 0 && bottomAnnotationHeight == 0) {

                // Condensed rows with no annotations outside summary mode reserve room for
                // sequence numbering.
                bottomAnnotationHeight += context.controls.sizeAndFont.numberingHeight.get();

            }

            // Condensed rows with top annotations get a 5 px highlight even when the minimum
            // height is zero.
            if (highlightHeight == 0) {
                if (condensed && topAnnotationHeight > 0) {
                    highlightHeight = 5;
                }
            }
            rowHeight += highlightHeight;
            int trailingPadding = getTrailingPadding(sequence);
            if (trailingPadding == 0 && condensed){
                if (bottomAnnotationHeight > 0) {
                    trailingPadding = 5;
                }
            }
            rowHeight += trailingPadding;

            if (topAnnotationHeight > 0 || bottomAnnotationHeight > 0) {
                rowHeight += topAnnotationHeight + bottomAnnotationHeight;
                // When annotation rows overlay the residues, the line offset of the first below
                // layout, or else the last above layout outside overview mode, is removed. Any
                // part beyond lineGap becomes extra offset; for example offset 12 and lineGap 7
                // give 5.
                if(isAnnotationRowVisible(sequence)) {
                    // reduce the rowHeight by the height of the rendered characters which are hidden
                    int lineOffset = 0;
                    if (hiddenAnnotations.size() > 0 && hiddenAnnotations.get(0).getHeight() > 0) {
                        AnnotationLayout layout = hiddenAnnotations.get(0).getLayout();
                        if (layout != null && layout.hasLines()) {
                            lineOffset = layout.getLineOffset(0);
                        }
                    }
                    if (lineOffset == 0 && visibleAnnotations.size() > 0 && visibleAnnotations.get(visibleAnnotations.size() - 1).getHeight() > 0 && !context.annotationsManager.isOverviewMode()) {
                        // reverse order as top annotation sit on bottom
                        AnnotationLayout layout = visibleAnnotations.get(visibleAnnotations.size() - 1).getLayout();

                        if (layout.hasLines()) {
                            lineOffset = layout.getLineOffset(layout.getLineCount() - 1);
                        }
                    }
                    if(lineOffset > 0) {
                        rowHeight -= lineOffset;
                        if (lineGap < lineOffset) {
                            rowExtraOffsets[rowIndex] = lineOffset - lineGap;
                        }
                    }
                }
            }
            // With names showing and a visible non-layout renderable, lineGap plus extra must
            // reach 3 px plus the name font height. For example font 12 and lineGap 7 give extra
            // 8.
            boolean needsSequenceNumber = hasVisibleAnnotationsReversed(visibleAnnotations) || hasVisibleAnnotations(hiddenAnnotations);
            if (needsSequenceNumber && context.sequenceNames.isShowing()) {
                int gap = 3;

                gap += context.sequenceNames.getFontHeight();

                int totalOffset = lineGap + rowExtraOffsets[rowIndex];
                if (totalOffset < gap) {
                    rowExtraOffsets[rowIndex] = gap - lineGap;
                }
            }

            rowHeight += getSequenceGap(sequence);
            if (sequence >= 0) {
                rowHeight += getGraphRowHeight(sequence);
            }
        }
        rowHeight += rowExtraOffsets[rowIndex];
        // Complement lines and track rows are added for the consensus always, and for other rows
        // unless the display is compact.
        if (sequence == -1 || !context.viewportLayout.isCompact()) {
            if (context.controls.displayOptions.isShowingComplement()) {
                rowHeight += lineGap;
            }
            rowHeight += getAnnotationRowHeight(sequence);
        }
        rowTrailingOffsets[rowIndex] = 0;

        boolean isSparseRow = showsDenseAnnotations && !isRowInDenseRange(sequence);
        // Rows are padded to the name row height when the tree shows or the row is sparse, with
        // half the padding placed after it. For example 10 padded to 14 gives trailing offset 2.
        if ((context.sequenceTree.isShowing() || isSparseRow) && rowHeight <= getRowHeight()) {
            int padding = getRowHeight() - rowHeight;
            rowHeight = getRowHeight();
            rowTrailingOffsets[rowIndex] = padding / 2;
        }

        // Hidden sequences still count toward cumulativeHeight but take no space.
        if (!context.isVisible(sequence)) {
            cumulativeHeight += rowHeight;
            rowHeight = 0;
        }
        rowHeights[rowIndex] = rowHeight;

    }

    /**
     * The first renderable with height decides: true only if it is not an AnnotationLayout.
     */
    private static boolean hasVisibleAnnotations(List<AnnotationRenderable> annotations) {
        for (AnnotationRenderable annotation : annotations) {
            if (annotation.getHeight() > 0) {
                return !(annotation instanceof AnnotationLayout);
            }
        }
        return false;
    }

    /**
     * Same test scanned from the end, since top annotations stack upward from the residues.
     */
    private static boolean hasVisibleAnnotationsReversed(List<AnnotationRenderable> topAnnotations) {
        for (int i = topAnnotations.size() - 1; i >= 0; i--) {
            AnnotationRenderable mincho = topAnnotations.get(i);
            if (mincho.getHeight() > 0) {
                return !(mincho instanceof AnnotationLayout);
            }
        }
        return false;
    }


    public boolean isTranslationFrameVisible(SequenceViewerTranslationFrame translationFrame) {
        // Amino acid sequences never show translation frames; nucleotides need the option on and
        // the frame enabled.
        if (context.isAminoAcid()) {
            return false;
        }
        if (!(boolean)context.controls.displayOptions.showTranslations.getValue()) {
            return false;
        }
        return context.controls.displayOptions.getTranslationFrames().isVisible(translationFrame);
    }

    public boolean isShowingGraphs() {
        if (context.isAminoAcid()) {
             return false;
        }
        return context.controls != null && (boolean)context.controls.displayOptions.showGraphs.getValue();

    }

    public int getAnnotationRowHeight(int rowIndex) {
        // Consensus and reference rows use the above track height, all other rows the below
        // height.
        return isSelectedRow(rowIndex) ? aboveTrackHeight : belowTrackHeight;
    }

    private boolean isSelectedRow(int rowIndex) {
        return rowIndex == -1 || rowIndex == context.referenceSequence.getIndex();
    }

    /**
     * One line for graphs, plus for top annotations one line per visible frame with annotation
     * height per frame when asked. For example graphs plus 2 frames, lineGap 7 and
     * annotationHeight 15 give 7 + 2*(7+15) = 51.
     */
    public int getTranslationHeight(boolean forTopAnnotations, boolean forAnnotationsOnly) {
        if (context.isAminoAcid()) {
            return 0;
        }
        int translationHeight = 0;
        if (isShowingGraphs()) {
            translationHeight += lineGap;
        }
        if (forTopAnnotations) {
            SequenceViewerTranslationFrame[] translationFrames = SequenceViewerTranslationFrame.values();
            for (SequenceViewerTranslationFrame translationFrame : translationFrames) {
                if (isTranslationFrameVisible(translationFrame)) {
                    translationHeight += lineGap;
                    if (forAnnotationsOnly) {
                        translationHeight += annotationHeight;
                    }
                }
            }
        }
        return translationHeight;
    }

    public boolean isCompact() {
        // Compact means no extra rows for amino acids, and for nucleotides no complement,
        // translations or graphs.
        if (context.isAminoAcid()) {
            return !(boolean) context.controls.sequenceOptions.showExtraRows.getValue();
        } else {
            return !context.controls.displayOptions.isShowingComplement() && !(boolean)context.controls.displayOptions.showTranslations.getValue() && !(boolean)context.controls.displayOptions.showGraphs.getValue();
        }
    }

    public int getRowPadding() {
        return lineGap;
    }

    public int getRowHeightWithOffset(int rowIndex) {
        // Valid rows and consensus add their extra offset to the line gap; out-of-range rows get
        // only the gap.
        if (rowIndex >= -1 && rowIndex < context.getSequenceCount()) {
            return lineGap + getRowExtra(rowIndex);
        } else {
            return lineGap;
        }
    }


    public int getGraphRowHeight(int r) {
        List<GraphLayer> layers = context.graphsView.getGraphsForRow(r);
        if (layers == null || layers.isEmpty()) {
            return 0;
        }
        int height = 0;
        for (GraphLayer layer : layers) {
            height += layer.getHeight();
        }
        return height;

    }

    public int getCharactersPerLine() {
        return charactersPerLine;
    }

    public int getLinesCount() {
        // Ceiling division done in long to avoid overflow. For example 1050 residues at 100 per
        // line give 11. It needs layoutCharacters to have set charactersPerLine to at least 1.
        long rows2 = getCharactersPerLine();

        int lines = (int) ((context.getAlignmentLength() + rows2 - 1) / rows2);
        if (lines < 1) {
            lines = 1;
        }
        return lines;
    }

    int getRowsPerViewport() {
        // A zero total height is treated as 1, so the integer division gives the viewport height
        // in rows.
        int totalSequenceHeight = getTotalSequenceHeight();
        if (totalSequenceHeight == 0) {
            totalSequenceHeight = 1;
        }
        return context.canvas.getViewPortHeight() / totalSequenceHeight;
    }

    public double getFontScale() {
        return numberFontMetrics.getCharWidth(context.controls.sizeAndFont.numberFontSize.get());
    }

    public int getLeftMargin() {
        // Zero without tracks. Otherwise gutter plus offset plus 1, minus the track padding,
        // floored at zero; for example 160 + 0 + 1 − 5 = 156.
        return annotationTrackCount > 0 ? Math.max(0, getLeftGutter() + leftOffset + 1 - TRACK_PADDING) : 0;
    }

    public int getFirstRowY() {
        // Zero before any layout, when the transformer hides headers, or in wrapped mode.
        if(rowHeights == null) {
            return 0;
        }
        if (context.graphicsTransformer.hidesHeaders()) {
            return 0;
        }
        if (hasPrimerMode()) {
            return 0;
        }

        // With the header shown, the first row starts below row 0's control track. That is row 0's
        // height plus one when no later below layout has height, otherwise one pixel below the
        // first layout after the control row.
        int firstRowY = getSequenceTop() - getVerticalPadding();
        if (isHeaderVisible() ) {
            List<AnnotationLayout> layouts = context.annotationsManager.getBelowLayouts(0);
            // Debug check that the first below layout of row 0 belongs to the consensus.
            assert layouts.get(0).getIdentifier().getSequenceIndex() == -1;


            AnnotationTrackSet set = context.annotationsManager.getTrackSet(0);
            int controlRow = set != null ? set.getControlRow() : 0;
            boolean hasVisibleAnnotations = false;
            for (int i = controlRow + 1; i < layouts.size(); i++) {
                if (layouts.get(i).getHeight() > 0) {
                    hasVisibleAnnotations = true;
                }
            }
            if (!hasVisibleAnnotations) {
                firstRowY += getRowHeightAt(0) + 1;
            } else {

                AnnotationPosition identifier = layouts.get(controlRow + 1).getIdentifier();

                Point2D actualLocation = context.locations.getPositionAt(0, 0, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES, identifier, null);

                firstRowY =  (int)actualLocation.getY() + 1;

            }
        }
        return firstRowY;
    }

    public boolean hasPrimerMode() {

        return context.controls.sequenceOptions.wrap.get();
    }


    public int getSequenceTop() {
        int scrollPosition = 0;

        // Alignments measure from the first row of group 0 instead of sequence 0.
        if (hasAlignment()) {
            scrollPosition = context.contigOrdering.getFirstRow(0);
        }
        Point2D topOfTheSequence = context.locations.getPositionAt(scrollPosition, 0, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
        int av = (int) topOfTheSequence.getY();

        return av;
    }


    public int getCenteringOffset() {

        if (context.graphicsTransformer.hidesHeaders()) {
            return 0;
        }

        long totalHeight = (long) getCumulativeHeight() * getLinesCount();
        long remainingHeight = context.graphicsTransformer.getAvailableHeight() - totalHeight ;
        if (remainingHeight > 0) {
            return (int) (remainingHeight / 2);
        } else {
            return 0;
        }
    }


    public int getStartY() {

        // Uses the first-row y when positive, otherwise the sequence top.
        if (getFirstRowY() > 0) {
            return getFirstRowY();
        }

        return getSequenceTop();
    }

    public boolean hasAnyAnnotationMode() {
        // True when any of the dense, compact or expanded annotation modes is on.
        return (boolean) context.controls.annotationOptions.denseMode.getValue() || (boolean) context.controls.annotationOptions.compactMode.getValue() || (boolean) context.controls.annotationOptions.expandedMode.getValue();
    }

    public boolean isDenseAnnotationMode() {
        return (boolean) context.controls.annotationOptions.denseMode.getValue();
    }

    public boolean isExpandedMode() {
        return (boolean) context.controls.annotationOptions.expandedMode.getValue();
    }

    public boolean isDenseOrExpanded() {
        return isDenseAnnotationMode() || isExpandedMode();
    }

    public boolean hasDenseAnnotations() {
        // Only column layouts qualify: yes when full annotations are pending, or with more than
        // 100 sequences outside large-font mode.
        if (!hasColumnLayout) {
            return false;
        }
        if (hasPendingAnnotations()) {
            return true;
        }
        // if we have shed load of sequences, but only displaying a few - it is worth switching our annotation display mode to be based on width and not height

        return context.getSequenceCount() > 100 && ((!context.viewportLayout.isLargeFont()));

    }

    private boolean isRowInDenseRange(int row) {
        // Consensus and reference rows are never in the dense range.
        if (!hasDenseAnnotations() || row == -1 || context.referenceSequence.isReference(row)) {
            return false;
        }

        return true;
    }

    public boolean isRowCollapsed(int row) {

        return !isRowInDenseRange(row) && hasAnyAnnotationMode();
    }


    public boolean isAnnotationOnly() {
        return hasAnyAnnotationMode() && !context.controls.sequenceOptions.isCircular();
    }

    /**
     * Bounds of the drawn sequence, a square around the centre for a CursorGlyphRenderer or the
     * canvas at the centering offset otherwise, joined with every recorded rectangle location.
     */
    public Rectangle getCanvasBounds(boolean sloppy) {
        SequenceViewerGraphicsTransformer renderer = context.graphicsTransformer;

        // Base the canvas bounds on the size of the rendered sequence
        Rectangle canvas;
        if(renderer instanceof CursorGlyphRenderer) {
            CursorGlyphRenderer renderer1 = (CursorGlyphRenderer) renderer;
            final int radiusStart = (int) Math.ceil(renderer1.getRadius());
            final int  x = (int)renderer1.getCenterX();
            final int  y = (int)renderer1.getCenterY();
            canvas = new Rectangle(x - radiusStart, y - radiusStart, radiusStart * 2, radiusStart * 2);

        } else {
            canvas = new Rectangle(new Point(0, context.viewportLayout.getCenteringOffset()), getCanvasSize());
        }
        // get the annotations and their existing locations from the renderer
        Rectangle bounds = canvas;
        for (SequenceViewerLocations.RectangleLocation rectangleLocation : context.locations.getRectangleLocations()) {
            bounds = bounds.union(rectangleLocation.getBounds());
        }

        // if requested, extend the canvas bounds if the rendered annotations extend beyond it
        if (sloppy) {
            // Sloppy mode grows the canvas symmetrically by the larger overshoot on each axis. For
            // example canvas 0..100 and bounds −10..105 give −10..110.
            int dx = (int) Math.max(bounds.getMaxX() - canvas.getMaxX(), canvas.getMinX() - bounds.getMinX());
            int dy = (int) Math.max(bounds.getMaxY() - canvas.getMaxY(), canvas.getMinY() - bounds.getMinY());
            bounds = new Rectangle((int)canvas.getMinX() - dx, (int)canvas.getMinY() - dy, (int)canvas.getWidth() + (dx * 2), (int)canvas.getHeight() + (dy * 2));
        }

        return bounds;

    }

    public boolean isScrollbarEnabled() {
        // True only when the color option and the manager's colors are both enabled.
        return (boolean)context.controls.colorOptions.enabled.getValue() && context.colors.isEnabled();
    }

    public boolean isAnnotationRowVisible(int rowIndex) {
        // Overview mode always counts. Otherwise it needs extra rows (amino acids) or the
        // complement (nucleotides), plus sub-pixel average width, overlay on, and no annotation
        // row height.
        if(context.annotationsManager.isOverviewMode()) {
            return true;
        }
        if (context.isAminoAcid()) {
           if(!(boolean)context.controls.sequenceOptions.showExtraRows.getValue()) {
                return false;
           }
        } else {
            if (!context.controls.displayOptions.isShowingComplement()) {
                return false;
            }

        }

        return averageCharWidth < 1 && (boolean)context.controls.renderingOptions.overlayAnnotations.getValue() && getAnnotationRowHeight(rowIndex) == 0;
    }

    public boolean isRowHidden(int rowIndex) {
        // Hidden in overview mode, or when annotation rows overlay and the below layout has lines.
        return context.annotationsManager.isOverviewMode() || isAnnotationRowVisible(rowIndex) && context.annotationsManager.getBelowResiduesLayout(rowIndex).hasLines();
    }

    public boolean isRowFullyHidden(int rowIndex) {
        // Fully hidden only when not already hidden and the above-residues layout has lines.
        return !isRowHidden(rowIndex) && context.annotationsManager.getAboveResiduesLayout(rowIndex).hasLines();
    }


}
