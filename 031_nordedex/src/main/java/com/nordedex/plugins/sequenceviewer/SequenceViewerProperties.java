/*
 * Turns a zoom factor and the viewer state into pixel geometry: character and space widths,
 * characters per line, line and row heights, row offsets, the total content height, and the
 * preferred size given to the Swing view. setZoom derives widths and line height, then
 * recalculateLayout fills cached per-row height and offset arrays read by getRowHeight, getRowTop
 * and getTotalHeight. setZoom must therefore precede recalculateLayout, and both must run before
 * those getters. updateZoomRange finds the allowed zoom range by binary searches that apply a
 * trial zoom and relayout at each step.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.DimensionWithDoublePrecision;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.geom.Point2D;
import java.util.List;

public final class SequenceViewerProperties {
    private SequenceViewerManager manager;


    private int largeFontSize = 16;
    private int charRatio = 8; //the ratio between width of character and font height

    /**
     * Pixel height of one residue line, set by setZoom and never below minimumRowHeight.
     */
    public int lineHeight;
    /**
     * horizontal offset used to centre the sequence lines in the available width
     */
    public int unusedCount;

    /**
     * Set by updateZoomRange; maximumZoom is never left below minimumZoom.
     */
    public double minimumZoom;
    public double maximumZoom;

    //this is the width of a space character (i.e. " ")
    public double spaceWidth;
    /**
     * the width in pixels used for each character
     */
    public double characterWidth;
    /**
     * average of character plus space widths
     */
    public double averageCharWidth;

    /**
     * it is the count of number of characters per line
     */
    public int charactersPerLine;
    private int smallFontSize = 10;
    /**
     * Characters take 1.1 reference widths, while a space takes exactly one reference width.
     */
    private double charWidthScale = 1.1f;
    private int minimumRowHeight = 10;
    public boolean nameColumnVisible = false;
    private final Font viewFont;
    private final Font largeMonoFont;
    private final Font smallMonoFont;
    private final Font originalFont;
    private double baseCharWidth;
    private double smallCharWidth;
    private double largeFontHeight;
    public int extraRows = 0;
    private int extraHeight;

    /**
     * Linear layouts have no left margin; otherwise it is 2 pixels plus extraRows plus the row
     * settings' padding, which getLeftPaddingBase leaves out.
     */
    public int getLeftPadding() {
        if (manager.layoutModel.isLinear()) {
            return 0;
        } else {
            return 2 + extraRows + manager.rowSettings.getPaddingWidth();
        }
    }

    public int getLeftPaddingBase() {
        if (manager.layoutModel.isLinear()) {
            return 0;
        } else {
            return 2 + extraRows;
        }
    }

    /**
     * Font metrics come from manager.view, so the view must exist before this is built. The
     * reference width of the 16 point font is the unit from which every zoomed width is scaled.
     */
    public SequenceViewerProperties(SequenceViewerManager manager) {
        this.manager = manager;
        viewFont = manager.view.getFont();
        originalFont = manager.view.getFont();
        largeMonoFont = new Font("Monospaced", Font.PLAIN, largeFontSize);
        baseCharWidth = SequenceViewerUtilities.getReferenceWidth(largeMonoFont);
        largeFontHeight = SequenceViewerProperties.this.getFontHeight(largeMonoFont);
        smallMonoFont = new Font("Monospaced", Font.PLAIN, smallFontSize);
        smallCharWidth = SequenceViewerUtilities.getReferenceWidth(smallMonoFont);
    }


    private Font getLargeMonoFont() {
        return largeMonoFont;
    }

    /**
     * Scales the 16 point font by characterWidth over the reference width but never enlarges it:
     * at zoom 1 characterWidth is 1.1 reference widths, so the unscaled font is used, while at
     * zoom 0.5 the size is 16 × 0.55 = 8.8.
     */
    public Font getZoomedFont() {
        Font monoFont = getLargeMonoFont();
        Font theFont = monoFont.deriveFont((float) (largeFontSize * characterWidth / getBaseCharWidth())).deriveFont(Font.PLAIN);
        if (getBaseCharWidth() <= characterWidth) {
            theFont = monoFont;
        }
        return theFont;
    }

    public Font getSmallMonoFont() {
        return smallMonoFont;
    }

    public Font getViewFont() {
        return viewFont;
    }

    private int cachedBaseline = Integer.MIN_VALUE;

    /**
     * Integer.MIN_VALUE marks "not yet computed"; the view font's baseline is computed once and
     * never refreshed.
     */
    public int getCachedBaseline() {
        if (cachedBaseline != Integer.MIN_VALUE) {
            return cachedBaseline;
        }
        cachedBaseline = (int) getBaseline(SequenceViewerProperties.this.getViewFont());
        return cachedBaseline;
    }

    private int cachedWidth = Integer.MIN_VALUE;

    public Font getOriginalFont() {
        return originalFont;
    }

    public double getFontHeight(Font f) {
        FontMetrics fm = manager.view.getFontMetrics(f);
        return fm.getDescent() + fm.getAscent();
    }

    /**
     * The difference is halved in integer arithmetic before widening, so ascent 13 and descent 3
     * give 5.
     */
    public double getBaseline(Font f) {
        //this is the offset from top of line to base of character
        FontMetrics fm = manager.view.getFontMetrics(f);
        int descent = fm.getDescent();
        int ascent = fm.getAscent();
        return (ascent - descent) / 2;
    }

    private double getBaseCharWidth() {
        return baseCharWidth;
    }


    private static boolean metricsLogged = false;

    /**
     * Each probe calls setZoom and recalculateLayout, so on return characterWidth,
     * charactersPerLine and the row arrays reflect the last probed zoom rather than 1.0. The
     * timing log is skipped on the first call in the process, since metricsLogged is static.
     */
    public void updateZoomRange() {
        manager.scrollBars.setScrollBarsVisibility();

        manager.zoomController.setZoom(1.0);

        long time = System.currentTimeMillis();

        // so consensus etc is updated ok
        recalculateLayout();


        maximumZoom = 1;
        // The upper bound stays at 1 unless laying out at 1 would push the last residue's
        // coordinates past the int range.
        if (isOverflowAt(1)) {
            maximumZoom = searchMaxZoom(0, 1);
        }

        minimumZoom = searchMinZoom(0, 1);
        if (maximumZoom < minimumZoom) {
            maximumZoom = minimumZoom;
        }

        if (metricsLogged) {
            Logs.a(time, 25L, " to calculate " +
                    "minimum Zoom =" + minimumZoom +
                    " Width =" + manager.view.getViewWidth() +
                    " height= " + manager.view.getViewHeight()
            );
        }
        metricsLogged = true;

    }

    /**
     * Probes the last column of the last sequence and adds a 10000 pixel margin in long
     * arithmetic, so the sum itself cannot overflow before the comparison.
     */
    private boolean isOverflowAt(double zoomed) {
        setZoom(zoomed, false);
        recalculateLayout();
        Point2D point = manager.coordinates.getPoint(manager.getSequenceCount() - 1, manager.maxSequenceLength - 1, null);
        long x = (long) (point.getX() + 10000);
        long y = (long) (point.getY() + 10000);
        //if the coordinates would overflow an int then zoom needs to be set lower
        return (x > Integer.MAX_VALUE || y > Integer.MAX_VALUE);
    }

    /**
     * Keeps min on the non-overflowing side and max on the overflowing side, halving until the gap
     * is under a hundred-thousandth of min; for example, min 0.5 and max 0.500004 stop because 0.4
     * is less than 0.5.
     */
    private double searchMaxZoom(double min, double max) {
        if (min > (max - min) * 100000) {
            return min;
        }
        double mid = min + (max - min) / 2;
        if (isOverflowAt(mid)) {
            return searchMaxZoom(min, mid);
        } else {
            return searchMaxZoom(mid, max);
        }
    }

    /**
     * Moves down when the content is larger than the view at mid, and up otherwise. At the end it
     * probes max: if the content is still larger there, min is applied and returned; otherwise max
     * is returned.
     */
    private double searchMinZoom(double min, double max) {
        //binary search between min and max for the smallest zoom at which the content still fills the view
        if (min > (max - min) * 100000) {
            Logs.b("minimum Zoom range " + min + " to " + max);
            boolean fits = fitsInView(max);
            if (fits) {
                setZoom(min, false);
                return min;
            }
            return max;
        }
        double mid = min + (max - min) / 2;
        boolean fits = fitsInView(mid);
        if (fits) {
            return searchMinZoom(min, mid);
        } else {
            return searchMinZoom(mid, max);
        }
    }

    /**
     * returns true when the content at this zoom is larger than the view
     */
    private boolean fitsInView(double zoom) {
        setZoom(zoom, false);
        recalculateLayout();

        boolean fits;
        // In wrap mode the content height is the block height times the wrapped line count,
        // multiplied in long so tall content cannot overflow; a single wrapped line is never
        // reported as larger than the view.
        if (manager.preferences.shouldWrap()) {
            int wrappedLines = getWrappedLineCount();
            if (wrappedLines == 1) {
                return false;
            }
            fits = ((long) getTotalHeight() * wrappedLines) <= manager.view.getViewHeight();
        } else {
            // If even the first column starts past the view width, the probe ends early and
            // reports the content as not larger.
            boolean firstVisible = getXForColumn(0) <= manager.view.getViewWidth();
            if (!firstVisible) {
                return false;
            }
            double lastX = getXForColumn(manager.maxSequenceLength - 1);
            DimensionWithDoublePrecision dimension = new DimensionWithDoublePrecision(lastX, getTotalHeight());
            Dimension viewSize = manager.view.getViewportSize();
            fits = manager.layoutModel.fits(dimension, viewSize);
        }


        return !fits;
    }

    private Dimension lastPreferredSize = null;

    /**
     * In wrap mode this is the pixel height of all wrapped blocks, the same product
     * updatePreferredSize uses; otherwise it is the height of one block.
     */
    public int getLineCount() {
        if (manager.preferences.shouldWrap()) {
            return getTotalHeight() * getWrappedLineCount();
        }
        return getTotalHeight();
    }


    /**
     * Adds a 1 pixel inset for linear layouts or 7 otherwise, then half a glyph width. The
     * compound += on an int truncates, so a spaceWidth of 9.6 turns n from 1 into 10.
     */
    private double getXForColumn(int column) {
        Point2D p = manager.coordinates.getPoint(0, column, null);
        boolean linear = manager.layoutModel.isLinear();
        int n = linear ? 1 : 7;
        if (linear && manager.spacesShown) {
            n += spaceWidth;
        }
        return p.getX() + n + manager.glyphMetrics.width / 2.0;
    }

    /**
     * gets width used for the part where the sequence is displayed.
     */
    public int getDisplayWidth() {
        if (manager.preferences.shouldWrap()) {
            return manager.view.getViewWidth();
        }
        return (int) getXForColumn(manager.getColumnCount() - 1);
    }

    /**
     * @param fireEvent -if true the view is invalidated and the layout refreshed when the preferred size changes
     */
    public void updatePreferredSize(boolean fireEvent) {
        // Relayout first so the total height and wrapped line count match the current zoom. With
        // wrapping and more than one line, the blocks are stacked at the view width; otherwise the
        // content is one block as wide as the last column's x.
        recalculateLayout();
        manager.scrollBars.setScrollBarsVisibility();
        int height;
        int width;
        if (manager.preferences.shouldWrap() && getWrappedLineCount() > 1) {
            height = getTotalHeight() * getWrappedLineCount();
            width = manager.view.getViewWidth();
        } else {
            height = getTotalHeight();
            width = (int) getXForColumn(manager.maxSequenceLength - 1);
        }


        Dimension dimension = new Dimension(width, height);
        Dimension viewSize = manager.view.getViewportSize();
        manager.layoutModel.setContentSize(width, height);
        manager.layoutModel.setViewSize(manager.view.getViewWidth(), manager.view.getViewHeight());
        dimension = manager.layoutModel.getPreferredSize(dimension, viewSize);

        // The first call always counts as a change because lastPreferredSize starts null; an
        // unchanged size skips setPreferredSize and the revalidation chain.
        final boolean changed = !dimension.equals(lastPreferredSize);
        if (changed) {
            manager.view.setPreferredSize(dimension);

            if (fireEvent) {
                manager.view.scroll.getViewport().getView().invalidate();
                manager.view.scroll.validate();
                manager.refreshLayout();
            }
        }
        lastPreferredSize = dimension;
    }

    /**
     * In non-linear layouts the left padding, a 4 pixel margin and, if shown, the name column are
     * subtracted from the view width.
     */
    private int getAvailableWidth() {
        int width = manager.view.getViewWidth();
        if (!manager.layoutModel.isLinear()) {
            width = width - getLeftPadding() - 4 - (nameColumnVisible ? manager.nameColumn.getWidth() : 0);
        }
        return width;
    }

    /**
     * sets the current zoom for the sequence viewer
     *
     * @param zoomForSequences - the overall zoom, typically 1 for default
     * @param logFirst         - log some stuff
     */
    public void setZoom(double zoomForSequences, boolean logFirst) {
        // With a reference width of 10 and zoom 1, characterWidth is 11 and spaceWidth is 10.
        characterWidth = getBaseCharWidth() * charWidthScale * zoomForSequences;
        spaceWidth = getBaseCharWidth() * zoomForSequences;
        averageCharWidth = characterWidth;
        // Spacing groups appear only once a character is at least half the reference width
        // (getScaledCharWidth), which is from about zoom 0.45, and only if the preference is on.
        manager.spacesShown = characterWidth >= getScaledCharWidth() && manager.preferences.showSpaces;
        if (manager.spacesShown) {
            // Spreads one space over each group: with spacesEvery 10 the average is (10 × 11 + 10)
            // / 10 = 12.
            averageCharWidth = (manager.preferences.spacesEvery * characterWidth + spaceWidth) / manager.preferences.spacesEvery;
        }
        if (logFirst) {
            Logs.c("zoomed =" + zoomForSequences + " character width =" + characterWidth);
            Logs.c("average =" + averageCharWidth);
            Logs.c("space character =" + spaceWidth);
        }
        // Holds a pixel width; wrapping keeps 5 pixels free, and the width never drops below 10.
        int visibleCharacters = getAvailableWidth();
        if (manager.preferences.shouldWrap()) {
            visibleCharacters -= 5;
        }

        if (visibleCharacters < 10) {
            visibleCharacters = 10;
        }
        // Continuing the example with 600 available pixels and wrapping, 595 / 12 gives 49.
        charactersPerLine = (int) (visibleCharacters / averageCharWidth);
        // The scan only checks whether the whole sequence fits on one line and never raises
        // charactersPerLine. In the example, i = 49 costs 590 pixels and i = 50 costs 51 × 11 + 5
        // × 10 = 611, beyond 595, so it stops; reaching maxSequenceLength means every residue
        // fits.
        int i = charactersPerLine;
        for (; i < manager.maxSequenceLength; i++) {
            double v = (i + 1) * characterWidth;
            if (manager.spacesShown) {
                v += (int) ((i) / manager.preferences.spacesEvery) * spaceWidth;
            }
            if (v < visibleCharacters) {
            } else {
                break;
            }
        }
        if (manager.maxSequenceLength <= i) {
            charactersPerLine = manager.maxSequenceLength;
        }

        if (charactersPerLine > manager.maxSequenceLength) {
            charactersPerLine = manager.maxSequenceLength;
        }
        if (!manager.preferences.shouldWrap()) {
        }
        // In the example 49 becomes 40; a value below spacesEvery becomes 0 and is raised to 1
        // further down.
        if (manager.preferences.shouldWrap() && charactersPerLine < manager.maxSequenceLength) {
            //round the characters per line down to a multiple of spacesEvery
            charactersPerLine -= charactersPerLine % manager.preferences.spacesEvery;
        }

        if (logFirst) {
            Logs.c(", charactersPerLine =" + charactersPerLine);
        }
        if (charactersPerLine < 1) {
            charactersPerLine = 1;
        }
        // Above zoom 0.1 the height comes from the real metrics of the zoomed font; at tiny zooms
        // it is scaled linearly from the 16 point height, then floored at minimumRowHeight.
        if (zoomForSequences > 0.1) {
            lineHeight = (int) Math.ceil(getFontHeight(getZoomedFont())) + SequenceViewerConstants.rowPadding;
        } else {
            lineHeight = (int) (largeFontHeight * zoomForSequences);
        }

        if (lineHeight < minimumRowHeight) {
            lineHeight = minimumRowHeight;
        }
        // Must follow the lineHeight assignment, because the extra rows are whole multiples of
        // lineHeight.
        extraHeight = computeExtraHeight();


        double visibleWidth = charactersPerLine * characterWidth;
        if (manager.spacesShown) {
            int minimumSpaces = (charactersPerLine + manager.preferences.spacesEvery - 2) / manager.preferences.spacesEvery;
            if (!manager.preferences.shouldWrap() || charactersPerLine <= manager.maxSequenceLength) {
                // Counts the gaps between groups inside one line: 40 characters in groups of 10
                // have 3 gaps, giving 40 × 11 + 3 × 10 = 470 pixels.
                minimumSpaces = (charactersPerLine - 1) / manager.preferences.spacesEvery;
            }
            if (logFirst) {
                Logs.c("maximum space is =" + minimumSpaces);
            }
            visibleWidth += minimumSpaces * spaceWidth;
        }
        if (logFirst) {
            Logs.c("at all =" + visibleWidth + " view =" + manager.view.getViewWidth() + "," + getLeftPadding() + "," + 4);
        }
        // Half the leftover width centres the lines: (600 - 470) / 2 = 65 in the example. Linear
        // layouts are not centred.
        unusedCount = (int) ((getAvailableWidth() - visibleWidth) / 2);
        if (unusedCount < 0) {
            unusedCount = 0;
        }
        if (manager.layoutModel.isLinear()) {
            unusedCount = 0;
        }
        // Without wrapping the whole sequence is one line; this overrides charactersPerLine only
        // after it has been used for centring.
        if (!manager.preferences.shouldWrap()) {
            charactersPerLine = Math.max(1, manager.maxSequenceLength);
        }
    }

    /**
     * Inverts setZoom's average width. With spaces the average is base × zoom × (1.1 +
     * 1/spacesEvery), so 600 pixels for 50 characters, groups of 10 and a reference width of 10
     * give 10 × 12 / 12 = 10, which is zoom 1. It follows the showSpaces preference rather than
     * the zoom threshold and ignores wrap mode's 5 pixel margin.
     */
    public double zoomForCharsPerLine(int charsPerLine) {
        //this acts like a rough inverse calculation, so we can inverse the process.
        double w = (double) getAvailableWidth() / charsPerLine;
        double calculateZoom;
        if (manager.preferences.showSpaces) {
            calculateZoom = (manager.preferences.spacesEvery * w / (manager.preferences.spacesEvery * charWidthScale + 1));
        } else {
            calculateZoom = w / charWidthScale;
        }
        Logs.b("calculateZoom for(" + charsPerLine + ") with =" + calculateZoom);
        return calculateZoom / getBaseCharWidth();
    }


    /**
     * The 1 pixel gap above the ruler, used by both getRowTop and computeTotalHeight.
     */
    public int getSequenceIndexOffset() {
        return 1;
    }

    private int getTopPadding() {
        return 1;
    }

    private boolean heightComputed = false;

    private int cachedHeight = 0;

    private int[] rowHeights;
    private int[] rowOffsets;
    private int totalHeight;

    /**
     * how large the ruler should be at the top
     */
    public int getRulerHeight() {
        if (manager.preferences.showResiduePositionLabels) {
            return getRowHeaderHeight();
        } else {
            return 0;
        }

    }

    public int getConsensusRowHeight() {
        if (hasConsensusRow()) {
            return getRowHeaderHeight();
        }
        return 0;
    }

    /**
     * Its height is added into every sequence row by computeRowHeight rather than forming a
     * separate row.
     */
    public boolean hasConsensusRow() {
        return manager.preferences.showPerSequencePositionLabels && (manager.hasRuler() || manager.zoomController.isCompressed());
    }

    /**
     * Computed on first use from the small font and cached for the object's lifetime.
     */
    public int getRowHeaderHeight() {
        if (!heightComputed) {
            heightComputed = true;
            cachedHeight = 5+(int)SequenceViewerUtilities.getReferenceHeight(smallMonoFont) + SequenceViewerConstants.graphPadding;
        }
        return cachedHeight;
    }

    /**
     * recomputes the height of all the rows and the total height of all the rows
     */
    public void recalculateLayout() {
        manager.consensus.reevaluateWantConsensus();

        int nsequences = manager.getSequenceCount();
        //row -1 (the consensus) maps to index 0
        rowHeights = new int[nsequences + 1];
        for (int i = -1; i < nsequences; i++) {
            rowHeights[i + 1] = computeRowHeight(i);
        }

        // rowOffsets[k] is the summed height of sequences 0 to k-1, excluding the consensus:
        // heights 30 and 40 give offsets 0, 30, 70, and the final slot holds the sum of all rows.
        rowOffsets = new int[nsequences + 1];
        rowOffsets[0] = 0;
        for (int i = 1; i < nsequences + 1; i++) {
            rowOffsets[i] = rowOffsets[i - 1] + getRowHeight(i - 1);
        }
        totalHeight = computeTotalHeight();
    }

    /**
     * @param i the row we are calculating for, or -1 for consensus.
     */
    public int getRowHeight(int i) {
        return rowHeights[i + 1];
    }

    /**
     * The consensus row (-1) starts right below the ruler; when it is shown, sequence rows start
     * after its height plus a 6 pixel gap. With ruler 20, consensus 25 and row 0 of height 30, row
     * 1 starts at 1 + 20 + 25 + 6 + 30 = 82.
     */
    public int getRowTop(int row) {
        int yoffset = getSequenceIndexOffset() + getRulerHeight();
        if (manager.consensus.showingConsensus() && row >= 0) {
            yoffset += getRowHeight(-1) + 6;
        }
        yoffset += getRowOffset(row);
        return yoffset;
    }

    /*
    * This only gets the offset addition for a row.
    */
    public int getRowOffset(int row) {
        // Negative rows, meaning the consensus, have no offset.
        if (row < 0) {
            return 0;
        }
        return rowOffsets[row];
    }

    /**
     * the total height for all the rows, cached by recalculateLayout
     */
    public int getTotalHeight() {
        return totalHeight;
    }

    public int getGraphsHeightTotal() {
        List<SequenceViewerGraphWrapper> graphs = manager.graphs.getAllGraphs();
        int height = 0;
        for (SequenceViewerGraphWrapper graph : graphs) {
            height+=graph.getHeight();
        }
        return height;
    }

    /**
     * Uses the same 1 pixel offset, ruler and 6 pixel consensus gap as getRowTop, plus 1 pixel of
     * top padding and all graph heights at the bottom.
     */
    private int computeTotalHeight() {
        int n = getSequenceIndexOffset() + getRulerHeight() + getTopPadding();
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            n += getRowHeight(i);
        }
        if (manager.consensus.showingConsensus()) {
            n += getRowHeight(-1) + 6;
        }
        //add on graphs at the bottom
        n+=getGraphsHeightTotal();
        return n;
    }

    /**
     * Row -1 is the consensus and gets only the residue line plus extra rows. Sequence rows add a
     * 5 pixel gap when they carry annotations, translation or reverse-complement rows, or graphs.
     */
    private int computeRowHeight(int i) {
        int n = 0;
        if (i >= 0) {
            boolean hasGraphs = false;
            if (manager.zoomController.annotations[i].length > 0) {
                hasGraphs = true;
            }
            if (manager.preferences.showResidues && manager.hasTranslations()) {
                if (manager.preferences.isReverseComplementEnabled() || manager.preferences.isTranslationEnabled()) {
                    hasGraphs = true;
                }
            }
            if (manager.graphs.getGraphsFor(i).size() > 0) {
                hasGraphs = true;
            }
            if (hasGraphs) {
                n += 5;
            }
        }
        if (i == -1 || manager.preferences.showResidues) {
            n += lineHeight + getExtraHeight();
        }
        if (i >= 0 && i < manager.getSequenceCount()) {
            // Hidden special characters collapse sequence rows to 0, returning before the
            // minimum-row-height rule can raise them.
            if (!manager.preferences.showSpecialCharacters) {
                return 0;
            }
            if (manager.preferences.showAnnotations && manager.zoomController.annotations[i].length > 0) {
                n += manager.zoomController.annotationRowHeights[i];
            }

            int annotationHeight = manager.sequenceAnnotations.getAnnotationHeight(i);
            if ( annotationHeight > 0) {
                    n += annotationHeight;
}
            // For example, lineHeight 20 with no extra rows, a 17 pixel label row and one 30 pixel
            // graph give 5 + 20 + 17 + 30 = 72.
            n = n + getConsensusRowHeight() + getGraphHeight(i);
        }
        // The minimum only lifts rows, including the consensus, up to one lineHeight.
        if (manager.rowSettings.isMinimumRowHeight()) {
            if (n <= lineHeight) {
                n = lineHeight;
            }
        }
        return n;
    }

    /**
     * Frames are numbered 0 to 5, as in computeExtraHeight's loop; translationFrame -1 shows all
     * of them.
     */
    public boolean shouldShowGraphRow(int frame) {
        if (manager.hasNoSequences()) {
            return false;
        }
        if (!manager.preferences.showResidues) {
            return false;
        }
        if (!manager.preferences.isTranslationEnabled()) {
            return false;
        }
        if (manager.preferences.translationFrame == -1) {
            //all frames are shown
            return true;
        }

        return manager.preferences.translationFrame == frame;
    }

    public boolean isBlackBoxRowVisible() {
        if (manager.hasNoSequences()) {
            return false;
        }
        if (!manager.preferences.showResidues) {
            return false;
        }
        return manager.preferences.isReverseComplementEnabled();
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    /**
     * One lineHeight for the reverse-complement row plus one per visible translation frame: with
     * lineHeight 20, reverse complement on and all frames shown, this is 20 + 6 × 20 = 140, added
     * to every residue line.
     */
    public int computeExtraHeight() {
        if (manager.hasNoSequences()) {
            return 0;
        }
        int n = 0;
        if (isBlackBoxRowVisible()) {
            n += lineHeight;
        }

        for (int i = 0; i < 6; i++) {
            if (shouldShowGraphRow(i)) {
                n += lineHeight;
            }
        }

        return n;
    }

    public int getGraphHeight(int sequenceIndex) {

        //adds on the heights from the graphs for this sequence
        List<SequenceViewerGraphWrapper> graphsFor = manager.graphs.getGraphsFor(sequenceIndex);
        int yAccum = 0;
        for (SequenceViewerGraphWrapper sequenceViewerGraphWrapper : graphsFor) {
            yAccum += sequenceViewerGraphWrapper.getHeight();
        }
        return yAccum;
    }

    public int getCharactersPerLine() {
        return charactersPerLine;
    }

    /**
     * Ceiling division in long, so length plus charactersPerLine cannot overflow: 1000 residues at
     * 40 per line give (1000 + 39) / 40 = 25.
     */
    public int getWrappedLineCount() {
        return (int) (((long) manager.maxSequenceLength + getCharactersPerLine() - 1L) / getCharactersPerLine());
    }

    /**
     * Integer division counts only the whole blocks of the total height that fit in the view.
     */
    public int getVisibleRowCount() {
        int viewHeight = manager.view.getViewHeight();
        int rows = viewHeight / getTotalHeight();
        return rows;
    }

    public double getSmallCharWidth() {
        return smallCharWidth;
    }

    /**
     * Half the reference width, since charRatio 8 over font size 16 is 0.5; setZoom shows spacing
     * only at or above this.
     */
    public double getScaledCharWidth() {
        return getBaseCharWidth() * charRatio/largeFontSize;
    }
}
