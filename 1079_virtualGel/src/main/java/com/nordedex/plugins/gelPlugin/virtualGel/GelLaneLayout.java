/*
 * Computes the screen rectangles for one gel lane (lane body, header, marker and its two halves,
 * ladder strip, band area, footer and top text bar) and keeps them in fields for the getters to
 * return. Call layout first to place every rectangle from the panel options, the lane's horizontal
 * offset and the ladder label width. setMarkerHeight can later resize the marker area in place and
 * split it again. draw outlines the stored rectangles in distinct colours for debugging.
 */
package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.utilities.TextMetricsUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

public class GelLaneLayout {

    static final int DEFAULT_HEIGHT = 35;
    static final int PADDING = 16;
    static final int MARGIN = 10;

    private Rectangle laneBounds;
    private Rectangle headerBounds;
    private Rectangle markerBounds;
    private Rectangle leftHalfBounds;
    private Rectangle rightHalfBounds;
    private Rectangle footerBounds;
    private Rectangle topBarBounds;

    private Rectangle ladderBounds;
    private Rectangle lanesBounds;

    /**
     * The lane is always 51 pixels wide plus the ladder width when adjacent, so header and band
     * areas stay 51 - 2*8 = 35 wide either way. The vertical start of the band area is 10 plus the
     * header height plus 20; for example, a header height option of 40 gives a 28 pixel header and
     * a start of 58.
     */
    public void layout(Graphics2D g2d, Lane lane, int startLane, int lanesToLeft, GelPanel gelPanel, int height, boolean isLadderAdjacent, boolean withRightMargin) {
        GelPanelOptions options = gelPanel.getOptions();
        int startPosition = totalLaneWidth(startLane, lanesToLeft, gelPanel, withRightMargin);
        int sidePadding = 8;
        int rightMargin = withRightMargin ? 5 : 0;
        int y = 0;
        int verySmallHeight = y + 10;
        int widthOfLane = 51;

        int widestMarker = 0;
        // With a right margin of 5 this subtracts 10 from the full height; otherwise the full
        // height is used.
        int usableHeight = height - 2 * rightMargin;
        if (isLadderAdjacent) {
            widestMarker = ladderWidth(options.getLadder());
            widthOfLane += widestMarker;
        }
        
        int topTextHeight = 20;
        if(options.isHeaderShown()) {
            int editorHeight = options.getHeaderHeight();
            headerBounds = new Rectangle(startPosition + sidePadding + widestMarker, y, widthOfLane - sidePadding * 2 - widestMarker, editorHeight - 12);
            if (options.isFitHeaderToText()) {
                // When the header is not fitted to text, marker and header share one Rectangle, so
                // a later setMarkerHeight also changes the header height.
                markerBounds = measureMarkerBounds(g2d, lane, headerBounds, height);
            }else{
                markerBounds = headerBounds;
            }
            splitMarkerBounds();
            verySmallHeight += headerBounds.height;
        }else{
            // markerBounds is not cleared here and keeps whatever the previous layout call gave
            // it.
            headerBounds = null;
            leftHalfBounds = null;
            rightHalfBounds = null;
        }

        int leftMarginAfterHeader = 20;
        verySmallHeight += leftMarginAfterHeader;
        int xForMarkerBox = startPosition + sidePadding + widestMarker;
        int widthForMarkerBox = widthOfLane - sidePadding * 2 - widestMarker;

        laneBounds = new Rectangle(startPosition, y, widthOfLane, usableHeight);
        ladderBounds = new Rectangle(startPosition + sidePadding, verySmallHeight, widestMarker, usableHeight - verySmallHeight);
        lanesBounds = new Rectangle(xForMarkerBox, verySmallHeight, widthForMarkerBox, usableHeight - verySmallHeight - MARGIN);
        
        if(options.isHeaderShown()) {
            assert headerBounds != null;
            int outerHeaderHeight = 24;
            // The footer spans the whole lane width and starts 12 pixels above the header's bottom
            // edge, for a height of 24.
            footerBounds = new Rectangle(laneBounds.x, headerBounds.y + headerBounds.height - (outerHeaderHeight - 12), laneBounds.width, outerHeaderHeight);
        }else{
            footerBounds = null;
        }

        int textBaselinePadding = 3;
        // The bar sits 20 pixels above the band area and is inset 3 pixels on each side; with the
        // 58 example its top is at y 38.
        topBarBounds = new Rectangle(xForMarkerBox + textBaselinePadding, verySmallHeight - topTextHeight, widthForMarkerBox - textBaselinePadding * 2, 10);
    }

    /**
     * With an odd width the two halves are rounded down; width 35 gives two 17 wide halves at x
     * and x+17.
     */
    private void splitMarkerBounds() {
        getMarkerBounds().ifPresent(toSplit -> {
            leftHalfBounds = new Rectangle(markerBounds.x, markerBounds.y, markerBounds.width / 2, markerBounds.height);
            rightHalfBounds = new Rectangle(markerBounds.x + markerBounds.width / 2, markerBounds.y, markerBounds.width / 2, markerBounds.height);
        });
    }

    /**
     * Without a lane the label texts are "MW" and an empty string. Each text needs its width plus
     * 15. The result is at least the provisional height and at most three quarters of the gel
     * height. For example, height 400 caps it at 300, and a 50 pixel label over a 28 high header
     * gives 65.
     */
    private Rectangle measureMarkerBounds(Graphics2D g2d, Lane lane, Rectangle provisional, int height) {
        String firstText = lane != null ? lane.getLabel() : "MW";
        String secondText = lane != null ? lane.getSecondaryLabel() : "";
        final int MARKER_TEXT_MAX_HEIGHT = 15;
        int maxHeightForMarkerName = height / 4 * 3;
        int firstNeededSize = TextMetricsUtilities.getTextWidth(firstText, g2d.getFont(), g2d) + MARKER_TEXT_MAX_HEIGHT;
        int secondNeededSize = TextMetricsUtilities.getTextWidth(secondText, g2d.getFont(), g2d) + MARKER_TEXT_MAX_HEIGHT;
        int maxNeededSize = Math.max(firstNeededSize, secondNeededSize);
        int markerHeight = Math.min(Math.max(provisional.height, maxNeededSize), maxHeightForMarkerName);
        return new Rectangle(provisional.x, provisional.y, provisional.width, markerHeight);
    }

    /**
     * Adds up lane widths from bounds already computed by other lane views. The starting value is
     * 0 when the flag is true and 15 otherwise. The ladder view's width is added whenever any
     * lanes lie to the left, then the lanes from startLane up to lanesToLeft - 2. With startLane 0
     * and lanesToLeft 3, that covers lanes 0 and 1. Views with no bounds yet add nothing.
     */
    private int totalLaneWidth(int startLane, int lanesToLeft, GelPanel gelPanel, boolean isLadderAdjacent) {
        LaneManager laneManager = gelPanel.getOptions().getLaneManager();

        int ladderAnnotationWidth = isLadderAdjacent ? 0 : 15;
        // An AtomicInteger is used so the lambdas below can add to the running total.
        AtomicInteger runningWidth = new AtomicInteger(ladderAnnotationWidth);
        if(lanesToLeft > 0) {
            gelPanel.getLaneViewForLadder().getBounds2().ifPresent(view -> {
                runningWidth.addAndGet(view.getLaneBounds().width);
            });
        }
        for (int i = startLane; i < lanesToLeft - 1; i++) {
            gelPanel.getLaneView(laneManager.getLaneAt(i)).flatMap(LaneView::getBounds2).ifPresent(bounds -> {
                runningWidth.addAndGet(bounds.getLaneBounds().width);
            });
        }
        return runningWidth.get();
    }

    private int ladderWidth(Ladder ladder) {
        TextMetricsUtilities.TextExtent bounds = measureLadder(ladder);
        // The horizontal offset plus the width of the widest label, plus 5 pixels of spacing.
        return (int)(bounds.offset + bounds.width) + 5;
    }

    private TextMetricsUtilities.TextExtent measureLadder(Ladder ladder) {
        Font labelFont = GelFonts.LADDER_FONT;
        // Uses the label of the last band in the array; an empty band array makes the index -1 and
        // the array access throws.
        int biggestBand = ladder.getBands().length - 1;
        return TextMetricsUtilities.measureText(ladder.getBandLabel(ladder.getBands()[biggestBand]), labelFont, null);
    }

    /**
     * For debugging
     */
    public void draw(Graphics graphics) {
        // layout must have run first, since these rectangles are read without null checks.
        graphics.setColor(Color.GREEN);
        graphics.drawRect(topBarBounds.x, topBarBounds.y, topBarBounds.width, topBarBounds.height);

        if (headerBounds != null) {
            graphics.setColor(Color.MAGENTA);
            graphics.drawRect(headerBounds.x, headerBounds.y, headerBounds.width, headerBounds.height);
        }

        graphics.setColor(Color.RED);
        graphics.drawRect(lanesBounds.x, lanesBounds.y, lanesBounds.width, lanesBounds.height);

        graphics.setColor(Color.BLUE);
        graphics.drawRect(ladderBounds.x, ladderBounds.y, ladderBounds.width, ladderBounds.height);
        graphics.setColor(Color.GRAY);
        graphics.drawRect(laneBounds.x, laneBounds.y, laneBounds.width, laneBounds.height);

        if(footerBounds != null) {
            graphics.setColor(Color.PINK);
            graphics.drawRect(footerBounds.x, footerBounds.y, footerBounds.width, footerBounds.height);
        }
        getLeftHalfBounds().ifPresent(bounds -> {
            graphics.setColor(Color.YELLOW);
            graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        });
        getRightHalfBounds().ifPresent(bounds -> {
            graphics.setColor(new Color(142, 87, 205));
            graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
        });
    }

    /**
     * The height is capped at three quarters of the gel height, using the same integer rule as
     * measureMarkerBounds. The marker rectangle is changed in place and the halves are rebuilt
     * from it.
     */
    public void setMarkerHeight(int confirmedHeight, int gelHeight) {
        int maxMarkerHeight = gelHeight / 4 * 3;
        int limitedHeight = Math.min(confirmedHeight, maxMarkerHeight);
        getMarkerBounds().ifPresent(markerBounds -> markerBounds.height = limitedHeight);
        splitMarkerBounds();
    }

    public Rectangle getLaneBounds() {
        return laneBounds;
    }

    public Optional<Rectangle> getHeaderBounds() {
        return Optional.ofNullable(headerBounds);
    }

    public Optional<Rectangle> getMarkerBounds() {
        return Optional.ofNullable(markerBounds);
    }

    public Optional<Rectangle> getLeftHalfBounds() {
        return Optional.ofNullable(leftHalfBounds);
    }

    public Optional<Rectangle> getRightHalfBounds() {
        return Optional.ofNullable(rightHalfBounds);
    }

    public Rectangle getLadderBounds() {
        return ladderBounds;
    }

    public Rectangle getLanesBounds() {
        return lanesBounds;
    }

    public Rectangle getTopBarBounds() {
        return topBarBounds;
    }

    public Optional<Rectangle> getFooterBounds() {
        return Optional.ofNullable(footerBounds);
    }
}
