/*
 * Holds the user-chosen colours and distance sensitivity for paired-read drawing, and turns them
 * into ready-to-use line and fill colours. Every option change runs refreshColors, which
 * recomputes the cached colours, the highlight range and two 256-entry shade tables, then repaints
 * the preview if it has been built. getDistanceColor measures how far a pair's actual distance
 * strays from the expected one and maps that through an S-shaped curve to a table index. It then
 * picks a shade table by whether the pair is no longer than expected or longer. The preview panel
 * draws sample pairs through the same lookup.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.ColorOption;
import com.nordedex.options.SliderOption;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * Options for SequenceCanvasPairedReadRenderer
 */
public class SequenceCanvasPairedReadRendererOptions extends Options {
    /**
     * Each option is registered with the Options base in the constructor; the rest of the class
     * reads them only inside refreshColors.
     */
    private ColorOption wrongDirectionColor;
    private ColorOption underExpectedDistanceColor;
    private ColorOption expectedDistanceColor;
    private ColorOption overExpectedDistanceColor;
    private ColorOption unpairedForwardColor;
    private ColorOption unpairedReverseColor;
    private SliderOption distanceSensitivity;

    /**
     * Cached by refreshColors: line colours come straight from the options, and fill colours are
     * lightened versions of those line colours.
     */
    private Color wrongDirectionLineColor, wrongDirectionFillColor, forwardLineColor, forwardFillColor, reverseLineColor, reverseFillColor, expectedLineColor, expectedFillColor;
    /**
     * Relative deviation at which a shade saturates; refreshColors keeps it at least 0.001 because
     * getDistanceColor divides by it.
     */
    private float highlightRange;
    /**
     * Row 0 holds line shades and row 1 their lightened fill shades; column i is the expected
     * colour blended with the under-expected colour at weight i, and getShade reads it for pairs
     * no longer than expected.
     */
    private Color[][] overExpectedShades = new Color[2][256];
    /**
     * Same layout, but blended toward the over-expected colour, and read by getOtherShade for
     * pairs longer than expected.
     */
    private Color[][] underExpectedShades = new Color[2][256];

    public SequenceCanvasPairedReadRendererOptions() {
        super(SequenceCanvasPairedReadRendererOptions.class);

        wrongDirectionColor = addCustomOption(new ColorOption("wrongDirectionColor", "Wrong Direction", Color.RED));
        underExpectedDistanceColor = addCustomOption(new ColorOption("underExpectedDistanceColor", "Under Expected Distance",Color.ORANGE));
        expectedDistanceColor = addCustomOption(new ColorOption("expectedDistanceColor", "Expected Distance", Color.GREEN.darker()));
        overExpectedDistanceColor = addCustomOption(new ColorOption("overExpectedDistanceColor", "Over Expected Distance", new Color(0,200,255)));
        unpairedForwardColor = addCustomOption(new ColorOption("unpairedForwardColor", "Unpaired Forward", new Color(85,85,255)));
        unpairedReverseColor = addCustomOption(new ColorOption("unpairedReverseColor", "Unpaired Reverse", new Color(198,72,240)));
        distanceSensitivity = (SliderOption)addCustomOption(new SliderOption("sensitivity", "Distance Sensitivity", .7d));

        // The options panel builds the preview lazily, so the listener reads it through this
        // holder and repaints only once it exists.
        final AtomicReference<JComponent> previewHolder = new AtomicReference<JComponent>();
        addCustomComponent(new ComponentCreator(){
            @Override
            public JComponent create(){
                previewHolder.set(new PreviewPanel());
                return previewHolder.get();
            }
        }).setSpanningComponent(true);

        addChangeListener(new SimpleListener(){
            @Override
            public void objectChanged() {
                refreshColors();
                JComponent component = previewHolder.get();
                if(component != null) {
                    component.repaint();
                }
            }
        });
        // Fills the caches immediately so the getters return colours before any option has
        // changed.
        refreshColors();
    }

    private class PreviewPanel extends JPanel {
        private PreviewPanel() {
            setBorder(new OptionsPanel.RoundedLineBorder("Preview", false));
            setPreferredSize(new Dimension(400, 260));
        }

        int minGap = 10;
        int readIncrement = 10;
        int readWidth = 25;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            int reads = 15;
            int x1 = 10;
            int w = 5;
            // Width used to centre the sample block horizontally: 10 + 14*10 + 25 = 175 pixels.
            int max = minGap + (reads - 1) * readIncrement + readWidth;
            int y = 20;
            int left = getWidth() / 2 - max / 2;

            // The middle pair (index 7) is the expected one at 10 + 70 + 50 = 130 pixels, so pairs
            // above it are shorter and pairs below it are longer.
            int expected = getDistance(reads / 2);

            for (int i = 0; i < reads; i++) {
                int dist = getDistance(i);
                g.setColor(getDistanceColor(expected, dist, false));

                // Pairs are stacked 15 pixels apart (5-pixel read height plus a 10-pixel gap),
                // with the first at y = 25.
                int read1Y = y + (x1 + w) * i + x1 / 2;
                int lineY = read1Y + w / 2;
                // The second read ends at left + dist, so the whole pair spans exactly dist
                // pixels.
                int read2Start = left + dist - readWidth;

                g.fillRect(left, read1Y, readWidth, w);
                g.drawLine(left + readWidth, lineY, read2Start, lineY);
                g.fillRect(read2Start, read1Y, readWidth, w);
            }
        }

        private int getDistance(int index) {
            // Outer span of a pair: both reads plus the minimum gap, plus 10 pixels per index
            // step; index 0 gives 60.
            return minGap + readIncrement * index + readWidth * 2;
        }
    }

    private void refreshColors() {
        // Pure black is swapped for a near-black colour before any lightening or blending.
        wrongDirectionLineColor = nonBlack(wrongDirectionColor.getValue());
        wrongDirectionFillColor = lighten(wrongDirectionLineColor);

        forwardLineColor = nonBlack(unpairedForwardColor.getValue());
        forwardFillColor = lighten(forwardLineColor);

        reverseLineColor = nonBlack(unpairedReverseColor.getValue());
        reverseFillColor = lighten(reverseLineColor);

        // Example: sensitivity 0.7 gives 0.6; a sensitivity of 1 gives 0, which the clamp lifts to
        // 0.001.
        highlightRange = (1 - distanceSensitivity.getValue().floatValue()) * 2;
        if(highlightRange < 0.001f) {
            highlightRange = 0.001f;
        }

        expectedLineColor = nonBlack(expectedDistanceColor.getValue());
        expectedFillColor = lighten(expectedLineColor);

        Color underExpectedColor = nonBlack(underExpectedDistanceColor.getValue());
        Color overExpectedColor = nonBlack(overExpectedDistanceColor.getValue());

        for(int i=0; i<256; i++) {
            overExpectedShades[0][i] = ColorBlender.blend(expectedLineColor, underExpectedColor, i);
            underExpectedShades[0][i] = ColorBlender.blend(expectedLineColor, overExpectedColor, i);
            overExpectedShades[1][i] = lighten(overExpectedShades[0][i]);
            underExpectedShades[1][i] = lighten(underExpectedShades[0][i]);
        }
    }

    private static Color nonBlack(Color color) {
        if(Color.BLACK.equals(color)) {
            return new Color(1,1,1);
        }
        return color;
    }

    private static Color lighten(Color color) {
        return ColorBlender.blend(Color.WHITE, color, 90);
    }

    public Color getWrongDirectionColor(boolean fill) {
        return fill ? wrongDirectionFillColor : wrongDirectionLineColor;
    }

    public Color getPairColor(boolean forward, boolean fill) {
        if(forward) {
            return fill ? forwardFillColor : forwardLineColor;
        } else {
            return fill ? reverseFillColor : reverseLineColor;
        }
    }

    public Color getExpectedColor(boolean fill) {
        return fill ? expectedFillColor : expectedLineColor;
    }

    /**
     * index must lie in 0..255, and lightened selects the fill row instead of the line row.
     */
    public Color getShade(int index, boolean lightened) {
        return overExpectedShades[lightened ? 1 : 0][index];
    }

    public Color getOtherShade(int index, boolean lightened) {
        return underExpectedShades[lightened ? 1 : 0][index];
    }

    public Color getDistanceColor(int expectedDistance, int actualDistance, boolean lightened) {
        // Relative deviation from the expected distance: expected 100 and actual 115 give 0.15.
        float threat = Math.abs((actualDistance - expectedDistance) / (float)expectedDistance);
        if(threat > highlightRange) {
            threat = highlightRange;
        }
        // Rescales to 0..1: with highlightRange 0.6, the 0.15 becomes 0.25.
        threat /= highlightRange;
        // S-curve: 0.5 - 2(0.5 - t)^2 up to the midpoint and 0.5 + 2(0.5 - t)^2 above it, rising
        // from 0 at t=0 to 1 at t=1; dividing by highlightRange makes small ranges saturate
        // sooner. Continuing the example, 0.5 - 2*0.0625 = 0.375, times 256 is 96, divided by 0.6
        // gives index 160.
        int index = (int)((0.5f - (0.5f - threat) * (0.5f - threat) * (threat > 0.5f ? -2 : 2)) * 256 / highlightRange);
        // Caps the index at the last table entry; the curve is never negative, so no lower clamp
        // is needed.
        if(index >= 255) {
            index = 255;
        }
        // Pairs at or under the expected distance read the first table and longer pairs the
        // second; the example (115 > 100) returns getOtherShade(160).
        return actualDistance <= expectedDistance ? getShade(index, lightened) : getOtherShade(index, lightened);
    }
}
