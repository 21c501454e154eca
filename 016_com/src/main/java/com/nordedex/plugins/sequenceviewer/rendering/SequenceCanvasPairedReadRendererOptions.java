/*
 * Holds the user-chosen colors and distance sensitivity for drawing paired reads, and turns them
 * into cached colors that the renderer looks up by how far a pair's gap is from the expected gap.
 * Any option change rebuilds the cache and repaints a preview of 15 read pairs. buildCache also
 * runs once at the end of the constructor, so the getters are usable as soon as the object exists.
 * getCorrectDirectionColor maps the gap's relative error onto an index into 256-entry blend
 * tables, where row 0 is plain and row 1 is faded toward white.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.ColorOption;
import com.nordedex.options.SliderOption;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceCanvasPairedReadRendererOptions extends Options {
    private ColorOption wrongDirectionColorOption;
    private ColorOption underExpectedDistanceColorOption;
    private ColorOption expectedDistanceColorOption;
    private ColorOption overExpectedDistanceColorOption;
    private SliderOption distanceSensitivityOption;

    private Color wrongDirectionColor, wrongDirectionColorFaded;
    private Color expectedDistanceColor, expectedDistanceColorFaded;
    private float maxFractionFromIdeal;

    /**
     * Indexed as [fade ? 1 : 0][0..255]; entry i is blendWithAlpha of the expected-distance color
     * and the under or over color at step i, and an index outside 0..255 throws.
     */
    private Color[][] underExpectedDistanceColors = new Color[2][256], overExpectedDistanceColors = new Color[2][256];

    public SequenceCanvasPairedReadRendererOptions() {
        super(SequenceCanvasPairedReadRendererOptions.class);

        wrongDirectionColorOption = addCustomOption(new ColorOption("wrongDirectionColor", "Wrong Direction", Color.RED));
        underExpectedDistanceColorOption = addCustomOption(new ColorOption("underExpectedDistanceColor", "Under Expected Distance", Color.ORANGE));
        expectedDistanceColorOption = addCustomOption(new ColorOption("expectedDistanceColor", "Expected Distance", Color.GREEN.darker()));
        overExpectedDistanceColorOption = addCustomOption(new ColorOption("overExpectedDistanceColor", "Over Expected Distance", new Color(0, 200, 255)));
        distanceSensitivityOption = addCustomOption(new SliderOption("sensitivity", "Distance Sensitivity", 0.7));

        final PreviewPanel previewPanel = new PreviewPanel();
        addCustomComponent(previewPanel).setSpanningComponent(true);

        addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The cache is rebuilt before repainting so the preview draws with the new values.
                buildCache();
                previewPanel.repaint();
            }
        });
        buildCache();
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
            int numberOfReads = 15;
            int vSpace = 10;
            int height = 5;

            int previewWidth = minGap + ((numberOfReads - 1) * readIncrement) + (readWidth);
            int vOffset = 20;
            int startX = getWidth() / 2 - previewWidth / 2;

            // The middle row's gap, getDistance(7) = 10 + 70 + 50 = 130, serves as the expected
            // distance, so rows above it draw short pairs and rows below it draw long pairs.
            int midDistance = getDistance(numberOfReads/2);

            for(int i = 0; i < numberOfReads; i++) {
                int distance = getDistance(i);
                g.setColor(getCorrectDirectionColor(midDistance, distance, false));
                int y = vOffset + (vSpace + height) * i + vSpace / 2;
                int centerY = y + height / 2;
                // rightX is chosen so the second read ends at startX + distance; row 0 has
                // distance 60, which leaves a 10-pixel line between two 25-pixel reads.
                int rightX = startX + distance - readWidth;

                g.fillRect(startX, y, readWidth, height);
                g.drawLine(startX + readWidth, centerY, rightX, centerY);
                g.fillRect(rightX, y, readWidth, height);
            }
        }

        /**
         * Outer span of a pair, from the left read's start to the right read's end: both read
         * widths plus a gap that grows by readIncrement per row, giving 60 for row 0 up to 200 for
         * row 14.
         */
        private int getDistance(int readNumber) {
            return minGap + (readIncrement * readNumber) + 2*readWidth;
        }
    }

    private void buildCache() {
        wrongDirectionColor = wrongDirectionColorOption.getValue();
        wrongDirectionColorFaded = fade(wrongDirectionColor);

        // Sensitivity 0.7 gives (1 - 0.7) * 2 = 0.6, so relative errors above 60% are clamped
        // later. Higher sensitivity narrows that band, and the floor of 0.001 keeps the divisions
        // by this value finite when sensitivity reaches 1.
        maxFractionFromIdeal = (1 - distanceSensitivityOption.getValue().floatValue()) * 2;
        if(maxFractionFromIdeal < 0.001F) {
            maxFractionFromIdeal = 0.001F;
        }

        expectedDistanceColor = this.expectedDistanceColorOption.getValue();
        expectedDistanceColorFaded = fade(expectedDistanceColor);

        Color closeDistanceColor = this.underExpectedDistanceColorOption.getValue();
        Color farDistanceColor = this.overExpectedDistanceColorOption.getValue();
        // Fills all 256 steps for both directions, deriving the faded copies from the unfaded
        // entries in the same pass.
        for(int i =0; i < 256; i++) {
            underExpectedDistanceColors[0][i] = PaintUtils.blendWithAlpha(expectedDistanceColor, closeDistanceColor, i);
            overExpectedDistanceColors[0][i] = PaintUtils.blendWithAlpha(expectedDistanceColor, farDistanceColor, i);

            underExpectedDistanceColors[1][i] = fade(underExpectedDistanceColors[0][i]);
            overExpectedDistanceColors[1][i] = fade(overExpectedDistanceColors[0][i]);
        }
    }

    /**
     * Blends whatever color it is given with white at amount 90; it produces every faded cache
     * entry, not only the wrong-direction one.
     */
    private static Color fade(Color wrongDirectionColor) {
        return PaintUtils.blendWithAlpha(Color.WHITE, wrongDirectionColor, 90);
    }

    public Color getWrongDirectionColor(boolean fade) {
        return fade ? wrongDirectionColorFaded : wrongDirectionColor;
    }

    public Color getExpectedDistanceColor(boolean fade) {
        return fade ? expectedDistanceColorFaded : expectedDistanceColor;
    }

    public Color getUnderExpectedDistanceColor(int index, boolean fade) {
        return underExpectedDistanceColors[fade ? 1 : 0][index];
    }

    public Color getOverExpectedDistanceColor(int index, boolean fade) {
        return overExpectedDistanceColors[fade ? 1 : 0][index];
    }

    // ExpectedDistance must be > 0
    public Color getCorrectDirectionColor(int expectedDistanceBetweenReads, int actualDistanceBetweenReads, boolean fade) {
        float fractionFromIdeal = Math.abs((actualDistanceBetweenReads - expectedDistanceBetweenReads) / (float)expectedDistanceBetweenReads);

        if(fractionFromIdeal > maxFractionFromIdeal) {
            fractionFromIdeal = maxFractionFromIdeal;
        }
        // a is the clamped error scaled to 0..1, and result bends it along two parabolas that meet
        // at 0.5: 0 stays 0, 0.25 becomes 0.375, 0.5 stays 0.5 and 1 stays 1.
        float a = fractionFromIdeal / maxFractionFromIdeal;
        float result = (0.5F - ((0.5F-a) * (0.5F-a) * (a > 0.5 ? -2 : 2)));
        // With sensitivity 0.7, expected 100 and actual 115 give a fraction of 0.15, an a of 0.25
        // and a result of 0.375. The index is then 0.375 * 256 / 0.6, which truncates to 159 after
        // float rounding, and larger results are capped at 255 below.
        int index = (int)(result * 256 / maxFractionFromIdeal);
        if(index >= 255) {
            index = 255;
        }

        // An exact match lands in the under-distance table at index 0, because a fraction of 0
        // yields index 0.
        if(actualDistanceBetweenReads <= expectedDistanceBetweenReads) {
            return getUnderExpectedDistanceColor(index, fade);
        }
        else {
            return getOverExpectedDistanceColor(index, fade);
        }
    }
}
