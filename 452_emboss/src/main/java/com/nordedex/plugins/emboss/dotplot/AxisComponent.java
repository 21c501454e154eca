/*
 * Paints a ruler along one edge of a dotplot, horizontal or vertical, for a sequence scaled at
 * zoom pixels per residue. setZoom revalidates and repaints, while the crosshair setter only
 * stores the index, so its caller must trigger the repaint. paintComponent redraws just the clip
 * area: below 9 pixels per residue it draws 1-based position numbers at power-of-ten steps,
 * otherwise one residue letter per position, and either way the label at the crosshair is drawn in
 * blue.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.laf.LookAndFeelManager;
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

import javax.swing.JComponent;

public class AxisComponent extends JComponent{
    private static final float FONT_SIZE = 9f;

    /**
     * Only paintLabel differs by orientation; formatLabel turns a 0-based index into a 1-based,
     * locale-grouped number, e.g. index 999 gives "1,000" in an English locale.
     */
    abstract class LabelPainter{
        abstract void paintLabel(int i);

        protected final String formatLabel(int i){
            return String.format("%,d", i + 1);
        }
    }

    private static final Font FONT = FontUtilities.a(LookAndFeelManager.c(), Font.PLAIN, (int) FONT_SIZE);
    final int LEFT_WIDTH;
    private final boolean isHorizontal;
    private final CharSequence sequence;
    private final Color LABEL_COLOR = Color.BLACK;
    final Color LINE_COLOR = Color.LIGHT_GRAY;
    private final Color LABEL_COLOR_AT_CROSSHAIR = Color.BLUE;
    private static final int TICK_SIZE = 4;
    double zoom;
    private Integer crosshairDotIndex;

    public AxisComponent(double initialZoom, CharSequence sequence, boolean isHorizontal) {
        super();
        this.zoom = initialZoom;
        this.sequence = sequence;
        this.isHorizontal = isHorizontal;

        // Room for the widest possible number (the formatted sequence length) plus tick size and 6
        // px padding; it is the vertical axis width and the right edge for aligning letters.
        LEFT_WIDTH = getFontMetrics(FONT).stringWidth(String.format("%,d", sequence.length())) + TICK_SIZE + 6;

        setOpaque(true);
    }

    public void setZoom(double zoom){
        this.zoom = zoom;
        revalidate();
        repaint();
    }

    /**
     * Keeps only the coordinate along this axis; null removes the crosshair highlight.
     */
    public void setMousePositionInSequenceCoordinates(Point mousePositionInSequenceCoordinates){
        if(mousePositionInSequenceCoordinates == null){
            crosshairDotIndex = null;
        }else if(isHorizontal){
            crosshairDotIndex = mousePositionInSequenceCoordinates.x;
        }else{
            crosshairDotIndex = mousePositionInSequenceCoordinates.y;
        }
    }

    private int axisLength(){
        // Rounded up so a partial pixel still counts, e.g. 101 residues at zoom 0.5 give 51 px.
        return (int)Math.ceil(sequence.length() * zoom);
    }

    @Override
    public Dimension getPreferredSize() {
        return isHorizontal ? new Dimension(axisLength()+1, 16) : new Dimension(LEFT_WIDTH, axisLength()+1);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int width = getWidth();
        int height = getHeight();

        boolean useFixedSpacing = zoom < 9;
        g.setFont(FONT);
        FontMetrics fontMetrics = g2.getFontMetrics();
        float fontAscent = fontMetrics.getAscent();
        float fontCenterOffset = fontAscent / 2.0F;
        Rectangle clip = g.getClipBounds();
        int start, end, offset;

        // The origin is moved to the clip start and every drawing position subtracts offset, so
        // text lands at its absolute place while the fill at (0,0) covers exactly the clip.
        if(isHorizontal){
            start = clip.x;
            end = clip.x + clip.width;
            offset = clip.x;
            g.translate(offset, 0);
        }else{
            start = clip.y;
            end = clip.y + clip.height;
            offset = clip.y;
            g.translate(0, offset);
        }

        g.setColor(getBackground());
        g.fillRect(0, 0, clip.width, clip.height);

        // Pixel range to residue range, e.g. clip 100..300 at zoom 2 gives indices 50..150; length
        // then caps the loop at the sequence end.
        int startIndex = (int) (start / zoom);
        int endIndex = (int) (end / zoom);

        int length = Math.min(sequence.length(), endIndex + 1);


        if(useFixedSpacing){
            LabelPainter labelPainter;
            if(isHorizontal){
                labelPainter = new LabelPainter(){
                    @Override
                    void paintLabel(int i) {
                        int labelWidth = fontMetrics.stringWidth(formatLabel(i));
                        // Centres the label on the residue centre (i + 0.5) * zoom.
                        int x = (int) ((i + 0.5D) * zoom - offset - labelWidth / 2);
                        g2.drawString(formatLabel(i), x, height - 2);
                    }
                };
            }else{
                labelPainter = new LabelPainter() {
                    @Override
                    void paintLabel(int i) {
                        // Half the ascent is added so the baseline puts the text vertically
                        // centred on the residue.
                        int y = (int) ((i + 0.5D) * zoom - offset + fontCenterOffset);
                        g2.drawString(formatLabel(i), 2, y);
                    }
                };
            }

            int labelSafeDistanceToCrosshair = 0;
            if(crosshairDotIndex != null){
                g2.setColor(LABEL_COLOR_AT_CROSSHAIR);
                // The crosshair label is painted first and the loop below skips regular labels
                // that would overlap it.
                labelPainter.paintLabel(crosshairDotIndex);

                // At each side of the crosshair position put room for the crosshair label
                float fullLabelWidth = isHorizontal ? fontMetrics.stringWidth("1" + crosshairDotIndex) : fontAscent;
                // Convert the room from pixels to residues
                labelSafeDistanceToCrosshair = (int)Math.ceil(fullLabelWidth / zoom);
            }

            // Minimum pixel gap between labels: the widest label plus 4 px.
            int minDistanceSkipTicks = fontMetrics.stringWidth(String.format("%,d", length)) + 4;

            // The step grows tenfold until labels are far enough apart, e.g. zoom 0.5 and a 30 px
            // gap: 10 gives 5 px, 100 gives 50 px, so every 100th residue is labelled.
            int tickStep = 10;
            while (zoom * tickStep < minDistanceSkipTicks) {
                tickStep *= 10;
            }

            // Rounded down to a step multiple so a label starting left of the clip is still drawn.
            int tickStartPos = (startIndex / tickStep) * tickStep;
            for (int i = tickStartPos; i < length; i += tickStep) {
                g2.setColor(LABEL_COLOR);
                // We want the base 1 not base 0 counting so we label differently
                int indexToDrawLabelFor = i == 0 ? i : i-1;
                if(crosshairDotIndex == null || indexToDrawLabelFor + labelSafeDistanceToCrosshair <= crosshairDotIndex || indexToDrawLabelFor - labelSafeDistanceToCrosshair >= crosshairDotIndex){
                    labelPainter.paintLabel(indexToDrawLabelFor);
                }
            }
        }else{

            g2.setColor(LABEL_COLOR);

            // getWidths covers the first 256 characters; the widest one right-aligns letters on
            // the vertical axis.
            int labelWidth = Integer.MIN_VALUE;
            int[] characterWidths = fontMetrics.getWidths();
            for(int width2 : characterWidths){
                // We only need use the max character width
                labelWidth = Math.max(width2, labelWidth);
            }

            for (int i = startIndex; i < length; i++) {
                String character = Character.toString(sequence.charAt(i));

                double residueCenterPosition = (i+0.5)*zoom;

                // Only the crosshair residue is blue; the colour is reset right after drawing it.
                if(crosshairDotIndex != null && i == crosshairDotIndex){
                    g2.setColor(LABEL_COLOR_AT_CROSSHAIR);
                }

                if(isHorizontal){
                    float x = (float)(residueCenterPosition - fontMetrics.stringWidth(character) / 2.0F - offset);
                    g2.drawString(character, x, height - 2);
                }else{
                    int x = LEFT_WIDTH - labelWidth - 2;
                    g2.drawString(character, x, (float)(residueCenterPosition + fontCenterOffset - offset));
                }

                if(crosshairDotIndex != null && i == crosshairDotIndex){
                    g2.setColor(LABEL_COLOR);
                }
            }
        }
    }
}
