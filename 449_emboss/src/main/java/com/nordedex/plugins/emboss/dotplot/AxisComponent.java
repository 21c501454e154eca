/*
 * Draws a ruler along one side of a dot plot for a character sequence, scaled by a zoom factor in
 * pixels per character. Callers set the zoom and the crosshair position, and paintComponent reads
 * both on each repaint. When zoom is below the font size, it draws 1-based numeric labels with
 * tick marks, spaced by a power of ten wide enough to avoid overlap. Otherwise it draws each
 * character of the sequence. Only the clip region is painted, with the graphics translated so the
 * clip origin becomes zero.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.laf.g;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.utilities.FontUtilities;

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

    /*
     --------- Static Fields ---------
     */

    /**
     * Font size used when writing labels along the axis
     */
    private static final float FONT_SIZE = 9;
    /**
     * Each painter draws one label from a 0-based index. formatLabel turns the index into a
     * 1-based grouped number, so index 999 gives "1,000".
     */
    private abstract class AxisLabelPainter {
        //index will be zero based
        abstract void drawLabel(int index);

        protected final String formatLabel(int index) {
            return String.format("%,d", index+1);
        }
    }
    private static final Font FONT = FontUtilities.a(g.l(), Font.PLAIN, (int)FONT_SIZE);

    /*
     --------- Fields ---------
     */

    //Width of the vertical axis: the widest label plus the tick and a gap
    private final int LEFT_WIDTH;
    private final boolean isHorizontal;
    private final CharSequence sequence;
    private final Color LABEL_COLOR = UI.ThemeInvertedColor.THEMED_BLACK;
    private final Color LINE_COLOR = UI.ThemeInvertedColor.THEMED_LIGHT_GRAY;
    private final Color LABEL_COLOR_AT_CROSSHAIR = UI.General.getAccentColor();

    private static final int TICK_SIZE = 4;

    private double zoom;
    /**
     * Holds the crosshair's index along this axis, or null when there is no crosshair. That index
     * is drawn in the accent colour, and nearby labels are suppressed.
     */
    private Integer crosshairDotIndex;

    /*
     --------- Constructors ---------
     */

    public AxisComponent(double initialZoom, CharSequence sequence, boolean isHorizontal){
        this.zoom = initialZoom;
        this.sequence = sequence;
        this.isHorizontal = isHorizontal;

        // The sequence length is the widest number ever written, so its label sets the width. For
        // a length of 12,345, "12,345" is measured, then the tick and a 6 pixel gap are added.
        LEFT_WIDTH = getFontMetrics(FONT).stringWidth(String.format("%,d", sequence.length()))+TICK_SIZE+6;

        setOpaque(true);
    }

    /*
     --------- Methods ---------
     */

    public void setZoom(double zoom){
        this.zoom = zoom;
        revalidate();
        repaint();
    }
    /**
     * Takes x on a horizontal axis and y on a vertical one. It does not repaint, so the highlight
     * changes only on the next repaint.
     */
    public void setMousePositionInSequenceCoordinates(Point mousePositionInSequenceCoordinates) {
        if(mousePositionInSequenceCoordinates == null) {
            crosshairDotIndex = null;
        }
        else {
            if(isHorizontal) {
                crosshairDotIndex = mousePositionInSequenceCoordinates.x;
            }
            else {
                crosshairDotIndex = mousePositionInSequenceCoordinates.y;
            }
        }
    }

    private int axisLength() {
        // Rounds up so a partial last pixel still fits. For example, 101 characters at zoom 0.5
        // gives ceil(50.5) = 51.
        return (int)Math.ceil(sequence.length()*zoom);
    }

    /*
     --------- Overridden Methods ---------
     */

    @Override
    public Dimension getPreferredSize() {
        if(isHorizontal){
            return new Dimension(axisLength()+1, 16);
        }
        return new Dimension(LEFT_WIDTH, axisLength()+1);
    }

    @SuppressWarnings({"NumericCastThatLosesPrecision"})
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D)graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int width = getWidth();
        int height = getHeight();
        // Labels are drawn only while one character is narrower than the font size. At zoom 9 or
        // more, each character has room to be drawn itself.
        boolean drawLabels = zoom < FONT_SIZE;

        graphics.setFont(FONT);
        final FontMetrics metrics = g.getFontMetrics();
        final float ascent = metrics.getAscent();
        final float halfAscent = ascent/2;

        int primaryAxisPixelStart;
        int primaryAxisPixelEnd;
        final Rectangle clipBounds = graphics.getClipBounds();
        final int offset;
        // Because the graphics origin is moved to the clip start, every painter subtracts offset
        // from its positions along the axis.
        if(isHorizontal){
            primaryAxisPixelStart = clipBounds.x;
            primaryAxisPixelEnd = clipBounds.x+clipBounds.width;
            offset = clipBounds.x;
            graphics.translate(offset, 0);
        }else{
            primaryAxisPixelStart = clipBounds.y;
            primaryAxisPixelEnd = clipBounds.y+clipBounds.height;
            offset = clipBounds.y;
            graphics.translate(0, offset);
        }

        graphics.setColor(getBackground());
        //noinspection SuspiciousNameCombination
        graphics.fillRect(0, 0, clipBounds.width, clipBounds.height);

        // Divides the clip's pixel range by zoom to get character indices. A clip of 200 to 400 at
        // zoom 2 gives 100 to 200. stop caps this at the sequence length, so charAt stays in
        // range.
        int firstVisibleBase = (int)(primaryAxisPixelStart/zoom);
        int lastVisibleBase = (int)(primaryAxisPixelEnd/zoom);

        int stop = Math.min(sequence.length(), lastVisibleBase + 1);

        if(drawLabels) {
            AxisLabelPainter axisLabelPainter;
            if(isHorizontal) {
                axisLabelPainter = new AxisLabelPainter(){
                    public void drawLabel(int position) {
                        String text = formatLabel(position);
                        int textWidth = metrics.stringWidth(text);
                        double centerOfBase = (position+.5)*zoom;
                        // Centres the label on its character but clamps it at 0, so the first
                        // label is not cut off. Position 0 gets no tick.
                        final double x = Math.max(0, centerOfBase-textWidth/2.0f);
                        g.drawString(text, (float)(x - offset), height - TICK_SIZE - 2);
                        if(position > 0) {
                            g.setColor(LINE_COLOR);
                            g.draw(new Line2D.Double(centerOfBase - offset, height - TICK_SIZE, centerOfBase - offset, height));
                        }
                    }
                };
            }else {
                axisLabelPainter = new AxisLabelPainter(){
                    public void drawLabel(int position) {
                        String text = formatLabel(position);
                        int textWidth = metrics.stringWidth(text);
                        double centerOfBase = (position+.5)*zoom;
                        // Centres the baseline on the character, clamped at ascent so the top
                        // label stays visible. The text is right-aligned just before the tick.
                        final double y = Math.max(ascent, centerOfBase + halfAscent - 1);
                        g.drawString(text, (float)(LEFT_WIDTH - TICK_SIZE - textWidth - 2), (float)(y - offset));
                        if(position > 0) {
                            g.setColor(LINE_COLOR);
                            g.draw(new Line2D.Double(LEFT_WIDTH - TICK_SIZE, centerOfBase - offset, LEFT_WIDTH, centerOfBase - offset));
                        }
                    }
                };
            }

            // The crosshair label is drawn first. Its width, either the text "1" plus the index or
            // the ascent on a vertical axis, is converted into a count of characters. Regular
            // labels within that many characters of the crosshair are skipped.
            int numberOfCharactersHiddenByCrosshair = 0;
            if(crosshairDotIndex != null) {
                g.setColor(LABEL_COLOR_AT_CROSSHAIR);
                axisLabelPainter.drawLabel(crosshairDotIndex);
                int labelWidth = isHorizontal ? metrics.stringWidth("1" + crosshairDotIndex) : (int) ascent;
                numberOfCharactersHiddenByCrosshair = (int)Math.ceil(labelWidth/ zoom);
            }

            final int widthOfLabelEnd = metrics.stringWidth(String.format("%,d", stop));

            // Build in a 4 pixel margin between labels
            final int minimumGap = widthOfLabelEnd + 4;

            // Grows the step by tens until labels are at least minimumGap pixels apart. With zoom
            // 0.5 and a gap of 30, step 10 gives 5 pixels and step 100 gives 50, so the step is
            // 100.
            int labelStep = 10;
            while (labelStep * zoom < minimumGap) {
                labelStep *= 10;
            }
            // Round down to a multiple of the step.
            firstVisibleBase = (firstVisibleBase/labelStep)*labelStep;

            for (int i = firstVisibleBase; i < stop; i+=labelStep) {
                // Reset on every pass because drawing a tick leaves the colour at LINE_COLOR.
                g.setColor(LABEL_COLOR);
                // Loop position i is drawn at index i-1, which displays as i. So at step 10 the
                // labels read 1, 10, 20, and position 0 shows "1".
                int labelIndex = i == 0 ? i : i - 1;  // For 0-based.
                if(crosshairDotIndex == null || (labelIndex + numberOfCharactersHiddenByCrosshair <= crosshairDotIndex || labelIndex - numberOfCharactersHiddenByCrosshair >= crosshairDotIndex)) {
                    axisLabelPainter.drawLabel(labelIndex);
                }
            }
        }else {
            //draw each character
            g.setColor(LABEL_COLOR);
            // Finds the widest glyph advance in the font, so every vertical letter starts at one x
            // and the widest still fits before the edge.
            int maxWidth = Integer.MIN_VALUE;
            for (int aWidth : metrics.getWidths()) {
                maxWidth = Math.max(aWidth, maxWidth);
            }

            for (int i = firstVisibleBase; i < stop; i++) {
                String letterAsString = Character.toString(sequence.charAt(i));
                double positionInPixels = (i+.5) * zoom;
                // The accent colour applies only to the crosshair character and is restored right
                // after it is drawn.
                if(crosshairDotIndex != null && i == crosshairDotIndex) {
                    g.setColor(LABEL_COLOR_AT_CROSSHAIR);
                }
                if(isHorizontal){
                    g.drawString(letterAsString, (float)(positionInPixels - metrics.stringWidth(letterAsString)/2.0f - offset), height - 2);
                }else{
                    g.drawString(letterAsString, LEFT_WIDTH - maxWidth - 2, (float)(positionInPixels+halfAscent-offset));
                }
                if(crosshairDotIndex != null && i == crosshairDotIndex) {
                    g.setColor(LABEL_COLOR);
                }
            }
        }
    }
}
