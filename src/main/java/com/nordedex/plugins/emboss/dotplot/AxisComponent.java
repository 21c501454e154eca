/*
 * Draws one axis of a dot plot, either along the top or down the left side, scaled by zoom in
 * pixels per base. Below FONT_SIZE pixels per base it draws 1-based position labels with tick
 * marks, spaced so the labels fit. At FONT_SIZE or more it draws each residue character instead.
 * Callers push zoom through setZoom and the mouse position through
 * setMousePositionInSequenceCoordinates, and the base under the crosshair is drawn in the accent
 * colour.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

public class AxisComponent extends JComponent {

    private static final float FONT_SIZE = 9;
    private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, (int) FONT_SIZE);
    final int LEFT_WIDTH;
    private final boolean isHorizontal;
    private final CharSequence sequence;
    private final Color LABEL_COLOR = UI.ThemeInvertedColor.THEMED_BLACK;
    final Color LINE_COLOR = UI.ThemeInvertedColor.THEMED_LIGHT_GRAY;
    private final Color LABEL_COLOR_AT_CROSSHAIR = UI.General.getAccentColor();
    private static final int TICK_SIZE = 4;
    /**
     * Pixels per base. The sequence-to-pixel mapping in paintComponent and the preferred size are
     * both derived from it.
     */
    double zoom;
    /**
     * A 0-based base index, or null when no crosshair label should be highlighted.
     */
    private Integer crosshairDotIndex;

    public AxisComponent(double initialZoom, CharSequence sequence, boolean isHorizontal) {
        zoom = initialZoom;
        this.sequence = sequence;
        this.isHorizontal = isHorizontal;
        // Reserves room for the widest possible label, which is the sequence length with grouping
        // separators, plus the tick and a 6-pixel gap. For example, a 12345-base sequence measures
        // "12,345".
        LEFT_WIDTH = getFontMetrics(FONT).stringWidth(String.format("%,d", sequence.length())) + TICK_SIZE + 6;
        setOpaque(true);
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
        // The preferred size depends on zoom, so layout must be redone as well as the repaint.
        revalidate();
        repaint();
    }

    /**
     * This is used to display labels in the axis that correspond to the dot that the mouse cursor is closest to on the
     * plot
     *
     * @param mousePositionInSequenceCoordinates The position of the mouse in sequence coordinates
     */
    public void setMousePositionInSequenceCoordinates(Point mousePositionInSequenceCoordinates) {
        // A horizontal axis follows the x coordinate and a vertical axis follows the y coordinate.
        // Null clears the highlight.
        if (mousePositionInSequenceCoordinates == null) {
            crosshairDotIndex = null;
        } else if (isHorizontal) {
            crosshairDotIndex = mousePositionInSequenceCoordinates.x;
        } else {
            crosshairDotIndex = mousePositionInSequenceCoordinates.y;
        }
    }

    private int axisLength() {
        // Rounds up so a partial last base still gets pixels. For example, 101 bases at zoom 0.5
        // gives ceil(50.5) = 51.
        return (int) Math.ceil(sequence.length() * zoom);
    }

    @Override
    public Dimension getPreferredSize() {
        // One extra pixel leaves room for a mark at the far end of the axis.
        return isHorizontal ? new Dimension(axisLength() + 1, 16) : new Dimension(LEFT_WIDTH, axisLength() + 1);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final int width = getWidth(), height = getHeight();

        // Below FONT_SIZE pixels per base a character cannot fit in its cell, so numeric labels
        // are drawn instead of residues.
        final boolean isZoomedInEnoughToDrawTicks = zoom < FONT_SIZE;

        g.setFont(FONT);
        FontMetrics fontMetrics = g2.getFontMetrics();
        final float ascent = fontMetrics.getAscent();
        float halfAscent = ascent / 2.0f;
        final int displayRectStart, displayRectEnd;
        final Rectangle clip = g.getClipBounds();
        final int startAxisInLabelCoordinates;
        if (isHorizontal) {
            displayRectStart = clip.x;
            displayRectEnd = clip.x + clip.width;
            startAxisInLabelCoordinates = clip.x;
            // Moves the origin to the clip start so the background fill at (0,0) lands on the
            // clip. Every label position is computed in whole-axis pixels and then has this offset
            // subtracted.
            g.translate(startAxisInLabelCoordinates, 0);
        } else {
            displayRectStart = clip.y;
            displayRectEnd = clip.y + clip.height;
            startAxisInLabelCoordinates = clip.y;
            g.translate(0, startAxisInLabelCoordinates);
        }

        g.setColor(getBackground());
        g.fillRect(0, 0, clip.width, clip.height);
        // Converts the clip's pixel range to base indices. The end is exclusive and capped at the
        // sequence length. For example, zoom 2 with a clip of 10..30 gives bases 5 to 15, so
        // lastPaintedBase is 16.
        final int firstIndexDisplayed = (int) (displayRectStart / zoom);
        final int lastIndexDisplayed = (int) (displayRectEnd / zoom);
        final int lastPaintedBase = Math.min(sequence.length(), lastIndexDisplayed + 1);
        if (isZoomedInEnoughToDrawTicks) {
            TickPainter tickPainter;
            if (isHorizontal) {
                tickPainter = new TickPainter() {
                    @Override
                    void drawLabel(int base) {
                        String positionString = formatLabel(base);
                        int labelWidth = fontMetrics.stringWidth(positionString);
                        double baseCentreInPixels = ((base) + 0.5) * zoom;
                        // Clamped at 0 so a label centred on the first base is not cut off at the
                        // left edge.
                        double labelStart = Math.max(0.0, baseCentreInPixels - (labelWidth / 2f));
                        g2.drawString(positionString, (float) (labelStart - startAxisInLabelCoordinates), height - TICK_SIZE - 2);
                        // Base 0 gets a label but no tick.
                        if (base > 0) {
                            g2.setColor(LINE_COLOR);
                            g2.draw(new Line2D.Double(baseCentreInPixels - startAxisInLabelCoordinates, height - TICK_SIZE, baseCentreInPixels - startAxisInLabelCoordinates, height));
                        }
                    }
                };
            } else {
                tickPainter = new TickPainter() {

                    @Override
                    void drawLabel(int base) {
                        String positionString = formatLabel(base);
                        int labelWidth = fontMetrics.stringWidth(positionString);
                        double baseCentreInPixels = ((base) + 0.5) * zoom;
                        // Places the baseline half an ascent below the base centre to centre the
                        // text vertically. The value is kept at least one ascent so the top label
                        // stays inside the component.
                        double y = Math.max(ascent, baseCentreInPixels + halfAscent - 1);
                        g2.drawString(positionString, (LEFT_WIDTH - TICK_SIZE - labelWidth - 2), (float) (y - startAxisInLabelCoordinates));
                        if (base > 0) {
                            g2.setColor(LINE_COLOR);
                            g2.draw(new Line2D.Double(LEFT_WIDTH - TICK_SIZE, baseCentreInPixels - startAxisInLabelCoordinates, LEFT_WIDTH, baseCentreInPixels - startAxisInLabelCoordinates));
                        }
                    }
                };
            }

            int distanceToCheckFromCrosshair = 0;
            if (crosshairDotIndex != null) {
                // Draw the crosshair in this pass
                g2.setColor(LABEL_COLOR_AT_CROSSHAIR);
                tickPainter.drawLabel(crosshairDotIndex);
                // Approximates the crosshair label's extent along the axis: its digits plus one on
                // a horizontal axis, one text height on a vertical axis. Dividing by zoom turns
                // pixels into bases, so an ascent of 9 at zoom 2 gives 5 bases.
                float widthOfLongestPositionString = isHorizontal ? fontMetrics.stringWidth("1" + crosshairDotIndex) : ascent;
                distanceToCheckFromCrosshair = (int) Math.ceil(widthOfLongestPositionString / zoom);
            }
            // Multiplies the interval by ten until the labels are at least one label-plus-tick
            // wide apart. For example, with zoom 0.5 and digits 30, an interval of 10 spans only 5
            // pixels, so it becomes 100, which spans 50 pixels.
            int digits = fontMetrics.stringWidth(String.format("%,d", lastPaintedBase)) + TICK_SIZE;
            int labelInterval = 10;
            while (zoom * labelInterval < digits) {
                labelInterval *= 10;
            }
            // Rounds down to a multiple of the interval so labels keep the same positions however
            // the view is scrolled.
            final int lastLabelDisplayed = firstIndexDisplayed / labelInterval * labelInterval;

            for (int base = lastLabelDisplayed; base < lastPaintedBase; base += labelInterval) {
                g2.setColor(LABEL_COLOR);
                // Shifts each label back by one so that, after formatLabel adds 1, the labels read
                // 1, 10, 20 and so on. For example, base 10 uses index 9 and shows "10".
                int labelBase = base == 0 ? base : base - 1;
                // Skip labels that would overlap the highlighted crosshair label
                if (crosshairDotIndex == null
                        || labelBase + distanceToCheckFromCrosshair <= crosshairDotIndex
                        || labelBase - distanceToCheckFromCrosshair >= crosshairDotIndex) {
                    tickPainter.drawLabel(labelBase);
                }
            }
        } else {
            g2.setColor(LABEL_COLOR);
            int maxWidth = Integer.MIN_VALUE;
            // The widest glyph in the font sets a fixed column, so the residues on a vertical axis
            // share one x position.
            for (int width1 : fontMetrics.getWidths()) {
                maxWidth = Math.max(width1, maxWidth);
            }
            for (int base = firstIndexDisplayed; base < lastPaintedBase; base++) {
                String baseAsString = Character.toString(sequence.charAt(base));
                double baseCentreInPixels = (base + 0.5) * zoom;
                // Only the crosshair residue switches to the accent colour. The colour is restored
                // right after drawing it.
                if (crosshairDotIndex != null && base == crosshairDotIndex) {
                    g2.setColor(LABEL_COLOR_AT_CROSSHAIR);
                }
                if (isHorizontal) {
                    g2.drawString(baseAsString, (float) (baseCentreInPixels - (fontMetrics.stringWidth(baseAsString) / 2f) - startAxisInLabelCoordinates), height - 2);
                } else {
                    g2.drawString(baseAsString, (LEFT_WIDTH - maxWidth - 2), (float) (baseCentreInPixels + halfAscent - startAxisInLabelCoordinates));
                }
                if (crosshairDotIndex != null && base == crosshairDotIndex) {
                    g2.setColor(LABEL_COLOR);
                }
            }
        }
    }

    /**
     * One anonymous subclass is built per paint and per orientation, capturing that paint's
     * metrics, height and clip offset. formatLabel shows 1-based positions with grouping
     * separators.
     */
    abstract class TickPainter {
        abstract void drawLabel(int base);

        protected final String formatLabel(int base) {
            return String.format("%,d", base + 1);
        }
    }
}
