/*
 * Draws a histogram of integer counts. The map is copied into a sorted map whose first and last
 * keys bound the x axis, and the largest count scales the bars. plotArea works out the plot
 * rectangle from the current size and font. Both painting and tool tips call it, so a bar and the
 * value reported under the mouse share one geometry. Values between the ends with no entry leave a
 * gap, and an empty map gives one slot at 0 with no bars.
 */
package com.nordedex.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JPanel;

/**
 * A bar graph (histogram) of counts for a contiguous range of integer values: one bar per value
 * from the smallest to the largest value given, values without a count drawn as empty.
 */
public class ContiguousBarGraphPanel extends JPanel {
    public Color barFillColor = new Color(0x7f, 0x9f, 0xff);
    public Color barOutlineColor = new Color(0x3f, 0x4f, 0x7f);

    private static final int MARGIN = 10;

    private final SortedMap<Integer, Integer> counts;
    private final String title;
    private final String xAxisLabel;
    private final String yAxisLabel;
    private final int minimumValue;
    private final int maximumValue;
    private final int maximumCount;

    /**
     * @param counts     the count of each value (values are the x axis)
     * @param title      shown above the graph
     * @param xAxisLabel what the values are
     * @param yAxisLabel what the counts are
     */
    public ContiguousBarGraphPanel(Map<Integer, Integer> counts, String title, String xAxisLabel, String yAxisLabel) {
        // A copy, so later changes to the caller's map do not change the graph.
        this.counts = new TreeMap<Integer, Integer>(counts);
        this.title = title;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
        minimumValue = this.counts.isEmpty() ? 0 : this.counts.firstKey();
        maximumValue = this.counts.isEmpty() ? 0 : this.counts.lastKey();
        // Starting at 0 means counts of 0 or less never raise the maximum; a maximum of 0 skips
        // drawing bars.
        int max = 0;
        for (Integer count : this.counts.values()) {
            max = Math.max(max, count);
        }
        maximumCount = max;
        setBackground(Color.WHITE);
        setPreferredSize(new Dimension(500, 300));
        // A non-null tool tip registers the panel with the tool tip manager, so
        // getToolTipText(MouseEvent) is asked on hover.
        setToolTipText("");
    }

    private int getBarCount() {
        // Values 3 to 7 give 5 bar slots.
        return maximumValue - minimumValue + 1;
    }

    /** The graph area: x, y, width, height. */
    private int[] plotArea(FontMetrics metrics) {
        int textHeight = metrics.getHeight();
        // Room on the left for the rotated y label, the widest count label and a 6 pixel gap; the
        // bottom keeps two text lines for value labels and the x axis label.
        int left = MARGIN + textHeight + metrics.stringWidth(Integer.toString(maximumCount)) + 6;
        int top = MARGIN + textHeight + 6;
        int bottom = getHeight() - MARGIN - 2 * textHeight - 6;
        int right = getWidth() - MARGIN - metrics.stringWidth(Integer.toString(maximumValue)) / 2;
        // Width and height are kept at least 1, so bar scaling and the tool tip division never
        // divide by zero.
        return new int[]{left, top, Math.max(1, right - left), Math.max(1, bottom - top)};
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics metrics = g.getFontMetrics();
        int[] area = plotArea(metrics);
        int x0 = area[0], y0 = area[1], width = area[2], height = area[3];

        g.setColor(getForeground());
        Font font = g.getFont();
        g.setFont(font.deriveFont(Font.BOLD));
        g.drawString(title, Math.max(MARGIN, (getWidth() - g.getFontMetrics().stringWidth(title)) / 2), MARGIN + metrics.getAscent());
        g.setFont(font);

        if (maximumCount > 0) {
            // Each bar's edges are rounded from its own index, so bars meet with no drift: width
            // 100 and 3 bars give 33.33, so bar 1 runs from 33 to 67.
            double barWidth = (double) width / getBarCount();
            for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
                // Count 5, maximum 20 and height 200 give a bar 50 pixels tall.
                int barHeight = (int) Math.round((double) entry.getValue() * height / maximumCount);
                int left = x0 + (int) Math.round((entry.getKey() - minimumValue) * barWidth);
                int right = x0 + (int) Math.round((entry.getKey() - minimumValue + 1) * barWidth);
                int w = Math.max(1, right - left);
                g.setColor(barFillColor);
                g.fillRect(left, y0 + height - barHeight, w, barHeight);
                // Bars 3 pixels wide or less get no outline, which would otherwise cover them.
                if (w > 3) {
                    g.setColor(barOutlineColor);
                    g.drawRect(left, y0 + height - barHeight, w - 1, barHeight);
                }
            }
        }

        g.setColor(getForeground());
        g.drawLine(x0, y0 + height, x0 + width, y0 + height);
        g.drawLine(x0, y0, x0, y0 + height);

        int labelBaseline = y0 + height + metrics.getAscent() + 3;
        String min = Integer.toString(minimumValue);
        String max = Integer.toString(maximumValue);
        g.drawString(min, x0, labelBaseline);
        // With a single value both labels would overlap, so only the minimum is drawn.
        if (maximumValue != minimumValue) {
            g.drawString(max, x0 + width - metrics.stringWidth(max), labelBaseline);
        }
        g.drawString(xAxisLabel, x0 + (width - metrics.stringWidth(xAxisLabel)) / 2, labelBaseline + metrics.getHeight());

        String top = Integer.toString(maximumCount);
        g.drawString(top, x0 - metrics.stringWidth(top) - 3, y0 + metrics.getAscent());
        g.drawString("0", x0 - metrics.stringWidth("0") - 3, y0 + height);

        AffineTransform saved = g.getTransform();
        // After turning by minus 90 degrees, x runs up the panel, so a negative x centred on the
        // plot height places the label along the left edge.
        g.rotate(-Math.PI / 2);
        g.drawString(yAxisLabel, -(y0 + (height + metrics.stringWidth(yAxisLabel)) / 2), MARGIN + metrics.getAscent());
        g.setTransform(saved);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        if (counts.isEmpty()) {
            return null;
        }
        int[] area = plotArea(getFontMetrics(getFont()));
        if (event.getX() < area[0] || event.getX() >= area[0] + area[2]) {
            return null;
        }
        // The long cast keeps the product from overflowing. Plot x 50, width 200, 5 bars and mouse
        // x 130 give 80 * 5 / 200 = 2, the minimum plus 2.
        int value = minimumValue + (int) ((long) (event.getX() - area[0]) * getBarCount() / area[2]);
        Integer count = counts.get(value);
        return xAxisLabel + " " + value + ": " + (count == null ? 0 : count);
    }
}
